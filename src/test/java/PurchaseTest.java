/*
 * Checks the paid offers from both sides. With sends refused, no offer id may change gold, star
 * items, tutorialDone, unlockBits or a downed hero. With sends accepted, each offer must grant the
 * reward it names. buy() runs a purchase on its own thread and taps the left soft key until it
 * ends, because the confirm waits for a key. offer() does the same from inside a running level.
 * reset() restores the send flag and the granted statics, and it is called in finally blocks
 * because every test in the run shares them.
 */
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** Job 13, purchases (the SMS stand-in refuses, or accepts for one test), and job 17, the SDK's values. */
class PurchaseTest {
    /**
     * Offer ids passed to tryPurchase; buy() treats id 0 as the shop purchase instead.
     */
    static final int[] IDS = { 2, 3, 4, 6, 7, 14 };

    // tryPurchase(id), or for id 0 the shop buying 铁剑 worth 3000 silver, on a thread of its own
    // as the game thread runs it, while the left soft key answers the confirm with yes.
    static boolean buy(final int id) {
        final boolean[] paid = new boolean[1];
        Thread t = new Thread(new Runnable() {
            public void run() {
                // 25 铁剑 cost 25 × 120 = 3000 silver, which the starting gold does not cover.
                paid[0] = id > 0 ? MenuScreen.tryPurchase(id) : PartyData.tradeItem(ResourceTable.buildItem(0, 3), false, 25);
            }
        });
        t.start();
        for (int i = 0; i < 100 && t.isAlive(); i++) {
            Play.tap(-6);
        }
        assertFalse(t.isAlive());
        // skipPause is raised while an offer runs and must be cleared once the purchase returns.
        assertFalse(GameUi.skipPause, "the game pauses again after the purchase");
        return paid[0];
    }

    static void downHero0() {
        GameConfig.party.party[0].hp = 0;
        // hp 0 with ready false is the downed state that offer 6 is expected to revive.
        GameConfig.party.party[0].ready = false;
    }

    static void reset() {
        com.a.a.b.c.setAcceptSends(false);
        GameConfig.tutorialDone = false;
        GameConfig.unlockBits = 0;
        // Sprite.mode goes back to 0 because the riding offer sets it to 2.
        Sprite.mode = 0;
    }

    @Test
    void everyOfferStaysUnpaidAndGrantsNothing() {
        Play.boot();
        GameConfig.newGame();
        reset();
        for (int k = 0; k < IDS.length; k++) {
            downHero0();
            int gold = GameConfig.party.getGold();
            int stars = GameConfig.party.getOwnedCount(1, 47);
            assertFalse(buy(IDS[k]), "id " + IDS[k]);
            assertEquals(gold, GameConfig.party.getGold());
            assertEquals(stars, GameConfig.party.getOwnedCount(1, 47));
            assertFalse(GameConfig.tutorialDone);
            assertEquals(0, GameConfig.unlockBits);
            assertFalse(GameConfig.party.party[0].ready, "no revive");
        }
        assertFalse(buy(0), "gold stays short");
        assertEquals(GameConfig.START_GOLD, GameConfig.party.getGold());
    }

    @Test
    void anAcceptedSendGrantsWhatTheOfferNames() {
        Play.boot();
        GameConfig.newGame();
        try {
            com.a.a.b.c.setAcceptSends(true);
            int gold = GameConfig.party.getGold();
            int stars = GameConfig.party.getOwnedCount(1, 47);
            assertTrue(buy(2));
            // Each gold += keeps a running total: 3000, 3000, 1000, 1000, 5000 and 5000 added in
            // turn.
            assertEquals(gold += 3000, GameConfig.party.getGold());
            assertEquals(stars + 40, GameConfig.party.getOwnedCount(1, 47), "40 star items");
            assertTrue(buy(3));
            assertTrue(GameConfig.tutorialDone, "riding");
            assertEquals(gold += 3000, GameConfig.party.getGold());
            assertTrue(buy(4));
            assertEquals(gold += 1000, GameConfig.party.getGold());
            downHero0();
            assertTrue(buy(6));
            Hero h = GameConfig.party.party[0];
            assertTrue(h.ready && h.hp == h.maxHp, "revived");
            assertEquals(gold += 1000, GameConfig.party.getGold());
            assertTrue(buy(7));
            assertEquals(1, GameConfig.unlockBits, "product 0 of opcode 42");
            assertEquals(gold += 5000, GameConfig.party.getGold());
            assertTrue(buy(14));
            // unlockBits goes from 1 to -1, every bit set, after offer 14.
            assertEquals(-1, GameConfig.unlockBits, "the other products of opcode 42");
            assertEquals(gold += 5000, GameConfig.party.getGold());
            GameConfig.party.setGold(500);
            assertTrue(buy(0), "gold topped up, then the shop's goods bought");
            // 500 + 3000 − 25 × 120 = 500: the top-up and the purchase cancel out.
            assertEquals(500 + 3000 - 25 * 120, GameConfig.party.getGold());
        } finally {
            reset();
        }
    }

