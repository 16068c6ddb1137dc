import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.enhance.MIDPHelper;
import javax.microedition.rms.RecordStore;

/**
 * The hub: boot, the game's tables and progress, images, and the scene driver that runs on the
 * game thread. Scene exits only record a request and stop the running scene; runGame carries the
 * request out once the scene's run() has returned.
 */
public final class GameConfig {
    // Buying divides an item's price by SELL_PRICE_DIVISOR; the multipliers are 1 until bought.
    public static int SELL_PRICE_DIVISOR = 1;
    public static final int LEVEL_GOLD_FACTOR = 2;
    public static final int GOLD_MULTIPLIER = 1;
    public static int EXPERIENCE_MULTIPLIER = 1;
    public static final int LEADER_EXP_SHARE = 20;
    public static final int bonusAmount = 5000;
    public static final int START_GOLD = 500;

    public static MainCanvas canvas;
    public static com.a.a.d.h graphics;
    public static GameScene world;
    public static PartyData party;
    public static Roster roster;
    public static Hero[] heroes = new Hero[3];

    public static int level;
    public static int selectedIndex;
    public static boolean tutorialDone;
    public static int exitCode;
    public static int unlockBits;
    public static int battleMode;
    public static int killCount;
    public static int deathCount;
    public static int itemsUsed;
    public static int stepCount;
    public static int chestsOpened;
    public static int goldTotal;
    public static int goldRate = 1;
    public static String dialogText = "";
    public static int dialogSpeaker = -1;
    public static String titleText;
    public static int battleBackground;
    public static int mode;

    // Progress, made anew by newGame: script variables, opened chests per level (one bit per
    // chest), and per task the best reward level paid (-1 unseen) and whether it is done.
    public static int[] variables;
    public static int[] chestFlags;
    public static int[] stageBest;
    public static boolean[] stageCleared;
    public static boolean[] cleared;

    // The request recorded by gotoScene/changeMap/destroy: the scene to load next (0 = back to
    // the first screen), the hero's place and frame in it (-1 keeps the level's start), and quit.
    static int nextScene;
    static int nextX = -1;
    static int nextY = -1;
    static int nextFrame = -1;
    static boolean quit;

    private static Hashtable images = new Hashtable();

    // Experience needed to leave each level; the last index is the top level.
    public static int[] expTable = { 10, 20, 40, 70, 110, 160, 220, 290, 370, 460, 560, 670, 790,
            920, 1060, 1210, 1370, 1540, 1720, 1910 };
    // [hero][level]: the skill learned on reaching that level, -1 for none (skill ids of
    // /skill.bin: 6 the second sword skill, 5 the defence buff, 3 the quake, 4 chaos).
    public static int[][] levelSkills = new int[3][expTable.length];
    static {
        for (int i = 0; i < 3; i++) {
            for (int j = 0; j < expTable.length; j++) {
                levelSkills[i][j] = -1;
            }
        }
        levelSkills[0][3] = 4;
        levelSkills[0][5] = 6;
        levelSkills[1][3] = 5;
        levelSkills[2][3] = 3;
        levelSkills[2][5] = 4;
    }
    // [hero][set]: the equipment ids of a set, and the bonus pieces for 2 and 3 of them worn;
    // the shipped equipment has no sets.
    public static int[][][] equipTypes = new int[3][2][0];
    public static int[][][] equipItems = new int[3][2][2];
    public static int[] attackLeadFrames = { 2, 2, 2 };
    public static int[] attackHitFrames = { 2, 2, 2 };
    // Item 48 is bought with one item 47.
    public static short[] starItemIds = { 48 };
    public static int[] starCosts = { 1 };
    // [shop][0] equipment ids, [shop][1] item ids.
    public static short[][][] shopLists = { { { 3, 4, 5, 7 }, { 0, 1, 2, 3, 4, 7 } } };
    public static int[] keyItemIds = { 10 };
    public static short[] startItemIds = { 0, 1 };
    public static short[] startItemCounts = { 3, 2 };
    public static short[] startEquipIds = { 6 };
    public static short[] startEquipCounts = { 1 };
    public static String[][] sunTable = { { "sun", "1" } };
    public static String[] mapTable = { "" };
    public static String[] battleBackgrounds = { "/battle_bg0.png" };
    // The game hints, "title|text", in the order they open (MenuScreen.unlockStage).
    public static String[] descriptions = { "属性菜单|按右软键打开属性菜单：查看状态，在行囊里使用物品，更换装备，查看任务，在商店买卖物品。",
            "系统菜单|按左软键打开系统菜单：调整音量、半透明和震动，保存或读取进度，阅读帮助。",
            "星图|按1键打开星图。等级和星蕴足够时可以打通星位，全体成员的能力永久提升。",
            "剧情提示|不知道下一步做什么时，按7键查看剧情提示。" };
    // The nine nodes of the star chart.
    public static int[] requiredStars = { 1, 1, 2, 2, 3, 3, 4, 4, 5 };
    public static int[] requiredLevel = { 2, 3, 4, 5, 6, 7, 8, 9, 10 };
    public static int[] bonusHp = { 10, 10, 20, 20, 30, 30, 40, 40, 50 };
    public static int[] bonusQi = { 5, 5, 10, 10, 15, 15, 20, 20, 25 };
    public static int[] bonusAtk = { 2, 2, 3, 3, 4, 4, 5, 5, 6 };
    public static int[] bonusDef = { 1, 1, 2, 2, 3, 3, 4, 4, 5 };

