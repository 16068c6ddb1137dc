/*
 * Runs the game from boot to quit through Play. It checks the first screen, level 1 and the
 * starting party, walking with the camera and a companion, pause with its music, and quitting from
 * the system menu. Each test starts its own game thread and reads GameConfig, GameScene and
 * GameUtils statics while that thread runs. Assertions therefore follow a sleep or a tap that lets
 * frames pass.
 */
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** Jobs 1, 2, 3, 14, 15 and 16: start, new game, walking, pause, music and quit. */
class GameFlowTest {
    @Test
    void startShowsTheFirstScreenAfterBooting() {
        Thread t = Play.start();
        assertTrue(t.isAlive());
        // world stays null until a choice is made on the first screen; Play.newGame makes that
        // choice with one tap.
        assertNull(GameConfig.world, "the first screen waits for a choice");
        assertTrue(ResourceTable.group0Count > 0 && ResourceTable.group1Count > 0 && ResourceTable.group2Count > 0);
        assertNotNull(GameConfig.heroes[2].name);
        Play.quit(t);
    }

    @Test
    void newGameLoadsTheFirstLevelWithItsNameAndStartingParty() {
        Thread t = Play.newGame();
        GameScene s = GameConfig.world;
        assertEquals("青石村", s.name);
        assertTrue(s.showName || s.nameTimer > 0, "the level name fades in");
        assertEquals(GameConfig.START_GOLD, GameConfig.party.getGold());
        assertSame(GameConfig.heroes[0], GameConfig.party.party[0]);
        assertTrue(GameConfig.party.getOwnedCount(1, 0) > 0, "starting items are in the bag");
        assertEquals(1, GameConfig.variables[2], "the start event ran");
        Play.quit(t);
    }

    @Test
    void arrowsWalkTheHeroWallsBlockAndTheCameraAndCompanionsFollow() {
        Thread t = Play.newGame();
        GameScene s = GameConfig.world;
        Sprite hero = s.heroSprite;
        int x = hero.x;
        Sprite follower = s.companions[1];
        int fx = follower.x;
        Play.hold(-4, 2500);
        assertTrue(hero.x > x, "right moves the hero");
        assertTrue(s.map.scrollX > 0, "the camera follows");
        assertTrue(follower.x > fx, "a companion follows");
        // The left hold is more than twice as long as the right one, so the hero ends up against
        // the left edge.
        Play.hold(-3, 6000);
        assertTrue(hero.x >= 16, "the wall at the map's edge blocks");
        assertEquals(0, s.map.scrollX, "the camera stops at the edge");
        Play.quit(t);
    }

    @Test
    void pauseStopsTheMusicAndTheRightSoftKeyResumes() {
        Thread t = Play.newGame();
        assertEquals(0, GameUtils.currentTrack, "the level's track was asked for");
        assertNotNull(GameUtils.musicPlayer, "through the media stand-in");
        GameConfig.canvas.aG();
        assertTrue(MainCanvas.isPaused);
        assertNull(GameUtils.musicPlayer, "music stops");
        Play.tap(-7);
        assertFalse(MainCanvas.isPaused);
        assertNotNull(GameUtils.musicPlayer, "music starts again");
        int tick = GameConfig.world.tick;
        Play.sleep(500);
        assertTrue(GameConfig.world.tick > tick, "play goes on without a sound device");
        Play.quit(t);
        // These checks run after the game thread has ended and call playTrack directly: with sound
        // still on, a track index beyond the bank must leave no player.
        assertTrue(GameUtils.soundPlaying);
        GameUtils.playTrack(9, true); // past the bank's tracks
        assertNull(GameUtils.musicPlayer, "nothing plays");
    }

    @Test
    void quitFromTheSystemMenuEndsTheProgram() {
        Thread t = Play.newGame();
        // The left soft key opens the system menu, and five -2 taps move to the quit entry, which
        // -5 confirms.
        Play.hold(-6, 150);
        for (int i = 0; i < 5; i++) {
            Play.tap(-2);
        }
        Play.tap(-5);
        Play.sleep(1000);
        // ended is set by Play's GameMIDlet override of notifyDestroyed, so the test VM keeps
        // running.
        assertTrue(Play.ended, "the MIDlet was destroyed");
        assertFalse(t.isAlive());
    }
}
