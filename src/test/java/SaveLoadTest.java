/*
 * Checks that a save slot comes back intact after a restart, after a load in mid-level, and when
 * written directly. The tests drive the game through Play's key taps and threads and read
 * GameConfig's static fields. A temporary folder, named to the game through the game.save.dir
 * system property before any test runs, holds the slot files for the whole class. Party state is
 * compared byte for byte by writing PartyData into memory. GameConfig is static and shared by
 * later tests, so several tests end by quitting their thread or putting back the fields they
 * changed.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.nio.file.Files;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Job 12: save, quit, start again, continue; then the rules the slots rest on. */
class SaveLoadTest {
    /**
     * Save folder shared by every test in the class; as the file checks and deletions show, slot n
     * is the file saven.rs inside it.
     */
    static File dir;

    @BeforeAll
    static void saveFolder() throws Exception {
        dir = Files.createTempDirectory("saves").toFile();
        // Set before any test, so each save the tests make lands in the temporary folder where
        // they look for it.
        System.setProperty("game.save.dir", dir.getPath());
    }

    @AfterAll
    static void dropSaveFolder() {
        System.clearProperty("game.save.dir");
    }

    static byte[] partyBytes() {
        // Reads GameConfig.party afresh on each call, so after a reload it serialises the new
        // party object and two states can be compared with assertArrayEquals.
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        GameConfig.party.save(new DataOutputStream(b));
        return b.toByteArray();
    }

    // From the first screen: continue, then Enter on the slot `down` rows below the first.
    static void continueSlot(int down) {
        // Key codes as the host maps them: -2 is the down arrow and -5 is Enter.
        Play.tap(-2);
        Play.tap(-5);
        for (int i = 0; i < down; i++) {
            Play.tap(-2);
        }
        Play.tap(-5);
    }

    @Test
    void aSavedGameContinuesAfterARestartWithEverythingAsItWas() {
        Thread t = Play.newGame();
        // Holds the right arrow (-4) for 1.2 s, then lets the game settle before the state is
        // changed and saved.
        Play.hold(-4, 1200);
        Play.sleep(300);
        PartyData p = GameConfig.party;
        // One value is set in each part of the saved state, so each check after the reload can
        // pass only if that part was stored and read back.
        p.setGold(1234);
        p.addItem(10, 1);
        p.addEquip(3, 2);
        GameConfig.variables[5] = 7;
        GameConfig.chestFlags[1] |= 4;
        GameConfig.stageBest[8] = 1;
        GameConfig.killCount = 3;
        GameConfig.heroes[0].experience = 6;
        GameConfig.heroes[1].hp = 17;
        Sprite hero = GameConfig.world.heroSprite;
        // Position and frame are captured before saving, to be compared with the hero sprite of
        // the reloaded scene.
        int x = hero.x, y = hero.y, frame = hero.frameIndex;
        byte[] party = partyBytes();
        assertEquals(3, p.partySize, "the start event let two heroes join");
        assertTrue(GameConfig.saveGame(0));
        assertTrue(new File(dir, "save0.rs").exists(), "one store per slot in the save folder");
        Play.quit(t);

        // A new program: nothing of the old game is left but the save folder.
        GameConfig.newGame();
        // Starts at the first screen rather than in a new game, so the saved state can come back
        // only through the continue menu.
        t = Play.start();
        continueSlot(0);
        Play.waitFor(1);
        p = GameConfig.party;
        // The whole serialised party is compared first, which also covers fields that are not
        // asserted one by one below.
        assertArrayEquals(party, partyBytes(), "bag, equipment, gold, party and heroes");
        assertEquals(1234, p.getGold());
        assertEquals(1, p.getOwnedCount(1, 10));
        assertEquals(3, p.partySize);
        // The party entry must be the very object held in GameConfig.heroes, not a separate copy,
        // so a change to one shows in the other.
        assertSame(GameConfig.heroes[p.party[1].typeId], p.party[1]);
        assertEquals(17, GameConfig.heroes[1].hp);
        assertEquals(6, GameConfig.heroes[0].experience);
        assertEquals(7, GameConfig.variables[5]);
        assertEquals(1, GameConfig.variables[2], "the start event's variable");
        assertEquals(4, GameConfig.chestFlags[1] & 4, "the opened chest");
        assertEquals(1, GameConfig.stageBest[8]);
        assertEquals(3, GameConfig.killCount);
        assertTrue(GameConfig.roster.slots[2].joined);
        hero = GameConfig.world.heroSprite;
        assertEquals(x, hero.x);
        assertEquals(y, hero.y);
        // Only frame modulo 4 is compared: the facing must survive, while the animation step may
        // differ.
        assertEquals(frame % 4, hero.frameIndex % 4, "facing the same way");
        Play.quit(t);
    }

