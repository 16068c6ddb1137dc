/**
 * Plays the game headless as its user would: the game runs on its own thread, as the MIDlet starts
 * it, and keys reach the canvas as the host's key events do.
 */
final class Play {
    static boolean ended;
    static Thread game;

    // The MIDlet whose end is recorded instead of ending the test's VM.
    static void midlet() {
        new GameMIDlet() {
            public void notifyDestroyed() {
                ended = true;
            }
        };
    }

    // Boots the game once without its title screen.
    static void boot() {
        if (GameConfig.canvas == null) {
            midlet();
            GameConfig.boot();
        }
    }

    // Starts the game as the host does and waits for the first screen.
    static Thread start() {
        if (game != null) {
            quit(game);
        }
        midlet();
        ended = false;
        GameConfig.quit = false;
        GameConfig.world = null;
        Thread t = new Thread(new Runnable() {
            public void run() {
                GameConfig.runGame();
            }
        });
        t.setDaemon(true);
        t.start();
        game = t;
        for (int i = 0; i < 100 && GameConfig.canvas == null; i++) {
            sleep(50);
        }
        sleep(500);
        return t;
    }

    // Starts a new game from the first screen and waits until the level runs.
    static Thread newGame() {
        Thread t = start();
        tap(-5);
        waitFor(1);
        return t;
    }

    // Waits until the level runs.
    static void waitFor(int level) {
        for (int i = 0; i < 200; i++) {
            GameScene s = GameConfig.world;
            if (s != null && s.running && GameConfig.level == level && s.tick > 5) {
                return;
            }
            sleep(50);
        }
        throw new AssertionError("level " + level + " did not start");
    }

    // A key pressed and released, as the host sends it; waits until a frame has taken it.
    static void tap(int code) {
        GameConfig.canvas.p(code);
        GameConfig.canvas.q(code);
        for (int i = 0; i < 60 && MainCanvas.keyState != 0; i++) {
            sleep(10);
        }
        sleep(200);
    }

    // A key held for ms.
    static void hold(int code, long ms) {
        GameConfig.canvas.p(code);
        sleep(ms);
        GameConfig.canvas.q(code);
        sleep(200);
    }

    // Ends a running game and waits for its thread; a dialog or menu it waits in is answered.
    static void quit(Thread t) {
        for (int i = 0; i < 20 && t.isAlive(); i++) {
            GameConfig.destroy();
            try {
                t.join(250);
            } catch (InterruptedException e) {
            }
            if (t.isAlive()) {
                tap(i % 2 == 0 ? -7 : -5);
            }
        }
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }
}
