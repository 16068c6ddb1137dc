/*
 * Whole fights run through Settings on a second thread while the test thread keeps tapping Enter,
 * and single rules are checked on a fight that setUp has only prepared, driving takeTurn, endTurn
 * and applyBattleReward by hand. party() must come first, because begin reads GameConfig.party.
 * The dice helper swaps the random source for a fixed roll. Settings keeps the running fight and
 * its flags in static fields, so restore resets those fields, the dice and the experience
 * multiplier after each test.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Field;
import java.util.Random;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Job 6, battles: fights driven through Settings on the shipped data, then the rules under them. */
class BattleTest {
    // GameUtils' dice, fixed: every roll of randomInt(n) gives v % (n + 1).
    static void dice(final int v) throws Exception {
        // The static field random is replaced by reflection; a negative v puts back an ordinary
        // unseeded Random, which is what restore uses.
        Field f = GameUtils.class.getDeclaredField("random");
        f.setAccessible(true);
        f.set(null, v < 0 ? new Random() : new Random() {
            public int nextInt() {
                return v;
            }
        });
    }

    // A new game with the three heroes in battle, no level running.
    static PartyData party() {
        // No level is running, so Roster.refresh skips linking map companions.
        Play.boot();
        GameConfig.world = null;
        GameConfig.newGame();
        GameConfig.party.addMember(1);
        GameConfig.party.addMember(2);
        return GameConfig.party;
    }

    // The fight on a thread of its own, as the game thread runs it (run for a map enemy, show for
    // opcode 63), while Enter answers every menu and dialog with its first or last choice.
    static int fight(final int team, final int flags) {
        // A one-cell array lets the anonymous Runnable hand its result back; it is read only after
        // the thread has ended.
        final int[] result = new int[1];
        Thread t = new Thread(new Runnable() {
            public void run() {
                Settings s = new Settings();
                // Flags 1 takes the run path and any other flags take show; show only delegates to
                // run, so both paths fight the same way.
                result[0] = flags == 1 ? s.run(team, flags, 0) : s.show(team, flags, 0);
            }
        });
        t.start();
        // Taps stop as soon as the thread ends; after 300 taps a fight still waiting for input
        // fails the assert below instead of hanging the test.
        for (int i = 0; i < 300 && t.isAlive(); i++) {
            Play.tap(-5);
        }
        assertFalse(t.isAlive(), "the fight ends");
        return result[0];
    }

    // Both sides of team's fight set up, without its rounds.
    static Settings setUp(int team) {
        Settings s = new Settings();
        // begin publishes the fight in the static fields and loads both sides, but plays no round,
        // so the tests call the units' turns themselves.
        s.begin(team, 1);
        return s;
    }

    @AfterEach
    void restore() throws Exception {
        // A new Random and a multiplier of 1 stop one test's dice and experience from leaking into
        // the next.
        dice(-1);
        GameConfig.EXPERIENCE_MULTIPLIER = 1;
        // Left set, these would make the next fight look as if it were already on screen.
        Settings.battle = Settings.current = null;
        Settings.compactUi = false;
    }

    @Test
    void aFightWonThroughTheMenusPaysExperienceGoldAndTheDropAndLevelsUp() throws Exception {
        PartyData p = party();
        dice(9000); // every blow lands without a crit, and every drop falls
        GameConfig.EXPERIENCE_MULTIPLIER = 10;
        int gold = p.getGold();
        int pills = p.getOwnedCount(1, 0);
        int hp = GameConfig.heroes[0].baseHpLimit;
        // Team 0 with flags 1 goes through run.
        assertEquals(1, fight(0, 1), "a victory");
        assertEquals(1, Settings.state);
        assertNull(Settings.battle);
        assertNull(Settings.current, "map sprites fire their events again");
        assertFalse(Settings.compactUi);
        assertEquals(gold + 10, p.getGold(), "the wolf's gold");
        assertEquals(pills + 1, p.getOwnedCount(1, 0), "its drop");
        for (int i = 0; i < 3; i++) {
            assertTrue(p.party[i].level > 1, "every hero levelled up");
            assertEquals(0, p.party[i].pendingExp);
        }
        assertTrue(GameConfig.heroes[0].baseHpLimit > hp, "with growth");
    }

    @Test
    void aLostFightOffersTheReviveWhichStaysUnpaidAndReturnsTwo() {
        PartyData p = party();
        // At 1 hp each, the enemies' first blows bring the heroes down, so the fight ends in a
        // defeat.
        for (int i = 0; i < 3; i++) {
            p.party[i].hp = 1;
        }
        int gold = p.getGold();
        // Flags 0x200 go through show; begin copies them into dialogFlags, which the assert below
        // reads.
        assertEquals(2, fight(3, 0x200), "a defeat");
        assertEquals(2, Settings.state);
        assertEquals(2, Settings.gameState, "the revive was not bought");
        assertEquals(0x200, Settings.dialogFlags, "opcode 63 reads its flags back");
        assertEquals(gold, p.getGold());
        assertEquals(0, p.aliveCount());
        p.clearTargetState();
        assertEquals(3, p.aliveCount(), "flag 0x200: the party comes back");
        // resetPartial leaves a tenth of maxHp, rounded down by integer division; a maxHp of 95
        // gives 9.
        assertEquals(p.party[0].maxHp / 10, p.party[0].hp);
    }

    @Test
    void theEscapeItemEndsTheFightWithoutRewards() {
        PartyData p = party();
        p.itemIds = new short[] { 7 };
        p.itemCounts = new short[] { 1 };
        // The only item left is id 7, which the assert below expects to be used up.
        p.party[0].turnChoice = 3;
        int gold = p.getGold();
        assertEquals(3, fight(0, 1), "escaped");
        assertEquals(0, p.getOwnedCount(1, 7), "the item is used up");
        assertEquals(gold, p.getGold());
    }

