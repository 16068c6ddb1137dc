/*
 * Static drawing helpers that paint the game's menus, item grids, text boxes, battle readouts and
 * scroll bars through one shared canvas, taken from GameConfig when the class is initialised. Most
 * helpers turn an anchored position into a top-left corner by calling alignRect, then read the
 * result back from alignedX and alignedY. Because of that, each caller copies those two fields
 * into locals before it makes any other call that aligns. Three text effects keep their progress
 * in static fields between calls: the wrapping box in drawScrollingText, the one-line marquee in
 * drawMarquee and the sideways slide in drawFittedText. They advance one step per call, so they
 * are meant to be called once per frame with the same text. Helpers that set a clip end with
 * flushGraphics or restoreClip so that later drawing is not cut off.
 */
import com.a.a.d.h;
import com.a.a.d.i;

/**
 * All members are static. TOP, BOTTOM and HEIGHT fix the vertical band of the menu panels, 76 to
 * 284 (76 + 208). WIDTH, LEFT and RIGHT fix the horizontal band and are computed once in the
 * static block.
 */
public final class GameUi {
    /**
     * Shared drawing surface used by nearly every helper here. It is read from GameConfig.canvas
     * once, in the static block.
     */
    public static MainCanvas canvas;
    /**
     * Menu width, capped at the screen width.
     */
    public static final int WIDTH;
    /**
     * Centres the menu band on the screen. For example, a 360-pixel screen with a 320-pixel menu
     * gives LEFT 20 and RIGHT 340.
     */
    public static final int LEFT;
    public static final int RIGHT;
    public static final int TOP = 76;
    public static final int BOTTOM = 284;
    public static final int HEIGHT = 208;
    public static int fillColor;
    public static int dialogBarHeight;
    private static final int[] unusedColors;
    public static int panelOffset;
    public static int gapSize;
    public static int listHeight;
    public static int[] accentColors;
    public static int marginSize;
    /**
     * 24x24 = 576 pixels, each holding the colour last passed to drawTiledRect. drawTiledRect
     * rebuilds the array only when the requested colour differs from element 0.
     */
    public static int[] tileBuffer;
    public static Sprite cursorSprite;
    public static int scratchA;
    /**
     * scrollHold, scrollLength, scrollOffset, scrollSource and scrollLines hold the marquee state
     * for drawMarquee across calls. scrollOffset is a pixel offset into the stacked 22-pixel
     * lines.
     */
    public static int scrollHold;
    public static int scrollLength;
    public static int scrollOffset;
    public static String scrollSource;
    public static String[] scrollLines;
    /**
     * These seven fields keep drawScrollingText's state between frames: the cached wrapped lines
     * and the key they were built from (text, width, line count), the first visible line, the hold
     * countdown and the pixel scroll offset.
     */
    private static int textLineIndex;
    private static int textHoldFrames;
    private static int textBoxLineCount;
    private static int textBoxWidth;
    private static int textScrollOffset;
    private static String[] wrappedLines;
    private static String textBoxSource;
    /**
     * Horizontal slide state for drawFittedText. A change in the text resets the offset to 0 and
     * the hold count to 10.
     */
    public static String waitSource;
    public static int waitOffset;
    public static int waitMaxOffset;
    public static int waitFrames;
    public static final String[] tabNames;
    /**
     * Indexed by drawButton's buttonIndex. The BTN_ constants name some of these indices, and
     * drawItemPopup also passes 9 and 10 directly.
     */
    private static final String[] buttonLabels;
    private static final int[] colorPairA;
    private static final int[] colorTripleA;
    private static final int[] colorPairB;
    private static final int[] colorPairC;
    private static int[] colorTripleB;
    public static final int[] colorPairGold;
    public static final int[] colorPairBorder;
    /**
     * Written by every alignRect call and overwritten by the next one. Callers copy both values
     * into locals straight away.
     */
    public static int alignedX;
    public static int alignedY;
    private static final int[] colorQuadA;
    private static final int[] colorQuadB;
    private static final int[] barFrameColors;
    /**
     * One row per bar style. drawProgressBar draws each entry as one horizontal line of the fill.
     */
    private static final int[][] barFillRows;
    public static final int[] colorPairD;
    private static int unusedPos;
    public static final String[] heroNames;
    public static final String[] statNames;
    public static int panelColor;
    public static int lineSpacing;
    public static int[] fillPair;
    public static int bigColor;
    private static final int[] colorTripleC;
    private static final int[] colorPairE;
    private static final int[] colorPairF;
    private static final int[] colorPairG;
    private static final int[] optionSelectedColors;
    public static final int[] optionIdleColors;
    private static final int[] colorPairI;
    static final int[] colorTripleD;
    private static final int[] craftRowColors;
    private static int[] colorTripleE;
    private static int[] colorTripleF;
    public static final int ALIGN_NONE = 0;
    public static final byte DIR_NONE = 0;
    public static final byte DIR_ONE = 1;
    public static final int SHADOW_OFFSET = 4;
    /**
     * Portrait index last shown by drawPartyPortraits. A change in it restarts the 12-pixel slide
     * held in slideOffset.
     */
    public static int selectedUnit;
    private static int slideOffset;
    private static final int[] colorPairK;
    private static final int[] colorPairL;
    public static final int OVERLAY_COLOR = -872415232;
    public static final int COLOR_BLUE_GRAY = 10347609;
    /**
     * Matches the 27 pixels that drawPanel reserves above the frame when stateA is not below -1.
     */
    public static final byte PANEL_HEADER_HEIGHT = 27;
    private static final int ROW_HEIGHT = 22;
    private static final int ROW_HEIGHT_SMALL = 21;
    private static final int ROW_PAD = 20;
    public static final byte PANEL_MARGIN = 6;
    public static final byte STATE_HIDDEN = -2;
    public static final byte STATE_NONE = -1;
    public static final byte BTN_CONFIRM = 0;
    public static final byte BTN_CANCEL = 1;
    public static final byte BTN_BACK = 2;
    public static final byte BTN_SEND = 3;
    public static final byte BTN_PLAY = 4;
    public static final byte BTN_SKILL = 5;
    public static final byte TAB_EQUIP = 1;
    public static final byte BTN_REPLACE = 6;
    public static final byte BTN_UNEQUIP = 7;
    public static final byte BTN_VIEW = 5;
    public static final byte FLAG_NONE = -1;
    public static final byte FLAG_OFF = 0;
    public static final byte FLAG_ON = 1;
    public static final byte FLAG_TWO = 2;
    public static final byte FLAG_THREE = 3;
    public static final byte FLAG_FOUR = 4;
    public static final byte FLAG_FIVE = 5;
    public static final int COLOR_LIGHT = 16439205;
    public static final int COLOR_DARK_GREEN = 4529156;
    public static final byte MODE_0 = 0;
    public static final byte MODE_1 = 1;
    public static final byte MODE_2 = 2;
    public static final byte MODE_6 = 6;
    public static final byte MODE_7 = 7;
    public static final byte MODE_8 = 8;
    public static final byte MODE_9 = 9;
    public static final byte MODE_10 = 10;
    public static final byte MODE_11 = 11;
    public static final byte MODE_12 = 12;
    public static final byte MODE_13 = 13;
    public static final byte MODE_14 = 14;
    public static final byte MODE_15 = 15;
    public static final byte MODE_16 = 16;
    public static final int SLOT_SPACING = 24;
    public static boolean flagA;
    public static boolean flagB;
    public static String textA;
    public static int countA;
    public static String textB;
    public static boolean flagC;
    public static String textC;
    public static int countB;
    public static boolean flagD;
    public static boolean flagE;
    public static boolean flagF;
    public static boolean flagG;
    public static boolean skipPause;
    
    // Resolves an anchored rectangle to its top-left corner in alignedX/alignedY.
    private static void alignRect(int x, int y, int width, int height, int align) {
        // Example: align 40 sets bits 32 and 8, so a 35x21 box anchored at (360, 300) gets its
        // top-left at (325, 279). Align 3 centres the box on both axes, and align 0 leaves x and y
        // as given.
        if ((align & 8) != ALIGN_NONE) {
            x -= width;
        } else if ((align & 1) != ALIGN_NONE) {
            x -= width >> 1;
        }
        if ((align & 32) != ALIGN_NONE) {
            y -= height;
        } else if ((align & 2) != ALIGN_NONE) {
            y -= height >> 1;
        }
        alignedX = x;
        alignedY = y;
    }
    
    /**
     * Places the two soft-button boxes at the bottom-left and bottom-right corners of the full
     * screen.
     */
    public static void drawButtons(final h g, final byte leftButton, final byte rightButton) {
        drawButtonPair(g, leftButton, rightButton, 0, MainCanvas.SCREEN_HEIGHT, MainCanvas.SCREEN_WIDTH);
    }
    
    public static void drawPanel(final h g, final byte stateA, final byte leftButton, final byte rightButton) {
        // A non-negative stateA draws the header strip and picks a 19 px row of ui_name.png.
        // MenuScreen.offsetX is added to x positions throughout, so it shifts the panel
        // horizontally.
        if (stateA >= 0) {
            final i bg1 = GameConfig.loadImage("/ui_bg1.png");
            GameUi.canvas.drawImage(bg1, 0, GameUi.LEFT - 3 + MenuScreen.offsetX, 76, 0);
            GameUi.canvas.drawImage(bg1, MainCanvas.packBoolPair(true, false), GameUi.LEFT + GameUi.WIDTH / 2 + MenuScreen.offsetX, 76, 0);
            final i name = GameConfig.loadImage("/ui_name.png");
            final int width = name.getWidth();
            GameUi.canvas.drawImageRegion(name, 0, stateA * 19, width, 19, 0, MenuScreen.offsetX + 180, 82, 17);
        }
        // b is the header strip height. stateA -1 keeps the 27-pixel gap but draws nothing in it.
        // stateA -2 or lower drops the gap, so the frame becomes 76..284 (height 208) instead of
        // 103..284 (height 181).
        int b = 27;
        if (stateA < -1) {
            b = 0;
        }
        final int n2 = MenuScreen.offsetX + GameUi.LEFT;
        final int n3 = b + 76;
        final int width = GameUi.WIDTH;
        final int n4 = 208 - b;
        // The ten colours go to drawNestedFrame as successive frame rings.
        GameUi.canvas.drawNestedFrame(g, n2, n3, width, n4, true, new int[] { 331788, 5069662, 1909539, 5069662, 1909539, 3952451, 6192999, 7905923, 9091735, 9684896 });
        final i bg2 = GameConfig.loadImage("/ui_bg2.png");
        final i bg3 = GameConfig.loadImage("/ui_bg3.png");
        // The same corner image goes on both sides. The right copy uses transform
        // packBoolPair(true, false) and anchor 24 (bits 16 and 8, the top-right corner). The lower
        // pair uses anchors 36 and 40, the bottom-left and bottom-right corners.
        GameUi.canvas.drawImage(bg2, 0, n2 - 3, n3, 0);
        GameUi.canvas.drawImage(bg2, MainCanvas.packBoolPair(true, false), n2 + width + 3, n3, 24);
        GameUi.canvas.drawImage(bg3, 0, n2 - 2, n3 + n4, 36);
        GameUi.canvas.drawImage(bg3, MainCanvas.packBoolPair(true, false), n2 + width + 2, n3 + n4, 40);
        // Buttons are drawn last so they sit on top of the panel art.
        drawButtons(g, leftButton, rightButton);
    }
    
    /**
     * n is the left edge, n2 the bottom edge and n3 the span. The hit areas are stored in
     * MainCanvas before drawing. The right button's box starts BUTTON_WIDTH before n + n3, which
     * matches anchor 40 on that side.
     */
    private static void drawButtonPair(final h g, final byte leftButton, final byte rightButton, final int n, final int n2, final int n3) {
        MainCanvas.leftButtonX = n;
        MainCanvas.rightButtonX = n + n3 - MainCanvas.BUTTON_WIDTH;
        MainCanvas.buttonY = n2 - MainCanvas.BUTTON_HEIGHT;
        drawButton(g, leftButton, n, n2, 36);
        drawButton(g, rightButton, n + n3, n2, 40);
    }
    
    /**
     * A negative index draws nothing, so STATE_NONE or STATE_HIDDEN can blank one side. The 35x21
     * box is placed by alignRect with anchor n3. The image transform depends on whether the box's
     * left edge lies right of x 180. The label is centred 18 and 11 pixels into the box.
     */
    public static void drawButton(final h g, final byte buttonIndex, final int n, final int n2, final int n3) {
        if (buttonIndex >= 0) {
            final int[] array = { 16777215, 197122, 145718 };
            alignRect(n, n2, 35, 21, n3);
            final int alignedX = GameUi.alignedX;
            final int alignedY = GameUi.alignedY;
            final i jiaobiaokuang = GameConfig.loadImage("/ui_jiaobiaokuang.png");
            GameUi.canvas.drawImage(jiaobiaokuang, MainCanvas.packBoolPair(alignedX > 180, false), alignedX, alignedY, 0);
            GameUi.canvas.drawStyledText(g, GameUi.buttonLabels[buttonIndex], alignedX + 17 + 1, alignedY + 10 + 1, 3, array, true);
        }
    }
    
    /**
     * b selects the fill style (a row of barFillRows), n is the current value, n2 the maximum,
     * (n3, n4) the top-left corner and n5 the total width including the end caps. The fill spans
     * up to n5 - 2 pixels.
     */
    public static void drawProgressBar(final h g, final byte b, final int n, final int n2, final int n3, final int n4, final int n5, final int n6) {
        alignRect(n3, n4, n5, 7, 0);
        final int alignedX = GameUi.alignedX;
        final int alignedY = GameUi.alignedY;
        final int n7 = n5 - 2;
        int beginX;
        if (n2 == 0) {
            beginX = 1;
        } else {
            // Proportional fill width. Example: n5 = 78 gives 76 inner pixels, and hp 30 of 120
            // gives 76 * 30 / 120 = 19 pixels. A maximum of 0 forces a 1-pixel stub instead of
            // dividing. A value of 0 with a positive maximum gives 0, and the fill loop is
            // skipped.
            beginX = n7 * n / n2;
        }
        GameUi.canvas.drawNestedFrame(g, alignedX + 1, alignedY, n7, 7, true, GameUi.barFrameColors);
        // Each colour in the chosen barFillRows row is one horizontal line, so the row length
        // sets the fill height: 5 lines for rows 0 and 1, and 4 for row 2. b must be 0..2.
        if (beginX > 0) {
            for (int i = 0; i < GameUi.barFillRows[b].length; ++i) {
                final int n8 = alignedX + 1;
                final int n9 = alignedY + 1 + i;
                g.setColor(GameUi.barFillRows[b][i]);
                g.drawLine(n8, n9, n8 + beginX - 1, n9);
            }
        }
        // The end caps are drawn after the fill so they cover its ends. The right cap is mirrored
        // and anchored top-right at alignedX + n5.
        final i xietiaojiao = GameConfig.loadImage("/ui_xietiaojiao.png");
        GameUi.canvas.drawImage(xietiaojiao, 0, alignedX, alignedY, 0);
        GameUi.canvas.drawImage(xietiaojiao, MainCanvas.packBoolPair(true, false), alignedX + n5, alignedY, 24);
    }
    
