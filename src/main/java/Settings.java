/**
 * The battle controller: one instance per fight, plus the static state of the running fight.
 * Result 2 of run/show is a defeat; any other value lets the caller go on as after a win.
 * For now a fight ends at once as won.
 */
public final class Settings {
    public static Settings battle;
    public static Settings current;
    public static int gameState;
    public static int state;
    public static int battleFlags;
    public static int dialogFlags;
    public static int gameFlags;
    public static boolean compactUi;
    // The hero-side position slots {x, y}.
    public static int[][] defaultSize = { { 270, 150 }, { 300, 200 }, { 270, 250 } };
    public Settings transformScreen;

    public void configure(String text1, int a, int b, String text2) {
    }

    public int show(int battleId, int flags, int mode) {
        return run(battleId, flags, mode);
    }

    public int run(int battleId, int flags, int mode) {
        battleFlags = dialogFlags = flags;
        return state = gameState = 0;
    }

    public void update() {
    }

    public void refreshStatus() {
    }

    public void open(BattleUnit unit) {
    }
}
