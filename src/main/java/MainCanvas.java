/*
 * Keeps a fixed 360x360 off-screen image plus shared key state, and provides text and frame
 * drawing helpers for the game. Raw key codes come in through p and q, and the coordinate handlers
 * d and e turn screen regions into codes; keyToFlag converts each code into a bit in keyState.
 * Once per frame, updateKeyEdges derives keyPressed from keyState, and releaseKeys then applies
 * releases that q had to defer; the isKey* queries read these static fields. Bitmap text runs
 * through loadGlyphs, then glyphPixels, then buildGlyphImage, which composes outline, ring or
 * gradient effects and caches the result by font, character, mode and colours. Most state is
 * static and shared, while b(g) copies the buffer out, with an optional horizontal shake or a
 * paused screen.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.enhance.MIDPHelper;

public final class MainCanvas extends com.a.a.d.b
{
    /**
     * Set by the constructor, so it always refers to the most recently built MainCanvas.
     */
    public static MainCanvas instance;
    /**
     * Starts as smallFont.getHeight() in the constructor; measureFont later replaces it with the
     * measured ink height.
     */
    public static int fontHeight;
    /**
     * These four fields form a single save slot for saveClip and restoreClip, so a second saveClip
     * before restoreClip overwrites the first saved rectangle.
     */
    public static int savedClipX;
    public static int savedClipY;
    public static int savedClipWidth;
    public static int savedClipHeight;
    /**
     * Both are written only by measureFont: probeColor is the untouched background pixel, and
     * edgeColor is the last pixel found that differs from it.
     */
    public static int probeColor;
    public static int edgeColor;
    public static final int SCREEN_WIDTH = 360;
    public static final int SCREEN_HEIGHT = SCREEN_WIDTH;
    private static final int PHASE_1 = 1;
    private static final int PHASE_2 = 2;
    private static final int PHASE_3 = 3;
    private static final int PHASE_4 = 4;
    private static final int PHASE_5 = 5;
    private static final int PHASE_6 = 6;
    private static final int PHASE_7 = 7;
    public static final int BUTTON_WIDTH = 50;
    public static final int BUTTON_HEIGHT = 30;
    /**
     * Each key constant is a distinct power of two, so several can be combined with | into a mask
     * and tested with &. keyToFlag only ever returns one of them, or 0.
     */
    public static final int KEY_UP = 1;
    public static final int KEY_NUM3 = 2;
    public static final int KEY_RIGHT = 4;
    public static final int KEY_NUM9 = 8;
    public static final int KEY_DOWN = 16;
    public static final int KEY_NUM7 = 32;
    public static final int KEY_LEFT = 64;
    public static final int KEY_NUM1 = 128;
    public static final int KEY_FIRE = 256;
    public static final int KEY_BIT_512 = 512;
    public static final int KEY_NUM0 = 1024;
    public static final int KEY_BIT_2048 = 2048;
    public static final int KEY_SOFT_LEFT = 4096;
    public static final int KEY_SOFT_RIGHT = 8192;
    /**
     * Combined masks: for example, KEY_BITS_SOFT_FIRE is 8192 + 4096 + 256 = 12544, and a query
     * with it matches any one of the three keys.
     */
    public static final int KEY_BITS_SOFT_FIRE = KEY_SOFT_RIGHT | KEY_SOFT_LEFT | KEY_FIRE;
    public static final int KEYS_UP_DOWN = KEY_UP | KEY_DOWN;
    public static final int KEYS_LEFT_RIGHT = KEY_RIGHT | KEY_LEFT;
    public static final int KEYS_UP_LEFT = KEY_UP | KEY_LEFT;
    public static final int KEYS_DOWN_RIGHT = KEY_RIGHT | KEY_DOWN;
    public static final int KEYS_ARROWS = KEY_UP | KEY_RIGHT | KEY_DOWN | KEY_LEFT;
    private static final int SLOT_COUNT = 14;
    public static final int GLYPH_PLAIN = 0;
    public static final int GLYPH_STACKED = 1;
    public static final int GLYPH_RINGS = 2;
    public static final int GLYPH_OUTLINE = 3;
    public static final int GLYPH_GRADIENT_X = 4;
    public static final int GLYPH_GRADIENT_Y = 5;
    public static final long SLEEP_DELAY = 230;
    /**
     * Used by isKeyRepeated: once repeatCount passes 10, every call made while the key is held
     * reports a repeat.
     */
    public static final int REPEAT_THRESHOLD = 10;
    private static final int HOLD_FRAMES = 5;
    public static final long ONE_SECOND_MS = 1000;
    public static final boolean FLAG_A = false;
    public static final boolean FLAG_B = false;
    public static int tickCounter = 0;
    public static int canvasWidth = 0;
    public static final com.a.a.d.g smallFont = com.a.a.d.g.c(0, 0, 8);
    public static final com.a.a.d.g bigFont = com.a.a.d.g.c(0, 0, 16);

    /**
     * Static initializers run in textual order, so this call to com.a.a.d.e.a completes before
     * isHighDensity below is computed from com.a.a.d.e.by().
     */
    static
    {
        com.a.a.d.e.a(GameMIDlet.instance);
    }

    public static final boolean isHighDensity = com.a.a.d.e.by() > 2;
    /**
     * b(g) counts this down by one on each call while it is positive, and derives shakeOffset from
     * what remains.
     */
    public static int shakeFrames = 0;
    public static int shakeOffset = 0;
    public static boolean menuOpen = false;
    public static boolean isPaused = false;
    public static boolean isConnecting = false;
    /**
     * Counts updateKeyEdges calls since the last clearInputState.
     */
    private static int frameIndex = 0;
    /**
     * Bits are set by p and cleared by q, releaseKeys or clearInputState; a held key stays set
     * across frames.
     */
    public static int keyState = 0;
    /**
     * Holds only the bits that became set since the previous updateKeyEdges call, so each press is
     * reported for exactly one update.
     */
    public static int keyPressed = 0;
    private static int prevKeyState = 0;
    /**
     * Records releases that q received before updateKeyEdges had seen the press; releaseKeys
     * applies them one update later.
     */
    private static int keyReleased = 0;
    /**
     * Top-left corners of the two touch buttons hit-tested by d and e, each BUTTON_WIDTH by
     * BUTTON_HEIGHT in size.
     */
    public static int leftButtonX = 0;
    public static int rightButtonX = 0;
    public static int buttonY = 0;
    /**
     * Each rectangle is {x, y, width, height}. For menuButtonRect, x is measured back from the
     * right edge, so e tests 316..356 horizontally and 53..93 vertically.
     */
    public static final int[] startButtonRect = { 3, 45, 40, 40 };
    public static final int[] menuButtonRect = { 44, 53, 40, 40 };
    public static long lastInputTime = 0;
    public static int repeatCount = 0;
    public static int[] slotValues = new int[SLOT_COUNT];
    public static boolean[] slotFlags = new boolean[SLOT_COUNT];
    public static int[] slotTimers = new int[SLOT_COUNT];
    private int gameWidth = 320;
    /**
     * Starts at 0, so nothing is held back until armDeadline sets it.
     */
    public static long deadlineMs = 0;
    /**
     * The text helpers here test only bits 1 and 8 for horizontal placement and 2 and 0x20 for
     * vertical. Bits 4 and 16 have no branch, so a value like 20 leaves the text at the left and
     * top, while 17 centres it horizontally.
     */
    public static byte anchorTopLeft = 20;
    public static byte anchorTopRight = 24;
    public static byte anchorBottomLeft = 36;
    public static byte anchorLeftCenter = 6;
    public static byte anchorBottomRight = 40;
    public static byte anchorRightCenter = 10;
    public static byte anchorCenter = 3;
    public static byte anchorTopCenter = 17;
    public static byte anchorBottomCenter = 33;
    /**
     * Rows of ink inside a glyph line. With the defaults, glyphHeight is 11 - 0 + 1 = 12 until
     * measureFont recomputes all three values.
     */
    public static int glyphTop = 0;
    public static int glyphBottom = 11;
    public static int glyphHeight = 11 - glyphTop + 1;
    public static int glyphWidth = smallFont.b('\u54c8');
    /**
     * Maps the string key built in buildGlyphImage to a finished image. It is static, so it is
     * shared by every instance and is emptied only by resetGlyphCache.
     */
    private static Hashtable glyphCache = new Hashtable();
    public static int currentFontId = 0;
    /**
     * Parallel arrays indexed by font id and rebuilt by loadGlyphs; glyphChars[f].indexOf(ch)
     * gives the glyph's position inside glyphBitmaps[f].
     */
    private String[] glyphChars;
    public int[] glyphWidths;
    public int[] glyphHeights;
    private byte[][] glyphBitmaps;
    /**
     * Single save slot for pushLayout and popLayout; a nested pushLayout loses the outer layout.
     */
    int savedOffset;
    int savedRight;
    int savedBottom;
    int savedLeft;
    int savedTop;
    /**
     * The defaults give a 50-pixel side margin and a 30-pixel top and bottom margin, so
     * layoutRight is 310 and layoutBottom is 330.
     */
    int layoutLeft = 50;
    int layoutTop = 30;
    int layoutOffset = 0;
    int layoutRight = SCREEN_WIDTH - layoutLeft;
    int layoutBottom = SCREEN_HEIGHT - layoutTop;
    /**
     * Set back on the Graphics whenever drawMarkupText meets an '&' in the text.
     */
    int textColor = 16777215;
    int prevColor = 0;
    int currentColor = 0;
    /**
     * The 360x360 image that b(g) copies out; graphics is bound to it, and drawImageRegion and
     * drawIcon draw through graphics instead of taking a Graphics argument.
     */
    private com.a.a.d.i buffer;
    private com.a.a.d.h graphics;

    /**
     * Creates the buffer, binds graphics to it with smallFont selected, and publishes this object
     * as instance. The glyph arrays are not loaded here.
     */
    public MainCanvas()
    {
        canvasWidth = SCREEN_WIDTH;
        fontHeight = smallFont.getHeight();
        buffer = com.a.a.d.i.j(SCREEN_WIDTH, SCREEN_HEIGHT);
        graphics = buffer.bb();
        graphics.b(smallFont);
        instance = this;
    }

    /**
     * True on every frame that any bit of flags is held; for example, isKeyHeld(KEYS_ARROWS) stays
     * true for as long as any arrow is down.
     */
    public static boolean isKeyHeld(int flags)
    {
        return (keyState & flags) != 0;
    }

    public static boolean isKeyPressed(int flags)
    {
        // Only a query for exactly KEY_FIRE is held back until deadlineMs. Masks that merely
        // include that bit, such as isAnyKeyPressed, are not gated.
        if (flags == KEY_FIRE)
        {
            if (System.currentTimeMillis() < deadlineMs)
            {
                return false;
            }
        }
        return (keyPressed & flags) != 0;
    }

    /**
     * Trace while a key stays held from repeatCount 0: call 1 returns true and sets the count to
     * 1, calls 2 to 11 return false while the count climbs to 11, and call 12 onward returns true.
     * The else branch counts up even when no key in flags is held, and only q or clearInputState
     * reset the count.
     */
    public static boolean isKeyRepeated(int flags)
    {
        boolean result = false;
        if (repeatCount == 0)
        {
            if ((keyState & flags) != 0)
            {
                repeatCount++;
                result = true;
            }
        } else if (repeatCount > REPEAT_THRESHOLD)
        {
            if ((keyState & flags) != 0)
            {
                result = true;
            }
        } else
        {
            repeatCount++;
        }
        return result;
    }

    // Maps raw key codes (soft keys, keypad digits and letter keys) to input bit flags.
    private static int keyToFlag(int keyCode)
    {
        // Negative codes are folded to positive, so -6 and 6 both give KEY_SOFT_LEFT.
        if (keyCode < 0)
        {
            keyCode = -keyCode;
        }
        switch (keyCode)
        {
        case 1:
        case 50:
        case 116:
            return KEY_UP;
        case 2:
        case 56:
        case 98:
            return KEY_DOWN;
        case 3:
        case 52:
        case 102:
            return KEY_LEFT;
        case 4:
        case 54:
        case 104:
            return KEY_RIGHT;
        case 5:
        case 53:
        case 103:
            return KEY_FIRE;
        case 6:
            return KEY_SOFT_LEFT;
        case 7:
            return KEY_SOFT_RIGHT;
        case 35:
        case 51:
        case 121:
            return KEY_NUM3;
        case 42:
        case 49:
        case 114:
            return KEY_NUM1;
        case 48:
        case 109:
            return KEY_NUM0;
        case 55:
        case 118:
            return KEY_NUM7;
        case 57:
        case 110:
            return KEY_NUM9;
        default:
            return 0;
        }
    }

    public static int packBoolPair(boolean a, boolean b)
    {
        // a is worth 2 and b is worth 1. Example: (true, false) gives 2.
        return a ? b ? 3 : 2 : b ? 1 : 0;
    }

    /**
     * Returns a cached image of ch drawn in the given font, colours and effect mode, building and
     * caching it on a miss. The key joins font id, character, mode, the number 100 and every
     * colour, so a change to any of them gives a separate entry.
     */
    private com.a.a.d.i buildGlyphImage(int fontId, char ch, int[] colors, int mode)
    {
        StringBuffer key = new StringBuffer();
        key.append(fontId);
        key.append(ch);
        key.append(mode);
        key.append(100);
        com.a.a.d.i img = null;
        for (int i = 0; i < colors.length; i++)
        {
            // A colour whose top byte is zero gets full alpha, so 0xFF0000 becomes 0xFFFF0000.
            // This writes back into the caller's array, and the key uses the adjusted value.
            colors[i] = (colors[i] >> 24 == 0) ? colors[i] | 0xff000000 : colors[i];
            key.append(colors[i]);
        }
        if (glyphCache.containsKey(key.toString()))
        {
            img = (com.a.a.d.i) glyphCache.get(key.toString());
        } else
        {
            int srcWidth = glyphWidths[fontId];
            int srcHeight = glyphHeights[fontId];
            int[] srcPixels = null;
            int dstWidth = srcWidth;
            int dstHeight = srcHeight;
            switch (mode)
            {
            case GLYPH_PLAIN:
                srcWidth = glyphWidths[fontId];
                srcHeight = glyphHeights[fontId];
                dstWidth = srcWidth;
                dstHeight = srcHeight;
                srcPixels = glyphPixels(fontId, ch, colors[0]);
                break;
            // Stacked copies are offset diagonally by one pixel each, and the image grows by
            // colors.length - 1. colors[last] lands at (0,0) and is copied first, while colors[0]
            // lands at the far offset and is copied last.
            case GLYPH_STACKED:
                dstWidth = srcWidth + colors.length - 1;
                dstHeight = srcHeight + colors.length - 1;
                srcPixels = new int[dstWidth * dstHeight];
                int[][] layers = new int[colors.length][];
                for (int i = 0; i < layers.length; i++)
                {
                    layers[i] = glyphPixels(fontId, ch, colors[i]);
                }
                for (int i = 0; i < layers.length; i++)
                {
                    GameUtils.blitInts(srcPixels, dstWidth, layers[layers.length - i - 1], glyphWidths[fontId], i, i, true);
                }
                break;
            // With two colours, colors[1] is stamped across a 3x3 grid of offsets 0..2, and then
            // colors[0] is stamped once at offset 1. Outer colours form rings around a core in
            // colors[0], and the image grows by 2 per extra colour.
            case GLYPH_RINGS:
                dstWidth = srcWidth + 2 * (colors.length - 1);
                dstHeight = srcHeight + 2 * (colors.length - 1);
                srcPixels = new int[dstWidth * dstHeight];
                for (int i = colors.length - 1; i >= 0; i--)
                {
                    int[] patch = glyphPixels(fontId, ch, colors[i]);
                    int offset = colors.length - i - 1;
                    for (int x = 0; x < i * 2 + 1; x++)
                    {
                        for (int y = 0; y < i * 2 + 1; y++)
                        {
                            GameUtils.blitInts(srcPixels, dstWidth, patch, glyphWidths[fontId], offset + y, offset + x, true);
                        }
                    }
                }
                break;
            // Needs at least three colours: colors[2] at the four diagonal offsets, colors[1] at
            // the four edge offsets and colors[0] in the centre, in a glyph grown by 2 each way.
            case GLYPH_OUTLINE:
                dstWidth = srcWidth + 2;
                dstHeight = srcHeight + 2;
                srcPixels = new int[dstWidth * dstHeight];
                int[] shadow = glyphPixels(fontId, ch, colors[2]);
                GameUtils.blitInts(srcPixels, dstWidth, shadow, glyphWidths[fontId], 0, 0, true);
                GameUtils.blitInts(srcPixels, dstWidth, shadow, glyphWidths[fontId], 0, 2, true);
                GameUtils.blitInts(srcPixels, dstWidth, shadow, glyphWidths[fontId], 2, 0, true);
                GameUtils.blitInts(srcPixels, dstWidth, shadow, glyphWidths[fontId], 2, 2, true);
                int[] outline = glyphPixels(fontId, ch, colors[1]);
                GameUtils.blitInts(srcPixels, dstWidth, outline, glyphWidths[fontId], 1, 0, true);
                GameUtils.blitInts(srcPixels, dstWidth, outline, glyphWidths[fontId], 0, 1, true);
                GameUtils.blitInts(srcPixels, dstWidth, outline, glyphWidths[fontId], 2, 1, true);
                GameUtils.blitInts(srcPixels, dstWidth, outline, glyphWidths[fontId], 1, 2, true);
                int[] srcPatch = glyphPixels(fontId, ch, colors[0]);
                GameUtils.blitInts(srcPixels, dstWidth, srcPatch, glyphWidths[fontId], 1, 1, true);
                break;
            case GLYPH_GRADIENT_X:
            case GLYPH_GRADIENT_Y:
                // base starts in the last colour. When there are three or more colours, it is
                // first stamped 3x3 as a border in that colour, and only afterwards are its set
                // pixels recoloured with a blend from colors[0] to colors[1] along x or y.
                // Reversing those steps would give a gradient border.
                int[] base = glyphPixels(fontId, ch, colors[colors.length - 1]);
                dstWidth = srcWidth + (colors.length >= 3 ? 2 : 0);
                dstHeight = srcHeight + (colors.length >= 3 ? 2 : 0);
                int offset = 0;
                srcPixels = new int[dstWidth * dstHeight];
                if (colors.length >= 3)
                {
                    for (int x = 0; x < 3; x++)
                    {
                        for (int y = 0; y < 3; y++)
                        {
                            GameUtils.blitInts(srcPixels, dstWidth, base, glyphWidths[fontId], x, y, true);
                        }
                    }
                    offset = 1;
                }
                for (int x = 0; x < glyphWidths[fontId]; x++)
                {
                    for (int y = 0; y < glyphHeights[fontId]; y++)
                    {
                        if (base[x + y * glyphWidths[fontId]] != 0)
                        {
                            base[x + y * glyphWidths[fontId]] = (mode == GLYPH_GRADIENT_X) ? GameUtils.blendColor(x, glyphWidths[fontId], colors[0], colors[1])
                                    : GameUtils.blendColor(y, glyphHeights[fontId], colors[0], colors[1]);
                        }
                    }
                }
                GameUtils.blitInts(srcPixels, dstWidth, base, glyphWidths[fontId], offset, offset, true);
                break;
            }
            // An empty array comes from GLYPH_PLAIN when ch is not in the font's character string.
            // That result is not cached, so each later lookup of the same character repeats the
            // work.
            if (srcPixels.length == 0)
            {
                img = null;
            } else
            {
                img = com.a.a.d.i.a(srcPixels, dstWidth, dstHeight, true);
                // The 100 passed here is the same literal appended to the cache key.
                img = GameConfig.prepareImage(img, 100);
                glyphCache.put(key.toString(), img);
            }
        }
        return img;
    }

    /**
     * Measures where a font's ink actually falls: a two-character probe string goes in red onto a
     * 50x30 image, and every pixel that differs from the pre-draw background pixel counts as ink.
     * minY ends as the top ink row and height as the bottom ink row, not a height.
     */
    public static void measureFont(com.a.a.d.g font)
    {
        int[] pixels = new int[50 * 30];
        com.a.a.d.i img = com.a.a.d.i.j(50, 30);
        img.a(pixels, 0, 50, 0, 0, 50, 30);
        probeColor = pixels[0];
        com.a.a.d.h g2 = img.bb();
        g2.b(font);
        g2.setColor(16711680);
        g2.a("\u9ad8\u5F6C", 0, 0, 0);
        img.a(pixels, 0, 50, 0, 0, 50, 30);
        int height = 0;
        int minY = 30;
        for (int y = 0; y < 30; y++)
        {
            for (int x = 0; x < 50; x++)
            {
                if (pixels[x + y * 50] != probeColor)
                {
                    edgeColor = pixels[x + y * 50];
                    minY = y < minY ? y : minY;
                    height = y > height ? y : height;
                }
            }
        }
        // If nothing changed, minY stays 30 and height stays 0, so the fallback range is rows
        // 0..17, which gives glyphHeight 18. A single ink row also takes this fallback.
        if (minY >= height)
        {
            minY = 0;
            height = 17;
        }
        glyphTop = minY;
        glyphBottom = height;
        // Example: ink found on rows 2 to 15 gives glyphTop 2, glyphBottom 15 and glyphHeight 14,
        // and fontHeight follows that value.
        glyphHeight = glyphBottom - glyphTop + 1;
        fontHeight = glyphHeight;
        glyphWidth = font.b('\u9ad8');
    }

    /**
     * Stores g's current clip values in the static slot, then passes the new rectangle to both g.f
     * and g.b. Pair each call with restoreClip.
     */
    public static void saveClip(com.a.a.d.h g, int x, int y, int width, int height)
    {
        savedClipX = g.bH();
        savedClipY = g.bI();
        savedClipWidth = g.bG();
        savedClipHeight = g.bF();
        g.f(x, y, width, height);
        g.b(x, y, width, height);
    }

    /**
     * The unfilled branch passes width - 1 and height - 1, so both branches cover the same
     * width-by-height area.
     */
    public static void drawFrame(com.a.a.d.h g, int x, int y, int width, int height, boolean fill, int color)
    {
        g.setColor(color);
        if (fill)
        {
            g.e(x, y, width, height);
        } else
        {
            g.d(x, y, width - 1, height - 1);
        }
    }

    /**
     * Lays out text as fixed-width cells from the glyph tables, placing one cached GLYPH_PLAIN
     * image per character in g's current colour. Characters missing from the font produce no image
     * and leave an empty cell.
     */
    private void drawTextStyled(com.a.a.d.h g, String text, int x, int y, int anchor, boolean transparent, boolean vertical, int blendStyle)
    {
        if (text != null && !text.equals(""))
        {
            // Example: 3 characters of width 12 give advance 13 and totalWidth 3*13 - 1 = 38, so
            // horizontal centring moves x left by 19.
            int advance = glyphWidths[currentFontId] + 1;
            int totalWidth = text.length() * advance - 1;
            int totalHeight = glyphHeights[currentFontId];
            if ((anchor & 8) != 0)
            {
                x -= totalWidth;
            } else if ((anchor & 1) != 0)
            {
                x -= totalWidth >> 1;
            }
            if ((anchor & 0x20) != 0)
            {
                y -= totalHeight;
            } else if ((anchor & 2) != 0)
            {
                y -= totalHeight >> 1;
            }
            for (int i = 0; i < text.length(); i++)
            {
                char ch = text.charAt(i);
                int charX = x + i * advance;
                // Glyph images always come from font 0 here, while the cell sizes above come from
                // currentFontId.
                com.a.a.d.i img = buildGlyphImage(0, ch, new int[] { g.getColor() }, GLYPH_PLAIN);
                if (img != null)
                {
                    g.a(img, charX, y, 0);
                }
            }
        }
    }

    /**
     * The arguments act as left, top, right and bottom edges for each rectangle, and the test is
     * inclusive. A spanning 0..10 and B spanning 10..20 on x count as overlapping.
     */
    public static boolean rectOverlaps(int ax, int ay, int aw, int ah, int bx, int by,
            int bw, int bh)
    {
        return ax <= bw && aw >= bx && ay <= bh && ah >= by;
    }

    /**
     * Expands one glyph's 1-bit bitmap into ARGB-style ints: set bits take color and clear bits
     * are 0. It returns an empty array if ch is not in the font.
     */
    private int[] glyphPixels(int fontId, char ch, int color)
    {
        // The glyphBitmaps array must already exist, since only the per-font slot is checked. A
        // null or empty slot triggers loadGlyphs for that font.
        if (glyphBitmaps[fontId] == null || glyphBitmaps[fontId].length == 0)
        {
            loadGlyphs(fontId);
        }
        int srcWidth = glyphWidths[fontId];
        int srcHeight = glyphHeights[fontId];
        // Rows are padded to whole bytes: a width of 12 gives 1 + 1 = 2 bytes per row.
        int rowBytes = srcWidth / 8 + ((srcWidth % 8 == 0) ? 0 : 1);
        int index = glyphChars[fontId].indexOf(ch);
        if (index < 0)
        {
            return new int[0];
        }
        byte[] tmp = new byte[rowBytes * srcHeight];
        for (int i = 0; i < tmp.length; i++)
        {
            // Glyphs are stored back to back, each rowBytes * srcHeight bytes long, so glyph n
            // starts at n times that size.
            tmp[i] = glyphBitmaps[fontId][index * (rowBytes * srcHeight) + i];
        }
        int[] pixels = new int[srcWidth * srcHeight];
        for (int y = 0; y < srcHeight; y++)
        {
            for (int x = 0; x < srcWidth; x++)
            {
                // The least significant bit is the leftmost pixel of each byte. For x = 9 the code
                // reads byte 1 of the row with mask 1 << 1 = 2.
                int bitIndex = 1 << x % 8;
                int byteIndex = y * rowBytes + x / 8;
                pixels[y * srcWidth + x] = (tmp[byteIndex] & bitIndex) == 0 ? 0 : color;
            }
        }
        return pixels;
    }

    /**
     * Makes eight g.c calls: four straight edges that stop 3 pixels short of each corner, then
     * four diagonals joining those ends to give cut corners.
     */
    public static void drawCornerFrame(com.a.a.d.h g, int x, int y, int width, int height, int radius, int color)
    {
        g.setColor(color);
        g.c(x + 3, y, x + width - 3 - 1, y);
        g.c(x + 3, y + height - 1, x + width - 3 - 1, y + height - 1);
        g.c(x, y + 3, x, y + height - 3 - 1);
        g.c(x + width - 1, y + 3, x + width - 1, y + height - 3 - 1);
        g.c(x + 3, y, x, y + 3);
        g.c(x + width - 3 - 1, y, x + width - 1, y + 3);
        g.c(x + 3, y + height - 1, x, y + height - 3 - 1);
        g.c(x + width - 3 - 1, y + height - 1, x + width - 1, y + height - 3 - 1);
    }

    /**
     * Drops every held, pressed and pending-release bit and resets the repeat and frame counters,
     * so any key still physically down is forgotten until it is pressed again.
     */
    public static void clearInputState()
    {
        frameIndex = 0;
        keyState = 0;
        keyPressed = 0;
        prevKeyState = 0;
        keyReleased = 0;
        repeatCount = 0;
    }

    /**
     * Call once per frame before any isKeyPressed query. Example: prevKeyState UP and keyState
     * UP|FIRE give keyPressed FIRE, and a second call in the same frame would clear it.
     */
    public static void updateKeyEdges()
    {
        keyPressed = ~prevKeyState & keyState;
        prevKeyState = keyState;
        frameIndex++;
    }

    /**
     * Must run after updateKeyEdges. A press and release that both arrive inside one frame leave
     * the bit in keyState long enough for updateKeyEdges to report it, and this call then clears
     * the bit from keyState and keyReleased.
     */
    public static void releaseKeys()
    {
        keyState &= ~(keyReleased & prevKeyState);
        keyReleased &= ~prevKeyState;
    }

    public static boolean isAnyKeyPressed()
    {
        return isKeyPressed(KEY_UP | KEY_NUM3 | KEY_RIGHT | KEY_NUM9 | KEY_DOWN | KEY_NUM7 | KEY_LEFT | KEY_NUM1 | KEY_FIRE | KEY_BIT_512 | KEY_NUM0 | KEY_BIT_2048 | KEY_SOFT_LEFT | KEY_SOFT_RIGHT);
    }

    public static boolean isRightSoftKeyPressed()
    {
        return isKeyPressed(KEY_SOFT_RIGHT);
    }

    public static void armDeadline()
    {
        // For one second after this, isKeyPressed(KEY_FIRE) and isDeadlinePassed both return
        // false.
        deadlineMs = System.currentTimeMillis() + ONE_SECOND_MS;
    }

    /**
     * False until the armed deadline has passed; after that it reports whether KEY_SOFT_LEFT or
     * KEY_FIRE was newly pressed this frame.
     */
    public static boolean isDeadlinePassed()
    {
        if (System.currentTimeMillis() < deadlineMs)
        {
            return false;
        }
        return isKeyPressed(KEY_SOFT_LEFT | KEY_FIRE);
    }

    public static void restoreClip(com.a.a.d.h g)
    {
        // Reapplies the rectangle stored by the last saveClip to both g.f and g.b.
        g.f(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
        g.b(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
    }

    /**
     * Reads the glyph resource and keeps bitmap bytes only for fontIndex, skipping the bitmap data
     * of every other entry. Names, widths and heights are kept for all entries.
     */
    public final void loadGlyphs(int fontIndex)
    {
        int[] fontIds = new int[] { fontIndex };
        try
        {
            // Layout: a UTF string that is read and discarded, an int count, then for each entry a
            // UTF character string, an int width, an int height, an int byte length and that many
            // bytes.
            DataInputStream dis = new DataInputStream(MIDPHelper.L("/ui.x6f"));
            dis.readUTF();
            int count = dis.readInt();
            // All four arrays are replaced on every call, so bitmaps loaded earlier for another
            // font are dropped and must be reloaded by glyphPixels.
            glyphChars = new String[count];
            glyphWidths = new int[count];
            glyphHeights = new int[count];
            glyphBitmaps = new byte[count][];
            for (int i = 0; i < count; i++)
            {
                glyphChars[i] = dis.readUTF();
                glyphWidths[i] = dis.readInt();
                glyphHeights[i] = dis.readInt();
                int dataLen = dis.readInt();
                // The slots are freshly allocated and start null, so containsInt alone decides
                // which entry is read.
                if ((glyphBitmaps[i] == null || glyphBitmaps.length == 0) && GameUtils.containsInt(i, fontIds))
                {
                    glyphBitmaps[i] = new byte[dataLen];
                    dis.readFully(glyphBitmaps[i]);
                } else
                {
                    dis.skip(dataLen);
                }
            }
            dis.close();
        } catch (IOException iOException)
        {
        }
    }

    /**
     * Drops the font 0 bitmap and every cached glyph image, then waits 200 ms through
     * GameUtils.sleepMillis. The next glyphPixels call for font 0 reloads from the resource.
     */
    public final void resetGlyphCache(int fontId)
    {
        glyphBitmaps[0] = null;
        glyphCache.clear();
        GameUtils.sleepMillis(200);
    }

    /**
     * Draws one frame per colour, each 1 pixel further inside than the last. Example: 3 colours on
     * 100x40 give 100x40, 98x38 and 96x36 frames, and only the innermost takes the clip flag as
     * its fill choice.
     */
    public final void drawNestedFrame(com.a.a.d.h g, int x, int y, int width, int height, boolean clip, int[] colors)
    {
        for (int i = 0; i < colors.length; i++)
        {
            drawFrame(g, x + i, y + i, width - i * 2, height - i * 2, i == colors.length - 1 ? clip : false, colors[i]);
        }
    }

    /**
     * Works from the last colour to the first; an entry equal to 1 is skipped and leaves that ring
     * undrawn. Each ring is four edges shortened by one pixel at each end plus a single point
     * inside each corner.
     */
    public final void drawPixelFrame(com.a.a.d.h g, int x, int y, int w, int h, int[] colors, boolean inner)
    {
        for (int i = colors.length - 1; i >= 0; i--)
        {
            if (colors[i] != 1)
            {
                int px = 0 + i;
                int py = y + i;
                int pw = SCREEN_WIDTH - i * 2;
                int ph = h - i * 2;
                g.setColor(colors[i]);
                g.c(px + 1, py, px + pw - 2, py);
                g.c(px + pw - 1, py + 1, px + pw - 1, py + ph - 2);
                g.c(px + pw - 2, py + ph - 1, px + 1, py + ph - 1);
                g.c(px, py + ph - 2, px, py + 1);
                g.c(px + 1, py + 1, px + 1, py + 1);
                g.c(px + pw - 2, py + 1, px + pw - 2, py + 1);
                g.c(px + 1, py + ph - 2, px + 1, py + ph - 2);
                g.c(px + pw - 2, py + ph - 2, px + pw - 2, py + ph - 2);
            }
        }
    }

    /**
     * Lays out cached effect images one cell per character, either in a row or, when vertical is
     * true, in a column. dither chooses GLYPH_OUTLINE, which needs at least three colours, and
     * otherwise GLYPH_RINGS is used.
     */
    public final void drawGlyphString(com.a.a.d.h g, int fontId, String text, int x, int y,
            int anchor, int[] colors, boolean vertical, boolean dither)
    {
        // Cells leave a 1-pixel gap after each image: with width 12 and two ring colours, the
        // image is 14 wide and the cell is 12 + 4 - 1 = 15. An outline image is 14 wide in a cell
        // of 12 + 3.
        int lineHeight = glyphHeights[fontId] + colors.length * 2 - 1;
        int charWidth = glyphWidths[fontId] + colors.length * 2 - 1;
        if (dither)
        {
            charWidth = glyphWidths[fontId] + 3;
            lineHeight = glyphHeights[fontId] + 3;
        }
        int offsetX = 0;
        int offsetY = 0;
        // Horizontal anchoring uses the full row width, text.length() * charWidth, even in
        // vertical mode, while vertical anchoring uses a single line height.
        if ((anchor & 1) != 0)
        {
            offsetX -= (text.length() * charWidth) >> 1;
        } else if ((anchor & 8) != 0)
        {
            offsetX -= text.length() * charWidth;
        }
        if ((anchor & 2) != 0)
        {
            offsetY -= lineHeight >> 1;
        } else if ((anchor & 0x20) != 0)
        {
            offsetY -= lineHeight;
        }
        for (int i = 0; i < text.length(); i++)
        {
            char ch = text.charAt(i);
            com.a.a.d.i img = buildGlyphImage(fontId, ch, colors, dither ? GLYPH_OUTLINE : GLYPH_RINGS);
            if (vertical)
            {
                g.a(img, x + offsetX, y + offsetY + i * lineHeight, 0);
            } else
            {
                g.a(img, x + offsetX + charWidth * i, y + offsetY, 0);
            }
        }
    }

    // '#' starts an inline hex colour code, '&' restores the default text colour.
    public final void drawMarkupText(com.a.a.d.h g, String text, int x, int y, int anchor)
    {
        if ((anchor & 8) != 0)
        {
            x -= g.bJ().N(text);
        } else if ((anchor & 1) != 0)
        {
            x -= g.bJ().N(text) >> 1;
        }
        // Moving y up by glyphTop makes the first ink row, not the font's top padding, land at the
        // requested y.
        y -= glyphTop;
        if ((anchor & 0x20) != 0)
        {
            y -= glyphHeight;
        } else if ((anchor & 2) != 0)
        {
            y -= glyphHeight >> 1;
        }
        for (int i = 0; i < text.length(); i++)
        {
            char ch = text.charAt(i);
            if (ch == '#')
            {
                prevColor = currentColor;
                // A colour code takes 9 characters: '#', two characters that are skipped, and six
                // hex digits. For "#xxFF0000Hi", FF0000 is parsed and drawing resumes at 'H'. A
                // shorter or non-hex code throws from substring or parseInt.
                currentColor = Integer.parseInt(text.substring(i + 3, i + 9), 16);
                g.setColor(currentColor);
                i += 8;
            } else if (ch == '&')
            {
                g.setColor(textColor);
            } else
            {
                g.a(ch, x, y, 20);
                // The advance always comes from smallFont.b(ch), whatever font is set on g. The
                // anchor offset above is computed from the raw string, colour codes included.
                x += smallFont.b(ch);
            }
        }
    }

    /**
     * The colour applies only until the text contains '&', which switches to textColor rather than
     * back to this colour.
     */
    public final void drawColoredText(com.a.a.d.h g, String text, int x, int y, int anchor, int color)
    {
        g.setColor(color);
        drawMarkupText(g, text, x, y, anchor);
    }

    public final void drawHeaderBar(com.a.a.d.h g, String text, int x, int y, int width, int height,
            int align, boolean left, boolean shadow, int subColor)
    {
        if (text != null && !text.equals(""))
        {
            // Shift precedence makes this (16 - glyph height) >> 1. A 12-pixel font gives y + 2.
            // The text is then centred on x 136 in colour 0.
            int textY = y + (16 - glyphHeights[0] >> 1);
            g.setColor(0);
            drawColoredCentered(g, text, 136, textY, 17, 0);
        }
    }

    /**
     * Routes to drawStyledText with dither on, so the text is built from GLYPH_OUTLINE images and
     * colors needs at least three entries.
     */
    public final void drawOutlinedText(com.a.a.d.h g, String text, int x, int y, int anchor, int[] colors)
    {
        drawTextWithEffect(g, text, x, y, anchor, colors, true, true);
    }

    public final void drawStyledText(com.a.a.d.h g, String text, int x, int y, int anchor, int[] colors, boolean dither)
    {
        drawGlyphString(g, currentFontId, text, x, y, anchor, colors, false, dither);
    }

    /**
     * With plain set, text goes through the cached bitmap-glyph path. Otherwise it is drawn as
     * repeated drawMarkupText passes in colors[2], then colors[1], then colors[0], so later passes
     * cover earlier ones. A '#' code inside the text recolours the rest of every pass, outline
     * passes included.
     */
    public final void drawTextWithEffect(com.a.a.d.h g, String text, int x, int y, int anchor, int[] colors, boolean plain, boolean pixel)
    {
        if (text == null || text.length() <= 0)
        {
            return;
        }
        if (plain)
        {
            drawStyledText(g, text, x, y, anchor, colors, pixel);
            return;
        }
        // Draws a 1-pixel outline with colors[2] on the diagonals and colors[1] on the sides, then
        // the text itself in colors[0], for nine passes in all.
        if (pixel)
        {
            g.setColor(colors[2]);
            drawMarkupText(g, text, x + 1, y + 1, anchor);
            drawMarkupText(g, text, x - 1, y + 1, anchor);
            drawMarkupText(g, text, x + 1, y - 1, anchor);
            drawMarkupText(g, text, x - 1, y - 1, anchor);
            g.setColor(colors[1]);
            drawMarkupText(g, text, x - 1, y, anchor);
            drawMarkupText(g, text, x + 1, y, anchor);
            drawMarkupText(g, text, x, y + 1, anchor);
            drawMarkupText(g, text, x, y - 1, anchor);
            g.setColor(colors[0]);
            drawMarkupText(g, text, x, y, anchor);
        } else
        {
            // The outer ring sits 2 pixels out on all four sides, with corner positions drawn
            // twice. The inner 8-neighbour ring is skipped when colors[0] equals colors[1], since
            // the centre pass would cover it.
            if (colors.length >= 3)
            {
                g.setColor(colors[2]);
                for (int i = -2; i <= 2; i++)
                {
                    drawMarkupText(g, text, x + i, y - 2, anchor);
                    drawMarkupText(g, text, x + i, y + 2, anchor);
                    drawMarkupText(g, text, x - 2, y + i, anchor);
                    drawMarkupText(g, text, x + 2, y + i, anchor);
                }
            }
            if (colors[0] != colors[1])
            {
                g.setColor(colors[1]);
                drawMarkupText(g, text, x + 1, y, anchor);
                drawMarkupText(g, text, x - 1, y, anchor);
                drawMarkupText(g, text, x, y + 1, anchor);
                drawMarkupText(g, text, x, y - 1, anchor);
                drawMarkupText(g, text, x - 1, y - 1, anchor);
                drawMarkupText(g, text, x + 1, y - 1, anchor);
                drawMarkupText(g, text, x - 1, y + 1, anchor);
                drawMarkupText(g, text, x + 1, y + 1, anchor);
            }
            g.setColor(colors[0]);
            drawMarkupText(g, text, x, y, anchor);
        }
    }

    public final void drawImage(com.a.a.d.i img, int transform, int x, int y, int anchor)
    {
        // Always draws through the buffer's own graphics, never a Graphics passed in by the
        // caller.
        drawImageRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
    }

    public final void drawImageRegion(com.a.a.d.i img, int sx, int sy, int w, int h, int transform, int x, int y, int anchor)
    {
        // The region is clamped at the image's right and bottom edges. Example: a 100-wide image
        // with sx 80 and w 40 gives drawW 20.
        int drawW = sx + w > img.getWidth() ? img.getWidth() - sx : w;
        int drawH = sy + h > img.getHeight() ? img.getHeight() - sy : h;
        graphics.a(img, sx, sy, drawW, drawH, transform, x, y, anchor);
    }

    public final void drawIcon(int[] icon, int x, int y, int total, int height, boolean byteMode)
    {
        int width = 24;
        // The array is always read as a 24x24 block with a scan length of 24, starting at index 0.
        graphics.a(icon, 0, width, x, y, width, width, true);
    }

    @Override
    protected final void aE()
    {
    }

    @Override
    protected final void aF()
    {
        // Plays GameUtils.currentTrack again, using GameUtils.loopTrack for the looping choice.
        GameUtils.playTrack(GameUtils.currentTrack, GameUtils.loopTrack);
    }

    @Override
    protected final void aG()
    {
        // Sets the paused flag unless GameUi.skipPause is set, stops music through
        // GameUtils.stopMusic, then calls bq().
        isPaused = true;
        if (GameUi.skipPause)
        {
            isPaused = false;
        }
        GameUtils.stopMusic();
        bq();
    }

    @Override
    public final void b(com.a.a.d.h g)
    {
        // The paused view passes the full 360x360 area to g.e in colour 0, then places its strings
        // in white. isConnecting selects which string set appears.
        if (isPaused)
        {
            g.b(smallFont);
            g.setColor(0);
            g.e(0, 0, SCREEN_WIDTH, SCREEN_HEIGHT);
            g.setColor(16777215);
            if (isConnecting)
            {
                g.a("\u6B63\u5728\u8FDE\u63A5...", SCREEN_WIDTH / 2, SCREEN_HEIGHT / 2, anchorTopCenter);
            } else
            {
                g.a("\u6E38\u620F\u5DF2\u6682\u505C", SCREEN_WIDTH / 2, SCREEN_HEIGHT / 2, 17);
                g.a("\u8FD4\u56DE\u6E38\u620F", SCREEN_WIDTH, 334, 24);
            }
        } else if (shakeFrames > 0)
        {
            shakeFrames--;
            // Offset is +3 when the remaining count is even and -3 when it is odd. Starting from
            // 4, successive calls give -3, +3, -3 and +3, then the buffer goes back to x 0.
            shakeOffset = (shakeFrames & 1) == 0 ? 3 : -3;
            g.a(buffer, 0 + shakeOffset, 0, 0);
        } else
        {
            g.a(buffer, 0, 0, 0);
        }
    }

    public final void drawCenteredText(com.a.a.d.h g, String text, int y, int anchor, int align)
    {
        // Always places the text at (180, 284), with anchor 3 centring it both ways through
        // drawTextStyled in g's current colour.
        drawTextStyled(g, text, 180, 284, 3, true, false, 1);
    }

    public final void drawColoredCentered(com.a.a.d.h g, String text, int x, int y, int anchor, int color)
    {
        g.setColor(color);
        drawTextStyled(g, text, x, y, anchor, true, false, 1);
    }

    public final void drawOutlineCentered(com.a.a.d.h g, String text, int x, int y, int anchor, int[] colors)
    {
        drawTextWithEffect(g, text, x, y, anchor, colors, false, false);
    }

    public final com.a.a.d.h getGraphics()
    {
        return graphics;
    }

    public final void pushLayout()
    {
        // Saves the current layout into the single slot and installs the alternate one: left 52,
        // top 37, offset -11, right 360 + 10 - 52 + 1 = 319 and bottom 334.
        savedOffset = layoutOffset;
        savedRight = layoutRight;
        savedBottom = layoutBottom;
        savedLeft = layoutLeft;
        savedTop = layoutTop;
        layoutLeft = 52;
        layoutTop = 37;
        layoutOffset = -11;
        layoutRight = SCREEN_WIDTH + 10 - layoutLeft + 1;
        layoutBottom = SCREEN_HEIGHT - 26;
    }

    public final void popLayout()
    {
        // Restores the values from the last pushLayout. Calling this without a prior push copies
        // the zero defaults of the saved fields.
        layoutLeft = savedLeft;
        layoutTop = savedTop;
        layoutOffset = savedOffset;
        layoutRight = savedRight;
        layoutBottom = savedBottom;
    }

    @Override
    protected final void d(int x, int y)
    {
        // Regions are given as left, top, right and bottom. The left button or the bottom-left
        // 50x50 corner sends code 6 (KEY_SOFT_LEFT), and the right button or the bottom-right
        // corner sends code 7.
        if (GameUtils.inRange(x, y, leftButtonX, buttonY, leftButtonX + BUTTON_WIDTH, buttonY + BUTTON_HEIGHT) || GameUtils.inRange(x, y, 0, 310, 50, SCREEN_HEIGHT))
        {
            p(6);
        } else if (GameUtils.inRange(x, y, rightButtonX, buttonY, rightButtonX + BUTTON_WIDTH, buttonY + BUTTON_HEIGHT) || GameUtils.inRange(x, y, 310, 310, SCREEN_WIDTH, SCREEN_HEIGHT))
        {
            p(7);
        }
        // Runs after p, so the bit p just set is wiped again; only p's pause handling has any
        // lasting effect here.
        clearInputState();
    }

    @Override
    protected final void e(int x, int y)
    {
        // Clearing first means the bit set by the matching p call below survives until a release.
        // The first matching region wins.
        clearInputState();
        if (GameUtils.inRange(x, y, leftButtonX, buttonY, leftButtonX + BUTTON_WIDTH, buttonY + BUTTON_HEIGHT) || GameUtils.inRange(x, y, 0, 310, 50, SCREEN_HEIGHT))
        {
            p(6);
        } else if (GameUtils.inRange(x, y, rightButtonX, buttonY, rightButtonX + BUTTON_WIDTH, buttonY + BUTTON_HEIGHT) || GameUtils.inRange(x, y, 310, 310, SCREEN_WIDTH, SCREEN_HEIGHT))
        {
            p(7);
        } else if (GameUtils.inRange(x, y, 0, 0, 50, 30))
        {
            // The top-left 50x30 corner sends code 55 (KEY_NUM7), and the top-right corner sends
            // code 57 (KEY_NUM9).
            p(55);
        } else if (GameUtils.inRange(x, y, 310, 0, SCREEN_WIDTH, 30))
        {
            p(57);
        } else if (GameUtils.inRange(x, y, startButtonRect[0], startButtonRect[1], startButtonRect[0] + startButtonRect[2], startButtonRect[1] + startButtonRect[3]))
        {
            // Code 49 maps to KEY_NUM1, and code 51 below maps to KEY_NUM3.
            p(49);
        } else if (GameUtils.inRange(x, y, SCREEN_WIDTH - menuButtonRect[0], menuButtonRect[1], SCREEN_WIDTH - menuButtonRect[0] + menuButtonRect[2], menuButtonRect[1] + menuButtonRect[3]))
        {
            p(51);
        }
    }

    public final void flush()
    {
        bq();
        br();
    }

    @Override
    protected final void p(int keyCode)
    {
        int flag = keyToFlag(keyCode);
        // An unmapped code gives flag 0 and leaves keyState unchanged.
        keyState |= flag;
        // While paused, any mapped or unmapped key restarts the current track looping and wipes
        // all input, so the press never reaches the game. Only KEY_SOFT_RIGHT also unpauses.
        if (isPaused)
        {
            if (flag != KEY_SOFT_LEFT)
            {
                if (flag == KEY_SOFT_RIGHT)
                {
                    isPaused = false;
                    isConnecting = false;
                }
            }
            clearInputState();
            GameUtils.playTrack(GameUtils.currentTrack, true);
        }
    }

    @Override
    protected final void q(int keyCode)
    {
        int flag = keyToFlag(keyCode);
        // If updateKeyEdges has already seen the press, the bit is cleared now and the repeat
        // counter restarts. Otherwise the release is parked in keyReleased, so a press shorter
        // than one frame is still reported once before releaseKeys clears it.
        if ((prevKeyState & flag) != 0)
        {
            keyState &= ~flag;
            repeatCount = 0;
        } else
        {
            keyReleased |= flag;
        }
    }
}