    /**
     * Draws the two confirm and cancel markers. Their bottom-left and bottom-right corners sit on
     * the baseline n2, at x = n and x = n + n3.
     */
    private static void drawTrueFalse(final h g, final int n, final int n2, final int n3) {
        final i truee = GameConfig.loadImage("/ui_true.png");
        final i falsee = GameConfig.loadImage("/ui_false.png");
        g.drawImage(truee, n, n2, 36);
        g.drawImage(falsee, n + n3, n2, 40);
    }
    
    /**
     * n5 is a colour with an alpha byte. When translucency is off, the top byte is masked away and
     * a plain fillRect is used.
     */
    public static void drawTiledRect(final h g, final int n, final int n2, final int n3, final int n4, final int n5) {
        if (GameUi.tileBuffer == null || GameUi.tileBuffer[0] != n5) {
            GameUi.tileBuffer = new int[576];
            for (int i = 0; i < GameUi.tileBuffer.length; ++i) {
                GameUi.tileBuffer[i] = n5;
            }
        }
        // The clip is limited to the target rectangle so the whole 24-pixel tiles below can
        // overrun it. flushGraphics at the end sets the clip back to the whole screen.
        MainCanvas.saveClip(g, n, n2, n3, n4);
        // One extra tile per axis covers any remainder. Example: a 356-pixel width needs 356 / 24
        // + 1 = 15 tiles (360 pixels), and the clip trims the last 4.
        final int n6 = n3 / 24 + 1;
        final int n7 = n4 / 24 + 1;
        if (GameUtils.isTranslucencyOn()) {
            for (int j = 0; j < n7; ++j) {
                for (int k = 0; k < n6; ++k) {
                    GameUi.canvas.drawIcon(GameUi.tileBuffer, k * 24 + n, j * 24 + n2, 24, 24, true);
                }
            }
        }
        else {
            g.setColor(0xFFFFFF & n5);
            g.fillRect(n, n2, n3, n4);
        }
        flushGraphics();
    }
    
    /**
     * Anchor 0 is passed, so (n, n2) is the top-left corner. filled is handed on to
     * drawNestedFrame, and the ui_speak1 corner pieces are laid over the four corners.
     */
    public static void drawSpeechBox(final h g, final int n, final int n2, final int n3, final int n4, final int n5, final boolean filled) {
        alignRect(n, n2, n3, n4, 0);
        final int alignedX = GameUi.alignedX;
        final int alignedY = GameUi.alignedY;
        GameUi.canvas.drawNestedFrame(g, alignedX, alignedY, n3, n4, filled, new int[] { 198152, 4806489, 2107946, 5205333, 35715 });
        drawCornerImages(g, GameConfig.loadImage("/ui_speak1.png"), alignedX, alignedY, n3, n4);
    }
    
    /**
     * n3 is the selected tab, n4 the number of grid rows scrolled away, n5 the absolute index of
     * the selected cell, n6 the cursor state for the selected slot and item the entry described in
     * the info box. Five tabs stack 18 pixels apart from y 118. The selected tab gets the brighter
     * frame and outlined text.
     */
    public static void drawItemTabs(final h g, final int n, final int n2, final int n3, final int n4, final int n5, final Item[] array, final int n6, final Item item) {
        final String[] array2 = { "\u88c5\u5907", "\u836f\u54c1", "\u793c\u5305", "\u4efb\u52a1", "\u6750\u6599" };
        final int tabX = GameUi.LEFT + 11 + MenuScreen.offsetX;
        final int[] array3 = { 16777215, 197122, 2372149 };
        final int[] array4 = { 5069662, 5275801 };
        final int[] array5 = { 5069662, 1848396 };
        for (int i = 0; i < array2.length; ++i) {
            final int n7 = i * 18 + 118;
            if (i == n3) {
                GameUi.canvas.drawNestedFrame(g, tabX, n7, 43, 17, true, array4);
                GameUi.canvas.drawOutlinedText(g, array2[i], tabX + 21, n7 + 8 + 1, 3, array3);
            }
            else {
                GameUi.canvas.drawNestedFrame(g, tabX, n7, 43, 17, true, array5);
                GameUi.canvas.drawColoredCentered(g, array2[i], tabX + 21, n7 + 8 + 1, 3, 8487297);
            }
        }
        // The content frame starts one pixel inside the tab column, so its left border runs along
        // the tabs' right edge.
        final int n8 = tabX + 43 - 1;
        GameUi.canvas.drawNestedFrame(g, n8, 117, 106, 96, true, GameUi.colorPairBorder);
        // n9 is the selected tab's top plus 1. A 15-pixel line in the frame's inner colour is
        // painted over the content frame's left border there, which makes the selected tab look
        // joined to the content. An out-of-range n3 skips this step.
        int n9 = n3 * 18 + 118;
        if (n3 >= 0 && n3 < array2.length) {
            ++n9;
            drawVerticalLine(g, n8, n9, 15, GameUi.colorPairBorder[1]);
        }
        // A 4x4 grid with item counts and a scroll bar, with cell pitch left at the default 21.
        drawItemGrid(g, MenuScreen.offsetX + GameUi.LEFT + 61, 125, array, true, n4, n5, true, -1, 4, 4, -1, -1, n6, false, (byte) 0);
        final int infoX = GameUi.LEFT + 11 + MenuScreen.offsetX;
        GameUi.canvas.drawNestedFrame(g, infoX, 215, 148, 48, true, GameUi.colorPairBorder);
        if (item != null) {
            g.setColor(16777215);
            final StringBuffer sb = new StringBuffer(item.name);
            // Stat parts are added only on tab 0. Crit and dodge are stored in hundredths of a
            // percent, and integer division drops the rest. Example: critBonus 550 shows as 5%.
            if (n3 == 0) {
                if (item.minAttack > 0 || item.maxAttack > 0) {
                    sb.append(new StringBuffer(" \u653b\u51fb:").append(item.minAttack).append("-").append(item.maxAttack).toString());
                }
                if (item.hpBonus > 0) {
                    sb.append(new StringBuffer(" \u751f\u547d:").append(item.hpBonus).toString());
                }
                if (item.spBonus > 0) {
                    sb.append(new StringBuffer(" \u7cbe\u6c14:").append(item.spBonus).toString());
                }
                if (item.defBonus > 0) {
                    sb.append(new StringBuffer(" \u9632\u5fa1:").append(item.defBonus).toString());
                }
                if (item.critBonus > 0) {
                    sb.append(new StringBuffer(" \u66b4\u51fb:").append(item.critBonus / 100).append("%").toString());
                }
                if (item.dodgeBonus > 0) {
                    sb.append(new StringBuffer(" \u95ea\u907f:").append(item.dodgeBonus / 100).append("%").toString());
                }
            }
            final String string = sb.append(new StringBuffer(" ").append(item.description).toString()).toString();
            drawWrappedText(g, string, MenuScreen.offsetX + 180, 239, 138, 3, 2);
        }
        drawGoldBalance(g);
    }
    
    /**
     * n is the band height, n2 picks the side (0 places the sprites from x 0, anything else from
     * SCREEN_WIDTH - n3) and n3 is the width used for that right-side offset. Each entry of array
     * that is not negative is an index into the world's sprites, with x from array2 and a height
     * above the band's bottom from array3.
     */
    public static void drawSpriteRow(final h g, final int n, final int n2, final int n3, final int[] array, final int[] array2, final int[] array3) {
        int n4;
        if (n2 == 0) {
            n4 = 0;
        }
        else {
            n4 = MainCanvas.SCREEN_WIDTH - n3;
        }
        // The band is centred vertically. n6 is its bottom edge, from which each sprite's y is
        // measured upward.
        final int n5 = (MainCanvas.SCREEN_HEIGHT - n) / 2;
        final int n6 = n5 + n;
        // The background choice reads lastChoices[1]: a value of 1 gives the translucent tile
        // fill, anything else a solid frame.
        if (MenuScreen.lastChoices[1] == 1) {
            drawTiledRect(g, 2, n5 + 2, 356, n - 4, 1879048192);
        }
        else {
            MainCanvas.drawFrame(g, 2, n5 + 2, 356, n - 4, true, 0);
        }
        final int[] array4 = { 15837527, 16750899 };
        GameUi.canvas.drawPixelFrame(g, 0, n5, MainCanvas.SCREEN_WIDTH, n, array4, false);
        for (int i = 0; i < array.length; ++i) {
            if (array[i] >= 0) {
                final Sprite sprite = GameConfig.world.sprites[array[i]];
                sprite.x = array2[i] + n4;
                sprite.y = n6 - array3[i];
                sprite.draw(g);
                // After drawing, the shared sprite's x is set to 10000, so its stored position
                // lies far to the right of the screen.
                sprite.x = 10000;
            }
        }
    }
    
    /**
     * The 16x16 frame comes first, then the icon one pixel inside it. A cursor state n3 that is
     * not negative adds the selection image 3 pixels up and to the left, so it surrounds the
     * frame.
     */
    public static void drawItemSlot(final h g, final int n, final int n2, final Item item, final int n3) {
        GameUi.canvas.drawNestedFrame(g, n, n2, 16, 16, true, new int[] { 9684896, 197122 });
        if (item != null) {
            drawItemIcon(item, n + 1, n2 + 1, 0);
        }
        final i xuanzekuang = GameConfig.loadImage("/ui_xuanzekuang.png");
        if (n3 >= 0) {
            GameUi.canvas.drawImage(xuanzekuang, 0, n - 3, n2 - 3, 0);
        }
    }
    
    /**
     * n is the number of rows scrolled away, n2 the selected absolute index and n5 the cursor
     * state. The grid is 4 rows by 6 columns with no count labels. The info text is built like
     * drawItemTabs, but the stat parts are chosen by item.itemType == 0 instead of the tab index.
     */
    public static void drawItemGridPanel(final h g, final int n, final int n2, final Item[] array, final int n3, final int n4, final int n5, final Item item) {
        final int n6 = GameUi.LEFT + 11;
        GameUi.canvas.drawNestedFrame(g, n6, 116, 148, 96, true, GameUi.colorPairBorder);
        if (item != null) {
            new StringBuffer().append(item.description).toString();
        }
        drawItemGrid(g, n6 + 9, 125, array, false, n, n2, true, 0, 4, 6, 21, 21, n5, false, (byte) 1);
        GameUi.canvas.drawNestedFrame(g, n6, 214, 148, 51, true, GameUi.colorPairBorder);
        if (item != null) {
            g.setColor(16777215);
            final StringBuffer sb = new StringBuffer(item.name);
            if (item.itemType == 0) {
                if (item.minAttack > 0 || item.maxAttack > 0) {
                    sb.append(new StringBuffer(" \u653b\u51fb:").append(item.minAttack).append("-").append(item.maxAttack).toString());
                }
                if (item.hpBonus > 0) {
                    sb.append(new StringBuffer(" \u751f\u547d:").append(item.hpBonus).toString());
                }
                if (item.spBonus > 0) {
                    sb.append(new StringBuffer(" \u7cbe\u6c14:").append(item.spBonus).toString());
                }
                if (item.defBonus > 0) {
                    sb.append(new StringBuffer(" \u9632\u5fa1:").append(item.defBonus).toString());
                }
                if (item.critBonus > 0) {
                    sb.append(new StringBuffer(" \u66b4\u51fb:").append(item.critBonus / 100).append("%").toString());
                }
                if (item.dodgeBonus > 0) {
                    sb.append(new StringBuffer(" \u95ea\u907f:").append(item.dodgeBonus / 100).append("%").toString());
                }
            }
            final String string = sb.append(new StringBuffer(" ").append(item.description).toString()).toString();
            // Fonts taller than 18 pixels get one text line instead of two, so the box height
            // stays the same.
            drawWrappedText(g, string, 180, 239, 138, 3, (MainCanvas.fontHeight > 18) ? 1 : 2);
        }
        drawGoldBalance(g);
    }
    
    /**
     * A modal item picker at fixed coordinates. The gold readout uses anchor 33 (bits 32 and 1,
     * bottom-centre) at (179, 232). Passing b2 = true to drawItemGrid pops up the selected item's
     * card.
     */
    public static void drawItemDetailPanel(final h g, final int n, final int n2, final Item[] array, final int n3, final int n4, final int n5, final boolean b) {
        drawTintedBox(g, 119, 122, 121, 116, 0);
        GameUi.canvas.drawNestedFrame(g, 127, 132, 106, 90, true, GameUi.colorPairBorder);
        drawCoinCount(g, 179, 232, 33, GameConfig.party.getGold());
        drawItemGrid(g, 132, 137, array, b, n, n2, true, 0, 4, 4, 21, 21, n5, true, (byte) 0);
        drawTrueFalse(g, 119, 238, 121);
    }
    
