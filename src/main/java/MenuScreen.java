/**
 * Menus, dialogs and screens. Every loop is one frame per pass: updateKeyEdges, draw,
 * releaseKeys, flushFrame. Keys: 1/16/64/4 move, 256 or 4096 confirm, 8192 back.
 */
public final class MenuScreen {
    public static final int LEFT = 95;
    public static final int WIDTH = 170;
    private static final int CONFIRM = MainCanvas.KEY_FIRE | MainCanvas.KEY_SOFT_LEFT;
    private static final int ANY_KEY = 0x3FFF;
    // Up or left steps a wrapping cursor back, down or right steps it on.
    private static final int BACK = MainCanvas.KEYS_UP_LEFT;
    private static final int ON = MainCanvas.KEYS_DOWN_RIGHT;
    // Horizontal slide offset of the menu panel.
    public static int offsetX = 0;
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
    static boolean darkened;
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
        while (chosen < 0 && !GameConfig.quit) {
            MainCanvas.updateKeyEdges();
            if (MainCanvas.isKeyPressed(MainCanvas.KEYS_UP_DOWN)) {
                sel = wrapCursor(sel, 3, MainCanvas.KEY_UP, MainCanvas.KEY_DOWN);
            } else if (MainCanvas.isKeyPressed(CONFIRM)) {
                chosen = sel;
            }
            MainCanvas.drawFrame(g, 0, 0, MainCanvas.SCREEN_WIDTH, MainCanvas.SCREEN_HEIGHT, true, 0x0B1A2A);
            GameUi.drawTintedBox(g, 50, 50, 260, 50, 0);
            GameConfig.canvas.drawTextWithEffect(g, title, 180, 75, 3, new int[] { 0xFFE7A0, 0x5A2A00, 0x1A0A00 }, false, false);
            GameUi.drawMenuList(g, sel, entries, false);
            GameUi.drawButtons(g, GameUi.BTN_CONFIRM, (byte) -1);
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
        MainCanvas.drawFrame(g, 0, 0, MainCanvas.SCREEN_WIDTH, MainCanvas.SCREEN_HEIGHT, true, 0);
        GameConfig.canvas.drawColoredText(g, "正在加载", 180, 270, 17, 0xFFFFFF);
        GameUi.drawProgressBar(g, (byte) 0, percent, 100, 80, 300, 200, 0);
        GameConfig.canvas.flush();
    }

    public static void prepareLoading() {
        MainCanvas.clearInputState();
        offsetX = 0;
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
        drawPanelLines(g, lines);
        waitKeys(type, ANY_KEY);
    }

    // The message panel: the lines centred in GameUi.drawSmallPanel.
    private static void drawPanelLines(com.a.a.d.h g, String[] lines) {
        int h = lines.length * (MainCanvas.fontHeight + 2) + 20;
        GameUi.drawSmallPanel(g, 0, 180 - h / 2, 0, h, 0);
        drawLines(g, lines, 180, 190 - h / 2, 0xFFFFFF);
    }

    // The lines centred on x from y down, fontHeight + 2 apart.
    private static void drawLines(com.a.a.d.h g, String[] lines, int x, int y, int color) {
        for (int i = 0; i < lines.length; i++) {
            GameConfig.canvas.drawColoredText(g, lines[i], x, y + i * (MainCanvas.fontHeight + 2), 17, color);
        }
    }

    // Shows what is drawn for frames frames (frames > 0), or until a key of keys is pressed (-1);
    // returns the keys pressed.
    private static int waitKeys(int frames, int keys) {
        int pressed = 0;
        MainCanvas.clearInputState();
        for (int f = 0; pressed == 0 && (frames < 0 || f < frames); f++) {
            flushFrame();
            MainCanvas.updateKeyEdges();
            if (MainCanvas.isKeyPressed(keys)) {
                pressed = MainCanvas.keyPressed & keys;
            }
            MainCanvas.releaseKeys();
        }
        MainCanvas.clearInputState();
        return pressed;
    }

