/**
 * Menus, dialogs and screens. Every loop is one frame per pass: updateKeyEdges, draw,
 * releaseKeys, flushFrame. Keys: 1/16/64/4 move, 256 or 4096 confirm, 8192 back.
 */
public final class MenuScreen {
    public static final int LEFT = 95;
    public static final int WIDTH = 170;
    private static final int CONFIRM = MainCanvas.KEY_BIT_256 | MainCanvas.KEY_BIT_4096;
    // Horizontal slide offset of the menu panel.
    public static int offsetY = 0;
    public static int textTopOffset = 58;
    // {volume 0..10, translucency, vibration}; 1 is on.
    public static int[] lastChoices = { 5, 1, 1 };
    public static boolean soundOn = true;
    public static boolean needRefresh = false;
    public static com.a.a.d.i xingyunImage;
    public static Sprite ziSprite;
    public static Sprite[] nodeSprites;
    public static Sprite xzSprite;
    public static String hintText;
    public static String backgroundStyle;
    private static int menuCursor = 0;

    // The first screen: 0 new game, 1 continue, 2 quit.
    public static int runTitleMenu() {
        String[] entries = { "开始游戏", "继续游戏", "退出游戏" };
        String title = GameMIDlet.getProperty("MIDlet-Name");
        com.a.a.d.h g = GameConfig.graphics;
        int sel = 0;
        int chosen = -1;
        MainCanvas.clearInputState();
        while (chosen < 0) {
            MainCanvas.updateKeyEdges();
            if (MainCanvas.isKeyPressed(MainCanvas.KEY_BIT_1)) {
                sel = (sel + 2) % 3;
            } else if (MainCanvas.isKeyPressed(MainCanvas.KEY_BIT_16)) {
                sel = (sel + 1) % 3;
            } else if (MainCanvas.isKeyPressed(CONFIRM)) {
                chosen = sel;
            }
            MainCanvas.drawFrame(g, 0, 0, 360, 360, true, 0x0B1A2A);
            GameUi.drawTintedBox(g, 50, 50, 260, 50, 0);
            GameConfig.canvas.drawTextWithEffect(g, title, 180, 75, 3, new int[] { 0xFFE7A0, 0x5A2A00, 0x1A0A00 }, false, false);
            GameUi.drawMenuList(g, sel, entries, false);
            GameUi.drawButtons(g, (byte) 0, (byte) -1);
            MainCanvas.releaseKeys();
            flushFrame();
            if (chosen == 1 && !runSaveMenu(false)) {
                chosen = -1;
            }
        }
        return chosen;
    }

    public static void drawLoading(int percent) {
        com.a.a.d.h g = GameConfig.graphics;
        MainCanvas.drawFrame(g, 0, 0, 360, 360, true, 0);
        GameConfig.canvas.drawColoredText(g, "正在加载", 180, 270, 17, 0xFFFFFF);
        GameUi.drawProgressBar(g, (byte) 0, percent, 100, 80, 300, 200, 0);
        GameConfig.canvas.flush();
    }

    public static void prepareLoading() {
        MainCanvas.clearInputState();
        offsetY = 0;
    }

    // The level-name banner opens from the centre as level rises from 0 to 32.
    public static void drawTitle(com.a.a.d.h g, String text, int level) {
        int w = (GameUtils.textWidth(text) + 40) * level / 32;
        if (w > 12) {
            GameUi.drawTintedBox(g, 180 - w / 2, 30, w, 26, 0);
            MainCanvas.saveClip(g, 180 - w / 2, 30, w, 26);
            GameConfig.canvas.drawTextWithEffect(g, text, 180, 43, 3, new int[] { 0xFFFFFF, 0x030208, 0x02353F }, false, true);
            MainCanvas.restoreClip(g);
        }
    }

