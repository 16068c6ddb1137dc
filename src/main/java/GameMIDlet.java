/*
 * Registers the MIDlet as the shared instance, starts one game thread that runs
 * GameConfig.runGame, and stops music when destroyed.
 */
import javax.microedition.midlet.MIDlet;

/**
 * The application. startApp starts the game thread once; the thread runs GameConfig's driver.
 */
public class GameMIDlet extends MIDlet implements Runnable {
    public static GameMIDlet instance;
    private Thread thread;

    public GameMIDlet() {
        instance = this;
    }

    public static String getProperty(String key) {
        return instance.P(key);
    }

    protected void startApp() {
        // startApp runs again on each resume, so the null check keeps a second game thread from
        // starting.
        if (thread == null) {
            thread = new Thread(this);
            thread.start();
        }
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        GameUtils.stopMusic();
    }

    public void run() {
        GameConfig.runGame();
    }
}
