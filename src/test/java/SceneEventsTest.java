/*
 * Plays two shipped levels through real key taps on a game thread, then runs short hand-built
 * scripts with GameScene.runEvent on a bare scene to check conditions, operands, destinations,
 * task steps, spawning and if/else. Progress on the game thread is observed by sampling its stack
 * for method names such as drawEditableText, chooseFromString and showConfirm, and by reading
 * GameConfig's static fields. The script tests share run, which boots the game, starts a new game
 * only when there is no party, replaces the variables with 256 zeros and fires trigger 9. Most
 * scripts begin with TRUE, an "and" of no conditions, which always holds.
 */
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/**
 * Job 4, scene events, on the shipped levels as the player meets them; then the script rules
 * they rest on (conditions, operands, checked destinations, if/else), run by GameScene.runEvent.
 */
class SceneEventsTest {
    // Level 1: the elder; level 2: the swordsman of the cut-scene and the carter.
    static final int ELDER = 12, SWORDSMAN = 7, CARTER = 8;

    // Whether the game thread runs inside the method name, waiting up to 3 s for it.
    static boolean inside(Thread t, String name) {
        return inside(t, name, 30);
    }

    /**
     * Samples the thread's stack up to tries times, 100 ms apart, and succeeds as soon as any
     * frame has that method name, so a check passes while the game is blocked inside that call.
     * With one try it samples once and then sleeps 100 ms before failing.
     */
    static boolean inside(Thread t, String name, int tries) {
        for (int i = 0; i < tries; i++) {
            StackTraceElement[] st = t.getStackTrace();
            for (int k = 0; k < st.length; k++) {
                if (st[k].getMethodName().equals(name)) {
                    return true;
                }
            }
            Play.sleep(100);
        }
        return false;
    }

    // The hero steps onto sprite i of the running level.
    static void touch(int i) {
        // Moves the hero onto the sprite's exact coordinates and waits 300 ms for the game thread
        // to notice the contact; no key is pressed.
        Sprite s = GameConfig.world.sprites[i];
        GameConfig.world.heroSprite.x = s.x;
        GameConfig.world.heroSprite.y = s.y;
        Play.sleep(300);
    }

    @Test
    void theEldersSpeechHasItsSpeakerAndTheChoiceDecidesWhatFollows() {
        Thread t = Play.newGame();
        touch(ELDER);
        Play.tap(-5);
        assertTrue(inside(t, "drawEditableText"), "he speaks");
        Play.tap(-5);
        assertTrue(inside(t, "chooseFromString"), "he asks");
        // Down, then Enter, picks the second answer, which the test treats as the refusal.
        Play.tap(-2);
        Play.tap(-5);
        assertTrue(inside(t, "drawEditableText"), "the refusal is answered");
        Play.tap(-5);
        // The refusal sets variables[10] and leaves [11] at 0; the accepted path below swaps them.
        assertEquals(1, GameConfig.variables[10]);
        assertEquals(0, GameConfig.variables[11]);
        assertEquals(0, GameConfig.party.getOwnedCount(1, 10), "no key for a refusal");
        Play.tap(-5);
        Play.tap(-5);
        Play.tap(-5);
        for (int i = 0; i < 2; i++) {
            assertTrue(inside(t, "drawEditableText"), "the elder gives the key, the hero thanks him");
            Play.tap(-5);
        }
        assertEquals(0, GameConfig.variables[10]);
        assertEquals(1, GameConfig.variables[11]);
        assertEquals(1, GameConfig.party.getOwnedCount(1, 10), "the key is in the bag");
        Play.tap(-5);
        assertTrue(inside(t, "drawEditableText"), "now only the hint");
        Play.tap(-5);
        assertEquals(GameConfig.world.strings[13], GameConfig.dialogText, "kept for the 7 key");
        assertEquals(1, GameConfig.party.getOwnedCount(1, 10), "the hint gives nothing");
        Play.quit(t);
    }