    // type > 0 shows the text for that many frames; -1 waits for a key.
    public static void showPanel(com.a.a.d.h g, String text, int type) {
        String[] lines = GameUtils.splitText(text, '|', 128);
        if (lines == null) {
            return;
        }
        int step = MainCanvas.fontHeight + 2;
        int h = lines.length * step + 20;
        int y = 180 - h / 2;
        MainCanvas.clearInputState();
        for (int f = 0; type < 0 || f < type; f++) {
            MainCanvas.updateKeyEdges();
            if (type < 0 && MainCanvas.isAnyKeyPressed()) {
                break;
            }
            GameUi.drawSmallPanel(g, 0, y, 0, h, 0);
            for (int i = 0; i < lines.length; i++) {
                GameConfig.canvas.drawColoredText(g, lines[i], 180, y + 10 + i * step, 17, 0xFFFFFF);
            }
            MainCanvas.releaseKeys();
            flushFrame();
        }
        MainCanvas.clearInputState();
    }

    public static void toast(String text) {
        showPanel(GameConfig.graphics, text, 15);
    }

    // The three save slots, each with its time stamp or empty; true once a save or load is done.
    // An empty slot is not loaded.
    public static boolean runSaveMenu(boolean save) {
        com.a.a.d.h g = GameConfig.graphics;
        boolean[] empty = new boolean[3];
        String[] times = new String[3];
        String[] names = new String[3];
        for (int i = 0; i < 3; i++) {
            times[i] = GameConfig.slotTime(i);
            empty[i] = times[i] == null;
            names[i] = "存档" + (i + 1) + (empty[i] ? "（空）" : "");
        }
        int sel = 0;
        boolean done = false;
        offsetY = 0;
        MainCanvas.clearInputState();
        while (!done) {
            MainCanvas.updateKeyEdges();
            if (MainCanvas.isKeyPressed(MainCanvas.KEY_BIT_8192)) {
                break;
            }
            boolean chosen = MainCanvas.isKeyPressed(CONFIRM);
            if (MainCanvas.isKeyPressed(MainCanvas.KEY_BIT_1)) {
                sel = (sel + 2) % 3;
            } else if (MainCanvas.isKeyPressed(MainCanvas.KEY_BIT_16)) {
                sel = (sel + 1) % 3;
            }
            if (GameConfig.world != null && GameConfig.world.running) {
                GameConfig.world.redrawIfNeeded();
            } else {
                MainCanvas.drawFrame(g, 0, 0, 360, 360, true, 0x0B1A2A);
            }
            GameUi.drawOptionGrid(g, save ? "保存进度" : "读取进度", sel, empty, times, names);
            MainCanvas.releaseKeys();
            flushFrame();
            if (chosen && !save && empty[sel]) {
                showPanel(g, "这是空存档", 20);
            } else if (chosen) {
                done = save ? GameConfig.saveGame(sel) : GameConfig.loadGame(sel);
                if (save) {
                    showPanel(g, done ? "保存成功" : "保存失败", 15);
                }
            }
        }
        MainCanvas.clearInputState();
        return done;
    }

    // The system menu; for now it offers quitting.
    public static void runOptionsMenu(com.a.a.d.h g) {
        String[] labels = { "退出游戏" };
        while (true) {
            MainCanvas.updateKeyEdges();
            if (MainCanvas.isKeyPressed(MainCanvas.KEY_BIT_8192)) {
                break;
            }
            if (MainCanvas.isKeyPressed(CONFIRM)) {
                GameConfig.destroy();
                break;
            }
            offsetY = offsetY * 2 / 3;
            GameConfig.world.redrawIfNeeded();
            GameUi.drawPanel(g, (byte) 4, (byte) 0, (byte) 2);
            GameUi.drawLabelList(g, new int[] { 0 }, labels, menuCursor);
            MainCanvas.releaseKeys();
            flushFrame();
        }
        MainCanvas.releaseKeys();
    }

    // The attribute menu; for now an empty panel that 8192 closes.
    public static void runMainMenu() {
        com.a.a.d.h g = GameConfig.graphics;
        do {
            MainCanvas.updateKeyEdges();
            offsetY = offsetY * 2 / 3;
            GameConfig.world.redrawIfNeeded();
            GameUi.drawPanel(g, (byte) 0, (byte) -1, (byte) 2);
            MainCanvas.releaseKeys();
            flushFrame();
        } while (!MainCanvas.isKeyPressed(MainCanvas.KEY_BIT_8192));
    }