    @Test
    void anEmptySlotIsRefusedAndBackReturnsToTheFirstScreen() {
        Thread t = Play.start();
        // Two rows down is slot 2, which the other tests delete again after writing it.
        continueSlot(2);
        Play.sleep(1500);
        // A refused slot leaves world null and nextScene 0, so no scene was built or queued.
        assertNull(GameConfig.world, "nothing was loaded");
        assertEquals(0, GameConfig.nextScene);
        // -7 is the F2 soft key, used here to go back; then one row down and Enter reach the first
        // screen's entry that quits.
        Play.tap(-7);
        Play.tap(-2);
        Play.tap(-5);
        Play.sleep(500);
        assertTrue(Play.ended, "back on the first screen, whose last entry quits");
        assertFalse(t.isAlive());
    }

    @Test
    void loadingMidLevelEndsTheSceneAndTheDriverStartsTheLoadedOne() {
        Thread t = Play.newGame();
        // The slot holds variables[9] = 1, and the value is changed to 2 after saving, so the
        // final check proves the value came from the load.
        GameConfig.variables[9] = 1;
        assertTrue(GameConfig.saveGame(1));
        GameConfig.variables[9] = 2;
        GameScene old = GameConfig.world;
        // Loading while a scene runs only ends that scene; the loop then waits up to 5 s (100 × 50
        // ms) for the driver to install a new world.
        assertTrue(GameConfig.loadGame(1));
        assertFalse(old.running, "the running scene ends");
        for (int i = 0; i < 100 && GameConfig.world == old; i++) {
            Play.sleep(50);
        }
        Play.waitFor(1);
        assertNotSame(old, GameConfig.world);
        assertEquals(1, GameConfig.variables[9]);
        Play.quit(t);
    }

    @Test
    void slotsKeepTheirTimeStampAndAnEmptySlotLoadsNothing() throws Exception {
        Play.boot();
        // Deleting the file first makes slot 2 empty, whatever earlier tests left, so slotTime
        // gives null and loadGame gives false without queuing a scene.
        new File(dir, "save2.rs").delete();
        assertNull(GameConfig.slotTime(2));
        assertFalse(GameConfig.loadGame(2));
        assertEquals(0, GameConfig.nextScene);
        GameConfig.newGame();
        // A scene is built directly with createScene, with no game thread, to be the world in the
        // slot; world is cleared again after the save.
        GameConfig.world = GameScene.createScene(1, 0, 0);
        assertTrue(GameConfig.saveGame(2));
        GameConfig.world = null;
        String stamp = GameConfig.slotTime(2);
        // Expected as one or two digits, a slash, two digits, a space and HH:MM, for example "3/07
        // 14:05".
        assertTrue(stamp.matches("\\d{1,2}/\\d\\d \\d\\d:\\d\\d"), stamp);
        new File(dir, "save2.rs").delete();
    }

    @Test
    void partyAndHeroStateReadBackAsWritten() throws Exception {
        Play.boot();
        GameConfig.newGame();
        GameConfig.world = null;
        PartyData p = GameConfig.party;
        // Hero 2 joins and is later expected as party entry 1, the same object as heroes[2].
        p.addMember(2);
        // Two levels up, as addExperience grows a hero, less its dialogs.
        Hero h = GameConfig.heroes[0];
        h.level += 2;
        h.addGrowth(2);
        h.baseHpLimit += 1;
        h.recalcStats();
        // The current hp is set below the recalculated maxHp, so both must be stored or rebuilt
        // separately.
        h.hp = 5;
        GameConfig.heroes[2].starEssence = 9;
        int level = h.level, maxHp = h.maxHp, attack = h.baseAttack;
        byte[] saved = partyBytes();
        // Fresh heroes from /hero.bin, as after a restart, take the saved state.
        GameConfig.loadHeroes();
        // A new PartyData reads the bytes, so nothing of the old party object is reused.
        GameConfig.party = new PartyData();
        GameConfig.party.load(new DataInputStream(new ByteArrayInputStream(saved)));
        assertArrayEquals(saved, partyBytes(), "load reads exactly what save wrote");
        h = GameConfig.heroes[0];
        assertEquals(level, h.level);
        assertEquals(5, h.hp);
        assertEquals(maxHp, h.maxHp, "growth for the levels gained is applied again");
        assertEquals(attack, h.baseAttack);
        assertEquals(9, GameConfig.heroes[2].starEssence);
        assertSame(GameConfig.heroes[2], GameConfig.party.party[1]);
    }

    @Test
    void anUnlockBoughtSinceTheSaveStays() {
        Play.boot();
        GameConfig.newGame();
        GameConfig.world = GameScene.createScene(1, 0, 0);
        GameConfig.unlockBits = 0;
        assertTrue(GameConfig.saveGame(2));
        // The unlock bits change from 0 at the save to 4 before the load; the check expects
        // loadGame to leave the newer bits in place.
        GameConfig.unlockBits = 4;
        assertTrue(GameConfig.loadGame(2));
        assertEquals(4, GameConfig.unlockBits);
        // Clears the scene and position that the load queued, and the test's own world and unlock
        // bits, because GameConfig is shared with later tests.
        GameConfig.nextScene = 0;
        GameConfig.nextX = -1;
        GameConfig.world = null;
        GameConfig.unlockBits = 0;
        new File(dir, "save2.rs").delete();
    }
}