    @Test
    void theDoorLeadsToLevel2WhereTheCutSceneAndTheCarterTakeThePartyBack() {
        Thread t = Play.newGame();
        // In level 1, sprite 4 is the door; the loop waits up to 5 s for GameConfig.level to
        // become 2.
        touch(4);
        for (int i = 0; i < 100 && GameConfig.level != 2; i++) {
            Play.sleep(50);
        }
        Play.sleep(500);
        Sprite hero = GameConfig.world.heroSprite;
        // The expected place is 4 × 16 + 8 = 72 across and 10 × 16 + 12 = 172 down.
        assertEquals(4 * 16 + 8, hero.x, "the door's place in level 2");
        assertEquals(10 * 16 + 12, hero.y);
        boolean spoke = false;
        // Taps Enter up to 30 times until variables[12] is set; while a dialog is open and the
        // tracks are not done, the swordsman must stand 32 pixels right of the hero.
        for (int i = 0; i < 30 && GameConfig.variables[12] == 0; i++) {
            if (inside(t, "drawEditableText", 1) && !GameConfig.world.tracksDone) {
                spoke = true;
                assertEquals(hero.x + 32, GameConfig.world.sprites[SWORDSMAN].x, "beside the hero");
            }
            Play.tap(-5);
        }
        assertTrue(spoke, "the swordsman speaks in the cut-scene");
        Play.sleep(2500);
        assertTrue(GameConfig.world.tracksDone, "the cut-scene ended");
        assertFalse(GameConfig.world.sprites[SWORDSMAN].inPlay, "and he left");
        touch(CARTER);
        Play.tap(-5);
        assertTrue(inside(t, "showConfirm"));
        // -7 (F2) declines the confirm, so variables[13] stays 0 and the level stays 2; Enter then
        // reopens the carter's question and a second Enter accepts.
        Play.tap(-7);
        assertEquals(0, GameConfig.variables[13], "no: he stays");
        assertEquals(2, GameConfig.level);
        Play.tap(-5);
        assertTrue(inside(t, "showConfirm"));
        Play.tap(-5);
        Play.waitFor(1);
        assertEquals(136, GameConfig.world.heroSprite.x, "beside the elder");
        assertEquals(92, GameConfig.world.heroSprite.y);
        touch(4);
        Play.waitFor(2);
        assertFalse(GameConfig.world.sprites[SWORDSMAN].inPlay, "he does not come back");
        Play.quit(t);
    }

    // The scene runs script as an event of trigger 9 with fresh variables, and returns them.
    static int[] run(int... script) {
        Play.boot();
        // A new game starts only when there is no party, so a test that clears party, such as the
        // task test, gets a new game with START_GOLD.
        if (GameConfig.party == null) {
            GameConfig.newGame();
        }
        // A zeroed array replaces the variables before each script, so nothing from earlier runs
        // leaks into the checks; run returns this same array.
        GameConfig.variables = new int[256];
        GameScene s = new GameScene();
        // Trigger 9 is the bare scene's only trigger, so runEvent(9) runs the given script as its
        // single event.
        s.eventTriggers = new byte[][] { { 9 } };
        s.eventScripts = new short[][] { new short[script.length] };
        for (int i = 0; i < script.length; i++) {
            s.eventScripts[0][i] = (short) script[i];
        }
        // This is the value that built-in operand 2 reads in the operand test.
        s.valueSlot2 = 7;
        s.runEvent(9);
        return GameConfig.variables;
    }

    static final int[] TRUE = { 1, 0 };

    // var[v] = 1 when the condition holds.
    static int[] when(int[] c) {
        // The condition is followed by one entry that writes 1 into var[20]; since run starts from
        // zeroed variables, var[20] stays 0 when the condition fails.
        return run(cat(c, new int[] { 1, 11, 1, 2, 20, 0, 1 }));
    }

    static int[] cat(int[]... parts) {
        // Joins the parts, in order, into one new array; with no parts it gives an empty array.
        int n = 0;
        for (int k = 0; k < parts.length; k++) {
            n += parts[k].length;
        }
        int[] r = new int[n];
        n = 0;
        for (int k = 0; k < parts.length; k++) {
            System.arraycopy(parts[k], 0, r, n, parts[k].length);
            n += parts[k].length;
        }
        return r;
    }

    @Test
    void conditionsCompareAndCombine() {
        // literal 3 against 5 with each operator: ==, !=, <, >, <=, >=, unknown
        int[] expect = { 0, 1, 1, 0, 1, 0, 0 };
        for (int op = 0; op < 7; op++) {
            // Worked: 3 != 5, 3 < 5 and 3 <= 5 hold, so operators 1, 2 and 4 give 1; ==, >, >= and
            // the unknown operator 6 give 0.
            assertEquals(expect[op], when(new int[] { 0, 0, 3, op, 0, 5 })[20], "operator " + op);
        }
        // yes compares 1 with 1 and no compares 1 with 2, both with operator 0 (==); {1, 2} joins
        // the next two conditions with and, {2, 2} with or.
        int[] yes = { 0, 0, 1, 0, 0, 1 }, no = { 0, 0, 1, 0, 0, 2 };
        assertEquals(1, when(cat(new int[] { 1, 2 }, yes, yes))[20], "and");
        assertEquals(0, when(cat(new int[] { 1, 2 }, yes, no))[20]);
        assertEquals(1, when(new int[] { 1, 0 })[20], "an empty and holds");
        assertEquals(1, when(cat(new int[] { 2, 2 }, no, yes))[20], "or");
        assertEquals(0, when(new int[] { 2, 0 })[20], "an empty or fails");
    }