    /**
     * Parameter roles: n3 is the number of rows scrolled away, n4 the absolute selected index, n6
     * the row count, n7 the column count, n8 and n9 the cell pitch (-1 means 21), n10 the cursor
     * state for the selected slot, n5 the scroll bar's x nudge and b2 whether the card pops up.
     */
    private static void drawItemGrid(final h g, final int n, final int n2, final Item[] array, final boolean showCount, final int n3, final int n4, final boolean b, final int n5, final int n6, final int n7, int n8, int n9, final int n10, final boolean b2, final byte b3) {
        // A null array gets length -1, which fails every index test below.
        int length;
        if (array != null) {
            length = array.length;
        }
        else {
            length = -1;
        }
        if (n8 == -1) {
            n8 = 21;
        }
        if (n9 == -1) {
            n9 = 21;
        }
        for (int i = 0; i < n6; ++i) {
            for (int j = 0; j < n7; ++j) {
                // n11 is the cell's index within the visible page, and n12 adds the scrolled rows.
                // Example: 4 columns, 2 rows scrolled, cell (row 1, column 3) gives n11 = 7 and
                // n12 = 15. A selected index of 15 then matches, because 15 - 8 = 7.
                final int n11 = i * n7 + j;
                final int n12 = n11 + n3 * n7;
                Item item;
                if (n12 >= 0 && n12 < length && array != null && array[n12] != null) {
                    item = array[n12];
                }
                else {
                    item = null;
                }
                // n4 is an absolute selected index. Subtracting the scrolled-away cells compares
                // it against the position within the visible page.
                // The slot draws only its frame; the icon is drawn once, below.
                if (n4 >= 0 && n4 - n3 * n7 == n11) {
                    drawItemSlot(g, j * n8 + n, i * n9 + n2, null, n10);
                }
                else {
                    drawItemSlot(g, j * n8 + n, i * n9 + n2, null, -1);
                }
                // drawItemIcon returns on a null entry, so empty cells inside the array draw only
                // their frame.
                if (n12 < length) {
                    drawItemIcon(array[n12], j * n8 + n + 2, i * n9 + n2 + 2, 0);
                }
                if (item != null && showCount && item != null) {
                    drawSmallNumber(new StringBuffer().append(item.count).toString(), j * n8 + n + 16, i * n9 + n2 + 16, 40);
                }
            }
        }
        if (b) {
            // The scroll range is the number of full rows beyond the visible ones. Example: 30
            // items in 4 columns gives 30 / 4 = 7 full rows. With 4 rows shown that leaves max(4,
            // 7) - 4 = 3, and a partly filled last row is not counted.
            drawScrollBar(g, n3, Math.max(n6, length / n7) - n6, n7 * n8 + n + n5, n2, (n6 - 1) * n9 + 16);
        }
        if (b2 && n4 >= 0 && n4 < array.length) {
            // n14 is the selected row relative to the page. A row in the upper half whose y stays
            // above 180 gets the card 18 pixels below it, anchored at the top. Otherwise anchor 36
            // puts the card's bottom at the row's top, so it grows upward.
            final int n14 = n4 / n7 - n3;
            if (n14 < n6 / 2 && n14 * 16 + n2 < 180) {
                drawItemCard(g, array[n4], n - 4, n14 * n9 + n2 + 18, 0);
            }
            else {
                drawItemCard(g, array[n4], n - 4, n14 * n9 + n2, 36);
            }
        }
    }
    
    /**
     * compact fixes each row at 15 pixels and the width at 60. Otherwise rows are fontHeight + 4
     * tall and the box is 12 pixels wider than the widest option, but never below 60. The box is
     * centred on the screen, and option text is centred on x 180.
     */
    public static void drawMenuList(final h g, final int selected, final String[] options, final boolean compact) {
        int itemHeight = 15;
        int width = 60;
        if (!compact) {
            itemHeight = MainCanvas.fontHeight + 4;
            width = Math.max(60, GameUtils.maxTextWidth(options) + 12);
        }
        int rows;
        // At least three rows' worth of height is reserved, so short menus keep a minimum box
        // size.
        if (options.length < 3) {
            rows = 3;
        }
        else {
            rows = options.length;
        }
        final int itemsHeight = itemHeight * rows;
        --rows;
        // Box height is the rows plus 8-pixel gaps plus 18 of padding, and the options are centred
        // inside it. Example: 2 compact options reserve 3 rows, giving 45 + 16 + 18 = 79. The text
        // block is 15 * 2 + 8 = 38, so the first row starts at y + (79 - 38) / 2 = y + 20.
        final int boxHeight = rows * 8 + itemsHeight + 18;
        final int textHeight = options.length * itemHeight + (options.length - 1) * 8;
        final int x = (MainCanvas.SCREEN_WIDTH - width) / 2;
        final int y = (MainCanvas.SCREEN_HEIGHT - boxHeight) / 2;
        final int top = y + (boxHeight - textHeight) / 2;
        drawFramedBox(g, x, y, width, boxHeight, 0);
        final int[] colors = { 16777215, 131329, 2372150 };
        for (int i = 0; i < options.length; ++i) {
            if (i == selected) {
                MainCanvas.drawFrame(g, x + 3, top + (itemHeight + 8) * i, width - 6, itemHeight, true, 5275801);
                GameUi.canvas.drawTextWithEffect(g, options[i], 180, (itemHeight + 8) * i + top + itemHeight / 2 + 1, 3, colors, compact, true);
            }
            else if (compact) {
                GameUi.canvas.drawColoredCentered(g, options[i], 180, (itemHeight + 8) * i + top + itemHeight / 2 + 1, 3, 8487297);
            }
            else {
                GameUi.canvas.drawColoredText(g, options[i], 180, (itemHeight + 8) * i + top + itemHeight / 2 + 1, 3, 8487297);
            }
        }
    }
    
    /**
     * done is the finished count, array the entries (at least one, since array[0] and array.length
     * are used), n the first visible entry and selected the highlighted index. doneMark holds two
     * stacked halves: the top half is used for the selected row, the bottom half for the others.
     */
    public static void drawCraftList(final h g, final int done, final Item[] array, final int n, final int selected, final i doneMark) {
        final int n2 = GameUi.LEFT + 24;
        final int n3 = MenuScreen.offsetX + n2;
        drawSpeechBox(g, n3, 112, 125, 31, 0, true);
        GameUi.canvas.drawColoredCentered(g, (array[0].kind == 6) ? "\u5b8c\u6210\u5ea6" : "\u83b7\u5f97\u6570\u91cf", n3 + 66, 131, 40, 0);
        drawNumeralText(new StringBuffer().append(done).append("/").append(array.length).toString(), n3 + 66 + 3, 131, 36);
        // The progress fill spans done/length of 93 pixels. Example: 3 of 8 gives 3 * 93 / 8 = 34
        // pixels.
        final int n4 = done * 93 / array.length;
        MainCanvas.drawFrame(g, n3 + 16, 134, 93, 3, true, 331788);
        MainCanvas.drawFrame(g, n3 + 16, 134, n4, 3, true, 15645952);
        final int[] array2 = { 5069662, 5275801 };
        final int[] array3 = { 5201504, 1848396 };
        final int[] array4 = { 16777215, 0, 2372150 };
        final int[] array5 = { 8355711, 1848396, 1848396 };
        for (int i = 0; i < 4; ++i) {
            int rowY = i * 31 + 148;
            drawLayeredRect(g, GameUi.craftRowColors, true, n3, rowY, 112, 26);
            GameUi.canvas.drawNestedFrame(g, n3, rowY, 112, 26, true, (selected == i + n) ? array2 : array3);
            if (i + n < array.length) {
                g.setColor(8873111);
                // An entry with no best result and no clear flag shows a placeholder string
                // instead of its name.
                if (GameConfig.stageBest[array[i + n].id] < 0 && !GameConfig.stageCleared[array[i + n].id]) {
                    // Moves rowY to the row's vertical centre for the placeholder text. Named
                    // entries add the same 13 inline.
                    rowY += 13;
                    GameUi.canvas.drawTextWithEffect(g, "\uff1f\uff1f\uff1f", n3 + 56 - 7, rowY, MainCanvas.anchorCenter, (selected == i + n) ? array4 : array5, false, true);
                }
                else {
                    GameUi.canvas.drawTextWithEffect(g, array[n + i].name, n3 + 56 - 7, rowY + 13, MainCanvas.anchorCenter, (selected == i + n) ? array4 : array5, false, true);
                    if (GameConfig.stageCleared[array[i + n].id]) {
                        GameUi.canvas.drawImageRegion(doneMark, 0, (selected == i + n) ? 0 : (doneMark.getHeight() / 2), doneMark.getWidth(), doneMark.getHeight() / 2, 0, n3 + 112 - 4, rowY + 13, 10);
                    }
                }
            }
        }
        // The scroll bar thumb follows the selected index over the full entry count.
        drawScrollBar(g, selected, array.length, n3 + 112 + 4, 148, 122);
    }
    
    /**
     * n is the focused element: slots 0 to 2, or 3 for the result. array holds the three inputs
     * and, at index 3, the result. n2 is the success percentage, n3 drives the forge label colour
     * and b picks a sliding line over a clipped static one.
     */
    public static void drawCraftPanel(final h g, final int n, final Item[] array, final int n2, final int n3, final boolean b) {
        final int n4 = GameUi.LEFT + 11;
        GameUi.canvas.drawNestedFrame(g, n4, 116, 148, 152, true, GameUi.colorPairBorder);
        // Centre x and top y for the three input slots: one at (180, 121) and two below it at y
        // 161, at LEFT + 42 and LEFT + 128.
        final int[] array2 = new int[6];
        array2[0] = 180;
        array2[1] = 121;
        array2[2] = GameUi.LEFT + 42;
        array2[3] = 161;
        array2[4] = GameUi.LEFT + 128;
        array2[5] = 161;
        final String[] array3 = { "\u88c5\u5907", "\u6750\u6599", "\u6676\u77f3" };
        for (int i = 0; i < 3; ++i) {
            // Each 16-pixel slot is drawn 8 pixels left of its centre x. Its 60-pixel label box
            // sits 30 pixels left of centre and 18 pixels below the slot.
            drawItemSlot(g, array2[i * 2] - 8, array2[i * 2 + 1], array[i], (i == n) ? 0 : -1);
            final int n5 = array2[i * 2] - 30;
            final int n6 = array2[i * 2 + 1] + 18;
            drawFramedBox(g, n5, n6, 60, MainCanvas.glyphHeight + 8, 0);
            if (array[i] != null) {
                final int nameWidth = GameUtils.textWidth(array[i].name);
                int textX = array2[i * 2] - 25;
                int anchor = 0;
                // Names up to 50 pixels are centred (anchor 17). Longer ones start at the box's
                // left inset and are clipped to 50 pixels.
                if (nameWidth <= 50) {
                    textX = array2[i * 2];
                    anchor = 17;
                }
                final int clipX = array2[i * 2] - 25;
                final int clipY = array2[i * 2 + 1] + 18 + 4;
                MainCanvas.saveClip(g, clipX, clipY, 50, MainCanvas.fontHeight);
                GameUi.canvas.drawColoredText(g, array[i].name, textX, array2[i * 2 + 1] + 18 + 4, anchor, 0);
                MainCanvas.restoreClip(g);
            }
            else {
                final String s = array3[i];
                final int n17 = array2[i * 2];
                final int n18 = array2[i * 2 + 1] + 18 + 4;
                GameUi.canvas.drawColoredText(g, s, n17, n18, MainCanvas.anchorTopCenter, 0);
            }
        }
        String text = null;
        // For slots 0 to 2 the text is the item's description, or a prompt chosen by slot index
        // when the slot is empty. For n of 3 or more it is a success message with n2 and the
        // result's name, or a failure message when array[n] is null.
        if (n < 3) {
            if (array[n] != null) {
                text = array[n].description;
            }
            else {
                switch (n) {
                    case 0: {
                        text = "\u8bf7\u9009\u62e9\u5408\u9002\u7684\u88c5\u5907";
                        break;
                    }
                    case 1: {
                        text = "\u8bf7\u9009\u62e9\u5408\u9002\u7684\u6750\u6599";
                        break;
                    }
                    case 2: {
                        text = "\u8bf7\u9009\u62e9\u5408\u9002\u7684\u6676\u77f3";
                        break;
                    }
                    default:
                        break;
                }
            }
        }
        else if (array[n] != null) {
            text = new StringBuffer("\u73b0\u5728\u6709").append(n2).append("%\u7684\u6210\u529f\u7387\uff0c\u53ef\u4ee5\u953b\u9020\u51fa\u201c").append(array[n].name).append("\u201d").toString();
        }
        else {
            text = "\u953b\u9020\u4e0d\u51fa\u4efb\u4f55\u4e1c\u4e1c\uff0c\u80af\u5b9a\u54ea\u4ef6\u7269\u54c1\u9009\u9519\u4e86";
        }
        g.setColor(16777215);
        if (b) {
            drawFittedText(g, text, GameUi.LEFT + 25, 211, GameUi.WIDTH - 50, MainCanvas.fontHeight);
        }
        else {
            final int n19 = GameUi.LEFT + 25;
            final int n20 = GameUi.WIDTH - 50;
            MainCanvas.saveClip(g, n19, 211, n20, MainCanvas.fontHeight);
            GameUi.canvas.drawMarkupText(g, text, GameUi.LEFT + 25, 211, 0);
            MainCanvas.restoreClip(g);
        }
        drawSpeechBox(g, 150, 234, 60, MainCanvas.glyphHeight + 10, 0, true);
        // The label turns red only when n is 3 and n3 is not a multiple of 10. Example: n3 = 20
        // keeps colour 0, and n3 = 21 gives red.
        GameUi.canvas.drawColoredText(g, "\u953b\u9020", 180, 239, MainCanvas.anchorTopCenter, (n == 3 && n3 % 10 != 0) ? 16711680 : 0);
    }
    
    /**
     * Draws the same image at all four corners with mirrored transforms. Anchors 0, 24, 36 and 40
     * pin the top-left, top-right, bottom-left and bottom-right corners, so every copy sits inside
     * the rectangle.
     */
    private static void drawCornerImages(final h g, final i image, final int n, final int n2, final int n3, final int n4) {
        GameUi.canvas.drawImage(image, 0, n, n2, 0);
        GameUi.canvas.drawImage(image, MainCanvas.packBoolPair(true, false), n + n3, n2, 24);
        GameUi.canvas.drawImage(image, MainCanvas.packBoolPair(false, true), n, n2 + n4, 36);
        GameUi.canvas.drawImage(image, MainCanvas.packBoolPair(true, true), n + n3, n2 + n4, 40);
    }
    