    public static void runGame() {
        boot();
        while (!quit) {
            int choice = MenuScreen.runTitleMenu();
            if (choice == 2) {
                break;
            }
            if (choice == 0) {
                newGame();
                nextScene = 1;
            }
            while (nextScene > 0 && !quit) {
                level = nextScene;
                nextScene = 0;
                exitCode = 0;
                world = GameScene.createScene(level, 0, 0);
                if (nextX >= 0) {
                    world.placeSprite(world.heroSprite, Math.max(nextFrame, 0), nextX, nextY);
                }
                world.run();
            }
        }
        GameUtils.stopMusic();
        GameMIDlet.instance.notifyDestroyed();
    }

    // Canvas and graphics, the font, the tables, the heroes and the sound setting.
    static void boot() {
        canvas = new MainCanvas();
        graphics = canvas.getGraphics();
        canvas.loadGlyphs(0);
        ResourceTable.loadTable("/equip.bin", 0);
        ResourceTable.loadTable("/item.bin", 1);
        ResourceTable.loadTable("/skill.bin", 2);
        loadHeroes();
        resetAudio();
    }

    static void loadHeroes() {
        DataInputStream in = new DataInputStream(MIDPHelper.L("/hero.bin"));
        for (int i = 0; i < heroes.length; i++) {
            heroes[i] = new Hero();
            heroes[i].load(in);
            heroes[i].recalcStats();
            heroes[i].resetForBattle();
        }
        try {
            in.close();
        } catch (Exception e) {
        }
    }

    public static void newGame() {
        loadHeroes();
        party = new PartyData();
        party.party = new Hero[] { heroes[0], heroes[1], heroes[2] };
        party.initStartingItems();
        party.setGold(START_GOLD);
        heroes[0].inBattle = true;
        roster = new Roster();
        variables = new int[256];
        chestFlags = new int[64];
        stageBest = new int[64];
        stageCleared = new boolean[64];
        cleared = new boolean[9];
        for (int i = 0; i < stageBest.length; i++) {
            stageBest[i] = -1;
        }
        killCount = deathCount = itemsUsed = stepCount = chestsOpened = goldTotal = 0;
        dialogText = "";
        titleText = null;
    }

