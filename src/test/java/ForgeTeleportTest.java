/*
 * Checks level 1's smith, teleporter, storekeeper and notice by placing the hero on each and
 * tapping keys. It then looks at the game thread's stack to see which menu it is waiting in. The
 * last two tests use no game thread and read the loaded data directly. One reads the forge recipe
 * rows in ResourceTable. The other reads the teleporter's params, whose first entry indexes a
 * pipe-separated list of level names in the scene's strings.
 */
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** Job 11: level 1's smith (forge), teleporter, storekeeper (item menu) and notice (listing). */
class ForgeTeleportTest {
    static final int SMITH = 6, TELEPORTER = 7, STOREKEEPER = 8, NOTICE = 9;

    @Test
    void theSmithForgesFromHeldMaterialsAndRefusesWhenOneIsMissing() {
        Thread t = Play.newGame();
        PartyData p = GameConfig.party;
        p.addItem(5, 1);
        SceneEventsTest.touch(SMITH);
        Play.tap(-5);
        assertTrue(SceneEventsTest.inside(t, "runCraftMenu"), "the forge opens");
        // This sequence picks a recipe and confirms it while only material 5 is held, so a refusal
        // is expected.
        int[] keys = { -5, -5, -4, -5, -5, -4, -4, -5 };
        for (int i = 0; i < keys.length; i++) {
            Play.tap(keys[i]);
        }
        Play.sleep(1500);
        assertEquals(0, p.getOwnedCount(0, 7), "refused: the recipe's second material is missing");
        assertEquals(1, p.getOwnedCount(1, 5), "nothing is taken");
        p.addItem(6, 1);
        keys = new int[] { -3, -5, -4, -5, -4, -5 };
        for (int i = 0; i < keys.length; i++) {
            Play.tap(keys[i]);
        }
        Play.sleep(1500);
        assertEquals(1, p.getOwnedCount(0, 7), "布衣 with 铁矿石 and 灵木 makes 皮甲");
        // The sum is zero only if 布衣 (group 0, id 6) and both materials (group 1, ids 5 and 6)
        // were all used.
        assertEquals(0, p.getOwnedCount(0, 6) + p.getOwnedCount(1, 5) + p.getOwnedCount(1, 6), "the inputs are used up");
        Play.tap(-7);
        assertFalse(SceneEventsTest.inside(t, "runCraftMenu", 3));
        Play.quit(t);
    }

    @Test
    void theTeleporterMovesThePartyToTheChosenLevel() {
        Thread t = Play.newGame();
        SceneEventsTest.touch(TELEPORTER);
        Play.tap(-5);
        assertTrue(SceneEventsTest.inside(t, "runTeleportMenu"));
        Play.tap(-2);
        Play.tap(-5);
        // Polls the level name for up to 50 × 100 ms, then taps until the new scene's tick reaches
        // 5, which waitFor(2) also needs.
        for (int i = 0; i < 50 && !"竹林小径".equals(GameConfig.world.name); i++) {
            Play.sleep(100);
        }
        assertEquals("竹林小径", GameConfig.world.name);
        for (int i = 0; i < 12 && GameConfig.world.tick < 5; i++) {
            Play.sleep(300);
            Play.tap(-5);
        }
        Play.waitFor(2);
        Play.quit(t);
    }

    @Test
    void theScriptsOpenTheItemMenuAndTheListing() {
        Thread t = Play.newGame();
        SceneEventsTest.touch(STOREKEEPER);
        Play.tap(-5);
        assertTrue(SceneEventsTest.inside(t, "runItemMenu"), "opcode 65");
        Play.tap(-7);
        assertFalse(SceneEventsTest.inside(t, "runItemMenu", 3));
        SceneEventsTest.touch(NOTICE);
        Play.tap(-5);
        assertTrue(SceneEventsTest.inside(t, "showListingDialog"), "opcode 99");
        Play.tap(-2);
        Play.tap(-5);
        assertFalse(SceneEventsTest.inside(t, "showListingDialog", 3));
        Play.quit(t);
    }

    @Test
    void anEquipmentRecordsSecondRowIsItsRecipe() {
        Play.boot();
        // Row 1 of group-0 record 6 lists group-1 materials 5 and 6, the result (group-0 item 7)
        // and a 100 percent chance. An empty row, as for record 0, means there is no recipe.
        assertArrayEquals(new short[] { 5, 6, 7, 100 }, ResourceTable.group0ShortGrids[6][1], "布衣 + 铁矿石 + 灵木 -> 皮甲, 100 %");
        assertEquals(0, ResourceTable.group0ShortGrids[0][1].length, "木剑 is forged into nothing");
        assertEquals(4, ResourceTable.buildItem(1, 6).kind, "灵木 is a material");
    }

    @Test
    void theTeleportersParamsNameItsDestinationsAndTheirChangeMapArguments() {
        Play.boot();
        if (GameConfig.party == null) {
            GameConfig.newGame();
        }
        GameScene s = GameScene.createScene(1, 0, 0);
        Sprite tp = s.sprites[TELEPORTER];
        assertTrue((tp.flags & Sprite.FLAG_TELEPORTER) != 0);
        assertArrayEquals(new String[] { "青石村", "竹林小径" }, GameUtils.splitPipe(s.strings[tp.params[0]]));
        // params[1] and params[5] are the changeMap levels for the two listed names, 1 and 2.
        assertEquals(1, tp.params[1]);
        assertEquals(2, tp.params[5]);
    }
}