    public static void drawTitleBar(final h g, final String text) {
        int n = MainCanvas.SCREEN_HEIGHT - MenuScreen.textTopOffset - 26;
        // The number of 30-pixel strip tiles needed for the title. Example: a text width of 70
        // gives (70 - 15) / 30 + 1 = 2 tiles, so the end cap is drawn at x 60.
        final int n2 = (GameUtils.textWidth(text) - 20 + 5) / 30 + 1;
        final i bg4 = GameConfig.loadImage("/ui_bg4.png");
        final i bg1 = GameConfig.loadImage("/ui_bg1.png");
        for (int i = 0; i < n2; ++i) {
            g.drawImage(bg4, i * 30, n, 0);
        }
        GameUi.canvas.drawImage(bg1, MainCanvas.packBoolPair(true, false), n2 * 30, n, 0);
        final int[] array = { 16777215, 198152, 144703 };
        // The title text is left-aligned at x 5 and vertically centred 14 pixels below the strip's
        // top (anchor 6, bits 4 and 2).
        n += 14;
        GameUi.canvas.drawTextWithEffect(g, text, 5, n, 6, array, false, true);
        // The bottom bar is textTopOffset pixels tall and sits against the screen bottom, directly
        // below the title strip.
        final int n3 = MainCanvas.SCREEN_HEIGHT - MenuScreen.textTopOffset;
        final int barHeight = MenuScreen.textTopOffset;
        if (GameUtils.isTranslucencyOn()) {
            drawTiledRect(g, 0, n3, MainCanvas.SCREEN_WIDTH, barHeight, -863839006);
        }
        else {
            MainCanvas.drawFrame(g, 0, n3, MainCanvas.SCREEN_WIDTH, barHeight, true, 8837340);
        }
        GameUi.canvas.drawNestedFrame(g, 0, n3, MainCanvas.SCREEN_WIDTH, barHeight, false, new int[] { 198152, 4806489, 2107946, 5205333 });
        drawCornerImages(g, GameConfig.loadImage("/ui_speak1.png"), 0, n3, MainCanvas.SCREEN_WIDTH, barHeight);
    }
    
    /**
     * s is split on '|' into lines at most 140 pixels wide. n is the star count shown under the
     * frame.
     */
    public static void drawSplitText(final h g, final String s, final int n) {
        final int n2 = GameUi.LEFT + 10;
        GameUi.canvas.drawNestedFrame(g, n2, 116, 150, 149, true, GameUi.colorPairBorder);
        final String[] splitText = GameUtils.splitText(s, '|', 140);
        final int length = splitText.length;
        // Centres the lines in the 149-pixel frame starting at y 116. Example: glyphHeight 12 and
        // 3 lines give (149 - 42) / 2 + 116 = 169.
        final int n3 = (149 - length * (MainCanvas.glyphHeight + 2) >> 1) + 116;
        for (int i = 0; i < splitText.length; ++i) {
            final String text = splitText[i];
            final int n5 = n3 + (MainCanvas.glyphHeight + 2) * i;
            GameUi.canvas.drawColoredText(g, text, 180, n5, MainCanvas.anchorTopCenter, 16777215);
        }
        drawStarCount(g, n, 125, 246, 126, 248);
    }
    
    /**
     * Passes the graphics object's current colour as a one-entry colour array, which makes
     * drawScrollingText use plain markup drawing. The anchor passed on is the literal 3, centring
     * the box on (n, n2).
     */
    private static void drawWrappedText(final h g, final String s, final int n, final int n2, final int n3, final int anchor, final int n4) {
        drawScrollingText(g, s, n, n2, n3, 3, n4, new int[] { g.getColor() });
    }
    
    // Draws word-wrapped text in a box of the given line count; text that does not fit pauses and then scrolls up.
    public static void drawScrollingText(final h g, final String s, final int n, final int n2, final int n3, final int n4, final int n5, final int[] array) {
        if (s == null || s.length() == 0) {
            return;
        }
        // The wrapped lines are rebuilt and the animation restarts whenever the text, width or
        // line count differs from the last call. Only one box can animate at a time: two boxes
        // with different text in one frame reset each other on every call.
        if (GameUi.textBoxLineCount != n5 || GameUi.textBoxWidth != n3 || !s.equals(GameUi.textBoxSource)) {
            GameUi.textBoxSource = s;
            GameUi.wrappedLines = GameUtils.splitTextWithEscapes(s, '|', n3, true);
            GameUi.textBoxLineCount = n5;
            GameUi.textBoxWidth = n3;
            GameUi.textLineIndex = 0;
            GameUi.textScrollOffset = 0;
            GameUi.textHoldFrames = 15;
            GameUi.canvas.textColor = g.getColor();
            GameUi.canvas.currentColor = GameUi.canvas.textColor;
        }
        // Box height is n5 font lines plus 2-pixel gaps. Example: fontHeight 16 and 2 lines give
        // 34.
        final int n6 = MainCanvas.fontHeight * n5 + (n5 - 1) * 2;
        alignRect(n, n2, n3, n6, n4);
        final int alignedX = GameUi.alignedX;
        final int alignedY = GameUi.alignedY;
        // The clip spans the full screen width but only the box's rows, so lines scrolling past
        // the top or bottom are cut.
        MainCanvas.saveClip(g, 0, alignedY, MainCanvas.SCREEN_WIDTH, n6);
        // Text that fits is drawn still. lineTop centres the glyphs within each font line.
        if (n5 >= GameUi.wrappedLines.length) {
            for (int i = 0; i < n5 && GameUi.textLineIndex + i < GameUi.wrappedLines.length; ++i) {
                final String text = GameUi.wrappedLines[GameUi.textLineIndex + i];
                final int lineTop = (MainCanvas.fontHeight - MainCanvas.glyphHeight) / 2 + alignedY;
                if (array.length == 1) {
                    GameUi.canvas.drawMarkupText(g, text, alignedX, (MainCanvas.fontHeight + 2) * i + lineTop, 0);
                }
                else {
                    GameUi.canvas.drawOutlineCentered(g, text, alignedX, (MainCanvas.fontHeight + 2) * i + lineTop, 0, array);
                }
            }
        }
        else if (GameUi.textHoldFrames > 0) {
            for (int j = 0; j < n5 && GameUi.textLineIndex + j < GameUi.wrappedLines.length; ++j) {
                if (array.length == 1) {
                    if (GameUi.textLineIndex + j == GameUi.wrappedLines.length - 1) {
                        g.setColor(GameUi.canvas.textColor);
                    }
                    GameUi.canvas.drawMarkupText(g, GameUi.wrappedLines[GameUi.textLineIndex + j], alignedX, alignedY + (MainCanvas.fontHeight + 2) * j, 0);
                }
                else {
                    GameUi.canvas.drawOutlineCentered(g, GameUi.wrappedLines[GameUi.textLineIndex + j], alignedX, alignedY + (MainCanvas.fontHeight + 2) * j, 0, array);
                }
            }
            --GameUi.textHoldFrames;
        }
        else {
            // Up to twice n5 lines are drawn, so the next page slides in under the one leaving.
            for (int k = 0; k < n5 * 2 && GameUi.textLineIndex + k < GameUi.wrappedLines.length; ++k) {
                final String text = GameUi.wrappedLines[GameUi.textLineIndex + k];
                final int lineTop = alignedY - GameUi.textScrollOffset;
                if (array.length == 1) {
                    // On the plain-text path the colour is set back to textColor before the
                    // last wrapped line.
                    if (GameUi.textLineIndex + k == GameUi.wrappedLines.length - 1) {
                        g.setColor(GameUi.canvas.textColor);
                    }
                    GameUi.canvas.drawMarkupText(g, text, alignedX, (MainCanvas.fontHeight + 2) * k + lineTop, 0);
                }
                else {
                    GameUi.canvas.drawOutlineCentered(g, text, alignedX, (MainCanvas.fontHeight + 2) * k + lineTop, 0, array);
                }
            }
            GameUi.textScrollOffset += 2;
            if (GameUi.textScrollOffset >= n6) {
                GameUi.textLineIndex += n5;
                if (GameUi.textLineIndex >= GameUi.wrappedLines.length) {
                    GameUi.textLineIndex = 0;
                }
                GameUi.textHoldFrames = 15;
                GameUi.textScrollOffset = 0;
            }
        }
        flushGraphics();
    }
    
    /**
     * Shows one '|'-separated line at a time in a 280x22 strip at the top of the screen, centred
     * on x 180. Each line is held for 15 calls, then rolls up at 2 pixels per call into the next
     * one, wrapping after the last. Text with one line never moves.
     */
    public static void drawMarquee(final h g, final String s, final int n, final int n2, final int n3, final int n4, final int n5, final int[] array, final boolean b) {
        if (s == null) {
            return;
        }
        g.setClip(40, 0, 280, 22);
        if (!s.equals(GameUi.scrollSource)) {
            // A new String is stored so later calls compare against their own copy of the text.
            GameUi.scrollSource = new String(s);
            GameUi.scrollLines = GameUtils.splitText(GameUi.scrollSource, '|', 280);
            GameUi.scrollOffset = 0;
            GameUi.scrollHold = 0;
            GameUi.scrollLength = GameUi.scrollLines.length * 22;
        }
        if (GameUi.scrollOffset % 22 == 0) {
            g.setColor(16777215);
            GameUi.canvas.drawMarkupText(g, GameUi.scrollLines[GameUi.scrollOffset / 22], 180, 11, 3);
            ++GameUi.scrollHold;
            if (GameUi.scrollHold >= 15 && GameUi.scrollLines.length > 1) {
                GameUi.scrollOffset += 2;
                GameUi.scrollOffset %= GameUi.scrollLength;
                GameUi.scrollHold = 0;
            }
        }
        else {
            final int n6 = GameUi.scrollOffset % 22;
            final int n7 = GameUi.scrollOffset / 22;
            final int next = (n7 >= GameUi.scrollLines.length - 1) ? 0 : (n7 + 1);
            g.setColor(16777215);
            GameUi.canvas.drawMarkupText(g, GameUi.scrollLines[n7], 180, 11 - n6, 3);
            GameUi.canvas.drawMarkupText(g, GameUi.scrollLines[next], 180, 11 - n6 + 22, 3);
            GameUi.scrollOffset += 2;
            GameUi.scrollOffset %= GameUi.scrollLength;
        }
        flushGraphics();
    }
    
    /**
     * s is the header text, n the selected row and array3 the labels. Rows whose flag in array is
     * set show only the centred label. Other rows shift the label up to y + 14 and add array2's
     * numeral text below it at y + 25. The rows are 144x36 and start at y 144, 40 pixels apart.
     */
    public static void drawOptionGrid(final h g, final String s, final int n, final boolean[] array, final String[] array2, final String[] array3) {
        final int n2 = GameUi.LEFT + 44;
        final int n3 = GameUi.LEFT + (GameUi.WIDTH - 154) / 2 + 5;
        drawPanel(g, (byte) 4, BTN_CONFIRM, BTN_BACK);
        drawSpeechBox(g, n2, 112, 81, 29, 0, true);
        GameUi.canvas.drawColoredCentered(g, s, n2 + 40, 126, 3, 0);
        final int[] array4 = { 5333346, 5275801 };
        final int[] array5 = { 5201504, 1848396 };
        final int[] array6 = { 16777215, 0, 2372407 };
        for (int i = 0; i < array2.length; ++i) {
            final int n4 = i * 40 + 144;
            GameUi.canvas.drawNestedFrame(g, n3, n4, 144, 36, true, (n == i) ? array4 : array5);
            int[] array7;
            if (n == i) {
                array7 = GameUi.optionSelectedColors;
            }
            else {
                array7 = GameUi.optionIdleColors;
            }
            if (array[i]) {
                if (n == i) {
                    GameUi.canvas.drawTextWithEffect(g, array3[i], n3 + 72, n4 + 18, MainCanvas.anchorCenter, array6, false, true);
                }
                else {
                    GameUi.canvas.drawColoredText(g, array3[i], n3 + 72, n4 + 18, MainCanvas.anchorCenter, 8355711);
                }
            }
            else if (n == i) {
                GameUi.canvas.drawTextWithEffect(g, array3[i], n3 + 72, n4 + 14, MainCanvas.anchorCenter, array6, false, true);
                drawNumeralText(array2[i], n3 + 72, n4 + 25, 17);
            }
            else {
                GameUi.canvas.drawColoredText(g, array3[i], n3 + 72, n4 + 14, MainCanvas.anchorCenter, 8355711);
                drawNumeralText(array2[i], n3 + 72, n4 + 25, 17);
            }
        }
    }
    
    /**
     * s is a prefix for the item name, n the current quantity, n2 the maximum, n3 the coin amount
     * shown and b picks button label 10 over 9 on the left. The box is 136 pixels wide unless the
     * prefix plus name needs more, in which case it takes the full menu WIDTH.
     */
    public static void drawItemPopup(final h g, final String s, final Item item, final int n, final int n2, final int n3, final boolean b) {
        int n4 = 136;
        final int n5 = GameUtils.textWidth(new StringBuffer().append(s).append(item.name).toString()) + 6;
        if (n5 > 136) {
            n4 = GameUi.WIDTH;
        }
        final int n6 = MainCanvas.SCREEN_WIDTH - n4 >> 1;
        drawFramedBox(g, n6, 130, n4, 100, 0);
        // Centres the combined prefix and name. The name starts 6 pixels after the prefix's
        // measured width.
        final int n7 = n6 + (n4 - n5) / 2;
        GameUi.canvas.drawColoredText(g, s, n7, 149, 6, 131329);
        final int nameX = n7 + 6 + GameUtils.textWidth(s);
        GameUi.canvas.drawColoredText(g, item.name, nameX, 149, 6, 12797185);
        final int n8 = n6 + (n4 - 49) / 2;
        MainCanvas.drawFrame(g, n8, 165, 49, 13, true, 1848396);
        // Each arrow shows only when that direction can still change the value. Example: n = 1 and
        // n2 = 5 show only the right arrow, and n = 5 shows only the left.
        final boolean b2 = n != 1;
        final boolean b3 = n != n2;
        final i jiantou3 = GameConfig.loadImage("/ui_jiantou3.png");
        // Centres a 69-pixel span on (179, 171). The left arrow goes at its left edge, and the
        // right one is anchored top-right at its right edge.
        alignRect(179, 171, 69, jiantou3.getHeight(), 3);
        int n10 = GameUi.alignedX;
        final int n11 = GameUi.alignedY;
        if (b2) {
            GameUi.canvas.drawImage(jiantou3, MainCanvas.packBoolPair(false, true), n10, n11, 0);
        }
        if (b3) {
            final int transform = MainCanvas.packBoolPair(false, false);
            n10 += 69;
            GameUi.canvas.drawImage(jiantou3, transform, n10, n11, 24);
        }
        final String string = new StringBuffer().append(n).append("/").append(n2).toString();
        drawNumeralText(string, 180, 171, 3);
        MainCanvas.drawFrame(g, 148, 184, 63, 13, true, 1848396);
        drawCoinCount(g, 179, 190, 3, n3);
        drawButtonPair(g, b ? (byte) 10 : (byte) 9, BTN_CANCEL, n6, 230, n4);
    }
    