    @Test
    void operandsReadLiteralsVariablesAndBuiltIns() {
        // var[30] = var[31] + slot 2, var[31] being set to 5 first; var[32] = built-in 24 (360);
        // var[33] = built-in 99, an unknown one giving its number.
        int[] v = run(cat(TRUE, new int[] { 4, 11, 1, 2, 31, 0, 5, 19, 3, 2, 30, 2, 31, 0, 0, 1, 2, 11, 1, 2, 32, 1, 24, 11, 1, 2, 33, 1, 99 }));
        // Worked: var[31] is set to 5 and slot 2 holds 7, so var[30] = 5 + 7 = 12.
        assertEquals(12, v[30]);
        assertEquals(360, v[32]);
        assertEquals(99, v[33]);
    }

    @Test
    void aDestinationThatIsNotAVariableIsSkippedInStep() {
        // opcode 1 into kind 0 writes nothing, and the next entry still reads right
        int[] v = run(cat(TRUE, new int[] { 2, 11, 1, 0, 40, 0, 7, 11, 1, 2, 41, 0, 8 }));
        // var[40] stays 0 and var[41] still gets 8, so the skipped entry used exactly its own
        // values and the next entry was read from the right place.
        assertEquals(0, v[40]);
        assertEquals(8, v[41]);
        // opcode 37 (a choice into a variable) into kind 0 skips its four operands
        v = run(cat(TRUE, new int[] { 2, 0, 37, 0, 40, 0, 0, 0, 0, 0, 0, 0, 36, 0, 1, 2, 41, 0, 8 }));
        assertEquals(0, v[40]);
        assertEquals(8, v[41]);
    }

    @Test
    void aTaskStepPastItsLastRewardRowClearsItWithoutAReward() {
        GameConfig.party = null; // run starts a new game: no task step taken, START_GOLD
        run(cat(TRUE, new int[] { 1, 0, 81, 0, 8, 0, 2 })); // task 8 has one row
        // Step 2 is past task 8's only reward row, so stageBest takes 2 and the task is marked
        // cleared while gold stays at START_GOLD.
        assertEquals(2, GameConfig.stageBest[8]);
        assertTrue(GameConfig.stageCleared[8]);
        assertEquals(GameConfig.START_GOLD, GameConfig.party.getGold());
    }

    @Test
    void scriptsSpawnPastTheSparesAndTheSceneStillDrawsThem() {
        Play.boot();
        GameConfig.newGame();
        GameScene s = GameScene.createScene(1, 0, 0);
        int n = s.spriteCount;
        s.eventTriggers = new byte[][] { { 9 } };
        // Three header values (an empty "and", then the entry count 30), followed by 30 entries of
        // 10 values each.
        int[] script = new int[3 + 30 * 10];
        script[0] = 1;
        script[1] = 0;
        script[2] = 30;
        for (int k = 0; k < 30; k++) {
            // opcode 19: a copy of the elder, frame 0, on screen
            System.arraycopy(new int[] { 0, 19, 0, ELDER, 0, 0, 0, 100 + k, 0, 100 }, 0, script, 3 + 10 * k, 10);
        }
        s.eventScripts = new short[][] { new short[script.length] };
        for (int i = 0; i < script.length; i++) {
            s.eventScripts[0][i] = (short) script[i];
        }
        s.runEvent(9);
        // The sprite count must grow by at least 20 over the n the scene had; the check below then
        // requires all 30 copies to be drawn.
        assertTrue(s.spriteCount >= n + 20);
        // drawScene is called directly, after map.prepare, because no game loop runs here.
        s.map.prepare();
        s.drawScene(GameConfig.graphics);
        assertTrue(s.drawCount >= 30, "every copy is drawn");
    }

    @Test
    void ifRunsOneBranchSkipsTheOtherBySizeAndGoesOn() {
        for (int c = 0; c < 2; c++) {
            // if (c == 1) { var[50] = 1; var[51] = 1 } else { var[52] = 1 }; var[53] = 1
            int[] block = { 0, 0, 0, c, 0, 0, 1, 0, 2, 11, 1, 2, 50, 0, 1, 11, 1, 2, 51, 0, 1, 0, 1, 11, 1, 2, 52, 0, 1 };
            // The size value before the if is computed from the block: 2 × 29 + 3 = 61 for the 29
            // values here, so it stays in step if the block changes.
            int[] v = run(cat(TRUE, new int[] { 2, 2 * block.length + 3, 4 }, block, new int[] { 11, 1, 2, 53, 0, 1 }));
            // For c = 1 the first branch sets 50 and 51; for c = 0 the else branch sets 52.
            assertEquals(c, v[50]);
            assertEquals(c, v[51]);
            assertEquals(1 - c, v[52]);
            assertEquals(1, v[53], "the entry after the block runs");
        }
    }

    @Test
    void aFalseConditionRunsNothing() {
        // 1 != 1 (operator 1) is false, so the one entry that would set var[60] never runs.
        int[] v = run(new int[] { 0, 0, 1, 1, 0, 1, 1, 11, 1, 2, 60, 0, 1 });
        assertEquals(0, v[60]);
    }
}