    // Slot n is the record store "save" + n, one record: the time stamp, level, the hero's x, y
    // and frame, unlocks, counters, variables, chest flags, task progress, the star nodes, the
    // story hint, then PartyData.save.
    public static boolean saveGame(int slot) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            Sprite hero = world.heroSprite;
            out.writeUTF(GameUtils.formatTimestamp());
            ints(out, new int[] { level, hero.x, hero.y, hero.frameIndex, unlockBits, tutorialDone ? 1 : 0, killCount,
                    deathCount, itemsUsed, stepCount, chestsOpened, goldTotal, dialogSpeaker });
            ints(out, variables);
            ints(out, chestFlags);
            ints(out, stageBest);
            for (int i = 0; i < stageCleared.length; i++) {
                out.writeBoolean(stageCleared[i]);
            }
            for (int i = 0; i < cleared.length; i++) {
                out.writeBoolean(cleared[i]);
            }
            out.writeUTF(dialogText);
            party.save(out);
            byte[] data = bytes.toByteArray();
            RecordStore rs = RecordStore.openRecordStore("save" + slot, true);
            if (rs.getNumRecords() == 0) {
                rs.addRecord(data, 0, data.length);
            } else {
                rs.setRecord(1, data, 0, data.length);
            }
            rs.closeRecordStore();
            return true;
        } catch (Exception e) {
            logError("save", e);
            return false;
        }
    }

    // Reads a slot over a new game (heroes fresh from /hero.bin) and asks the driver for its level
    // with the hero at the saved place. An unlock bought since stays. False when the slot is empty.
    public static boolean loadGame(int slot) {
        DataInputStream in = openSlot(slot);
        if (in == null) {
            return false;
        }
        try {
            in.readUTF();
            newGame();
            int[] v = new int[13];
            ints(in, v);
            ints(in, variables);
            ints(in, chestFlags);
            ints(in, stageBest);
            for (int i = 0; i < stageCleared.length; i++) {
                stageCleared[i] = in.readBoolean();
            }
            for (int i = 0; i < cleared.length; i++) {
                cleared[i] = in.readBoolean();
            }
            dialogText = in.readUTF();
            party.load(in);
            for (int i = 0; i < party.partySize; i++) {
                roster.slots[party.party[i].typeId].joined = true;
            }
            unlockBits |= v[4];
            tutorialDone |= v[5] != 0;
            killCount = v[6];
            deathCount = v[7];
            itemsUsed = v[8];
            stepCount = v[9];
            chestsOpened = v[10];
            goldTotal = v[11];
            dialogSpeaker = v[12];
            changeMap(v[0], v[1], v[2], v[3]);
            return true;
        } catch (IOException e) {
            logError("load", e);
            return false;
        }
    }

    // The slot's time stamp, or null when it is empty.
    public static String slotTime(int slot) {
        try {
            return openSlot(slot).readUTF();
        } catch (Exception e) {
            return null;
        }
    }

    static DataInputStream openSlot(int slot) {
        try {
            RecordStore rs = RecordStore.openRecordStore("save" + slot, false);
            byte[] data = rs.getRecord(1);
            rs.closeRecordStore();
            return new DataInputStream(new ByteArrayInputStream(data));
        } catch (Exception e) {
            return null;
        }
    }

    static void ints(DataOutputStream out, int[] a) throws IOException {
        for (int i = 0; i < a.length; i++) {
            out.writeInt(a[i]);
        }
    }

    static void ints(DataInputStream in, int[] a) throws IOException {
        for (int i = 0; i < a.length; i++) {
            a[i] = in.readInt();
        }
    }

    public static void changeMap(int sceneId, int x, int y, int frame) {
        nextScene = sceneId;
        nextX = x;
        nextY = y;
        nextFrame = frame;
        endScene();
    }

    public static void gotoScene(int sceneId) {
        changeMap(sceneId, -1, -1, -1);
    }

    public static void destroy() {
        quit = true;
        endScene();
    }

    static void endScene() {
        exitCode = 1;
        if (world != null) {
            world.running = false;
        }
    }

    public static void setMode(int m) {
        mode = m;
    }

    // A flag-0x8000 sprite confirmed (Sprite.think). A guess, as nothing else tells: state 1 is a
    // save point, which opens the save slots.
    public static void enterState(int state) {
        mode = state;
        if (state == 1) {
            MenuScreen.runSaveMenu(true);
        }
    }

    public static void openMenu() {
        MenuScreen.runMainMenu();
    }

    public static void showText(String text) {
        MenuScreen.showPanel(graphics, text, -1);
    }

    public static int getFlag(int index) {
        return MenuScreen.lastChoices[index];
    }

    // The volume setting (0..10) becomes the music volume; a positive one lets music play.
    public static void resetAudio() {
        GameUtils.musicVolume = MenuScreen.lastChoices[0] * 10;
        GameUtils.setVolume(GameUtils.musicVolume);
    }

    public static com.a.a.d.i loadImage(String path) {
        com.a.a.d.i img = (com.a.a.d.i) images.get(path);
        if (img == null) {
            try {
                byte[] buf = GameUtils.readResource(path);
                img = com.a.a.d.i.d(buf, 0, buf.length);
                images.put(path, img);
            } catch (Exception e) {
                logError(path, e);
            }
        }
        return img;
    }

    public static com.a.a.d.i loadImageAt(String name, int index) {
        return loadImage("/" + name + "_" + index + ".png");
    }

    public static com.a.a.d.i loadPackedImage(String name, int packX, int packY) {
        return loadImage("/" + name + ".png");
    }

    public static com.a.a.d.i prepareImage(com.a.a.d.i img, int param) {
        return img;
    }

    // Waits ms, and goes on waiting while the pause screen shows.
    public static void sleep(long ms) {
        do {
            try {
                Thread.sleep(ms);
            } catch (InterruptedException e) {
            }
        } while (MainCanvas.isPaused);
    }

    public static void logError(String tag, Throwable t) {
        System.err.println(tag + " " + t);
    }
}