    /**
     * Draws the bottom info box with level and star values in two columns at x n + 12 and n + 79,
     * and the experience line below them.
     */
    public static void drawHeroStats(final h g, final Hero hero) {
        final int n = GameUi.LEFT + 11 + MenuScreen.offsetX;
        GameUi.canvas.drawNestedFrame(g, n, 215, 148, 51, true, GameUi.colorPairBorder);
        final int n2 = n + 12;
        final int n3 = n + 79;
        GameUi.canvas.drawColoredCentered(g, "\u7b49\u7ea7", n2, 226, 0, 534578);
        MainCanvas.drawFrame(g, n2 + 27, 225, 29, 13, true, 1848396);
        drawNumeralText(new StringBuffer().append(hero.level).toString(), n2 + 27 + 14, 231, 3);
        GameUi.canvas.drawColoredCentered(g, "\u661f\u8574", n3, 226, 0, 534578);
        MainCanvas.drawFrame(g, n3 + 27, 225, 29, 13, true, 1848396);
        drawNumeralText(new StringBuffer().append(hero.starEssence).toString(), n3 + 27 + 14, 231, 3);
        GameUi.canvas.drawColoredCentered(g, "\u7ecf\u9a8c", n2, 246, 0, 534578);
        MainCanvas.drawFrame(g, n2 + 27, 245, 64, 13, true, 1848396);
        // hero.level is the index into levelExp and must be in range. The current value is
        // capped at the table's last entry.
        drawNumeralText(new StringBuffer().append(String.valueOf(Math.min(hero.experience, GameConfig.expTable[GameConfig.expTable.length - 1]))).append("/").append(GameConfig.expTable[hero.level]).toString(), n2 + 27 + 32, 251, 3);
    }
    
    /**
     * A non-null item gets its stat summary and description, and each set-bonus item found by
     * hero.getSetBonusItems adds further '|'-separated lines with its name and description. A null
     * item shows the slot name from the local six-entry array at index n, so n must be 0 to 5 in
     * that case.
     */
    public static void drawEquipDetail(final h g, final Hero hero, final Item item, final int n) {
        final String[] array = { "\u6b66\u5668", "\u94e0\u7532", "\u9774\u5b50", "\u6212\u6307", "\u9879\u94fe", "\u6cd5\u5b9d" };
        int n2 = GameUi.LEFT + 11;
        GameUi.canvas.drawNestedFrame(g, n2, 215, 148, 51, true, GameUi.colorPairBorder);
        g.setColor(16777215);
        if (item != null) {
            final StringBuffer sb = new StringBuffer(item.name);
            if (item.minAttack > 0 || item.maxAttack > 0) {
                sb.append(new StringBuffer(" \u653b\u51fb:").append(item.minAttack).append("-").append(item.maxAttack).toString());
            }
            if (item.hpBonus > 0) {
                sb.append(new StringBuffer(" \u751f\u547d:").append(item.hpBonus).toString());
            }
            if (item.spBonus > 0) {
                sb.append(new StringBuffer(" \u7cbe\u6c14:").append(item.spBonus).toString());
            }
            if (item.defBonus > 0) {
                sb.append(new StringBuffer(" \u9632\u5fa1:").append(item.defBonus).toString());
            }
            if (item.critBonus > 0) {
                sb.append(new StringBuffer(" \u66b4\u51fb:").append(item.critBonus / 100).append("%").toString());
            }
            if (item.dodgeBonus > 0) {
                sb.append(new StringBuffer(" \u95ea\u907f:").append(item.dodgeBonus / 100).append("%").toString());
            }
            String text = sb.append(new StringBuffer(" ").append(item.description).toString()).toString();
            final Item[] setBonusItems = hero.getSetBonusItems(item);
            for (int i = 0; i < setBonusItems.length; ++i) {
                if (setBonusItems[i] != null) {
                    text = new StringBuffer().append(text).append("|#0xff0000").append(setBonusItems[i].name).append("&|").append(setBonusItems[i].description).toString();
                }
            }
            n2 += 74;
            // Fonts below 20 pixels get two lines, larger fonts one.
            drawWrappedText(g, text, n2, 240, 138, 3, (MainCanvas.fontHeight < 20) ? 2 : 1);
        }
        else {
            final String text2 = array[n];
            n2 += 74;
            drawWrappedText(g, text2, n2, 240, 138, 3, (MainCanvas.fontHeight < 20) ? 2 : 1);
        }
    }
    
    /**
     * array holds the stat values as strings, aligned with the nine local labels, so it needs at
     * least nine entries. Rows whose value is exactly "0" are skipped, both in the count and in
     * the drawing.
     */
    public static void drawAttributeList(final h g, final Hero hero, final String[] array, final boolean b) {
        final String[] array2 = { "\u4f4e\u653b", "\u9ad8\u653b", "\u4f53\u9b44", "\u7075\u6c14", "\u9632\u5fa1", "\u66b4\u51fb", "\u547d\u4e2d", "\u95ea\u907f", "\u6297\u6027" };
        int n = 0;
        for (int i = 0; i < array.length; ++i) {
            if (!array[i].equals("0")) {
                ++n;
            }
        }
        final int rowHeight = MainCanvas.glyphHeight + 2;
        // Height is the visible rows plus 27 for the name header, 14 for frame padding and 17
        // (with buttons) or 8. Example: 4 rows with glyphHeight 12 and buttons give 56 + 41 + 17 =
        // 114.
        final int n2 = n * rowHeight + 27 + 14 + (b ? 17 : 8);
        // Puts the box three sevenths of the way down the free space, so it sits a little above
        // centre.
        final int n3 = (MainCanvas.SCREEN_HEIGHT - n2) * 3 / 7;
        drawTintedBox(g, 115, n3, 130, n2, 0);
        GameUi.canvas.drawOutlinedText(g, hero.name, 180, n3 + 13 + 3, 3, new int[] { 16777215, 0, 3952706 });
        final int n5 = n3 + 27;
        GameUi.canvas.drawNestedFrame(g, 123, n5, 114, n * rowHeight + 14, true, GameUi.colorPairBorder);
        int n7 = n5 + 7;
        for (int j = 0; j < array2.length; ++j) {
            if (!array[j].equals("0")) {
                GameUi.canvas.drawColoredText(g, array2[j], 133, n7, 0, 469041);
                MainCanvas.drawFrame(g, 183, n7, 49, 13, true, 1848396);
                drawNumeralText(array[j], 217, n7 + 6, 3);
                n7 += rowHeight;
            }
        }
        if (b) {
            drawTrueFalse(g, 115, n3 + n2, 130);
        }
    }
    
    /**
     * n is the first visible entry of three and n2 the selected one, which must be a valid index.
     * Box size grows with the font: fonts taller than 18 pixels give 157x166, taller than 14 give
     * 142x156, smaller give 122x156.
     */
    public static void drawSkillList(final h g, final Hero hero, final Item[] array, final int n, final int n2) {
        int n3 = 156;
        int n4 = 122;
        if (MainCanvas.fontHeight > 18) {
            n3 = 166;
        }
        if (MainCanvas.fontHeight > 18) {
            n4 = 157;
        }
        else {
            if (MainCanvas.fontHeight > 14) {
                n4 = 142;
            }
        }
        final int n5 = (MainCanvas.SCREEN_WIDTH - n4) / 2;
        final int n6 = (MainCanvas.SCREEN_HEIGHT - n3) / 2;
        drawTintedBox(g, n5, n6, n4, n3, 0);
        final int n7 = n6 + 10;
        final int n8 = n5 + 8;
        int n9 = n4 - 16;
        GameUi.canvas.drawNestedFrame(g, n8, n7, n9, 69, true, GameUi.colorPairBorder);
        final int n11 = n8 + 8;
        final int n12 = n9 - 8 - 18;
        final int n13 = n7 + 6;
        for (int i = 0; i < 3; ++i) {
            final int n14 = n13 + i * 21;
            if (n + i == n2) {
                MainCanvas.drawFrame(g, n11 - 2, n14 - 3, n12 + 2, 22, true, 1848396);
            }
            final int index = n + i;
            if (index < array.length) {
                drawItemSlot(g, n11, n14, array[index], 0);
                GameUi.canvas.drawColoredText(g, array[index].name, n11 + 24, n14 + 8, 6, (n + i == n2) ? 16777215 : 0);
            }
        }
        drawScrollBar(g, n2, array.length, n8 + n9 - 15, n7 + 3, 63);
        String n18 = "";
        String n19 = "";
        // The cost is a percentage of the maximum plus a flat amount, shown as a magnitude over
        // the current pool. Example: spCostPercent 10, maxSp 200 and spCost 5 give 25. A statKind
        // other than 0 or 1 leaves both strings empty.
        if (array[n2].statKind == 0) {
            n19 = "\u7cbe\u6c14";
            n18 = new StringBuffer().append(Math.abs(array[n2].spCostPercent * hero.maxSp / 100 + array[n2].spCost)).append("/").append(hero.sp).toString();
        }
        else if (array[n2].statKind == 1) {
            n19 = "\u6012\u6c14";
            n18 = new StringBuffer().append(Math.abs(array[n2].rageCostPercent * hero.maxRage / 100 + array[n2].rageCost)).append("/").append(hero.rage).toString();
        }
        final int n15 = n7 + 69 + 4;
        GameUi.canvas.drawColoredCentered(g, n19, 141, n7 + 69 + 5, 0, 534578);
        MainCanvas.drawFrame(g, 172, n15, 52, 13, true, 1848396);
        drawNumeralText(n18, 198, n15 + 6 + 1, 3);
        final int n16 = n7 + 69 + 21;
        // The description box gains 10 pixels for fonts taller than 18.
        final int n20 = ((MainCanvas.fontHeight > 18) ? 10 : 0) + 48;
        GameUi.canvas.drawNestedFrame(g, n8, n16, n9, n20, true, GameUi.colorPairBorder);
        g.setColor(16777215);
        final String description = array[n2].description;
        final int textX = n8 + n9 / 2;
        final int textY = n20 / 2 + n16 + 1;
        n9 -= 12;
        drawWrappedText(g, description, textX, textY, n9, 3, 2);
        drawTrueFalse(g, n5, n6 + n3, n4);
    }
    
    /**
     * battleUnit must be a Creature, because it is cast without a check. The image holds seven
     * equal columns, one per flag, and each set flag's column is drawn left to right with a
     * 1-pixel overlap from x 66.
     */
    public static void drawBattleUnitInfo(final h g, final BattleUnit battleUnit) {
        final i guaiface = GameConfig.loadImage("/ui_guaiface.png");
        g.drawImage(guaiface, 0, MainCanvas.SCREEN_HEIGHT, 36);
        drawNumeralText(new StringBuffer().append(battleUnit.hp).append("/").append(battleUnit.maxHp).toString(), 65, 330, 36);
        drawProgressBar(g, (byte) 0, battleUnit.hp, battleUnit.maxHp, 64, 331, 78, 0);
        final Creature creature = (Creature) battleUnit;
        final boolean[] array = { creature.firstFlag, creature.secondFlag, creature.thirdFlag, creature.fourthFlag, creature.fifthFlag, creature.sixthFlag, creature.seventhFlag };
        final i wenzi3 = GameConfig.loadImage("/ui_wenzi3.png");
        final int n = wenzi3.getWidth() / 7;
        final int height = wenzi3.getHeight();
        int n2 = 66;
        for (int i = 0; i < array.length; ++i) {
            if (array[i]) {
                GameUi.canvas.drawImageRegion(wenzi3, i * n, 0, n, height, 0, n2, 340, 0);
                n2 += n - 1;
            }
        }
    }
    
    /**
     * Nothing is drawn without a scene, map and tile sets. b asks the scene to update its sprites
     * before drawing.
     */
    public static void drawGameScene(final h g, final GameScene gameScene, final boolean b) {
        if (gameScene == null || gameScene.map == null || gameScene.tileSets == null) {
            return;
        }
        if (b) {
            gameScene.updateSprites();
        }
        gameScene.drawScene(g);
    }
    
    /**
     * n3 is the anchor for the card at (n, n2). Width is the name width but at least 84 pixels.
     */
    private static void drawItemCard(final h g, final Item item, final int n, final int n2, final int n3) {
        final int[] array = { item.hpBonus, item.spBonus, item.minAttack, item.maxAttack, item.defBonus, item.critBonus, item.dodgeBonus };
        final String[] array2 = { "\u4f53\u9b44", "\u7075\u6c14", "\u4f4e\u653b", "\u9ad8\u653b", "\u9632\u5fa1", "\u66b4\u51fb", "\u95ea\u907f" };
        final int[] array3 = { 130626, 55551, 16696577, 16696577, 16711680, 10158335, 16777215 };
        int n4 = 0;
        for (int i = 0; i < array.length; ++i) {
            if (array[i] != 0) {
                ++n4;
            }
        }
        final int max = Math.max(GameUtils.textWidth(item.name), 84);
        // Height is two font lines plus 16. Items with itemType 0 add 14 per non-zero stat, minus
        // 2, plus 4. Example: fontHeight 16 with 3 stats gives 48 + 44 = 92.
        int n6 = MainCanvas.fontHeight * 2 + 16;
        if (item.itemType == 0) {
            n6 += n4 * 14 - 2 + 4;
        }
        alignRect(n, n2, max, n6, n3);
        final int alignedX = GameUi.alignedX;
        final int alignedY = GameUi.alignedY;
        // The framed box is drawn only when isTranslucencyOn() is false. The translucent 32x32 tiles
        // below are drawn in both cases.
        if (!GameUtils.isTranslucencyOn()) {
            drawFramedBox(g, alignedX, alignedY, max, n6, 0);
        }
        // Anchor 0 keeps the corner already found, so n7 and n8 equal alignedX and alignedY.
        alignRect(alignedX, alignedY, max, n6, 0);
        final int n7 = GameUi.alignedX;
        final int n8 = GameUi.alignedY;
        final int[] array4 = { 5069662, 331788 };
        final i colorIcon = GameUtils.createColorIcon(OVERLAY_COLOR, 0, 32, 32);
        final int width = colorIcon.getWidth();
        final int height = colorIcon.getHeight();
        final int n9 = max / width + 1;
        final int n10 = n6 / height + 1;
        MainCanvas.saveClip(g, n7, n8, max, n6);
        for (int j = 0; j < n9; ++j) {
            for (int k = 0; k < n10; ++k) {
                g.drawImage(colorIcon, j * width + n7, k * height + n8, 0);
            }
        }
        MainCanvas.restoreClip(g);
        MainCanvas.drawCornerFrame(g, n7, n8, max, n6, 3, 331788);
        GameUi.canvas.drawNestedFrame(g, n7 + 1, n8 + 1, max - 2, n6 - 2, false, array4);
        drawCornerImages(g, GameConfig.loadImage("/ui_jiao1.png"), n7, n8, max, n6);
        final int n11 = alignedY + 6;
        GameUi.canvas.drawColoredText(g, item.name, alignedX + max / 2, n11, 17, 12796928);
        int n12 = n11 + (MainCanvas.fontHeight + 2);
        if (item.itemType == 0) {
            for (int l = 0; l < array.length; ++l) {
                if (array[l] != 0) {
                    if (GameUtils.isTranslucencyOn()) {
                        GameUi.canvas.drawColoredCentered(g, array2[l], alignedX + 8, n12, 0, array3[l]);
                    }
                    else {
                        GameUi.canvas.drawOutlinedText(g, array2[l], alignedX + 8, n12, 0, new int[] { array3[l], 65536, 3952706 });
                    }
                    // The first five stats print as "+value". Crit and dodge (indices 5 and 6) are
                    // stored in hundredths, so they print as whole percents. Example: 1250 gives
                    // "+12%".
                    drawNumeralText((l < 5) ? new StringBuffer("+").append(array[l]).toString() : new StringBuffer("+").append(array[l] / 100).append("%").toString(), alignedX + 34, n12 + 2, 0);
                    n12 += 14;
                }
            }
        }
        g.setColor(5275801);
        final String description = item.description;
        drawFittedText(g, description, alignedX + 6, n12, max - 12, MainCanvas.fontHeight + 1);
    }
    