    @Test
    void aBlowDealsItsShareOfPowerAndMayConfuse() throws Exception {
        PartyData p = party();
        Settings s = setUp(3);
        Creature chief = (Creature) s.enemies.members[0];
        chief.chanceList = new short[0];
        dice(9000); // it hits the first hero without a crit; the roll 0 passes the confusion chance
        Hero h = (Hero) p.members[0];
        // The roll is 9000 % (magic - attack + 1) added to attack, so it stays within
        // attack..magic; attack 10 and magic 14 give 9000 % 5 = 0, so the power is 10.
        int power = 9000 % (chief.magic - chief.attack + 1) + chief.attack;
        int hp = h.hp;
        assertEquals(1, chief.takeTurn(s.enemies, p, true));
        // With resistance 5, defense 20 and divisor 4, the hero takes (100 - 5 - 5) * 10 / 100 = 9
        // damage.
        assertEquals(hp - (100 - h.resistance - h.defense / h.defenseDivisor) * power / 100, h.hp);
        assertEquals(2, h.chaosTurns, "confused for the chief's two turns");
        assertFalse(h.canAct(4));
        assertTrue(chief.actionDone);
        assertEquals(chief.baseX, chief.sprite.x, "back where it stood after closing in");
    }

    @Test
    void aConfusedUnitsUpkeepKeepsItsOwnSideSoItsBurnDeathPaysTheParty() throws Exception {
        PartyData p = party();
        Settings s = setUp(0);
        BattleUnit wolf = s.enemies.members[0];
        wolf.chaosTurns = 1;
        wolf.poisonTurns = 2;
        // The burn deals the wolf's whole hp, so its first tick kills it inside its own turn.
        wolf.poisonDamage = wolf.hp;
        dice(99); // its blow at its own side misses
        int gold = p.pendingGold;
        assertEquals(1, wolf.takeTurn(s.enemies, p, true));
        assertEquals(0, wolf.chaosTurns);
        assertEquals(0, wolf.hp, "burnt down");
        assertEquals(gold + 10, p.pendingGold, "the wolf's gold");
    }

    @Test
    void aBuffExpiringFromAFullListLeavesTheRestPacked() {
        PartyData p = party();
        setUp(0);
        BattleUnit h = p.members[0];
        // All 24 slots are filled and only entries 5 and 23 have a single turn left. Removing 5
        // shifts 6..22 down one place, so slot 21 ends with id 22 and slot 22 is emptied.
        for (int k = 0; k < 24; k++) {
            h.buffs[k] = ResourceTable.buildItem(2, k);
            h.buffs[k].turnsLeft = k == 23 || k == 5 ? 1 : 3;
        }
        h.buffCount = 24;
        h.endTurn();
        assertEquals(22, h.buffCount);
        assertEquals(6, h.buffs[5].id, "the later ones move down");
        assertEquals(22, h.buffs[21].id);
        assertNull(h.buffs[22]);
    }

    @Test
    void aBlowCanMissOrBeDodged() throws Exception {
        PartyData p = party();
        Settings s = setUp(0);
        BattleUnit wolf = s.enemies.members[0];
        int hp = p.members[0].hp;
        dice(0); // the hit roll passes, the dodge roll 0 is under the hero's dodge chance
        wolf.takeTurn(s.enemies, p, true);
        assertEquals(hp, p.members[0].hp, "dodged");
        dice(99); // the hit roll 99 is over the wolf's hit chance
        wolf.takeTurn(s.enemies, p, true);
        assertEquals(hp, p.members[0].hp, "missed");
    }

    @Test
    void burnTicksOnTheUnitsTurnAndFreezeSkipsItsAction() {
        PartyData p = party();
        Settings s = setUp(0);
        BattleUnit wolf = s.enemies.members[0];
        // One tick moves the burn from 2 turns to 1 and the freeze from 1 to 0.
        wolf.poisonTurns = 2;
        wolf.poisonDamage = 7;
        wolf.stunTurns = 1;
        int hp = wolf.hp;
        int heroes = p.members[0].hp + p.members[1].hp + p.members[2].hp;
        wolf.takeTurn(s.enemies, p, true);
        assertEquals(hp - 7, wolf.hp);
        assertEquals(1, wolf.poisonTurns);
        assertEquals(0, wolf.stunTurns, "the freeze wears off");
        assertEquals(heroes, p.members[0].hp + p.members[1].hp + p.members[2].hp, "a frozen unit does not act");
    }

    @Test
    void aKillPaysGoldDropsAndExperienceWithAShareForTheKiller() throws Exception {
        PartyData p = party();
        Settings s = setUp(2);
        Creature spider = (Creature) s.enemies.members[1];
        dice(0); // every drop falls
        // With LEADER_EXP_SHARE at 20, the killer's bonus is 45 * 20 / 100 = 9 and each hero's
        // share is (45 - 9) / 3 = 12, so the killer collects 21.
        p.applyBattleReward(spider, (Hero) p.members[1]);
        assertEquals(25, p.pendingGold);
        assertArrayEquals(new short[] { 2 }, p.pendingItemDrops);
        int bonus = 45 * GameConfig.LEADER_EXP_SHARE / 100;
        int share = (45 - bonus) / 3;
        assertEquals(share, ((Hero) p.members[0]).pendingExp);
        assertEquals(bonus + share, ((Hero) p.members[1]).pendingExp);
    }
}