    public static void flushFrame() {
        GameConfig.canvas.flush();
        GameConfig.sleep(60);
    }

    public static void idleFrames(int frames) {
        for (int i = 0; i < frames; i++) {
            flushFrame();
        }
    }

    public static void setHintText(String text) {
        hintText = text;
    }

    public static void setBackgroundStyle(String label) {
        backgroundStyle = label;
    }

    public static void resetMenuCursor() {
        menuCursor = 0;
    }

    public static void scrollStateReset(int start) {
        offsetY = start;
    }

    public static int findPendingStage() {
        return -1;
    }

    // The members below do nothing yet; later issues make them real.
    public static void drawBackground(com.a.a.d.h g) {
    }

    public static void drawNumber(String text, int x, int y, boolean normal) {
    }

    public static void drawEditableText(com.a.a.d.h g, String title, String text, int p100, int i1, int speaker) {
    }

    public static void drawRichText(com.a.a.d.h g, String text, int type, int x, int y, int w, int h, int gapH, int gapV) {
    }

    public static void drawScrollableText(com.a.a.d.h g, String text, boolean flag) {
    }

    public static void drawMessage(com.a.a.d.h g, String text, int color, boolean b1, boolean b2) {
    }

    public static void drawTextBox(int x, int y, int width, int[] dx, int[] dy, int[] v, String text) {
    }

    public static void drawSparkles(com.a.a.d.h g) {
    }

    public static void drawSpeedIcon() {
    }

    public static void drawScrollList() {
    }

    public static void drawRoleStats(Hero[] targets, int[] oldHp, int[] oldSp) {
    }

    public static void drawDialog(String text, boolean b1, boolean b2, int color) {
    }

    public static void showChoiceDialog(com.a.a.d.h g, String title, String body) {
    }

    public static boolean showConfirm(com.a.a.d.h g, String text) {
        return false;
    }

    public static boolean showConfirm(MainCanvas c, String text) {
        return false;
    }

    public static int chooseFromString(int initial, String title, String options, boolean b1, Object extra, boolean b2) {
        return 0;
    }

    public static void confirmAttributes(com.a.a.d.h g, Hero hero, String[] values, boolean b1, boolean b2) {
    }

    public static void showListingDialog(int n, String text) {
    }

    public static void playScene(int id, String text) {
    }

    public static void animateTwoPanels(int a1, int a2, int a3, int a4, int a5, int a6, boolean b1, int a7, int a8,
            int a9, int a10, int a11, int a12, int a13, int a14, int a15, boolean b2, int a16, int a17, int a18) {
    }

    public static void runItemMenu(com.a.a.d.h g, int arg, GameScene scene) {
    }

    public static void runShopMenu() {
    }

    public static void runStageMenu() {
    }

    public static void runTeleportMenu() {
    }

    public static void runCraftMenu() {
    }

    public static void openShop(Item[] goods) {
    }

    public static int selectGrade(Hero hero, int lastChoice) {
        return lastChoice;
    }

    public static Item selectEquipment(Item[] skills, Hero hero) {
        return null;
    }

    public static Item selectItem(Item[] items) {
        return null;
    }

    public static BattleUnit[] selectUnits(BattleUnit[] candidates, int count, boolean flag) {
        return null;
    }

    public static Hero pickRole() {
        return null;
    }

    // Paid features stay unpaid here for now.
    public static boolean tryPurchase(int productId) {
        return false;
    }

    public static void setDarkened(boolean on) {
    }

    public static void shakeScreen(boolean horizontal, boolean vertical) {
    }

    public static void flashRed(int times, int color) {
    }

    public static void setTitleText(String text) {
    }

    public static void setScrollText(int pos, String text) {
    }

    public static void setSpeedIcon(int a, int b) {
    }

    public static void initSparkleBackground() {
    }

    public static void enterMenu() {
    }

    public static void unlockStage() {
    }
}