    /**
     * array[0] is the volume level, and array[1] and array[2] are on/off toggles where 1 means on.
     * n is the focused row, 0 to 2.
     */
    public static void drawSettings(final h g, final int[] array, final int n) {
        final int n2 = GameUi.LEFT + (GameUi.WIDTH - 120) / 2;
        final int n3 = GameUi.LEFT + 44;
        final int n4 = GameUi.LEFT + 22;
        drawSpeechBox(g, n3, 113, 81, 29, 0, true);
        GameUi.canvas.drawColoredCentered(g, "\u6e38\u620f\u8bbe\u7f6e", 180, 127, 3, 0);
        final int[] array2 = { 16777215, 0, 2437685 };
        final int[] array3 = { 16777215, 0, 791839 };
        final int[] array4 = { 5267552, 5275801 };
        final int[] array5 = { 5275801, 1848396 };
        final i jiantou1 = GameConfig.loadImage("/ui_jiantou1.png");
        GameUi.canvas.drawNestedFrame(g, n4, 146, 126, 26, true, (n == 0) ? array4 : array5);
        g.drawImage(jiantou1, n4 + 54, 149, 0);
        GameUi.canvas.drawTextWithEffect(g, "\u97f3\u91cf", n4 + 14, 159, 6, (n == 0) ? array2 : array3, true, true);
        final i yinyuetu = GameConfig.loadImage("/ui_music.png");
        GameUi.canvas.drawImageRegion(yinyuetu, 0, 0, yinyuetu.getWidth(), yinyuetu.getHeight() / 2, 0, n2 + 76, 159, 6);
        // The lower half of the music image is the filled bar, cropped to 4 pixels per volume
        // step. Example: level 5 shows 20 pixels.
        GameUi.canvas.drawImageRegion(yinyuetu, 0, yinyuetu.getHeight() / 2, array[0] * 4, yinyuetu.getHeight() / 2, 0, n2 + 76, 159, 6);
        GameUi.canvas.drawNestedFrame(g, n4, 174, 126, 26, true, (n == 1) ? array4 : array5);
        g.drawImage(jiantou1, n4 + 54, 177, 0);
        GameUi.canvas.drawTextWithEffect(g, "\u534a\u900f\u660e", n4 + 8, 187, 6, (n == 1) ? array2 : array3, true, true);
        GameUi.canvas.drawColoredCentered(g, (array[1] == 1) ? "\u5f00" : "\u5173", n4 + 83, 187, 6, 16777215);
        GameUi.canvas.drawNestedFrame(g, n4, 202, 126, 26, true, (n == 2) ? array4 : array5);
        g.drawImage(jiantou1, n4 + 54, 205, 0);
        GameUi.canvas.drawTextWithEffect(g, "\u9707\u52a8", n4 + 14, 215, 6, (n == 2) ? array2 : array3, true, true);
        GameUi.canvas.drawColoredCentered(g, (array[2] == 1) ? "\u5f00" : "\u5173", n4 + 83, 215, 6, 16777215);
    }
    
    /**
     * The rectangle is 112x26 pixels as written, matching the craft list rows. The last colour
     * fills the innermost area. Then each colour draws a ring one pixel further in than the one
     * before, twice, with corner cuts 1 and 0.
     */
    private static void drawLayeredRect(final h g, final int[] array, final boolean b, final int n, final int n2, final int width, final int height) {
        final int length = array.length;
        g.setColor(array[length - 1]);
        g.fillRect(n + length - 1, n2 + length - 1, 112 - (length - 1) * 2, 26 - (length - 1) * 2);
        for (int i = 0; i < length; ++i) {
            final int n3 = array[i];
            final int n4 = n + i;
            final int n5 = n2 + i;
            final int n6 = 112 - i * 2;
            final int n7 = 26 - i * 2;
            drawRectOutline(g, n3, 1, n4, n5, n6, n7);
            drawRectOutline(g, n3, 0, n4, n5, n6, n7);
        }
    }
    
    /**
     * array holds indices into the labels in array2, and n is the highlighted row. Rows are 100x18
     * and 20 pixels apart.
     */
    public static void drawLabelList(final h g, final int[] array, final String[] array2, final int n) {
        final int n2 = (GameUi.WIDTH - 110) / 2 + GameUi.LEFT + MenuScreen.offsetX + 5;
        // Centres the rows vertically. Example: 3 rows give (181 - 78) / 2 + 113 = 164.
        final int n3 = (180 + 1 - (array.length * 20 - 2 + 20)) / 2 + 103 + 10;
        final int[] array3 = { 5333346, 5275801 };
        final int[] array4 = { 5201504, 1848396 };
        final int[] array5 = { 16777215, 0, 2372407 };
        for (int i = 0; i < array.length; ++i) {
            GameUi.canvas.drawNestedFrame(g, n2, n3 + i * 20, 100, 18, true, (i == n) ? array3 : array4);
            if (i == n) {
                GameUi.canvas.drawTextWithEffect(g, array2[array[i]], MenuScreen.offsetX + 180, i * 20 + n3 + 9 + 1, 3, array5, true, true);
            }
            else {
                GameUi.canvas.drawColoredCentered(g, array2[array[i]], MenuScreen.offsetX + 180, i * 20 + n3 + 9 + 1, 3, 12632256);
            }
        }
    }
    
    /**
     * n is the first visible option and n2 the selected one. Three option rows sit 32 pixels apart
     * from y 119. The selected one uses the speech box look, and s is shown in a two-line info box
     * below.
     */
    public static void drawDialogOptions(final h g, final String[] array, final String s, final int n, final int n2) {
        final int n3 = GameUi.LEFT + 14;
        final int[] array2 = { 5201504, 1848396 };
        final int[] array3 = { 16777215, 0, 2372150 };
        final int[] array4 = { 8355711, 1848396, 1848396 };
        for (int i = 0; i < 3; ++i) {
            final int n4 = i * 32 + 119;
            if (n2 == i + n) {
                drawSpeechBox(g, n3, n4, 132, 27, 0, true);
            }
            else {
                GameUi.canvas.drawNestedFrame(g, n3, n4, 132, 27, true, array2);
            }
            if (i + n < array.length) {
                GameUi.canvas.drawTextWithEffect(g, array[n + i], n3 + 66 - 7, n4 + 13, MainCanvas.anchorCenter, (n2 == i + n) ? array3 : array4, false, true);
            }
        }
        drawScrollBar(g, n2, array.length, n3 + 132 + 4, 119, 94);
        final int n6 = GameUi.LEFT + 12;
        final int infoWidth = MenuScreen.WIDTH - 24;
        GameUi.canvas.drawNestedFrame(g, n6, 215, infoWidth, 50, true, GameUi.colorPairBorder);
        g.setColor(16777215);
        drawWrappedText(g, s, n6 + infoWidth / 2, 241, infoWidth - 12, 3, 2);
    }
    
    public static void drawPartyPortraits(final h g, final Hero[] array, final int n) {
        // A new selection restarts the slide at 12 pixels. It drops by 4 per call (12, 8, 4, 0),
        // so it settles after three calls.
        if (GameUi.selectedUnit != n) {
            GameUi.selectedUnit = n;
            GameUi.slideOffset = 12;
        }
        final int length = array.length;
        // Text starts right of the selected portrait. Example: 3 heroes give (3 - 1) * 12 + 64 =
        // 88.
        final int textX = (length - 1) * 12 + 4 + 60;
        final BattleUnit battleUnit = array[n];
        GameConfig.loadImage(new StringBuffer("/battle_role_0").append(battleUnit.typeId).append(".png").toString());
        // Unselected portraits stack left to right. Each one is 12 pixels further right, 7 pixels
        // taller and 7 pixels higher than the previous, and only the first is offset by the slide.
        // Example: 3 heroes start at height 80 - 14 = 66.
        int height = 80 - (length - 1) * 7;
        int x = 0;
        int y = MainCanvas.SCREEN_HEIGHT - height;
        boolean first = true;
        for (int i = 0; i < array.length; ++i) {
            if (i != n) {
                MainCanvas.drawFrame(g, x + (first ? GameUi.slideOffset : 0), y, 25, height, true, 16777215);
                drawDarkFrame(g, x + (first ? GameUi.slideOffset : 0), y, 25, height, 0);
                g.drawImage(GameConfig.loadImage(new StringBuffer("/battle_role_0").append(array[i].typeId).append(".png").toString()), (first ? GameUi.slideOffset : 0) + x, y, 0);
                height += 7;
                x += 12;
                y -= 7;
                first = false;
            }
        }
        // The selected 60x80 portrait is drawn last, so it overlaps the stack. It moves in from
        // the left as slideOffset falls to 0.
        MainCanvas.drawFrame(g, x - GameUi.slideOffset, y, 60, 80, true, 16777215);
        drawDarkFrame(g, x - GameUi.slideOffset, y, 60, 80, 0);
        g.drawImage(GameConfig.loadImage(new StringBuffer("/battle_role_0").append(battleUnit.typeId).append(".png").toString()), x - GameUi.slideOffset, y, 0);
        if (GameUi.slideOffset > 0) {
            GameUi.slideOffset -= 4;
        }
        GameUi.canvas.drawColoredText(g, battleUnit.name, textX, 323, 36, 0);
        drawNumeralText(new StringBuffer().append(battleUnit.hp).append("/").append(battleUnit.maxHp).toString(), textX + 1, 333, 36);
        // Style row 0 is used for the hp bar and row 1 for the sp bar. Rage is shown as text over
        // the ui_nu image at the top-left.
        drawProgressBar(g, (byte) 0, battleUnit.hp, battleUnit.maxHp, textX, 334, 78, 0);
        drawNumeralText(new StringBuffer().append(battleUnit.sp).append("/").append(battleUnit.maxSp).toString(), textX + 1, 350, 36);
        drawProgressBar(g, (byte) 1, battleUnit.sp, battleUnit.maxSp, textX, 351, 78, 0);
        g.drawImage(GameConfig.loadImage("/ui_nu.png"), 0, 0, 0);
        drawNumeralText(new StringBuffer().append(battleUnit.rage).append("/").append(battleUnit.maxRage).toString(), 23, 31, 17);
    }
    
    /**
     * n is the hero index, used for both the array and the portrait image name. array2 fills a
     * 3-row by 2-column grid with a 37x21 pitch, with n4 as the selected index. The six stat rows
     * sit 14 pixels apart from y 124.
     */
    public static void drawHeroPanel(final h g, final Hero[] array, final int n, final int n2, final int n3, final Item[] array2, final int n4, final int n5) {
        final BattleUnit battleUnit = array[n];
        final int n6 = GameUi.LEFT + 11 + MenuScreen.offsetX;
        GameUi.canvas.drawNestedFrame(g, n6, 117, 148, 96, true, GameUi.colorPairBorder);
        g.drawImage(GameConfig.loadImage(new StringBuffer("/ui_ren_").append(n).append(".png").toString()), n6 + 25, 211, 36);
        drawIconText(g, battleUnit.name, n6 + 3, 123, 0);
        drawItemGrid(g, n6 + 10, 149, array2, false, 0, n4, false, 0, 3, 2, 37, 21, 0, false, (byte) 0);
        final String[] array3 = { new StringBuffer().append(battleUnit.hp).append("/").append(battleUnit.maxHp).toString(),
                new StringBuffer().append(battleUnit.sp).append("/").append(battleUnit.maxSp).toString(),
                new StringBuffer().append(battleUnit.baseAttack).append("/").append(battleUnit.baseMagic).toString(),
                new StringBuffer().append(battleUnit.baseDefense).toString(),
                new StringBuffer().append(battleUnit.baseCritChance / 100).append("%").toString(),
                new StringBuffer().append(battleUnit.baseDodgeChance / 100).append("%").toString() };
        final String[] array4 = { "\u4f53\u9b44", "\u7075\u6c14", "\u653b\u51fb", "\u9632\u5fa1", "\u66b4\u51fb", "\u95ea\u907f" };
        final int n14 = n6 + 72;
        final int n15 = n14 + 25;
        for (int i = 0; i < array4.length; ++i) {
            GameUi.canvas.drawColoredCentered(g, array4[i], n14, i * 14 + 125, 0, 534578);
            MainCanvas.drawFrame(g, n15, i * 14 + 124, 49, 13, true, 1848396);
            drawNumeralText(array3[i], n15 + 24, i * 14 + 124 + 6, 3);
        }
    }
    