    // The picture under a dialog, drawn again each frame: the fight while one is on screen, else
    // the running level.
    private static void underlay() {
        if (Settings.compactUi) {
            battleFrame();
        } else if (GameConfig.world != null && GameConfig.world.running) {
            GameConfig.world.redrawIfNeeded();
        }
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
        offsetX = 0;
        MainCanvas.clearInputState();
        while (!done) {
            MainCanvas.updateKeyEdges();
            if (MainCanvas.isKeyPressed(MainCanvas.KEY_SOFT_RIGHT)) {
                break;
            }
            boolean chosen = MainCanvas.isKeyPressed(CONFIRM);
            sel = wrapCursor(sel, 3, MainCanvas.KEY_UP, MainCanvas.KEY_DOWN);
            if (GameConfig.world != null && GameConfig.world.running) {
                GameConfig.world.redrawIfNeeded();
            } else {
                MainCanvas.drawFrame(g, 0, 0, MainCanvas.SCREEN_WIDTH, MainCanvas.SCREEN_HEIGHT, true, 0x0B1A2A);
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

    // The system menu (left soft key): settings, save, load, help, back to the first screen
    // and quit.
    public static void runOptionsMenu(com.a.a.d.h g) {
        String[] labels = { "游戏设置", "保存游戏", "读取游戏", "游戏帮助", "返回主菜单", "退出游戏" };
        boolean done = false;
        int sel = menuCursor;
        MainCanvas.clearInputState();
        while (!done && (sel = listFrame(g, 4, new int[] { 0, 1, 2, 3, 4, 5 }, labels, sel)) >= 0) {
            if (MainCanvas.isKeyPressed(CONFIRM)) {
                switch (sel) {
                    case 0:
                        runSettings(g);
                        break;
                    case 1:
                    case 2:
                        done = runSaveMenu(sel == 1);
                        break;
                    case 3:
                        runHelp(g);
                        break;
                    case 4:
                        // Scene 0: the driver shows the first screen once this scene has ended.
                        GameConfig.changeMap(0, -1, -1, -1);
                        done = true;
                        break;
                    default:
                        GameConfig.destroy();
                        done = true;
                }
            }
        }
        MainCanvas.releaseKeys();
    }

    // One frame of a list of labels[idx[i]] under the panel's title row tab: the cursor sel as
    // the arrows move it, or -1 when 8192 backs out. Confirm is left to the caller.
    private static int listFrame(com.a.a.d.h g, int tab, int[] idx, String[] labels, int sel) {
        readKeys();
        if (MainCanvas.isKeyPressed(MainCanvas.KEY_SOFT_RIGHT)) {
            return -1;
        }
        sel = moveCursor(sel, idx.length, 1);
        drawMenuFrame(g, tab, GameUi.BTN_CONFIRM, GameUi.BTN_BACK);
        GameUi.drawLabelList(g, idx, labels, sel);
        flushFrame();
        return sel;
    }

    // Up and down pick volume (0..10; the music follows at once), translucency or vibration (on
    // shows itself: the phone vibrates and the picture shakes); left and right change it.
    private static void runSettings(com.a.a.d.h g) {
        int row = 0;
        do {
            readKeys();
            int step = MainCanvas.isKeyPressed(MainCanvas.KEY_RIGHT) ? 1 : MainCanvas.isKeyPressed(MainCanvas.KEY_LEFT) ? -1 : 0;
            if (MainCanvas.isKeyPressed(MainCanvas.KEYS_UP_DOWN)) {
                row = wrapCursor(row, 3, MainCanvas.KEY_UP, MainCanvas.KEY_DOWN);
            } else if (step != 0 && row == 0) {
                lastChoices[0] = GameUtils.clamp(lastChoices[0] + step, 0, 10);
                GameConfig.resetAudio();
                if (GameUtils.musicPlayer == null) {
                    GameUtils.restartMusic();
                }
            } else if (step != 0) {
                lastChoices[row] ^= 1;
                if (row == 2 && lastChoices[2] == 1) {
                    GameUtils.vibrate(500);
                    MainCanvas.shakeFrames = 4;
                }
            }
            drawMenuFrame(g, 4, -1, GameUi.BTN_BACK);
            GameUi.drawSettings(g, lastChoices, row);
            flushFrame();
        } while (!MainCanvas.isKeyPressed(MainCanvas.KEY_SOFT_RIGHT));
    }

    // The game's help text, paging on by itself.
    private static void runHelp(com.a.a.d.h g) {
        String text = GameUtils.getInfoText((byte) 0);
        do {
            readKeys();
            drawMenuFrame(g, 4, -1, GameUi.BTN_BACK);
            g.setColor(0xFFFFFF);
            GameUi.drawScrollingText(g, text, 180, 196, 150, 3, 9, new int[] { 0xFFFFFF });
            flushFrame();
        } while (!MainCanvas.isKeyPressed(MainCanvas.KEY_SOFT_RIGHT));
    }

    // The attribute menu (right soft key): status, bag, equipment, tasks and the shop, named by
    // GameUi.tabNames; 8192 backs out of each.
    public static void runMainMenu() {
        com.a.a.d.h g = GameConfig.graphics;
        int sel = 0;
        enterMenu();
        scrollStateReset(MainCanvas.SCREEN_WIDTH - LEFT);
        MainCanvas.clearInputState();
        while ((sel = listFrame(g, -1, new int[] { 0, 5, 1, 3, 2 }, GameUi.tabNames, sel)) >= 0) {
            if (MainCanvas.isKeyPressed(CONFIRM)) {
                switch (sel) {
                    case 0:
                        runStatus(g);
                        break;
                    case 1:
                        runItemMenu(g, 1, GameConfig.world);
                        break;
                    case 2:
                        runEquip(g);
                        break;
                    case 3:
                        runTasks(g);
                        break;
                    default:
                        runShop(g);
                }
            }
        }
    }

    // A menu frame's backdrop: the map under drawBackground, then the panel sliding in with the
    // title row tab of ui_name.png (-1 none) and its soft keys.
    private static void drawMenuFrame(com.a.a.d.h g, int tab, int left, int right) {
        offsetX = offsetX * 2 / 3;
        GameConfig.world.redrawIfNeeded();
        drawBackground(g);
        GameUi.drawPanel(g, (byte) tab, (byte) left, (byte) right);
    }

    // The keys of a frame: the edges, then the releases at once, so that a tap coming while the
    // frame draws is seen by the next frame and not dropped by a late release.
    private static void readKeys() {
        MainCanvas.updateKeyEdges();
        MainCanvas.releaseKeys();
    }

    // Left and right step through n heroes.
    private static int nextHero(int who, int n) {
        if (MainCanvas.isKeyPressed(MainCanvas.KEY_LEFT)) {
            who += n - 1;
        } else if (MainCanvas.isKeyPressed(MainCanvas.KEY_RIGHT)) {
            who++;
        }
        return who % n;
    }

    // Status: portrait, equipment and stats, then level, stars and experience of a hero.
    private static void runStatus(com.a.a.d.h g) {
        Hero[] party = PartyData.getParty();
        int who = 0;
        do {
            readKeys();
            who = nextHero(who, party.length);
            drawMenuFrame(g, 0, -1, GameUi.BTN_BACK);
            GameUi.drawHeroPanel(g, party, who, 0, 0, party[who].getEquippedItems(), -1, 0);
            GameUi.drawHeroStats(g, party[who]);
            flushFrame();
        } while (!MainCanvas.isKeyPressed(MainCanvas.KEY_SOFT_RIGHT));
    }

    // Equipment: the hero's six slots (left at the first column and right at the second change
    // the hero). Confirm lists what fits the slot, first "卸下" (Hero.equipToSlot takes the slot
    // off for it); confirm on one compares its stats with the slot's, and confirm again wears it.
    private static void runEquip(com.a.a.d.h g) {
        Hero[] party = PartyData.getParty();
        int who = 0;
        int slot = 0;
        int pick = 0;
        Item[] fits = null;
        String[] diff = null;
        while (true) {
            readKeys();
            Hero hero = party[who];
            boolean ok = MainCanvas.isKeyPressed(CONFIRM);
            boolean back = MainCanvas.isKeyPressed(MainCanvas.KEY_SOFT_RIGHT);
            if (diff != null) {
                if (ok && hero.equipToSlot(slot, fits[pick]) == null) {
                    showPanel(g, hero.statusMessage, 20);
                }
                if (ok || back) {
                    diff = null;
                    fits = ok ? null : fits;
                }
            } else if (fits != null) {
                pick = moveCursor(pick, fits.length, 5);
                if (back) {
                    fits = null;
                } else if (ok && pick < fits.length && (diff = hero.compareItemStats(fits[pick])) == null) {
                    showPanel(g, hero.statusMessage, 20);
                }
            } else if (back) {
                break;
            } else if (MainCanvas.isKeyPressed(slot % 2 == 0 ? MainCanvas.KEY_LEFT : MainCanvas.KEY_RIGHT)) {
                who = nextHero(who, party.length);
            } else if (ok) {
                fits = equipChoices(hero, slot);
                pick = 0;
            } else {
                slot = moveCursor(slot, 6, 2);
            }
            hero = party[who];
            Item[] worn = hero.getEquippedItems();
            int left = fits == null ? (worn[slot] == null ? 11 : GameUi.BTN_REPLACE) : diff != null ? GameUi.BTN_CONFIRM : pick < fits.length && fits[pick].id < 0 ? GameUi.BTN_UNEQUIP : 11;
            drawMenuFrame(g, GameUi.TAB_EQUIP, left, diff != null ? GameUi.BTN_CANCEL : GameUi.BTN_BACK);
            GameUi.drawHeroPanel(g, party, who, 0, 0, worn, slot, 0);
            if (fits == null) {
                GameUi.drawEquipDetail(g, hero, worn[slot], slot);
            } else {
                GameUi.drawSkillPanel(g, 0, 0, Math.max(0, pick / 5 - 1), pick, slot, fits, 0, pick < fits.length ? fits[pick] : null);
            }
            if (diff != null) {
                GameUi.drawAttributeList(g, hero, diff, true);
            }
            flushFrame();
        }
    }

    private static Item[] equipChoices(Hero hero, int slot) {
        Item[] fit = hero.listEquippable(slot);
        if (hero.getSlotItem(slot) == null) {
            return fit;
        }
        Item off = new Item();
        off.id = -1;
        off.kind = (byte) slot;
        off.iconIndex = -1;
        off.name = "卸下";
        return join(new Item[] { off }, fit);
    }

    private static Item[] join(Item[] a, Item[] b) {
        Item[] all = new Item[a.length + b.length];
        System.arraycopy(a, 0, all, 0, a.length);
        System.arraycopy(b, 0, all, a.length, b.length);
        return all;
    }

    // Tasks (the kind-6 records) with how many are done, "？？？" for those not yet met and a mark
    // on those done.
    private static void runTasks(com.a.a.d.h g) {
        Item[] tasks = ResourceTable.getItemsOfType(6);
        int done = 0;
        for (int i = 0; i < tasks.length; i++) {
            if (GameConfig.stageCleared[tasks[i].id]) {
                done++;
            }
        }
        int sel = 0;
        do {
            readKeys();
            sel = moveCursor(sel, tasks.length, 1);
            drawMenuFrame(g, 3, -1, GameUi.BTN_BACK);
            GameUi.drawCraftList(g, done, tasks, Math.max(0, sel - 3), sel, GameConfig.loadImage("/ui_true.png"));
            flushFrame();
        } while (!MainCanvas.isKeyPressed(MainCanvas.KEY_SOFT_RIGHT));
    }

    // The shop: buy or sell, then a 4x6 grid of the goods (GameConfig.shopLists[0]) or of the
    // bag's equipment, medicines and materials, and a quantity popup; PartyData.tradeItem pays.
    private static void runShop(com.a.a.d.h g) {
        String[] modes = { "购买", "出售" };
        int mode = 0;
        while ((mode = listFrame(g, 2, new int[] { 0, 1 }, modes, mode)) >= 0) {
            if (MainCanvas.isKeyPressed(CONFIRM)) {
                runTrade(g, mode == 1, modes[mode]);
            }
        }
    }

    private static void runTrade(com.a.a.d.h g, boolean sell, String verb) {
        PartyData party = GameConfig.party;
        int sel = 0;
        int qty = 0;
        while (true) {
            readKeys();
            Item[] goods = sell ? join(bag(0), join(bag(1), bag(4)))
                    : join(ResourceTable.getItemsByIds(0, GameConfig.shopLists[0][0]), ResourceTable.getItemsByIds(1, GameConfig.shopLists[0][1]));
            sel = Math.min(sel, goods.length - 1);
            Item item = sel >= 0 ? goods[sel] : null;
            int max = item == null ? 0 : sell ? item.count : party.getCountOf(item.id, item.itemType, false);
            int price = item == null ? 0 : sell ? item.sellPrice : item.buyPrice / GameConfig.SELL_PRICE_DIVISOR;
            if (qty > 0) {
                qty = tradeKeys(item, sell, qty, max);
            } else if (MainCanvas.isKeyPressed(MainCanvas.KEY_SOFT_RIGHT)) {
                break;
            } else if (MainCanvas.isKeyPressed(CONFIRM) && max > 0) {
                qty = 1;
            } else {
                sel = moveCursor(sel, goods.length, 6);
            }
            drawMenuFrame(g, 2, qty > 0 ? -1 : sell ? 10 : 9, GameUi.BTN_BACK);
            GameUi.drawItemGridPanel(g, Math.max(0, sel / 6 - 3), sel, goods, 0, 0, 0, item);
            if (qty > 0) {
                GameUi.drawItemPopup(g, verb, item, qty, max, price * qty, sell);
            }
            flushFrame();
        }
    }

    // Keys on the quantity popup: left and right change qty within 1..max, confirm trades it and
    // back closes the popup; the qty it leaves, 0 once closed.
    private static int tradeKeys(Item item, boolean sell, int qty, int max) {
        if (MainCanvas.isKeyPressed(MainCanvas.KEYS_LEFT_RIGHT)) {
            return GameUtils.clamp(qty + (MainCanvas.isKeyPressed(MainCanvas.KEY_RIGHT) ? 1 : -1), 1, max);
        }
        if (MainCanvas.isKeyPressed(CONFIRM)) {
            PartyData.tradeItem(item, sell, qty);
            return 0;
        }
        return MainCanvas.isKeyPressed(MainCanvas.KEY_SOFT_RIGHT) ? 0 : qty;
    }

    public static void flushFrame() {
        GameConfig.canvas.flush();
        GameConfig.sleep(60);
    }

    // Runs frames of the battle display (nothing to draw outside a fight).
    public static void idleFrames(int frames) {
        for (int i = 0; i < frames; i++) {
            battleFrame();
            flushFrame();
        }
    }

    private static void battleFrame() {
        if (Settings.battle != null) {
            Settings.battle.paint(GameConfig.graphics);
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
        offsetX = start;
    }

    // The game hints (GameConfig.descriptions) open with the story (script variable 0) and the
    // leader's level: hint i once their sum passes i. hintsRead marks the hints read (bit i); a new
    // game, which makes a new variables array, clears it.
    private static int[] hintVars;
    private static int hintsOpen;
    private static int hintsRead;

    public static void unlockStage() {
        if (hintVars != GameConfig.variables) {
            hintVars = GameConfig.variables;
            hintsRead = 0;
        }
        hintsOpen = Math.min(GameConfig.descriptions.length, GameConfig.variables[0] + GameConfig.party.party[0].level);
    }

    // The first open hint not read yet, or -1.
    public static int findPendingStage() {
        unlockStage();
        for (int i = 0; i < hintsOpen; i++) {
            if ((hintsRead >> i & 1) == 0) {
                return i;
            }
        }
        return -1;
    }

    // Covers the picture behind a menu or dialog: translucent black with translucency on, plain
    // black with it off.
    public static void drawBackground(com.a.a.d.h g) {
        GameUi.drawTiledRect(g, 0, 0, MainCanvas.SCREEN_WIDTH, MainCanvas.SCREEN_HEIGHT, Integer.MIN_VALUE);
    }

    // The members below do nothing yet; later issues make them real.

    // A floating battle number in numerals, or a critical hit and "闪避" in yellow text.
    public static void drawNumber(String text, int x, int y, boolean normal) {
        if (normal && text.charAt(0) < 128) {
            GameUi.drawNumeralText(text, x, y, 3);
        } else {
            GameConfig.canvas.drawTextWithEffect(GameConfig.graphics, text, x, y, 3, new int[] { 0xFFE040, 0x802000, 0x401000 }, false, true);
        }
    }

    // A speech over the scene: the title (the speaker's name) in GameUi.drawTitleBar's strip, the
    // portrait of hero speaker (-1 none) above the strip's right end, and the text in the band
    // below, scrolling when it does not fit; confirm closes it. p100 and i1 are not read.
    public static void drawEditableText(com.a.a.d.h g, String title, String text, int p100, int i1, int speaker) {
        int top = MainCanvas.SCREEN_HEIGHT - textTopOffset;
        MainCanvas.clearInputState();
        while (!MainCanvas.isKeyPressed(CONFIRM)) {
            MainCanvas.updateKeyEdges();
            underlay();
            if (speaker >= 0) {
                GameConfig.canvas.drawImage(GameConfig.loadImageAt("ui_ren", speaker), 0, 355, top - 26, 40);
            }
            GameUi.drawTitleBar(g, title);
            g.setColor(0xFFFFFF);
            GameUi.drawScrollingText(g, text, 12, top + 5, 336, 0, (textTopOffset - 6) / (MainCanvas.fontHeight + 2), new int[1]);
            MainCanvas.releaseKeys();
            flushFrame();
        }
        MainCanvas.clearInputState();
    }

    // Script opcode 28: the text in a box, one character to a gapH x gapV cell, '|' starting a
    // new row; type > 0 shows it for that many frames, -1 until a key.
    public static void drawRichText(com.a.a.d.h g, String text, int type, int x, int y, int w, int h, int gapH, int gapV) {
        GameUi.drawSpeechBox(g, x, y, w, h, 0, true);
        g.setColor(0xFFFFFF);
        int cx = x + 6;
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            if (ch == '|' || cx + gapH > x + w) {
                cx = x + 6;
                y += gapV;
            }
            if (ch != '|') {
                g.a(ch, cx, y + 6, 20);
                cx += gapH;
            }
        }
        waitKeys(type, ANY_KEY);
    }

    // Script opcodes 46 and 47: the '|' lines rise over black, 2 px a frame, until they have gone;
    // with flag (47) they stop in the middle until a key. Confirm ends it early.
    public static void drawScrollableText(com.a.a.d.h g, String text, boolean flag) {
        String[] lines = GameUtils.splitText(text, '|', 320);
        int h = lines.length * (MainCanvas.fontHeight + 2);
        int stop = flag ? (MainCanvas.SCREEN_HEIGHT - h) / 2 : -h;
        int y = MainCanvas.SCREEN_HEIGHT;
        MainCanvas.clearInputState();
        while (!MainCanvas.isKeyPressed(CONFIRM) && (flag || y > stop)) {
            MainCanvas.updateKeyEdges();
            MainCanvas.drawFrame(g, 0, 0, MainCanvas.SCREEN_WIDTH, MainCanvas.SCREEN_HEIGHT, true, 0);
            drawLines(g, lines, 180, y, 0xFFFFFF);
            y = Math.max(y - 2, stop);
            MainCanvas.releaseKeys();
            flushFrame();
        }
        MainCanvas.clearInputState();
    }

    // Script opcode 50: the '|' lines centred in color, on black when b1; any key closes it. b2
    // is not read.
    public static void drawMessage(com.a.a.d.h g, String text, int color, boolean b1, boolean b2) {
        String[] lines = GameUtils.splitText(text, '|', 320);
        if (b1) {
            MainCanvas.drawFrame(g, 0, 0, MainCanvas.SCREEN_WIDTH, MainCanvas.SCREEN_HEIGHT, true, 0);
        }
        drawLines(g, lines, 180, 180 - lines.length * (MainCanvas.fontHeight + 2) / 2, color);
        waitKeys(-1, ANY_KEY);
    }

    // Script opcode 92: the '|' lines in a box at x, y, width wide, with the portraits of heroes
    // v[i] (-1 none) at dx[i], dy[i] from its top left; any key closes it.
    public static void drawTextBox(int x, int y, int width, int[] dx, int[] dy, int[] v, String text) {
        com.a.a.d.h g = GameConfig.graphics;
        String[] lines = GameUtils.splitText(text, '|', width - 16);
        GameUi.drawSpeechBox(g, x, y, width, lines.length * (MainCanvas.fontHeight + 2) + 16, 0, true);
        drawLines(g, lines, x + width / 2, y + 8, 0xFFFFFF);
        for (int i = 0; i < v.length; i++) {
            if (v[i] >= 0) {
                GameConfig.canvas.drawImage(GameConfig.loadImageAt("ui_ren", v[i]), 0, x + dx[i], y + dy[i], 0);
            }
        }
        waitKeys(-1, ANY_KEY);
    }

    // Twenty sparkles, x and y, placed by initSparkleBackground; each frame one moves elsewhere,
    // and each twinkles as a small cross that grows and shrinks.
    private static int[] sparkles;
    private static int sparkleTick;

    public static void drawSparkles(com.a.a.d.h g) {
        if (sparkles == null) {
            initSparkleBackground();
        }
        int k = GameUtils.randomRange(0, 19) * 2;
        sparkles[k] = GameUtils.randomRange(0, 359);
        sparkles[k + 1] = GameUtils.randomRange(0, 359);
        sparkleTick++;
        g.setColor(0xFFFFC0);
        for (int i = 0; i < 40; i += 2) {
            int r = (i / 2 + sparkleTick) % 4;
            g.fillRect(sparkles[i] - r, sparkles[i + 1], 2 * r + 1, 1);
            g.fillRect(sparkles[i], sparkles[i + 1] - r, 1, 2 * r + 1);
        }
    }

    // The speed icon at the place opcode 89 gave, while GameScene shows it.
    private static int speedIconX;
    private static int speedIconY;

    public static void drawSpeedIcon() {
        GameConfig.canvas.drawImage(GameConfig.loadImage("/ui_jiantou3.png"), 0, speedIconX, speedIconY, 3);
    }

    // The overlay line set by opcode 91, in GameUi.drawMarquee's top strip.
    private static String scrollText;

    public static void drawScrollList() {
        GameUi.drawMarquee(GameConfig.graphics, scrollText, 0, 0, 0, 0, 0, null, false);
    }

    // Each target's life and qi before and after an item; any key closes it.
    public static void drawRoleStats(Hero[] targets, int[] oldHp, int[] oldSp) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < targets.length; i++) {
            sb.append(i > 0 ? "|" : "").append(targets[i].name).append("|生命 ").append(oldHp[i]).append("->").append(targets[i].hp)
                    .append("|精气 ").append(oldSp[i]).append("->").append(targets[i].sp);
        }
        showPanel(GameConfig.graphics, sb.toString(), -1);
    }

    // A gift pack's rewards, '|' between the lines; any key closes it.
    public static void drawDialog(String text, boolean b1, boolean b2, int color) {
        showPanel(GameConfig.graphics, text, -1);
    }

    // A titled message of '|' lines over the current screen; any key closes it.
    public static void showChoiceDialog(com.a.a.d.h g, String title, String body) {
        String[] lines = GameUtils.splitText(body, '|', 200);
        int n = lines == null ? 0 : lines.length;
        int step = MainCanvas.fontHeight + 4;
        int h = n * step + 44;
        int y = (MainCanvas.SCREEN_HEIGHT - h) / 2;
        MainCanvas.clearInputState();
        do {
            MainCanvas.updateKeyEdges();
            battleFrame();
            GameUi.drawTintedBox(g, 70, y, 220, h, 0);
            GameConfig.canvas.drawOutlinedText(g, title, 180, y + 14, 3, new int[] { 0xFFFFFF, 0, 0x3C4F42 });
            for (int i = 0; i < n; i++) {
                GameConfig.canvas.drawColoredText(g, lines[i], 180, y + 36 + i * step, 3, 0xFFFFFF);
            }
            GameUi.drawButtons(g, (byte) 13, (byte) -1);
            MainCanvas.releaseKeys();
            flushFrame();
        } while (!MainCanvas.isAnyKeyPressed());
        MainCanvas.clearInputState();
    }

    // A yes/no question in the message panel over the picture, with the soft-key labels: 256 or
    // 4096 answer yes, 8192 no.
    public static boolean showConfirm(com.a.a.d.h g, String text) {
        underlay();
        drawPanelLines(g, GameUtils.splitText(text, '|', 128));
        GameUi.drawButtons(g, GameUi.BTN_CONFIRM, GameUi.BTN_CANCEL);
        return (waitKeys(-1, CONFIRM | MainCanvas.KEY_SOFT_RIGHT) & CONFIRM) != 0;
    }

    public static boolean showConfirm(MainCanvas c, String text) {
        return showConfirm(c.getGraphics(), text);
    }

    // Script opcode 37: the '|' options of one string in GameUi.drawMenuList, from option initial;
    // up and down move, confirm gives the option's index. The other arguments are not read.
    public static int chooseFromString(int initial, String title, String options, boolean b1, Object extra, boolean b2) {
        com.a.a.d.h g = GameConfig.graphics;
        String[] opts = GameUtils.splitPipe(options);
        int sel = initial;
        MainCanvas.clearInputState();
        while (!MainCanvas.isKeyPressed(CONFIRM)) {
            MainCanvas.updateKeyEdges();
            sel = wrapCursor(sel, opts.length, MainCanvas.KEY_UP, MainCanvas.KEY_DOWN);
            GameUi.drawMenuList(g, sel, opts, false);
            GameUi.drawButtons(g, (byte) 12, (byte) -1);
            MainCanvas.releaseKeys();
            flushFrame();
        }
        MainCanvas.clearInputState();
        return sel;
    }

    // A hero's nine stat changes in GameUi.drawAttributeList's order; b2 marks the order of
    // Hero.buildStatTexts (a star item). Any key closes it.
    public static void confirmAttributes(com.a.a.d.h g, Hero hero, String[] values, boolean b1, boolean b2) {
        String[] v = values;
        if (b2) {
            int[] order = { 2, 4, 0, 1, 3, 5, 6, 7, 8 };
            v = new String[9];
            for (int i = 0; i < 9; i++) {
                v[i] = values[order[i]];
            }
        }
        MainCanvas.clearInputState();
        do {
            MainCanvas.updateKeyEdges();
            battleFrame();
            GameUi.drawAttributeList(g, hero, v, b1);
            MainCanvas.releaseKeys();
            flushFrame();
        } while (!MainCanvas.isAnyKeyPressed());
        MainCanvas.clearInputState();
    }

    // Script opcode 99: the '|' rows of text as a list, row n selected first and the selected
    // row shown whole below; confirm or back closes it.
    public static void showListingDialog(int n, String text) {
        chooseRow(GameUtils.splitPipe(text), null, n, (byte) -1);
    }

    // Rows in GameUi.drawDialogOptions over the map: up and down move, confirm gives the row and
    // back gives -1. The info box shows info, or the selected row when info is null.
    private static int chooseRow(String[] rows, String info, int sel, byte left) {
        com.a.a.d.h g = GameConfig.graphics;
        int first = 0;
        offsetX = 0;
        MainCanvas.clearInputState();
        while (!MainCanvas.isKeyPressed(CONFIRM)) {
            MainCanvas.updateKeyEdges();
            if (MainCanvas.isKeyPressed(MainCanvas.KEY_SOFT_RIGHT)) {
                sel = -1;
                break;
            }
            sel = wrapCursor(sel, rows.length, MainCanvas.KEY_UP, MainCanvas.KEY_DOWN);
            first = Math.max(Math.min(first, sel), sel - 2);
            GameConfig.world.redrawIfNeeded();
            GameUi.drawPanel(g, (byte) -1, left, GameUi.BTN_BACK);
            GameUi.drawDialogOptions(g, rows, info == null ? rows[sel] : info, first, sel);
            MainCanvas.releaseKeys();
            flushFrame();
        }
        MainCanvas.clearInputState();
        return sel;
    }

    // Script opcode 41 (id < 0, not read otherwise): the opening or closing words, rising over
    // black until a key.
    public static void playScene(int id, String text) {
        drawScrollableText(GameConfig.graphics, text, true);
    }

    // Script opcode 88: two bands of scene sprites (GameUi.drawSpriteRow), one after the other.
    // Each band has two sprites (index, x, y; index -1 none), its side (true: right), its height,
    // inset, and the frames in which it opens.
    public static void animateTwoPanels(int a1, int a2, int a3, int a4, int a5, int a6, boolean b1, int a7, int a8,
            int a9, int a10, int a11, int a12, int a13, int a14, int a15, boolean b2, int a16, int a17, int a18) {
        int[][] bands = { { a1, a2, a3, a4, a5, a6, b1 ? 1 : 0, a7, a8, a9 }, { a10, a11, a12, a13, a14, a15, b2 ? 1 : 0, a16, a17, a18 } };
        for (int k = 0; k < 2; k++) {
            int[] b = bands[k];
            for (int f = 1; f <= b[9] + 1; f++) {
                underlay();
                GameUi.drawSpriteRow(GameConfig.graphics, b[7] * f / (b[9] + 1), b[6], b[8], new int[] { b[0], b[3] }, new int[] { b[1], b[4] },
                        new int[] { b[2], b[5] });
                flushFrame();
            }
        }
    }

    // The bag (script opcode 65 names the first tab) over the scene: arrows move in the grid, and
    // left of its first column or right of its last change the tab; confirm uses a medicine or
    // opens a gift pack; back closes it.
    public static void runItemMenu(com.a.a.d.h g, int arg, GameScene scene) {
        int tab = arg;
        int sel = 0;
        Item[] items = bag(tab);
        offsetX = 0;
        MainCanvas.clearInputState();
        while (!MainCanvas.isKeyPressed(MainCanvas.KEY_SOFT_RIGHT)) {
            Item item = sel < items.length ? items[sel] : null;
            scene.redrawIfNeeded();
            GameUi.drawPanel(g, (byte) -1, GameUi.BTN_CONFIRM, GameUi.BTN_BACK);
            GameUi.drawItemTabs(g, 0, 0, tab, Math.max(0, sel / 4 - 3), sel, items, 0, item);
            MainCanvas.releaseKeys();
            flushFrame();
            MainCanvas.updateKeyEdges();
            if (MainCanvas.isKeyPressed(CONFIRM) && item != null && tab == 1) {
                PartyData.useItem(item);
            } else if (MainCanvas.isKeyPressed(CONFIRM) && item != null && tab == 2) {
                GameConfig.party.grantReward(item);
            }
            int s = moveInGrid(sel, items.length);
            if (s == sel && MainCanvas.isKeyPressed(MainCanvas.KEYS_LEFT_RIGHT)) {
                tab = (tab + (MainCanvas.isKeyPressed(MainCanvas.KEY_RIGHT) ? 1 : 4)) % 5;
                s = 0;
            }
            sel = s;
            items = bag(tab);
        }
        MainCanvas.clearInputState();
    }

    // The held entries of a bag tab: equipment of every slot, medicines (with skill books and
    // star items), gift packs, task items, materials.
    private static final int[][] BAG_KINDS = { { 0, 1, 2, 3, 4, 5, 6, 7 }, { 0, 1, 2, 8 }, { 6, 7 }, { 3 }, { 4 } };

    private static Item[] bag(int tab) {
        PartyData party = GameConfig.party;
        return tab == 0 ? party.getEquipByType(BAG_KINDS[0]) : party.getItemsByType(BAG_KINDS[tab], true, true);
    }

    // Arrow keys on a grid of n cells, four to a row.
    private static int moveInGrid(int sel, int n) {
        if (MainCanvas.isKeyPressed(MainCanvas.KEY_LEFT) && sel % 4 > 0) {
            sel--;
        } else if (MainCanvas.isKeyPressed(MainCanvas.KEY_RIGHT) && sel % 4 < 3 && sel + 1 < n) {
            sel++;
        } else if (MainCanvas.isKeyPressed(MainCanvas.KEY_UP) && sel > 3) {
            sel -= 4;
        } else if (MainCanvas.isKeyPressed(MainCanvas.KEY_DOWN) && sel + 4 < n) {
            sel += 4;
        }
        return sel;
    }

    // Where the nine nodes of the star chart sit round its figure.
    private static final int[] NODE_X = { 180, 215, 234, 228, 199, 161, 132, 126, 145 };
    private static final int[] NODE_Y = { 126, 136, 161, 189, 207, 207, 189, 161, 136 };

    // The star chart (key 1 or the skill icon), despite the name: the arrows walk the nine nodes;
    // confirm opens one when the leader's level and the stars (item 47) reach its needs.
    public static void runShopMenu() {
        com.a.a.d.h g = GameConfig.graphics;
        int sel = 0;
        enterMenu();
        scrollStateReset(MainCanvas.SCREEN_WIDTH - LEFT);
        MainCanvas.clearInputState();
        do {
            readKeys();
            if (MainCanvas.isKeyPressed(BACK | ON)) {
                sel = wrapCursor(sel, 9, BACK, ON);
            } else if (MainCanvas.isKeyPressed(CONFIRM)) {
                openNode(g, sel);
            }
            drawMenuFrame(g, 7, GameUi.BTN_CONFIRM, GameUi.BTN_BACK);
            for (int i = 0; i < 9; i++) {
                nodeSprites[i].x = NODE_X[i] + offsetX;
                nodeSprites[i].y = NODE_Y[i];
                nodeSprites[i].setFrame(GameConfig.cleared[i] ? 1 : 0, false);
            }
            xzSprite.x = nodeSprites[sel].x;
            xzSprite.y = NODE_Y[sel];
            GameUi.drawSkillDetail(g, sel, GameUi.getServerCode());
            GameUi.drawSpecialSprite(g);
            flushFrame();
        } while (!MainCanvas.isKeyPressed(MainCanvas.KEY_SOFT_RIGHT));
    }

    // Opens node n: spends its stars and gives every member its bonus, or says what is missing.
    private static void openNode(com.a.a.d.h g, int n) {
        Hero[] party = PartyData.getParty();
        int lack = GameConfig.requiredStars[n] - GameUi.getServerCode();
        String text;
        if (GameConfig.cleared[n]) {
            text = "已经打通了";
        } else if (party[0].level < GameConfig.requiredLevel[n]) {
            text = "等级不足|需要等级：" + GameConfig.requiredLevel[n] + "级";
        } else if (lack > 0) {
            text = "星蕴不足|还缺" + lack + "个";
        } else {
            GameConfig.party.removeItem(47, GameConfig.requiredStars[n]);
            GameConfig.cleared[n] = true;
            // Hero.copyBaseStats adds bonusHp to life, bonusMp to qi, bonusDef and bonusAgi to the
            // two attacks and bonusInt to defence.
            for (int i = 0; i < party.length; i++) {
                party[i].bonusHp += GameConfig.bonusHp[n];
                party[i].bonusMp += GameConfig.bonusQi[n];
                party[i].bonusDef += GameConfig.bonusAtk[n];
                party[i].bonusAgi += GameConfig.bonusAtk[n];
                party[i].bonusInt += GameConfig.bonusDef[n];
                party[i].recalcStats();
            }
            text = "打通成功!|全体成员|血+" + GameConfig.bonusHp[n] + " 气+" + GameConfig.bonusQi[n] + "|攻+" + GameConfig.bonusAtk[n] + " 防+" + GameConfig.bonusDef[n];
        }
        showPanel(g, text, -1);
    }

    // The game hints (key 3 or the hint icon): the open ones by title (GameConfig.descriptions
    // hold "title|text"); confirm reads one with GameUi.drawDescription.
    public static void runStageMenu() {
        com.a.a.d.h g = GameConfig.graphics;
        int sel = Math.max(0, findPendingStage());
        int[] idx = new int[hintsOpen];
        String[] titles = new String[hintsOpen];
        for (int i = 0; i < hintsOpen; i++) {
            idx[i] = i;
            titles[i] = GameConfig.descriptions[i].substring(0, GameConfig.descriptions[i].indexOf('|'));
        }
        int page = -1;
        enterMenu();
        scrollStateReset(MainCanvas.SCREEN_WIDTH - LEFT);
        MainCanvas.clearInputState();
        while (true) {
            readKeys();
            boolean back = MainCanvas.isKeyPressed(MainCanvas.KEY_SOFT_RIGHT);
            if (page >= 0 && back) {
                page = -1;
            } else if (back) {
                break;
            } else if (page < 0) {
                sel = moveCursor(sel, idx.length, 1);
                if (MainCanvas.isKeyPressed(CONFIRM) && idx.length > 0) {
                    page = sel;
                    hintsRead |= 1 << sel;
                }
            }
            drawMenuFrame(g, 6, page < 0 ? GameUi.BTN_CONFIRM : -1, GameUi.BTN_BACK);
            if (page < 0) {
                GameUi.drawLabelList(g, idx, titles, sel);
            } else {
                GameUi.drawDescription(g, page, 122);
            }
            flushFrame();
        }
    }

    // The teleporter the hero touches lists its destinations: params[0] is the string of their
    // names, '|' between them, and each next four params are changeMap's scene, x, y and frame.
    public static void runTeleportMenu() {
        GameScene w = GameConfig.world;
        Sprite h = w.heroSprite;
        for (int i = 0; i < w.spriteCount; i++) {
            Sprite s = w.sprites[i];
            short[] p = s.params;
            if (s.inPlay && (s.flags & Sprite.FLAG_TELEPORTER) != 0 && GameUtils.rectsOverlap(s.x + s.hitBox[0], s.y + s.hitBox[1], s.x + s.hitBox[2], s.y + s.hitBox[3],
                    h.x + h.hitBox[0], h.y + h.hitBox[1], h.x + h.hitBox[2], h.y + h.hitBox[3])) {
                int k = chooseRow(GameUtils.splitPipe(w.strings[p[0]]), "要传送到哪里？", 0, GameUi.BTN_CONFIRM) * 4;
                if (k >= 0) {
                    GameConfig.changeMap(p[k + 1], p[k + 2], p[k + 3], p[k + 4]);
                }
                return;
            }
        }
    }

    // The forge (script opcode 98): slot 0 takes held equipment, slots 1 and 2 held materials and
    // focus 3 is the forge button. The second short row of the equipment's record is its recipe:
    // the material, the crystal (-1 none), the equipment forged and the success rate in percent.
    public static void runCraftMenu() {
        com.a.a.d.h g = GameConfig.graphics;
        PartyData party = GameConfig.party;
        Item[] slots = new Item[4];
        int focus = 0;
        int pct = 0;
        offsetX = 0;
        MainCanvas.clearInputState();
        for (int tick = 0; !MainCanvas.isKeyPressed(MainCanvas.KEY_SOFT_RIGHT); tick++) {
            short[] r = slots[0] == null ? null : ResourceTable.group0ShortGrids[slots[0].id][1];
            slots[3] = null;
            if (r != null && r.length > 3 && idOf(slots[1]) == r[0] && idOf(slots[2]) == r[1]) {
                slots[3] = ResourceTable.buildItem(0, r[2]);
                pct = r[3];
            }
            GameConfig.world.redrawIfNeeded();
            GameUi.drawPanel(g, (byte) -1, GameUi.BTN_CONFIRM, GameUi.BTN_BACK);
            GameUi.drawCraftPanel(g, focus, slots, pct, tick, true);
            MainCanvas.releaseKeys();
            flushFrame();
            MainCanvas.updateKeyEdges();
            if (MainCanvas.isKeyPressed(BACK | ON)) {
                focus = wrapCursor(focus, 4, BACK, ON);
            } else if (MainCanvas.isKeyPressed(CONFIRM) && focus < 3) {
                slots[focus] = pickItem(bag(focus == 0 ? 0 : 4), slots, focus);
            } else if (MainCanvas.isKeyPressed(CONFIRM) && slots[3] == null) {
                showPanel(g, "材料不足，无法锻造", 20);
            } else if (MainCanvas.isKeyPressed(CONFIRM)) {
                party.removeItem(idOf(slots[1]), 1);
                party.removeItem(idOf(slots[2]), 1);
                boolean made = GameUtils.randomInt(99) < pct;
                if (made) {
                    party.consumeEquip(slots[0].id, 1);
                    party.addEquip(slots[3].id, 1);
                }
                showPanel(g, made ? "锻造成功，获得#1" + slots[3].name + "#0" : "锻造失败", 20);
                slots = new Item[4];
            }
        }
        MainCanvas.clearInputState();
    }

    private static int idOf(Item item) {
        return item == null ? -1 : item.id;
    }

    // A held item picked from a grid over the forge; null when backed out of.
    private static Item pickItem(Item[] items, Item[] slots, int focus) {
        com.a.a.d.h g = GameConfig.graphics;
        Item picked = null;
        int sel = 0;
        MainCanvas.clearInputState();
        while (picked == null && !MainCanvas.isKeyPressed(MainCanvas.KEY_SOFT_RIGHT)) {
            GameConfig.world.redrawIfNeeded();
            GameUi.drawPanel(g, (byte) -1, GameUi.BTN_CONFIRM, GameUi.BTN_BACK);
            GameUi.drawCraftPanel(g, focus, slots, 0, 0, false);
            GameUi.drawItemDetailPanel(g, Math.max(0, sel / 4 - 3), sel, items, 0, 0, 0, true);
            MainCanvas.releaseKeys();
            flushFrame();
            MainCanvas.updateKeyEdges();
            if (MainCanvas.isKeyPressed(CONFIRM) && sel < items.length) {
                picked = items[sel];
            }
            sel = moveInGrid(sel, items.length);
        }
        MainCanvas.clearInputState();
        return picked;
    }

    // The battle shop: a grid of the goods, and a quantity popup for the one chosen.
    public static void openShop(Item[] goods) {
        com.a.a.d.h g = GameConfig.graphics;
        int sel = 0;
        int qty = 0;
        MainCanvas.clearInputState();
        while (true) {
            MainCanvas.updateKeyEdges();
            int max = Math.max(1, GameConfig.party.getCountOf(goods[sel].id, 1, false));
            if (qty == 0) {
                sel = moveCursor(sel, goods.length, 4);
                if (MainCanvas.isKeyPressed(CONFIRM)) {
                    qty = 1;
                } else if (MainCanvas.isKeyPressed(MainCanvas.KEY_SOFT_RIGHT)) {
                    return;
                }
            } else {
                qty = tradeKeys(goods[sel], false, qty, max);
            }
            battleFrame();
            GameUi.drawItemDetailPanel(g, Math.max(0, sel / 4 - 3), sel, goods, 0, 0, 0, false);
            if (qty > 0) {
                GameUi.drawItemPopup(g, "购买", goods[sel], qty, max, goods[sel].buyPrice / GameConfig.SELL_PRICE_DIVISOR * qty, false);
            }
            MainCanvas.releaseKeys();
            flushFrame();
        }
    }

    // The cursor sel over n entries moved by the arrows: left and right by 1, up and down by step.
    private static int moveCursor(int sel, int n, int step) {
        if (MainCanvas.isKeyPressed(MainCanvas.KEY_LEFT)) {
            sel--;
        } else if (MainCanvas.isKeyPressed(MainCanvas.KEY_RIGHT)) {
            sel++;
        } else if (MainCanvas.isKeyPressed(MainCanvas.KEY_UP)) {
            sel -= step;
        } else if (MainCanvas.isKeyPressed(MainCanvas.KEY_DOWN)) {
            sel += step;
        }
        return Math.max(0, Math.min(sel, n - 1));
    }

    // The cursor sel over n entries, wrapping round: a key of back steps it back, one of on on.
    private static int wrapCursor(int sel, int n, int back, int on) {
        if (MainCanvas.isKeyPressed(back)) {
            return (sel + n - 1) % n;
        }
        return MainCanvas.isKeyPressed(on) ? (sel + 1) % n : sel;
    }

    // The battle command menu: 1 attack, 2 skill, 3 item, 4 defend, 5 shop, 6 the paid strike;
    // -1 backs out.
    public static int selectGrade(Hero hero, int lastChoice) {
        String[] labels = { "攻击", "技能", "物品", "防御", "商店", "万烈破邪" };
        com.a.a.d.h g = GameConfig.graphics;
        int sel = GameUtils.clamp(lastChoice - 1, 0, 5);
        Settings.focus = hero;
        MainCanvas.clearInputState();
        while (true) {
            MainCanvas.updateKeyEdges();
            sel = moveCursor(sel, 6, 3);
            if (MainCanvas.isKeyPressed(CONFIRM)) {
                return sel + 1;
            }
            if (MainCanvas.isKeyPressed(MainCanvas.KEY_SOFT_RIGHT)) {
                return -1;
            }
            battleFrame();
            for (int i = 0; i < 6; i++) {
                int x = 180 + i % 3 * 60;
                int y = 302 + i / 3 * 28;
                MainCanvas.drawFrame(g, x, y, 56, 24, true, i == sel ? 0x5A7F99 : 0x1C3A4C);
                GameConfig.canvas.drawColoredText(g, labels[i], x + 28, y + 12, 3, i == sel ? 0xFFFFFF : 0xA0A0A0);
            }
            MainCanvas.releaseKeys();
            flushFrame();
        }
    }

    // The battle skill list; null backs out. A skill the hero cannot pay for is refused.
    public static Item selectEquipment(Item[] skills, Hero hero) {
        int sel = 0;
        MainCanvas.clearInputState();
        while (skills.length > 0) {
            MainCanvas.updateKeyEdges();
            sel = moveCursor(sel, skills.length, 1);
            if (MainCanvas.isKeyPressed(CONFIRM)) {
                if (hero.canUseItem(2, skills[sel])) {
                    return skills[sel];
                }
                showPanel(GameConfig.graphics, hero.statusMessage, 10);
            } else if (MainCanvas.isKeyPressed(MainCanvas.KEY_SOFT_RIGHT)) {
                break;
            }
            battleFrame();
            GameUi.drawSkillList(GameConfig.graphics, hero, skills, Math.max(0, sel - 2), sel);
            MainCanvas.releaseKeys();
            flushFrame();
        }
        return null;
    }

    // The battle item grid; null backs out.
    public static Item selectItem(Item[] items) {
        int sel = 0;
        MainCanvas.clearInputState();
        while (true) {
            MainCanvas.updateKeyEdges();
            sel = moveCursor(sel, items.length, 4);
            if (MainCanvas.isKeyPressed(CONFIRM) && sel < items.length) {
                return items[sel];
            }
            if (MainCanvas.isKeyPressed(MainCanvas.KEY_SOFT_RIGHT)) {
                return null;
            }
            battleFrame();
            GameUi.drawGridSelect(GameConfig.graphics, items, Math.max(0, sel / 4 - 3), sel, 0, 0, 0);
            MainCanvas.releaseKeys();
            flushFrame();
        }
    }

    // The player picks count of the units, marked by their cursor. When count covers them all
    // they are taken together; without cancel (true lets 8192 return null) they are taken at once.
    public static BattleUnit[] selectUnits(BattleUnit[] candidates, int count, boolean cancel) {
        int n = Math.min(count, candidates.length);
        java.util.Vector picked = new java.util.Vector();
        int sel = 0;
        MainCanvas.clearInputState();
        while (picked.size() < n && (cancel || candidates.length > n)) {
            MainCanvas.updateKeyEdges();
            if (MainCanvas.isKeyPressed(BACK | ON)) {
                sel = wrapCursor(sel, candidates.length, BACK, ON);
            } else if (MainCanvas.isKeyPressed(CONFIRM)) {
                if (candidates.length == n) {
                    return candidates;
                }
                if (!picked.contains(candidates[sel])) {
                    picked.addElement(candidates[sel]);
                }
            }
            for (int i = 0; i < candidates.length; i++) {
                candidates[i].highlighted = candidates.length == n || i == sel || picked.contains(candidates[i]);
            }
            if (cancel && MainCanvas.isKeyPressed(MainCanvas.KEY_SOFT_RIGHT)) {
                for (int i = 0; i < candidates.length; i++) {
                    candidates[i].highlighted = false;
                }
                return null;
            }
            Settings.focus = candidates[sel];
            battleFrame();
            MainCanvas.releaseKeys();
            flushFrame();
        }
        if (picked.size() < n) {
            return candidates;
        }
        BattleUnit[] units = new BattleUnit[n];
        picked.copyInto(units);
        return units;
    }

    // The member an item is used on, listed with their life; null backs out.
    public static Hero pickRole() {
        Hero[] party = PartyData.getParty();
        String[] names = new String[party.length];
        for (int i = 0; i < names.length; i++) {
            names[i] = party[i].name + " " + party[i].hp + "/" + party[i].maxHp;
        }
        int sel = 0;
        MainCanvas.clearInputState();
        while (true) {
            readKeys();
            if (MainCanvas.isKeyPressed(MainCanvas.KEY_SOFT_RIGHT)) {
                sel = -1;
                break;
            } else if (MainCanvas.isKeyPressed(CONFIRM)) {
                break;
            }
            sel = moveCursor(sel, names.length, 1);
            GameUi.drawMenuList(GameConfig.graphics, sel, names, false);
            GameUi.drawButtons(GameConfig.graphics, (byte) 12, GameUi.BTN_CANCEL);
            flushFrame();
        }
        MainCanvas.clearInputState();
        return sel < 0 ? null : party[sel];
    }

    // Offers productId through GameUtils.purchaseItem (14 has no offer of its own there and is the
    // story unlock of 7). Only a sent SMS grants what the offer names; otherwise nothing is granted
    // and the game says so. The game does not pause while the phone asks and sends.
    public static boolean tryPurchase(int productId) {
        GameUi.skipPause = true;
        boolean paid = GameUtils.purchaseItem(productId == 14 ? 7 : productId);
        GameUi.skipPause = false;
        if (!paid) {
            showPanel(GameConfig.graphics, "未能购买，功能未开启", 20);
            return false;
        }
        PartyData party = GameConfig.party;
        switch (productId) {
            case 2:
                party.addItem(47, 40);
                party.addGold(3000);
                break;
            case 3:
                GameConfig.tutorialDone = true;
                party.addGold(3000);
                break;
            case 6:
                for (int i = 0; i < party.partySize; i++) {
                    party.party[i].resetForBattle();
                }
                party.addGold(1000);
                break;
            case 4:
                party.addGold(1000);
                break;
            default:
                // Opcode 42 asks for 7 for its product 0 and for 14 for every other product.
                GameConfig.unlockBits |= productId == 7 ? 1 : ~1;
                party.addGold(5000);
                break;
        }
        return true;
    }

    // Dims the battle background while a skill plays.
    public static void setDarkened(boolean on) {
        darkened = on;
    }

    // The canvas shakes its picture (sideways only) for the next frames.
    public static void shakeScreen(boolean horizontal, boolean vertical) {
        MainCanvas.shakeFrames = 4;
    }

    public static void flashRed(int times, int color) {
        for (int i = 0; i < times; i++) {
            GameConfig.graphics.setColor(color);
            GameConfig.graphics.fillRect(0, 0, MainCanvas.SCREEN_WIDTH, MainCanvas.SCREEN_HEIGHT);
            flushFrame();
            idleFrames(1);
        }
    }

    // Script opcode 97: the caption opens in the title banner over the scene, stays, and closes.
    public static void setTitleText(String text) {
        for (int f = 0; f <= 50; f++) {
            underlay();
            drawTitle(GameConfig.graphics, text, Math.min(32, Math.min(f, 50 - f) * 2));
            flushFrame();
        }
    }

    // Both of opcode 91's branches give the line alike; pos is not read.
    public static void setScrollText(int pos, String text) {
        scrollText = text;
    }

    public static void setSpeedIcon(int a, int b) {
        speedIconX = a;
        speedIconY = b;
    }

    public static void initSparkleBackground() {
        sparkles = new int[40];
        for (int i = 0; i < 40; i++) {
            sparkles[i] = GameUtils.randomRange(0, 359);
        }
    }

    // Menu state: the star chart's art (loaded once), the panel in place, the cursor at the top.
    public static void enterMenu() {
        if (nodeSprites == null) {
            xingyunImage = GameConfig.loadImage("/xingyun.png");
            ziSprite = new Sprite("zi", 0, true);
            xzSprite = new Sprite("xz", 0, true);
            nodeSprites = new Sprite[9];
            for (int i = 0; i < 9; i++) {
                nodeSprites[i] = new Sprite("xingdian", 0, true);
            }
        }
        offsetX = 0;
        resetMenuCursor();
    }
}
