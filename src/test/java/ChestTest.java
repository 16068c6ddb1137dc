/*
 * Plays level 1's locked chest and its plain chest in a new game. The locked chest must stay shut
 * until item 10 is in the bag. Each chest must then add its items and silver exactly once. Both
 * must still show their open frame after a trip to level 2 and back. The test reads the shared
 * GameConfig world and the PartyData bag directly between key taps.
 */
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** Job 5, chests, on level 1's two chests: rewards into the bag, the lock, and staying open. */
class ChestTest {
    static final int CHEST = 13, LOCKED = 14;

    @Test
    void chestsGiveTheirRewardsTheLockWantsItsKeyAndOpenedChestsStayOpen() {
        Thread t = Play.newGame();
        PartyData bag = GameConfig.party;
        int gold = bag.getGold();
        SceneEventsTest.touch(LOCKED);
        Play.tap(-5);
        Play.sleep(1500);
        // Frame 0 is the shut chest and frame 1 the open one; this first try happens before item
        // 10 is added.
        assertEquals(0, GameConfig.world.sprites[LOCKED].frameIndex, "shut without its key");
        assertEquals(0, bag.getOwnedCount(1, 3));
        bag.addItem(10, 1);
        Play.tap(-5);
        assertTrue(SceneEventsTest.inside(t, "showPanel"), "the rewards are shown");
        Play.sleep(1500);
        Play.tap(-5);
        assertEquals(1, GameConfig.world.sprites[LOCKED].frameIndex, "open with it");
        assertEquals(1, bag.getOwnedCount(1, 3), "还魂丹");
        assertEquals(1, bag.getOwnedCount(0, 7), "皮甲");
        // The locked chest pays 200 and the plain one 100, so after both the bag holds gold + 300.
        assertEquals(gold + 200, bag.getGold());
        SceneEventsTest.touch(CHEST);
        Play.tap(-5);
        Play.tap(-5);
        assertEquals(1, GameConfig.world.sprites[CHEST].frameIndex);
        assertEquals(gold + 300, bag.getGold());
        assertEquals(1, bag.getOwnedCount(0, 3), "铁剑");
        assertEquals(1, bag.getOwnedCount(1, 47), "星蕴, for the star chart");
        Play.tap(-5);
        assertEquals(gold + 300, bag.getGold(), "an open chest gives nothing more");
        // level 2 without its first-visit task reward and cut-scene
        GameConfig.variables[3] = GameConfig.variables[12] = 1;
        GameConfig.changeMap(2, -1, -1, -1);
        Play.waitFor(2);
        GameConfig.changeMap(1, -1, -1, -1);
        Play.waitFor(1);
        assertEquals(1, GameConfig.world.sprites[CHEST].frameIndex, "both stay open after leaving");
        assertEquals(1, GameConfig.world.sprites[LOCKED].frameIndex);
        Play.quit(t);
    }
}