    /**
     * n2 is the first visible of three rows and n3 the selected index, which must be valid because
     * its description is always read. Unselected names are clipped to 103 pixels. A selected name
     * wider than 103 pixels slides through drawFittedText.
     */
    public static void drawHeroLevelPanel(final h g, final Hero[] array, final int n, final Item[] array2, final int n2, final int n3) {
        final Hero hero = array[n];
        int n4 = GameUi.LEFT + 11 + MenuScreen.offsetX;
        GameUi.canvas.drawNestedFrame(g, n4, 116, 148, 96, true, GameUi.colorPairBorder);
        final String name = hero.name;
        drawIconText(g, name, MenuScreen.offsetX + 180, 119, 17);
        final int n9 = GameUi.LEFT + 16;
        final int n10 = MenuScreen.offsetX + n9;
        final int n11 = n10 - 2;
        final int n12 = n10 + 20;
        final i loadImage = GameConfig.loadImage("/ui_jiahao.png");
        for (int i = 0; i < 3; ++i) {
            final int n13 = i * 21 + 146;
            final int n14 = n2 + i;
            if (n14 < array2.length) {
                if (n2 + i == n3) {
                    MainCanvas.drawFrame(g, n11, n13 - 3, 128, 22, true, 1848396);
                }
                drawItemSlot(g, n10, n13, array2[n14], -1);
                if (hero.skillUnlocked[n14]) {
                    GameUi.canvas.drawImage(loadImage, 0, n11 + 128 - 2, n13 + 11, 10);
                }
                if (n2 + i != n3) {
                    MainCanvas.saveClip(g, n12 - 1, 0, 103, MainCanvas.SCREEN_HEIGHT);
                    GameUi.canvas.drawColoredText(g, array2[n14].name, n12, n13 + 8 + 1, 6, 0);
                    // Clears the clip set two lines above so the next row's slot is not cut.
                    flushGraphics();
                }
                else if (GameUtils.textWidth(array2[n14].name) > 103) {
                    g.setColor(16777215);
                    drawFittedText(g, array2[n14].name, n12 - 1, n13 - 3, 95, 22);
                }
                else {
                    GameUi.canvas.drawColoredText(g, array2[n14].name, n12, n13 + 8 + 1, 6, 16777215);
                }
            }
        }
        drawScrollBar(g, n3, array2.length, n11 + 128 + 5, 144, 63);
        GameUi.canvas.drawNestedFrame(g, n4, 214, 148, 51, true, GameUi.colorPairBorder);
        g.setColor(16115891);
        final String s = array2[n3].description;
        String string;
        // A targetSkill that is not negative means a follow-up entry exists. It is built from
        // table 2, and its description and requirements are appended as extra lines.
        if (array2[n3].targetSkill >= 0) {
            final Item buildItem = ResourceTable.buildItem(2, array2[n3].targetSkill);
            // If the next entry's familyId points back to this id, a fixed label is added.
            // Otherwise a label with the next entry's name is added.
            final String s2 = (buildItem.familyId == array2[n3].id) ? new StringBuffer().append(s).append("|\u4e0b\u7ea7\u5a01\u529b").toString() : new StringBuffer().append(s).append("|\u9886\u609f ").append(buildItem.name).toString();
            string = new StringBuffer().append(s2).append("|").append(buildItem.description).toString();
            // The cost is shown once the hero's level meets the requirement and the cost
            // is positive. Otherwise the required level is shown.
            if (buildItem.skillLevelReq <= hero.level) {
                if (array2[n3].cost > 0) {
                    string = new StringBuffer().append(string).append("|\u82b1\u8d39:").append(array2[n3].cost).toString();
                }
            }
            else {
                string = new StringBuffer().append(string).append("|\u9700\u8981\u7b49\u7ea7:").append(buildItem.skillLevelReq).toString();
            }
        }
        else {
            string = new StringBuffer().append(s).append("|\u5df2\u63d0\u5347\u81f3\u9876\u7ea7").toString();
        }
        if (MainCanvas.fontHeight > 20) {
            n4 += 74;
            // Fonts taller than 20 pixels get a one-line box. Smaller fonts get two lines in the
            // same space.
            drawScrollingText(g, string, n4, 240, 136, 3, 1, new int[] { 16777215 });
        }
        else {
            n4 += 74;
            drawScrollingText(g, string, n4, 240, 136, 3, 2, new int[] { 16777215 });
        }
    }
    
    /**
     * A framed 4x4 grid with counts, a scroll bar and a pop-up card for the selected entry.
     */
    public static void drawGridSelect(final h g, final Item[] array, final int n, final int n2, final int n3, final int n4, final int n5) {
        final int n6 = GameUi.LEFT + 30;
        drawFramedBox(g, n6, 123, 110, 100, 0);
        drawItemGrid(g, n6 + 12, 133, array, true, n, n2, true, -1, 4, 4, 21, 21, n5, true, (byte) 0);
    }
    
    /**
     * Icons are stacked vertically in a 12-pixel-wide strip. Example: iconIndex 3 reads the 12x12
     * cell at y 36. A negative index draws nothing.
     */
    private static void drawItemIcon(final Item item, final int n, final int n2, final int n3) {
        if (item == null) {
            return;
        }
        final short iconIndex = item.iconIndex;
        if (iconIndex >= 0) {
            alignRect(n, n2, 12, 12, 0);
            final int alignedX = GameUi.alignedX;
            final int alignedY = GameUi.alignedY;
            final i icon = GameConfig.loadImage("/ui_icon.png");
            GameUi.canvas.drawImageRegion(icon, 0, iconIndex * 12, 12, 12, 0, alignedX, alignedY, 0);
        }
    }
    
    private static void drawVerticalLine(final h g, final int n, final int n2, final int n3, final int currentColor) {
        g.setColor(currentColor);
        g.drawLine(n, n2, n, n2 + n3 - 1);
    }
    
    /**
     * n is the position, n2 the number of positions, (n3, n4) the top and n5 the height. The track
     * is 9 pixels wide between arrow images at both ends.
     */
    private static void drawScrollBar(final h g, final int n, final int n2, final int n3, final int n4, final int n5) {
        final i jiantou2 = GameConfig.loadImage("/ui_jiantou2.png");
        jiantou2.getWidth();
        GameUi.canvas.drawNestedFrame(g, n3, n4 + 9 - 2, 9, n5 - 9 + 4, true, new int[] { 8557711, 5069662, 331788 });
        drawVerticalLine(g, n3 + 9 - 1, n4 + 3, n5 - 3, 331788);
        GameUi.canvas.drawImage(jiantou2, MainCanvas.packBoolPair(false, false), n3, n4, 0);
        GameUi.canvas.drawImage(jiantou2, MainCanvas.packBoolPair(false, true), n3, n4 + n5, 36);
        if (n2 > 1) {
            final int n6 = GameUtils.clamp(n, 0, n2 - 1);
            final i huakuai = GameConfig.loadImage("/ui_huakuai.png");
            // The thumb is placed proportionally over the track left between the arrows. Example:
            // n5 = 63, a 7-pixel thumb, 10 positions and position 9 give 9 * 38 / 9 = 38, so y =
            // n4 + 47. With n2 of 1 or less no thumb is drawn.
            g.drawImage(huakuai, n3 + 2, n6 * (n5 - 18 - huakuai.getHeight()) / (n2 - 1) + (n4 + 9), 0);
        }
    }
    
    // Outlines a rectangle whose corners are cut diagonally by the given amount.
    private static void drawRectOutline(final h g, final int currentColor, final int n, final int n2, final int n3, final int n4, final int n5) {
        // n is the corner cut, (n2, n3) the top-left corner and n4, n5 the size. The four straight
        // edges stop n + 1 pixels short of each corner. The last four lines are the diagonal
        // joins.
        final int n6 = n4 - 1;
        final int n8 = n5 - 1;
        g.setColor(currentColor);
        g.drawLine(n + 1 + n2, n3, n2 + n6 - (n + 1), n3);
        g.drawLine(n + 1 + n2, n3 + n8, n2 + n6 - (n + 1), n3 + n8);
        g.drawLine(n2, n + 1 + n3, n2, n3 + n8 - (n + 1));
        g.drawLine(n2 + n6, n + 1 + n3, n2 + n6, n3 + n8 - (n + 1));
        g.drawLine(n + 1 + n2, n3, n2, n + 1 + n3);
        g.drawLine(n2 + n6 - (n + 1), n3, n2 + n6, n + 1 + n3);
        g.drawLine(n2, n3 + n8 - (n + 1), n + 1 + n2, n3 + n8);
        g.drawLine(n2 + n6, n3 + n8 - (n + 1), n6 + n2 - (n + 1), n8 + n3);
    }
    
    /**
     * n5 picks the vertical slot label from the local six names, drawn in the 18-pixel strip at
     * the left. n3 is the number of rows scrolled and n4 the selection in a 2-row by 5-column
     * grid. A non-null item's card is anchored bottom-left at y 213, so it rises above the box.
     */
    public static void drawSkillPanel(final h g, final int n, final int n2, final int n3, final int n4, final int n5, final Item[] array, final int n6, final Item item) {
        final String[] array2 = { "\u6b66\u5668", "\u94e0\u7532", "\u9774\u5b50", "\u6212\u6307", "\u9879\u94fe", "\u6cd5\u5b9d" };
        final int n7 = GameUi.LEFT + 11;
        GameUi.canvas.drawNestedFrame(g, n7, 215, 148, 51, true, GameUi.colorPairBorder);
        MainCanvas.drawFrame(g, n7 + 1, 216, 18, 49, true, 1848396);
        GameUi.canvas.drawGlyphString(g, MainCanvas.currentFontId, array2[n5], n7 + 1 + 4, 229, 0, new int[] { 16777215, 1848396 }, true, false);
        drawItemGrid(g, n7 + 29, 222, array, true, n3, n4, true, -1, 2, 5, 21, 21, n6, false, (byte) 0);
        if (item != null) {
            drawItemCard(g, item, n7 - 11, 213, 36);
        }
    }
    
    private static void drawSmallNumber(final String s, final int n, final int n2, final int n3) {
        final i wenzi2 = GameConfig.loadImage("/ui_58.png");
        final int height = wenzi2.getHeight();
        // The image holds 11 equal glyph cells. Digits map to cells 0 to 9, and '/' and ':' both
        // use cell 10.
        final int n4 = wenzi2.getWidth() / 11;
        // Anchor 40 right-aligns the string at x n with its bottom at n2. Spaces advance by a cell
        // without drawing.
        alignRect(n, n2, s.length() * n4, height, 40);
        int n5 = GameUi.alignedX;
        final int n6 = GameUi.alignedY;
        for (int i = 0; i < s.length(); ++i) {
            final char char1 = s.charAt(i);
            int n7 = char1 - 48;
            if (n7 < 0 || n7 > 9) {
                switch (char1) {
                    case '/': {
                        n7 = 10;
                        break;
                    }
                    case '+': {
                        n7 = 11;
                        break;
                    }
                    case '-': {
                        n7 = 12;
                        break;
                    }
                    case ':': {
                        n7 = 10;
                        break;
                    }
                    default:
                        break;
                }
            }
            if (char1 != ' ') {
                GameUi.canvas.drawImageRegion(wenzi2, n7 * n4, 0, n4, height, 0, n5, n6, 0);
            }
            n5 += n4;
        }
    }
    
    private static void drawCoinCount(final h g, final int n, final int n2, final int n3, final int itemCount) {
        // The readout is a 9-pixel coin image plus 6 pixels per digit, aligned as one block.
        // Example: 1250 gives 4 * 6 + 9 = 33 pixels.
        alignRect(n, n2, GameUtils.digitCount(itemCount) * 6 + 9, 7, n3);
        final int alignedX = GameUi.alignedX;
        final int alignedY = GameUi.alignedY;
        g.drawImage(GameConfig.loadImage("/ui_qianbiao.png"), alignedX, alignedY, 0);
        drawNumeralText(new StringBuffer().append(itemCount).toString(), alignedX + 9, alignedY, 0);
    }
    
    /**
     * Only n2 (top) and n4 (height) affect the result. The box is placed at x 110 and is 140
     * pixels wide.
     */
    public static void drawSmallPanel(final h g, final int n, final int n2, final int n3, final int n4, final int n5) {
        drawFramedBox(g, 110, n2, 140, n4, 0);
    }
    
    /**
     * Draws the ui_jiantou1 image at the anchored position with s centred on it in white.
     */
    private static void drawIconText(final h g, final String s, final int n, final int n2, final int n3) {
        final i jiantou1 = GameConfig.loadImage("/ui_jiantou1.png");
        final int width = jiantou1.getWidth();
        final int height = jiantou1.getHeight();
        alignRect(n, n2, width, height, n3);
        final int alignedX = GameUi.alignedX;
        final int alignedY = GameUi.alignedY;
        g.drawImage(jiantou1, alignedX, alignedY, 0);
        GameUi.canvas.drawColoredCentered(g, s, alignedX + width / 2, height / 2 + alignedY + 1, 3, 16777215);
    }
    
    // Draws text clipped to a box; text wider than the box scrolls horizontally.
    private static void drawFittedText(final h g, final String s, int n, final int n2, final int n3, final int n4) {
        int n6 = 0;
        if (s == null || s.equals("")) {
            return;
        }
        final int flag = GameUtils.textWidth(s);
        // Only a change in the text resets the slide. Equal text keeps its offset from call to
        // call.
        if (!GameUi.waitSource.equals(s)) {
            GameUi.waitSource = s;
            GameUi.waitOffset = 0;
            GameUi.waitFrames = 10;
            GameUi.waitMaxOffset = flag + 0;
        }
        MainCanvas.saveClip(g, n, n2, n3, n4);
        // Text that fits is centred (anchor 17). The +2 here cancels the -2 after drawing, so
        // these two steps give it no net shift.
        if (flag <= n3) {
            n += n3 >> 1;
            n6 = 17;
            GameUi.waitOffset += 2;
        }
        // The text is drawn at the current offset and centred vertically in the n4-pixel box.
        GameUi.canvas.drawMarkupText(g, s, n + GameUi.waitOffset, n2 + (n4 - MainCanvas.glyphHeight >> 1), n6);
        GameUi.waitOffset -= 2;
        if (GameUi.waitOffset == -1 && GameUi.waitFrames > 0) {
            --GameUi.waitFrames;
            GameUi.waitOffset += 2;
            if (GameUi.waitFrames == 0) {
                GameUi.waitFrames = 30;
                GameUi.waitOffset -= 2;
            }
        }
        else {
            // Outside the hold case, GameUtils.wrapIndex keeps the offset between -waitMaxOffset
            // and the box width, so wide text slides left and starts again.
            GameUi.waitOffset = GameUtils.wrapIndex(GameUi.waitOffset, -GameUi.waitMaxOffset, n3);
        }
        flushGraphics();
    }
    