    // A key in a running game that leads to an offer, then yes while the offer runs (the game
    // does not pause then); waits until the level runs again.
    static void offer(int key) {
        Play.tap(key);
        for (int i = 0; i < 100 && !GameUi.skipPause; i++) {
            Play.sleep(50);
        }
        assertTrue(GameUi.skipPause, "the offer runs");
        // isPaused must stay false even though the canvas call is made during the offer.
        GameConfig.canvas.aG();
        assertFalse(MainCanvas.isPaused, "no pause during the offer");
        while (GameUi.skipPause) {
            Play.tap(-6);
        }
        int tick = GameConfig.world.tick;
        for (int i = 0; i < 200 && GameConfig.world.tick < tick + 3; i++) {
            Play.sleep(50);
        }
    }

    @Test
    void keyNineAndTheStorySpriteOfLevelOneReachTheirOffers() {
        Thread t = Play.newGame();
        GameScene s = GameConfig.world;
        try {
            reset();
            offer(57);
            assertFalse(GameConfig.tutorialDone);
            assertEquals(0, Sprite.mode, "no riding unpaid");
            // Placing the hero on sprite 5 makes the next -5 tap reach the story offer.
            s.heroSprite.x = s.sprites[5].x;
            s.heroSprite.y = s.sprites[5].y;
            offer(-5);
            assertEquals(0, GameConfig.variables[42], "the story stays locked");
            com.a.a.b.c.setAcceptSends(true);
            offer(-5);
            assertEquals(1, GameConfig.variables[42], "opcode 42 unlocked the story");
            offer(57);
            assertEquals(2, Sprite.mode, "riding");
        } finally {
            reset();
            Play.quit(t);
        }
    }

    @Test
    void aBoughtReviveAndABoughtStrikeWinTheLostFight() {
        PartyData p = BattleTest.party();
        for (int i = 0; i < 3; i++) {
            p.party[i].hp = 0;
            p.party[i].ready = false;
            p.party[i].turnChoice = 6;
        }
        int gold = p.getGold();
        try {
            com.a.a.b.c.setAcceptSends(true);
            // All three heroes are downed with turnChoice 6, so the expected win comes from the
            // bought revive and strike, which also add at least 2000 silver.
            assertEquals(1, BattleTest.fight(3, 0x200), "won after the revive by the strike");
            assertTrue(p.party[0].ready, "revived");
            assertTrue(p.getGold() >= gold + 2000, "the silver of both");
        } finally {
            reset();
            Settings.battle = Settings.current = null;
            Settings.compactUi = false;
        }
    }

    @Test
    void paymentMessageAdapterGivesTheSdkItsValues() {
        Play.midlet();
        PaymentMessageAdapter m = new PaymentMessageAdapter();
        assertArrayEquals(new String[] { "确认", "取消" }, m.X());
        assertEquals("Save64bmv_SMS_RS", m.Z());
        assertEquals("", m.ab() + m.ac());
        assertEquals("SMS_COMMAND_CODE 0000", m.ad() + m.ae());
        assertEquals("SMS_SERVICE_NUMBER", m.af());
        assertEquals(GameUtils.bufferSize, m.ag());
        assertEquals(GameUtils.gameLevel, m.ah());
        assertEquals(0, m.ai());
        assertEquals(0xFFFFFF, m.aj());
        assertEquals(100, m.getVersion());
        // Both modes are zeroed first, so the values 1 and 2 afterwards come from the call to
        // al().
        SdkConfig.paymentMode = SdkConfig.retryMode = 0;
        m.al();
        assertEquals(1, SdkConfig.paymentMode);
        assertEquals(2, SdkConfig.retryMode);
    }
}