    /**
     * The image holds 15 glyph cells: digits 0 to 9, then '/', '+', '-', ':' and '%'. Cells
     * advance by one pixel less than their width. Example: "30/120" with 8-pixel cells takes 6 * 7
     * = 42 pixels.
     */
    public static void drawNumeralText(final String s, final int n, final int n2, final int n3) {
        final i wenzi = GameConfig.loadImage("/ui_wenzi.png");
        final int height = wenzi.getHeight();
        final int n4 = wenzi.getWidth() / 15;
        alignRect(n, n2, s.length() * (n4 - 1), height, n3);
        int n5 = GameUi.alignedX;
        final int n6 = GameUi.alignedY;
        for (int i = 0; i < s.length(); ++i) {
            final char char1 = s.charAt(i);
            int n7 = char1 - 48;
            if (n7 < 0 || n7 > 9) {
                switch (char1) {
                    case '/': {
                        n7 = 10;
                        break;
                    }
                    case '+': {
                        n7 = 11;
                        break;
                    }
                    case '-': {
                        n7 = 12;
                        break;
                    }
                    case ':': {
                        n7 = 13;
                        break;
                    }
                    case '%': {
                        n7 = 14;
                        break;
                    }
                    default:
                        break;
                }
            }
            if (char1 != ' ') {
                GameUi.canvas.drawImageRegion(wenzi, n7 * n4, 0, n4, height, 0, n5, n6, 0);
            }
            n5 += n4 - 1;
        }
    }
    
    public static void drawScenePanel(final h g) {
        drawGameScene(g, GameConfig.world, true);
    }
    
    /**
     * n indexes GameConfig.descriptions, and a negative n draws nothing. The lines come from
     * splitting on '|' within the menu width minus 40. They start at y n2, one glyph height plus 2
     * apart, clipped to a 156-pixel-tall area from y 118.
     */
    public static void drawDescription(final h g, final int n, final int n2) {
        if (n < 0) {
            return;
        }
        final int n3 = MenuScreen.LEFT + 20;
        final String[] pipeLimit = GameUtils.splitPipeLimit(GameConfig.descriptions[n], MenuScreen.WIDTH - 40);
        g.setColor(16777215);
        MainCanvas.saveClip(g, n3 - 2, 118, MenuScreen.WIDTH - 36, 156);
        for (int i = 0; i < pipeLimit.length; ++i) {
            final String text = pipeLimit[i];
            final int n6 = n3 + MenuScreen.offsetX;
            GameUi.canvas.drawMarkupText(g, text, n6, n2 + (MainCanvas.glyphHeight + 2) * i, 0);
        }
        MainCanvas.restoreClip(g);
    }
    
    public static void drawPanelFrame(final h g, final int n, final int n2, final int n3, final int n4) {
        drawFramedBox(g, n, n2, n3, n4, 0);
    }
    
    /**
     * Same corner art as drawSpeechBox, but always filled and with a different last ring colour.
     */
    public static void drawTintedBox(final h g, final int n, final int n2, final int n3, final int n4, final int n5) {
        alignRect(n, n2, n3, n4, 0);
        final int alignedX = GameUi.alignedX;
        final int alignedY = GameUi.alignedY;
        GameUi.canvas.drawNestedFrame(g, alignedX, alignedY, n3, n4, true, new int[] { 198152, 4806489, 2107946, 5205333, 9684896 });
        drawCornerImages(g, GameConfig.loadImage("/ui_speak1.png"), alignedX, alignedY, n3, n4);
    }
    
    /**
     * The party's gold, anchored bottom-centre (anchor 33) at y 275 and shifted by the menu
     * offset.
     */
    public static void drawGoldBalance(final h g) {
        drawCoinCount(g, MenuScreen.offsetX + 180, 275, 33, GameConfig.party.getGold());
    }
    
    /**
     * n indexes the GameConfig requirement and bonus tables, and n2 is the star count shown. Each
     * call positions and draws the shared menu sprites. The text shows a single message once entry
     * n is cleared, or else the requirements and bonuses as '|'-separated lines.
     */
    public static void drawSkillDetail(final h g, final int n, final int n2) {
        int n3 = GameUi.LEFT + 11 + MenuScreen.offsetX;
        GameUi.canvas.drawNestedFrame(g, n3, 116, 148, 107, false, GameUi.colorPairBorder);
        GameUi.canvas.drawNestedFrame(g, n3, 225, 148, 40, true, GameUi.colorPairBorder);
        final int n4 = MenuScreen.offsetX + 185;
        drawStarCount(g, n2, n4, 266, MenuScreen.offsetX + 186, 268);
        GameUi.canvas.drawImage(MenuScreen.xingyunImage, 0, n3 + 1, 117, 0);
        final Sprite sprite = MenuScreen.ziSprite;
        sprite.x = MenuScreen.offsetX + 175;
        MenuScreen.ziSprite.y = 173;
        MenuScreen.ziSprite.draw(g);
        for (int i = 0; i < 9; ++i) {
            MenuScreen.nodeSprites[i].draw(g);
        }
        final StringBuffer sb = new StringBuffer();
        if (GameConfig.cleared[n]) {
            sb.append("\u5df2\u7ecf\u6253\u901a\u4e86");
        }
        else {
            sb.append("\u9700\u8981\u661f\u8574\uff1a");
            sb.append(GameConfig.requiredStars[n]);
            sb.append("\u4e2a|\u9700\u8981\u7b49\u7ea7\uff1a");
            sb.append(GameConfig.requiredLevel[n]);
            sb.append("\u7ea7|\u4fee\u6210\u6548\u679c\uff1a|");
            sb.append(new StringBuffer("\u8840+").append(GameConfig.bonusHp[n]).toString());
            sb.append(new StringBuffer(".\u6c14+").append(GameConfig.bonusQi[n]).toString());
            sb.append(new StringBuffer(".|\u653b+").append(GameConfig.bonusAtk[n]).toString());
            sb.append(new StringBuffer(".\u9632+").append(GameConfig.bonusDef[n]).toString());
        }
        if (MainCanvas.fontHeight > 20) {
            final String s = sb.toString();
            n3 += 74;
            drawScrollingText(g, s, n3, 246, 136, 3, 1, new int[] { 16777215 });
        }
        else {
            final String s = sb.toString();
            n3 += 74;
            drawScrollingText(g, s, n3, 246, 136, 3, 2, new int[] { 16777215 });
        }
    }
    
    /**
     * A cut-corner outer line, an inner filled frame one pixel in, and the ui_jiao1 corner pieces,
     * in that order.
     */
    public static void drawFramedBox(final h g, final int n, final int n2, final int n3, final int n4, final int n5) {
        alignRect(n, n2, n3, n4, n5);
        final int n6 = GameUi.alignedX;
        final int n7 = GameUi.alignedY;
        MainCanvas.drawCornerFrame(g, n6, n7, n3, n4, 3, 331788);
        GameUi.canvas.drawNestedFrame(g, n6 + 1, n7 + 1, n3 - 2, n4 - 2, true, new int[] { 5069662, 331788, 9684896 });
        drawCornerImages(g, GameConfig.loadImage("/ui_jiao1.png"), n6, n7, n3, n4);
    }
    
    public static void drawSpecialSprite(final h g) {
        MenuScreen.xzSprite.draw(g);
    }
    
    /**
     * Like drawFramedBox but unfilled and in darker colours.
     */
    private static void drawDarkFrame(final h g, final int n, final int n2, final int n3, final int n4, final int n5) {
        alignRect(n, n2, n3, n4, 0);
        final int n6 = GameUi.alignedX;
        final int n7 = GameUi.alignedY;
        MainCanvas.drawCornerFrame(g, n6, n7, n3, n4, 3, 725008);
        GameUi.canvas.drawNestedFrame(g, n6 + 1, n7 + 1, n3 - 2, n4 - 2, false, new int[] { 5135455, 331788 });
        drawCornerImages(g, GameConfig.loadImage("/ui_jiao1.png"), n6, n7, n3, n4);
    }
    
    /**
     * The label is right-anchored at offsetX + 185, y n3, and the number is left-anchored at
     * offsetX + 186, y n5. Each call also prints the four coordinates to standard output.
     */
    private static void drawStarCount(final h g, final int n, final int n2, final int n3, final int n4, final int n5) {
        System.out.println(new StringBuffer("x1=").append(n2).append(",y1=").append(n3).append(",x2=").append(n4).append(",y2=").append(n5).toString());
        final int n6 = MenuScreen.offsetX + 185;
        GameUi.canvas.drawColoredCentered(g, "\u661f\u8574\u6570\u91cf", n6, n3, MainCanvas.anchorTopRight, 8388736);
        final String s = String.valueOf(n);
        drawNumeralText(s, MenuScreen.offsetX + 186, n5, 0);
    }
    
    /**
     * Resets the clip on GameConfig.graphics, not on a passed graphics object, to the whole
     * screen. Helpers that set their own clip call it at the end.
     */
    public static void flushGraphics() {
        MainCanvas.saveClip(GameConfig.graphics, 0, 0, MainCanvas.SCREEN_WIDTH, MainCanvas.SCREEN_HEIGHT);
    }
    
    /**
     * Scans the party's item ids for 47 and returns the count stored beside the last match. It
     * returns 0 when there is none.
     */
    public static int getServerCode() {
        short n = 0;
        for (int i = 0; i < GameConfig.party.itemIds.length; ++i) {
            if (GameConfig.party.itemIds[i] == 47) {
                n = GameConfig.party.itemCounts[i];
            }
        }
        return n;
    }
    
    static {
        // GameConfig.canvas must be set before GameUi is first used, because it is read once
        // at class initialisation.
        GameUi.canvas = GameConfig.canvas;
        // Order matters here: LEFT needs WIDTH, and RIGHT needs both, so these three assignments
        // must stay in this sequence.
        WIDTH = Math.min(MenuScreen.WIDTH, MainCanvas.SCREEN_WIDTH);
        LEFT = (MainCanvas.SCREEN_WIDTH - GameUi.WIDTH) / 2;
        RIGHT = GameUi.LEFT + GameUi.WIDTH;
        GameUi.fillColor = 16439205;
        GameUi.dialogBarHeight = 58;
        unusedColors = new int[] { 2957568, 16438944, 5379080, 16438944 };
        GameUi.panelOffset = 61;
        GameUi.gapSize = 21;
        GameUi.listHeight = 137;
        GameUi.accentColors = new int[] { 9276018, 9184772, 0 };
        GameUi.marginSize = 23 + 10;
        GameUi.scratchA = 0;
        GameUi.scrollHold = 0;
        GameUi.scrollLength = 0;
        GameUi.scrollOffset = 0;
        GameUi.textLineIndex = 0;
        GameUi.textHoldFrames = 0;
        GameUi.textBoxLineCount = 0;
        GameUi.textBoxWidth = 0;
        GameUi.textScrollOffset = 0;
        GameUi.textBoxSource = "";
        GameUi.waitSource = "";
        GameUi.waitOffset = 0;
        GameUi.waitMaxOffset = 0;
        GameUi.waitFrames = 30;
        tabNames = new String[] { "\u72b6\u6001", "\u88c5\u5907", "\u5546\u5e97", "\u4efb\u52a1", "\u7cfb\u7edf", "\u884c\u56ca", "\u63d0\u793a", "\u6280\u80fd" };
        buttonLabels = new String[] { "\u786e\u8ba4", "\u53d6\u6d88", "\u8fd4\u56de", "\u53d1\u9001", "\u70b9\u64ad", "\u6280\u80fd", "\u66ff\u6362", "\u5378\u4e0b", "\u67e5\u770b", "\u8d2d\u4e70", "\u51fa\u552e", "\u88c5\u5907", "\u9009\u62e9", "\u7ee7\u7eed", "\u6311\u6218", "\u514d\u8d39\u4e0b\u8f7d", "\u9000\u51fa" };
        colorPairA = new int[] { 3484416, 5456896 };
        colorTripleA = new int[] { 14805950, 5201468, 11255407 };
        colorPairB = new int[] { 12870915, 16770660 };
        colorPairC = new int[] { 10324796, 16373382 };
        GameUi.colorTripleB = new int[] { 526088, 1643800, 2498339 };
        colorPairGold = new int[] { 16746496, 16777153 };
        colorPairBorder = new int[] { 5069662, 5275801 };
        GameUi.alignedX = 0;
        GameUi.alignedY = 0;
        colorQuadA = new int[] { 5188105, 16373382, 13940120, 10324796 };
        colorQuadB = new int[] { 5188105, 16373382, 13940120, 16767644 };
        barFrameColors = new int[] { 1975077, 6121833 };
        barFillRows = new int[][] { { 16750166, 16407808, 16407808, 16407808, 12058660 }, { 6206207, 100351, 100351, 100351, 153545 }, { 7680713, 7680713, 5708199, 3677019 } };
        colorPairD = new int[] { 12870915, 1575178 };
        GameUi.unusedPos = 0;
        heroNames = new String[] { "\u7aef\u6728\u88ad", "\u53f6\u5a9a\u513f", "\u9646\u5c0f\u51e4" };
        statNames = new String[] { "\u4f4e\u653b", "\u9ad8\u653b", "\u751f\u547d", "\u7cbe\u6c14", "\u9632\u5fa1", "\u66b4\u51fb", "\u95ea\u907f" };
        GameUi.panelColor = 6560544;
        GameUi.lineSpacing = 18;
        GameUi.fillPair = new int[] { 75295, 10347609 };
        GameUi.bigColor = 1575178;
        colorTripleC = new int[] { 16510118, 10292736, 16774766 };
        colorPairE = new int[] { 16753701, 4859137 };
        colorPairF = new int[] { 16767644, 1519154 };
        colorPairG = new int[] { 9310208, 16767644 };
        optionSelectedColors = new int[] { 9310208, 16767644 };
        optionIdleColors = new int[] { 1458246, 16753701 };
        colorPairI = new int[] { 15524267, 341352 };
        colorTripleD = new int[] { 75295, 10347609, 1575178 };
        craftRowColors = new int[] { 12870915, 1575178 };
        GameUi.colorTripleE = new int[] { 5378825, 16768411, 15638801 };
        GameUi.colorTripleF = new int[] { 16510117, 11827200, 16237927 };
        GameUi.selectedUnit = 0;
        GameUi.slideOffset = 0;
        colorPairK = new int[] { 407581, 8572747 };
        colorPairL = new int[] { 15466403, 10777600 };
        GameUi.flagA = false;
        GameUi.flagB = false;
        GameUi.textA = "";
        GameUi.countA = 0;
        GameUi.textB = "";
        GameUi.flagC = false;
        GameUi.textC = "";
        GameUi.countB = 0;
        GameUi.flagD = false;
        GameUi.flagE = false;
        GameUi.flagF = false;
        GameUi.flagG = false;
    }
}
