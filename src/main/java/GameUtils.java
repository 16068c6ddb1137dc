/*
 * Shared static helpers for a MIDP game: fixed-point sine and cosine, random numbers, small array
 * searches and sorts, text splitting and width sums, PNG palette recolouring, music playback, and
 * fixed menu and purchase texts. A recoloured image is made in a few steps: readResource reads the
 * resource into bytes, the PLTE chunk is found and its colours rewritten, that chunk's CRC-32 is
 * recomputed, and the bytes go to i.d. Music runs through one shared player. Its state sits in
 * static fields that playMusic, setVolume, stopMusic and restartMusic all read and write, so the
 * order of those calls decides what plays and at what volume. Text splitting reuses the static
 * splitBuffer between calls.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.enhance.MIDPHelper;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * All members are static, and the mutable state is held in public static fields, so a change made
 * by one caller (music, split buffer, palette length) is seen by every other caller.
 */
public final class GameUtils {

    public static final int MAX_LEVEL_SEVEN = 7;

    public static final int MIN_LEVEL_ONE = 1;

    public static final boolean DEBUG = false;

    public static final boolean BUILD_FLAG_ONE = false;
    public static final boolean BUILD_FLAG_TWO = false;
    public static final boolean BUILD_FLAG_THREE = false;
    public static final boolean BUILD_FLAG_FOUR = true;
    public static final boolean BUILD_FLAG_FIVE = false;
    public static final boolean BUILD_FLAG_SIX = false;
    public static final boolean BUILD_FLAG_SEVEN = false;
    public static final boolean BUILD_FLAG_EIGHT = false;

    public static final int MODE_ZERO = 0;
    public static final int MODE_ONE = 1;
    public static final int MODE_TWO = 2;
    public static final int MODE_THREE = 3;
    public static final int MODE_FOUR = 4;
    public static final int MODE_FIVE = 5;
    public static final int MODE_SIX = 6;
    public static final int MODE_EIGHT = 8;
    public static final int MODE_NINE = 9;

    public static final int STATE_ZERO = 0;
    public static final int STATE_ONE = 1;
    public static final int STATE_TWO = 2;
    public static final int STATE_THREE = 3;
    public static final int STATE_FOUR = 4;
    public static final int STATE_FIVE = 5;
    public static final int STATE_SEVEN = 7;
    public static final int STATE_ELEVEN = 11;
    public static final int STATE_TWELVE = 12;
    public static final int STATE_THIRTEEN = 13;
    public static final int STATE_FOURTEEN = 14;
    public static final int STATE_FIFTEEN = 15;
    public static final int STATE_SIXTEEN = 16;

    public static final int KIND_ZERO = 0;
    public static final int KIND_ONE = 1;
    public static final int KIND_TWO = 2;
    public static final int KIND_SIX = 6;
    public static final int KIND_SEVEN = 7;
    public static final int KIND_EIGHT = 8;
    public static final int KIND_NINE = 9;
    public static final int KIND_TEN = 10;
    public static final int KIND_ELEVEN = 11;
    public static final int KIND_TWELVE = 12;
    public static final int KIND_THIRTEEN = 13;
    public static final int KIND_FOURTEEN = 14;
    public static final int KIND_FOURTEEN_ALT = 14;

    public static final int FILTER_ZERO = 0;
    public static final int FILTER_ONE = 1;
    public static final int FILTER_TWO = 2;
    public static final int FILTER_THREE = 3;
    public static final int FILTER_FOUR = 4;

    public static final int FILTER_DEFAULT = 0;

    public static final int SHAPE_ZERO = 0;
    public static final int SHAPE_TWO = 2;
    public static final int SHAPE_THREE = 3;
    public static final int SHAPE_FOUR = 4;
    public static final int SHAPE_FIVE = 5;

    public static final byte TAG_ZERO = 0;
    public static final byte TAG_ONE = 1;
    public static final byte TAG_TWO = 2;
    public static final byte TAG_THREE = 3;
    public static final byte TAG_FOUR = 4;
    public static final byte TAG_FIVE = 5;
    public static final byte TAG_SIX = 6;
    public static final byte TAG_SEVEN = 7;
    public static final byte TAG_TEN = 10;
    public static final byte TAG_TWENTY = 20;
    public static final byte TAG_TWENTY_ONE = 21;
    public static final byte TAG_TWENTY_TWO = 22;
    public static final byte TAG_HUNDRED = 100;
    public static final byte TAG_HUNDRED_ONE = 101;

    /**
     * Read only by playMusic. Every track load opens this resource again and scans it from the
     * start in the layout described there.
     */
    private static final String SOUND_BANK_PATH = "/s.bin";

    public static final int DIR_ZERO = 0;
    public static final int DIR_ONE = 1;
    public static final int DIR_TWO = 2;
    public static final int DIR_THREE = 3;

    public static final int DELAY_SHORT = 1000;
    public static final int DELAY_MEDIUM = 3000;
    public static final int DELAY_LONG = 5000;

    public static final byte CODE_ONE = 1;
    public static final byte CODE_TWO = 2;
    public static final byte CODE_THREE = 3;
    public static final byte CODE_FOUR = 4;
    public static final byte CODE_FIVE = 5;
    public static final byte CODE_SIX = 6;
    public static final byte CODE_SEVEN = 7;
    public static final byte CODE_EIGHT = 8;
    public static final byte CODE_EIGHTY_EIGHT = 88;
    public static final byte CODE_NINE = 9;
    public static final byte CODE_TEN = 10;
    public static final byte CODE_ELEVEN = 11;
    public static final byte CODE_TWELVE = 12;
    public static final byte CODE_THIRTEEN = 13;
    public static final byte CODE_FOURTEEN = 14;
    public static final byte CODE_HUNDRED_TWO = 102;
    public static final byte CODE_HUNDRED_THREE = 103;

    public static final int SAMPLE_RATE = 8000;

    /**
     * At most one player exists at a time. stopMusic closes it and sets it to null, and playMusic
     * builds a new one from the sound bank only while this is null.
     */
    public static Player musicPlayer;
    /**
     * Taken from the player by playMusic and used by setVolume. stopMusic does not clear it, which
     * is why setVolume also checks musicPlayer before using it.
     */
    public static VolumeControl volumeControl;
    public static boolean soundLoaded = false;
    public static int[] volumeStepsA = {0, 10, 20, 30};
    public static int[] volumeStepsB = {0, 10, 20, 30};
    public static int[] volumeStepsC = {40, 40};

    public static int sampleLength = 60;
    /**
     * Written by loadPngImage only when it finds a PLTE chunk. It counts palette bytes at three
     * per entry, not entries, so 768 means 256 colours.
     */
    public static int paletteLength = 0;
    // 正弦表：每步 5 度，数值放大 256 倍
    public static final int[] sinTable = {
            0, 22, 44, 66, 87, 108, 127, 146, 164, 181, 196, 209, 221, 232, 240, 247, 252, 255, 256
    };

    /**
     * Shared by randomInt and randomRange, and seeded once from the clock when the class loads.
     */
    private static Random random = new Random(System.currentTimeMillis());

    /**
     * Scratch list reused by every splitTextWithEscapes call. It is emptied at the start and
     * refilled with the lines, which are then copied into a new array. That array stays valid
     * after the next split, but this Vector does not.
     */
    public static Vector splitBuffer = new Vector();

    private static Hashtable resourceCache = new Hashtable();

    /**
     * Set only by setVolume, and true when the volume is above zero. playMusic creates or starts a
     * player only while it is true.
     */
    public static boolean soundPlaying = false;
    /**
     * -1 means no track, and stopMusic does nothing while it is -1. stopMusic never resets it,
     * which lets restartMusic replay the last track.
     */
    public static int currentTrack = -1;
    public static boolean loopTrack = true;
    /**
     * Used by playTrack, by restartMusic and by the first setVolume on a freshly built player.
     * setVolume itself does not update it.
     */
    public static int musicVolume = 50;

    public static String emptyText = "";

    /**
     * dialogTexts, descriptionTexts and resultTexts each hold 14 entries, so an index that is
     * valid in one is valid in the other two.
     */
    public static final String[] dialogTexts = {
            "\u5f00\u542f\u591a\u500d\u7ecf\u9a8c:", "\u91d1\u94b1\u4e0d\u8db3?", "\u590d\u6d3b\u961f\u53cb\uff1f",
            "\u60f3\u8ba9\u6bd5\u65b9\u52a0\u5165\u961f\u4f0d\u5417\uff1f", "\u6253\u5f00\u7b49\u7ea7\u4e0a\u9650:", "\u89e3\u9664\u52aa\u6c14\u9650\u5236:",
            "\u60f3\u8981\u5f00\u901a\u5267\u60c5\u5956\u52b1\u5417\uff1f", "\u5b66\u4e60\u51cc\u6ce2\u5fae\u6b65:", "\u5b66\u4e60\u5999\u624b\u7a7a\u7a7a:",
            "\u8d2d\u4e70\u6253\u6298\u5361:", "\u5f00\u542f\u5373\u65f6\u5b58\u6863:", "\u5267\u60c5\u5f00\u542f\uff1a",
            "\u804c\u4e1a\u5207\u6362\uff1a", "\u53d1\u52a8\u4e0a\u53e4\u795e\u529b\uff1a"
    };

    public static final String[] descriptionTexts = {
            "\u7ec3\u7ea7\u7ecf\u9a8c\u6c38\u4e45\u52a0\u500d\uff0c\u9644\u90011000\u94f6",
            "\u83b7\u8d605000\u94f6\uff0c\u518d\u90013000\u94f6\u3002",
            "\u590d\u6d3b\u5168\u4f53\u961f\u53cb\uff0c\u8840\u7cbe\u5168\u6ee1\uff0c\u9644\u90011000\u94f6\u3002",
            "\u4e3a\u6bd5\u65b9\u89e3\u9664\u9501\u5fc3\u4e4b\u9635\u4f7f\u4e4b\u52a0\u5165\u6218\u6597\uff0c",
            "\u89d2\u8272\u7b49\u7ea7\u8fbe\u5230\u4e0a\u9650\uff0c\u6253\u5f00\u89d2\u8272\u768445\u7ea7\u9650\u5236\uff0c\u9644\u90011000\u94f6\u3002",
            "\u89e3\u9664\u6012\u6c14\u9650\u5236\uff0c", "\u5f00\u901a\u6240\u6709\u5267\u60c5\u5956\u52b1\uff0c",
            "\u6c38\u4e45\u4e60\u5f97\u51cc\u6ce2\u5fae\u6b65\uff0c\u9644\u90011000\u94f6\uff0c", "\u6c38\u4e45\u4e60\u5f97\u5999\u624b\u7a7a\u7a7a\uff0c\u9644\u90011000\u94f6\uff0c",
            "\u8d2d\u4e70\u6253\u6298\u5361\u4eab\u53d7\u4e94\u6298\u4f18\u60e0\uff0c", "\u6c38\u4e45\u5f00\u542f\u5373\u65f6\u5b58\u6863\u529f\u80fd\uff0c",
            "\u5f00\u542f\u540e\u7eed\u6240\u6709\u5267\u60c5,\u4e0e\u795e\u4e50\u4e00\u8d77\u8ffd\u6c42\u68a6\u60f3\uff1f", "\u662f\u5426\u5b66\u4e60\u804c\u4e1a\u5207\u6362\uff0c",
            "\u662f\u5426\u4f7f\u7528\u201c\u4e0a\u53e4\u795e\u529b\uff0c\u7834\u706d\u6606\u4ed1\uff01\u201d\u79d2\u6740\u6240\u6709\u654c\u4eba\uff0c\u4ec5\u9650\u672c\u6b21\uff0c\u63a8\u8350\u4ec5\u5bf9\u5f3a\u529b\u602a\u4f7f\u7528\u3002\u9644\u8d601000\u94f6\u3002"
    };

    /**
     * The second entry is built once, at class initialisation, from GameConfig.bonusAmount, so a
     * later change to bonusAmount does not show here. Its '|' marks a line break for splitText.
     */
    public static final String[] resultTexts = {
            "\u83b7\u53d6\u591a\u500d\u7ecf\u9a8c\u6210\u529f\uff0c\u8be5\u529f\u80fd\u5df2\u50a8\u5b58",
            new StringBuffer("\u60a8\u83b7\u5f97\u4e86").append(GameConfig.bonusAmount).append("\u4e24|\u8bf7\u60a8\u6ce8\u610f\u5373\u65f6\u5b58\u6863").toString(),
            "\u961f\u53cb\u5168\u90e8\u590d\u6d3b",
            "\u6210\u529f\u89e3\u9664\u9501\u5fc3\u4e4b\u9635\uff0c\u6bd5\u65b9\u968f\u65f6\u53ef\u4ee5\u52a0\u5165\u6218\u6597",
            "\u7b49\u7ea7\u9650\u5236\u5df2\u7ecf\u89e3\u9664", "\u6012\u6c14\u9650\u5236\u5df2\u7ecf\u89e3\u9664",
            "\u6240\u6709\u5267\u60c5\u5956\u52b1\u5df2\u7ecf\u5f00\u901a",
            "\u5b66\u4f1a\u4e86\u51cc\u6ce2\u5fae\u6b65\u3002\u8be5\u529f\u80fd\u5df2\u50a8\u5b58\uff0c\u91cd\u65b0\u6e38\u620f\u65f6\u65e0\u9700\u518d\u6b21\u8d2d\u4e70",
            "\u5b66\u4f1a\u4e86\u5999\u624b\u7a7a\u7a7a\u3002\u8be5\u529f\u80fd\u5df2\u50a8\u5b58\uff0c\u91cd\u65b0\u6e38\u620f\u65f6\u65e0\u9700\u518d\u6b21\u8d2d\u4e70",
            "\u4eca\u540e\u8d2d\u7269\u5c06\u4eab\u53d7\u4e94\u6298\u4f18\u60e0\u3002",
            "\u5373\u65f6\u5b58\u6863\u529f\u80fd\u5df2\u7ecf\u5f00\u542f\uff0c\u8be5\u529f\u80fd\u5df2\u50a8\u5b58\uff0c\u91cd\u65b0\u6e38\u620f\u65f6\u65e0\u9700\u518d\u6b21\u8d2d\u4e70",
            "\u795e\u4e50\u60a0\u7136\u4e00\u7b11\uff01", "\u4e60\u5f97\u804c\u4e1a\u5207\u6362", "\u201c\u4e0a\u53e4\u795e\u529b\uff0c\u7834\u706d\u6606\u4ed1\uff01\u201d"
    };

    public static String lastError = null;
    public static String serverCode = "888";
    public static String pendingUrl = null;
    public static int bufferSize = 46;
    public static int gameLevel = 10;
    public static int gameVersion = 101;
    public static int selectedIndex = 0;
    public static boolean optionFlag = false;
    public static boolean useUcProvider = true;
    public static boolean defaultOnFlag = true;

    /**
     * Combines three bytes big-endian, masking each with 0xFF so that negative Java bytes count as
     * 128 to 255. For example, bytes 0x12, 0x34 and 0x56 give 0x123456. loadPngImage uses this to
     * compare a palette entry with a 0xRRGGBB key.
     */
    private static long readUnsigned24(byte b0, byte b1, byte b2) {
        return ((b0 & 0xFF) << 16) + ((b1 & 0xFF) << 8) + (b2 & 0xFF);
    }

    /**
     * Big-endian four-byte read, the order PNG uses for chunk lengths and types. For example,
     * 0x00, 0x00, 0x03, 0x00 gives 768, the length of a full 256-colour palette.
     */
    public static long readUnsigned32(byte b0, byte b1, byte b2, byte b3) {
        return ((b0 & 0xFF) << 24) + ((b1 & 0xFF) << 16) + ((b2 & 0xFF) << 8) + (b3 & 0xFF);
    }

    /**
     * Returns null at once unless MainCanvas.isHighDensity is set. Otherwise it fills
     * originalPixels through image.a, adds overlayColor as a whole int to every pixel that is not
     * exactly 0, and passes the sums to i.a at the same width and height. A pixel with zero alpha
     * but some colour bits is not 0, so it still gets the overlay.
     */
    private static com.a.a.d.i addColorOverlay(int overlayColor, com.a.a.d.i image) {
        // 非高密度设备直接返回 null
        if (!MainCanvas.isHighDensity) {
            return null;
        }
        int w = image.getWidth();
        int h = image.getHeight();
        int size = w * h;
        int[] originalPixels = new int[size];
        int[] newPixels = new int[size];

        // 从图片中读取 RGB 数据到 originalPixels
        try {
            image.a(originalPixels, 0, w, 0, 0, w, h);
        } catch (Exception e) {
            // If filling fails, the trace is printed and originalPixels stays all zero, so
            // newPixels also stays all zero.
            e.printStackTrace();
        }

        // 对透明像素 (0) 不加颜色
        for (int i = 0; i < size; i++) {
            int pixel = originalPixels[i];
            int addColor = (originalPixels[i] == 0) ? 0 : overlayColor;
            newPixels[i] = pixel + addColor;
        }

        return com.a.a.d.i.a(newPixels, w, h, true);
    }

    /**
     * Loads a PNG and rewrites its palette with the color transform picked by transformType. It
     * then rewrites the palette CRC and decodes the result. Only palette colors change, and param1
     * to param3 mean different things in each case. paletteLength is a shared static that holds
     * this image's palette length afterwards.
     */
    private static com.a.a.d.i loadPngImage(String path, int transformType, int param1, int param2, int param3) throws IOException {
        // The array that readResource returns is edited in place and the same array is decoded at
        // the end, so nothing is written back to the resource itself.
        byte[] data = readResource(path);
        // 33 is the 8-byte PNG signature plus the whole IHDR chunk (4 length, 4 type, 13 data, 4
        // CRC), which PNG places first.
        int offset = 33; // 跳过 PNG 文件头和 IHDR 块
        int dataOffset = 0;

        // 通过解析图片数据块，寻找 PLTE（调色板）块并获取其数据偏移量
        for (int i = offset; i < data.length; i += (int) (readUnsigned32(data[i], data[i + 1], data[i + 2], data[i + 3]) + 12)) {
            int chunkType = (int) readUnsigned32(data[i + 4], data[i + 5], data[i + 6], data[i + 7]);
            if (chunkType == 0x504C5445) { // "PLTE" 对应的 ASCII 码
                paletteLength = (int) readUnsigned32(data[i], data[i + 1], data[i + 2], data[i + 3]);
                dataOffset = i + 8;  // 数据从块类型结束后开始
                break;
            }
        }

        // 根据 transformType 对调色板颜色进行不同类型的变换
        switch (transformType) {
            case 0:
                // Tints by brightness: the channel average r picks a point between the param1
                // colour (at r = 0) and white (at r = 255). With param1 = 0x804020 and an average
                // of 128, red becomes 128 + 127 * 128 / 255 = 191.
                for (int i = 0; i < paletteLength; i += 3) {
                    int r = (data[dataOffset + i] & 0xFF) + (data[dataOffset + i + 1] & 0xFF) + (data[dataOffset + i + 2] & 0xFF);
                    r /= 3;
                    int param1r = (param1 >> 16) & 0xFF;  // param1 的红色分量
                    int param1g = (param1 >> 8) & 0xFF;   // param1 的绿色分量
                    int param1b = param1 & 0xFF;  // param1 的蓝色分量
                    data[dataOffset + i] = (byte) (param1r + (255 - param1r) * r / 255);
                    data[dataOffset + i + 1] = (byte) (param1g + (255 - param1g) * r / 255);
                    data[dataOffset + i + 2] = (byte) (param1b + (255 - param1b) * r / 255);
                }
                break;
            case 1:
                // Moves each entry toward the param3 colour by param1 / param2 of the distance, so
                // param2 must not be 0. loadImageByType passes one, two or three thirds. Red 60
                // moved one third toward 255 gives 60 + 195 * 1 / 3 = 125, and three thirds give
                // exactly 255.
                int r1 = (param3 >> 16) & 0xFF;  // param3 的红色分量
                int g1 = (param3 >> 8) & 0xFF;   // param3 的绿色分量
                int b1 = param3 & 0xFF;  // param3 的蓝色分量
                for (int i = 0; i < paletteLength; i += 3) {
                    int r2 = data[dataOffset + i] & 0xFF;
                    int g2 = data[dataOffset + i + 1] & 0xFF;
                    int b2 = data[dataOffset + i + 2] & 0xFF;
                    data[dataOffset + i] = (byte) (r2 + (r1 - r2) * param1 / param2);
                    data[dataOffset + i + 1] = (byte) (g2 + (g1 - g2) * param1 / param2);
                    data[dataOffset + i + 2] = (byte) (b2 + (b1 - b2) * param1 / param2);
                }
                break;
            case 2:
                // Scales each channel's distance from 128 by ((param1 + 256) / 256) squared in
                // 16.16 fixed point, then clamps. param1 = 0 leaves colours unchanged. With param1
                // = 64 the factor is 102400 / 65536, so 200 becomes (72 * 102400 >> 16) + 128 =
                // 240. A negative param1 pulls colours toward 128.
                for (int i = 0; i < paletteLength; i += 3) {
                    int r = data[dataOffset + i] & 0xFF;
                    int g = data[dataOffset + i + 1] & 0xFF;
                    int b = data[dataOffset + i + 2] & 0xFF;
                    data[dataOffset + i] = (byte) clamp(((r - 128) * (param1 + 256) * (param1 + 256) >> 16) + 128, 0, 255);
                    data[dataOffset + i + 1] = (byte) clamp(((g - 128) * (param1 + 256) * (param1 + 256) >> 16) + 128, 0, 255);
                    data[dataOffset + i + 2] = (byte) clamp(((b - 128) * (param1 + 256) * (param1 + 256) >> 16) + 128, 0, 255);
                }
                break;
            case 3:
                for (int i = 0; i < paletteLength; i += 3) {
                    // XOR with 0xFF flips the low eight bits, and the byte cast keeps only those.
                    // Each channel becomes 255 minus itself, so 200 becomes 55; the sign extension
                    // of the byte does not affect the result.
                    int r = data[dataOffset + i] ^ 0xFF;
                    int g = data[dataOffset + i + 1] ^ 0xFF;
                    int b = data[dataOffset + i + 2] ^ 0xFF;
                    data[dataOffset + i] = (byte) r;
                    data[dataOffset + i + 1] = (byte) g;
                    data[dataOffset + i + 2] = (byte) b;
                }
                break;
            case 4:
                for (int i = 0; i < paletteLength; i += 3) {
                    // Plain greyscale: all three channels take the truncated average, so (10, 20,
                    // 31) becomes (20, 20, 20).
                    int avg = (data[dataOffset + i] & 0xFF) + (data[dataOffset + i + 1] & 0xFF) + (data[dataOffset + i + 2] & 0xFF);
                    avg /= 3;
                    data[dataOffset + i] = (byte) avg;
                    data[dataOffset + i + 1] = (byte) avg;
                    data[dataOffset + i + 2] = (byte) avg;
                }
                break;
            case 5:
                for (int i = 0; i < paletteLength; i += 3) {
                    // Two-level threshold on the channel sum, which runs from 0 to 765: sums up to
                    // param1 become black and all others become white.
                    if ((data[dataOffset + i] & 0xFF) + (data[dataOffset + i + 1] & 0xFF) + (data[dataOffset + i + 2] & 0xFF) <= param1) {
                        data[dataOffset + i] = 0;
                        data[dataOffset + i + 1] = 0;
                        data[dataOffset + i + 2] = 0;
                    } else {
                        data[dataOffset + i] = (byte) 0xFF;
                        data[dataOffset + i + 1] = (byte) 0xFF;
                        data[dataOffset + i + 2] = (byte) 0xFF;
                    }
                }
                break;
            case 6:
                for (int i = 0; i < paletteLength; i += 3) {
                    int r = data[dataOffset + i] & 0xFF;
                    int g = data[dataOffset + i + 1] & 0xFF;
                    int b = data[dataOffset + i + 2] & 0xFF;
                    // Only entries whose channel sum exceeds param1 turn grey; darker entries keep
                    // their colour.
                    if (r + g + b > param1) {
                        int grey = (r + g + b) / 3;
                        data[dataOffset + i] = (byte) grey;
                        data[dataOffset + i + 1] = (byte) grey;
                        data[dataOffset + i + 2] = (byte) grey;
                    }
                }
                break;
            case 7:
                for (int i = 0; i < paletteLength; i += 3) {
                    int r = data[dataOffset + i] & 0xFF;
                    int g = data[dataOffset + i + 1] & 0xFF;
                    int b = data[dataOffset + i + 2] & 0xFF;
                    // Adds the param1 colour channel by channel, with clamping. For example,
                    // 0x400000 raises red by 64, so a red of 230 stops at 255.
                    data[dataOffset + i] = (byte) clamp(r + (param1 >> 16 & 0xFF), 0, 255);
                    data[dataOffset + i + 1] = (byte) clamp(g + (param1 >> 8 & 0xFF), 0, 255);
                    data[dataOffset + i + 2] = (byte) clamp(b + (param1 & 0xFF), 0, 255);
                }
                break;
            case 8:
                for (int i = 0; i < paletteLength; i += 3) {
                    // param1 is a 0xRRGGBB key. Every entry not equal to it is replaced by the
                    // param3 colour, so only entries holding the key colour keep it.
                    if (readUnsigned24(data[dataOffset + i], data[dataOffset + i + 1], data[dataOffset + i + 2]) != param1) {
                        data[dataOffset + i] = (byte) (param3 >> 16 & 0xFF);
                        data[dataOffset + i + 1] = (byte) (param3 >> 8 & 0xFF);
                        data[dataOffset + i + 2] = (byte) (param3 & 0xFF);
                    }
                }
                break;
            case 9:
                for (int i = 0; i < paletteLength; i += 3) {
                    // Same key test as case 8, but entries that are not the key turn grey by
                    // truncated average instead of taking param3.
                    if (readUnsigned24(data[dataOffset + i], data[dataOffset + i + 1], data[dataOffset + i + 2]) != param1) {
                        int avg = (data[dataOffset + i] & 0xFF) + (data[dataOffset + i + 1] & 0xFF) + (data[dataOffset + i + 2] & 0xFF);
                        avg /= 3;
                        data[dataOffset + i] = (byte) avg;
                        data[dataOffset + i + 1] = (byte) avg;
                        data[dataOffset + i + 2] = (byte) avg;
                    }
                }
                break;
            case 10:                                      /* 色彩量化：按 param1 位数清除各分量的低位 */
                for (int i = 0; i < paletteLength; i += 3) {
                    // param1 serves both as the key and as the shift count. With param1 = 2, every
                    // entry other than 0x000002 loses the two low bits of each channel, so 143
                    // becomes 140.
                    if (readUnsigned24(data[dataOffset + i], data[dataOffset + i + 1], data[dataOffset + i + 2]) != param1) {
                        int r = data[dataOffset + i] & 0xFF;
                        int g = data[dataOffset + i + 1] & 0xFF;
                        int b = data[dataOffset + i + 2] & 0xFF;
                        data[dataOffset + i] = (byte) (r >> param1 << param1);
                        data[dataOffset + i + 1] = (byte) (g >> param1 << param1);
                        data[dataOffset + i + 2] = (byte) (b >> param1 << param1);
                    }
                }
                break;
            case 11:
                for (int i = 0; i < paletteLength; i += 3) {
                    int r = data[dataOffset + i] & 0xFF;
                    int g = data[dataOffset + i + 1] & 0xFF;
                    int b = data[dataOffset + i + 2] & 0xFF;
                    data[dataOffset + i] = (byte) clamp(r - (param1 >> 16 & 0xFF), 0, 255);
                    data[dataOffset + i + 1] = (byte) clamp(g - (param1 >> 8 & 0xFF), 0, 255);
                    data[dataOffset + i + 2] = (byte) clamp(b - (param1 & 0xFF), 0, 255);
                }
                break;
            case 12: // 怀旧色调
                for (int i = 0; i < paletteLength; i += 3) {
                    int r3 = (data[dataOffset + i] & 0xFF);
                    int g3 = (data[dataOffset + i + 1] & 0xFF);
                    int b3 = (data[dataOffset + i + 2] & 0xFF);
                    // 定点数形式的 RGB 到怀旧色调转换（系数放大 65536 倍）
                    int r = clamp(r3 * 25756 + 50397 * g3 + b3 * 12386 >> 16, 0, 255);
                    int g = clamp(r3 * 22872 + 44958 * g3 + b3 * 11010 >> 16, 0, 255);
                    int b = clamp(r3 * 17826 + g3 * 34996 + b3 * 8585 >> 16, 0, 255);
                    data[dataOffset + i] = (byte) r;
                    data[dataOffset + i + 1] = (byte) g;
                    data[dataOffset + i + 2] = (byte) b;
                }
                break;
            case 13: // 各分量平方后缩放，使颜色变暗
                for (int i = 0; i < paletteLength; i += 3) {
                    int r = (data[dataOffset + i] & 0xFF);
                    int g = (data[dataOffset + i + 1] & 0xFF);
                    int b = (data[dataOffset + i + 2] & 0xFF);

                    // Squaring over 256 darkens mid tones most: 128 becomes 64, while 255 becomes
                    // 254 and 0 stays 0.
                    int newR = r * r / 256;
                    int newG = g * g / 256;
                    int newB = b * b / 256;

                    data[dataOffset + i] = (byte) newR;  // 设置新的 R 分量
                    data[dataOffset + i + 1] = (byte) newG;  // 设置新的 G 分量
                    data[dataOffset + i + 2] = (byte) newB;  // 设置新的 B 分量
                }
                // 无 break，继续执行 case 14 与 case 15 之前的处理
                break;
            case 14: // 灰度化，蓝色分量置满
                // Each entry is set to (grey, grey, 255) and then runs through case 15 as well.
                // Grey 90 ends as (89, 89, 31), because 90 * 255 / 256 = 89 and 90 * 90 / 256 =
                // 31.
                for (int i = 0; i < paletteLength; i += 3) {
                    int gray = (data[dataOffset + i] & 0xFF) + (data[dataOffset + i + 1] & 0xFF) + (data[dataOffset + i + 2] & 0xFF);
                    gray /= 3;  // 计算灰色值

                    int r3 = gray * 255 / 255 + 0;  // 红色
                    int g3 = gray * 255 / 255 + 0;  // 绿色
                    int b3 = gray * 0 / 255 + 255;  // 蓝色

                    // 限制颜色值在范围内
                    r3 = clamp(r3, 0, 255);
                    g3 = clamp(g3, 0, 255);
                    b3 = clamp(b3, 0, 255);

                    data[dataOffset + i] = (byte) r3;
                    data[dataOffset + i + 1] = (byte) g3;
                    data[dataOffset + i + 2] = (byte) b3;
                }
                // 无 break，继续执行 case 15
            case 15: // 每个分量取另外两个分量的乘积
                for (int i = 0; i < paletteLength; i += 3) {
                    int r = (data[dataOffset + i] & 0xFF);
                    int g = (data[dataOffset + i + 1] & 0xFF);
                    int b = (data[dataOffset + i + 2] & 0xFF);

                    // A product of two channels over 256 never exceeds 254, so white stays near
                    // white at (254, 254, 254) and the clamp never changes a value.
                    int newR = clamp(g * b / 256, 0, 255);
                    int newG = clamp(b * r / 256, 0, 255);
                    int newB = clamp(r * g / 256, 0, 255);

                    data[dataOffset + i] = (byte) newR;
                    data[dataOffset + i + 1] = (byte) newG;
                    data[dataOffset + i + 2] = (byte) newB;
                }
                break;
            case 16: // 每个分量取另外两个分量差值的带符号平方
                for (int i = 0; i < paletteLength; i += 3) {
                    int r = (data[dataOffset + i] & 0xFF);
                    int g = (data[dataOffset + i + 1] & 0xFF);
                    int b = (data[dataOffset + i + 2] & 0xFF);

                    // The signed square keeps the sign of the difference, and the clamp turns
                    // negative results into 0. With g = 200 and b = 100, red becomes 100 * 100 /
                    // 128 = 78; with g = 100 and b = 200, red is 0.
                    int newR = clamp(Math.abs(g - b) * (g - b) / 128, 0, 255);
                    int newG = clamp((r - b) * Math.abs(r - b) / 128, 0, 255);
                    int newB = clamp((r - g) * Math.abs(r - g) / 128, 0, 255);

                    data[dataOffset + i] = (byte) newR;
                    data[dataOffset + i + 1] = (byte) newG;
                    data[dataOffset + i + 2] = (byte) newB;
                }
                break;
        }

        // 重新计算 PLTE 块的 CRC 校验，并更新数据
        int crcStart = dataOffset - 4;
        // The CRC covers the 4 type bytes and the palette data. So it starts 4 bytes before
        // dataOffset and spans paletteLength + 4 bytes. All palette edits must be done before
        // this point.
        int crcEnd = paletteLength + 4;
        // Standard CRC-32 as PNG defines it: the register is preset to all ones, the table is
        // built from the reflected polynomial 0xEDB88320, and the result is inverted at the end. A
        // long keeps the 32-bit value non-negative.
        long crc = 4294967295L; // 初始 CRC 值
        long[] crcTable = new long[256];

        // 构建 CRC 校验表
        for (int n = 0; n < 256; ++n) {
            int c = n;
            for (int k = 0; k < 8; ++k) {
                if ((c & 1) == 1) {
                    c = 0xedb88320 ^ (c >>> 1);
                } else {
                    c = c >>> 1;
                }
            }
            // Masking to 32 bits makes each table entry a positive long, even when c came out
            // negative as an int.
            crcTable[n] = c & 0xffffffffL;
        }

        // 计算块类型与数据的 CRC
        for (int n = crcStart; n < crcStart + crcEnd; ++n) {
            // crc ^ data[n] sign-extends the byte, but & 0xff keeps only the low eight bits, so
            // negative bytes still index the table correctly.
            int idx = (int) ((crc ^ data[n]) & 0xff);
            crc = crcTable[idx] ^ (crc >> 8);
        }

        long finalCrc = crc ^ 4294967295L;
        // The CRC field follows the palette data directly, paletteLength bytes after dataOffset,
        // and the loop below writes it high byte first.
        int crcOffset = dataOffset + paletteLength;

        // 将计算出的 CRC 写回数据数组
        for (int i = 0; i < 4; ++i) {
            data[crcOffset + i] = (byte) ((finalCrc >> 24 - i * 8) & 255L);
        }

        // 使用修改后的数据创建并返回新图像
        return com.a.a.d.i.d(data, 0, data.length);
    }

    /**
     * Counts every equal pair across the two arrays, so duplicates count more than once: a = {1,
     * 1} and b = {1, 1} gives 4. The total is cut to a short on return.
     */
    public static short countMatches(short[] a, int[] b) {
        int count = 0;
        for (int i = 0; i < a.length; i++) {
            for (int j = 0; j < b.length; j++) {
                if (a[i] == b[j]) {
                    count++;
                    count = (short) count;
                }
            }
        }
        return (short) count;
    }

    /**
     * A negative track or a volume of 0 or less only records track and loop for a later
     * restartMusic; it does not stop anything that is playing. While MainCanvas.isPaused is set,
     * nothing is recorded at all. A request for the track that is already started only changes the
     * volume. Otherwise a track change stops the old player, the new track is recorded, and a
     * player is built and started only while soundPlaying is true. Any MediaException is
     * swallowed.
     */
    private static void playMusic(int track, boolean loop, int volume) {
        if (track < 0 || volume <= 0) {
            currentTrack = track;
            loopTrack = loop;
            return;
        }

        // 如果游戏暂停，直接返回
        if (MainCanvas.isPaused) {
            return;
        }

        try {
            // 如果没有切换音轨并且音频播放器正在播放 (400 = STARTED)
            if (currentTrack == track && musicPlayer != null && musicPlayer.getState() == Player.STARTED) {
                setVolume(volume);
                return;
            }

            // 如果切换了音轨，先停止当前音频
            if (currentTrack != track) {
                // When stopMusic acts, it also sets musicPlayer to null, which makes the load
                // branch below build a player for the new track.
                stopMusic();
            }

            currentTrack = track;
            loopTrack = loop;

            // 声音开启时才播放
            if (soundPlaying) {
                // 确保音频已加载
                if (musicPlayer == null) {
                    // Sound bank layout: an int count, then count int start offsets, then the
                    // tracks back to back in order. A track's size is the next offset minus its
                    // own, and the last runs to the end of the bank. The stream only moves
                    // forward, so earlier tracks are skipped in sequence.
                    int targetIndex = currentTrack;
                    try {
                        DataInputStream dataInputStream = new DataInputStream(MIDPHelper.L(SOUND_BANK_PATH));

                        // 1. 读取音频数量
                        int soundCount = dataInputStream.readInt();

                        // 2. 读取每个音频的偏移位置
                        int[] offsets = new int[soundCount];
                        for (int i = 0; i < soundCount; i++) {
                            offsets[i] = dataInputStream.readInt();
                        }

                        // 3. 跳过前面的音频，读取目标音频并创建播放器
                        for (int i = 0; i < soundCount; i++) {
                            int fileSize;
                            if (i < soundCount - 1) {
                                fileSize = offsets[i + 1] - offsets[i];
                            } else {
                                // For the last track, what available() reports on this stream is
                                // taken as the rest of the bank.
                                fileSize = dataInputStream.available();
                            }
                            if (i < targetIndex) {
                                // 跳过前面的音频数据
                                dataInputStream.skip(fileSize);
                                continue;
                            }

                            byte[] audioData = new byte[fileSize];
                            dataInputStream.readFully(audioData);
                            // The stream is closed here, once the target track has been read.
                            dataInputStream.close();

                            InputStream byteArrayInputStream = new ByteArrayInputStream(audioData);
                            musicPlayer = Manager.a(byteArrayInputStream, "audio/midi");
                            byteArrayInputStream.close();

                            musicPlayer.bN();
                            musicPlayer.bO();

                            volumeControl = (VolumeControl) musicPlayer.O("VolumeControl");
                            // Applies the stored musicVolume to the new control and sets
                            // soundPlaying again before the track is started below.
                            setVolume(musicVolume);
                            break;
                        }
                    } catch (Throwable error) {
                    }
                    // No player for a track that is missing or unreadable: nothing plays.
                    if (musicPlayer == null) {
                        return;
                    }
                }

                // 如果正在播放则先停止 (400 = STARTED)
                if (musicPlayer.getState() == Player.STARTED) {
                    musicPlayer.stop();
                }

                // 设置循环播放或单次播放
                if (loop) {
                    musicPlayer.N(-1); // 循环播放
                } else {
                    musicPlayer.N(1); // 单次播放
                }

                musicPlayer.start();
                // The caller's volume is applied last, after the start. Because volume is positive
                // here, soundPlaying stays true.
                setVolume(volume);
            }
        } catch (MediaException e) {
        }
    }

    /**
     * Pixels flow from target into source: each non-zero target value overwrites the source pixel
     * at (x + xOffset, y + yOffset), so zeros act as see-through. Row counts round up for a
     * partial last row, and the loops clip to the source width and row count. A 3-wide target at
     * xOffset 8 in a 10-wide source copies only two columns. Offsets are used directly as indices,
     * so they must be zero or more.
     */
    public static void blitInts(int[] source, int sourceWidth, int[] target, int targetWidth, int xOffset, int yOffset, boolean unusedFlag) {
        // 计算源和目标的行数
        int sourceRows = source.length / sourceWidth + (source.length % sourceWidth == 0 ? 0 : 1);
        int targetRows = target.length / targetWidth + (target.length % targetWidth == 0 ? 0 : 1);

        // 遍历重叠区域的像素，进行合并
        for (int y = yOffset; y < Math.min(sourceRows, yOffset + targetRows); y++) {
            for (int x = xOffset; x < Math.min(sourceWidth, xOffset + targetWidth); x++) {
                int sourceIndex = y * sourceWidth + x;
                int targetIndex = x - xOffset + (y - yOffset) * targetWidth;

                // 如果 target 像素为透明（0），则保持 source 像素
                if (target[targetIndex] != 0) {
                    source[sourceIndex] = target[targetIndex];
                }
            }
        }
    }

    public static boolean containsShort(short value, short[] array) {
        boolean contains = false;
        for (int i = 0; i < array.length; i++) {
            if (value == array[i]) {
                contains = true;
                break;
            }
        }
        return contains;
    }

    /**
     * Always splits with preserveEscapes false, so escape codes are dropped from the result.
     */
    public static String[] splitText(String text, char separator, int maxWidth) {
        // separator 参数不被使用，总是按 '|' 分割
        return splitTextWithEscapes(text, '|', maxWidth, false);
    }

    /**
     * Walks the text once, building lines in textBuffer. A separator or newline ends the current
     * line even when it is empty, so "a||b" gives "a", "", "b", but a separator at the very end
     * adds no empty last line. '#' starts a nine-character code, copied whole when preserveEscapes
     * is true and otherwise dropped together with the character after it. '&' is kept only when
     * preserving. Neither adds width. Null or empty text returns null.
     */
    public static String[] splitTextWithEscapes(String text, char separator, int maxWidth, boolean preserveEscapes) {
        String[] result = null;

        // 检查输入文本是否有效
        if (text == null || text.length() <= 0) {
            return null;
        }

        // 清空缓冲区，准备用于存储分割后的文本块
        splitBuffer.removeAllElements();

        // 使用该字体进行宽度计算
        com.a.a.d.g minFont = MainCanvas.smallFont;
        StringBuffer textBuffer = new StringBuffer();
        int currentWidth = 0;

        // 遍历文本中的每个字符
        int i = 0;
        while (i < text.length()) {
            char ch = text.charAt(i);

            // 如果遇到指定的分隔符或者换行符，分割当前文本块
            if (ch == separator || ch == '\n') {
                splitBuffer.addElement(textBuffer.toString());
                textBuffer.delete(0, textBuffer.length());
                currentWidth = 0;
            }
            // 如果字符是 '#'，处理转义字符
            else if (ch == 35) {
                if (preserveEscapes) {
                    // All nine characters, counting the '#', must be present, because substring(i,
                    // i + 9) is taken directly. The += 7 here and the two increments then move i
                    // past all nine.
                    textBuffer.append(text.substring(i, i + 9));
                    i += 7;
                }
                ++i;
            }
            // 如果字符是 '&'，处理相关逻辑
            else if (ch == 38) {
                if (preserveEscapes) {
                    textBuffer.append(ch);
                }
            }
            // 如果当前行宽度大于最大宽度，则换行
            else if (maxWidth > 0 && currentWidth + minFont.b(ch) > maxWidth) {
                splitBuffer.addElement(textBuffer.toString());
                textBuffer.delete(0, textBuffer.length());
                --i;
                currentWidth = 0;
            }
            // 否则将字符加入到当前文本块中
            else {
                currentWidth += minFont.b(ch);
                textBuffer.append(ch);
            }
            ++i;
        }

        // 将最后一行文本加入缓冲区
        if (textBuffer.length() > 0) {
            splitBuffer.addElement(textBuffer.toString());
        }

        // 将缓冲区内容转换为字符串数组
        result = new String[splitBuffer.size()];
        splitBuffer.copyInto(result);

        return result;
    }

    /**
     * Returns a new array sorted ascending by exchange sort and leaves arr untouched. With
     * removeDuplicates, each value is kept once, so {3, 1, 3} gives {1, 3}. Null input gives an
     * empty array.
     */
    public static short[] sortedUnique(short[] arr, boolean removeDuplicates) {
        // 如果输入数组为空，返回一个空的 short 数组
        if (arr == null) {
            return new short[0];
        }

        // 复制输入数组
        short[] sortedArr = new short[arr.length];
        System.arraycopy(arr, 0, sortedArr, 0, arr.length);

        // 排序数组
        for (int i = 0; i < sortedArr.length; i++) {
            for (int j = i + 1; j < sortedArr.length; j++) {
                if (sortedArr[i] > sortedArr[j]) {
                    short temp = sortedArr[i];
                    sortedArr[i] = sortedArr[j];
                    sortedArr[j] = temp;
                }
            }
        }

        // 如果需要去除重复元素
        if (removeDuplicates) {
            // Sized for the case of no duplicates, then trimmed to uniqueCount below.
            short[] uniqueArr = new short[arr.length];
            int uniqueCount = 0;

            // 遍历排序后的数组，去除重复项
            for (int i = 0; i < sortedArr.length; i++) {
                boolean isUnique = true;
                for (int j = 0; j < uniqueCount; j++) {
                    if (sortedArr[i] == uniqueArr[j]) {
                        isUnique = false;
                        break;
                    }
                }
                if (isUnique) {
                    uniqueArr[uniqueCount++] = sortedArr[i];
                }
            }

            // 返回去重后的数组
            short[] resultArr = new short[uniqueCount];
            System.arraycopy(uniqueArr, 0, resultArr, 0, uniqueCount);
            return resultArr;
        }

        // 如果不需要去重，直接返回排序后的数组
        return sortedArr;
    }

    /**
     * Fixed-point sine: a full turn has 72 steps of 5 degrees, and results are scaled so that 1.0
     * is 256. The table covers the first quarter and the branches mirror it: angle 20 (100
     * degrees) reads sinTable[16] = 252, and angle 40 (200 degrees) gives -sinTable[4] = -87.
     * angle must be zero or more, because Java's % keeps the sign and a negative remainder would
     * index below the table.
     */
    public static int sin(int angle) {
        angle = angle % 72;  // 一周 72 步

        int sinValue = 0;

        // 根据角度计算正弦值
        if (angle <= 18) {
            sinValue = sinTable[angle];
        } else if (angle <= 36) {
            sinValue = sinTable[36 - angle];
        } else if (angle <= 54) {
            sinValue = -sinTable[angle - 36];
        } else {
            sinValue = -sinTable[72 - angle];
        }

        return sinValue;
    }

    /**
     * 18 steps are 90 degrees, so cos(0) = sin(18) = 256.
     */
    public static int cos(int angle) {
        return sin(angle + 18);
    }

    /**
     * Returns 0 to max inclusive. max must be zero or more, since max = -1 makes the modulus zero.
     */
    public static int randomInt(int max) {
        return Math.abs(random.nextInt()) % (max + 1);
    }

    /**
     * Requests a garbage collection before sleeping. An interrupt ends the sleep early and is
     * ignored.
     */
    public static void sleepMillis(int millis) {
        try {
            System.gc();
            Thread.sleep(millis);
        } catch (InterruptedException e) {
        }
    }

    /**
     * Counts the decimal digits of the magnitude, without the sign: 0 and -7 give 1, and 12345
     * gives 5.
     */
    public static int digitCount(int n) {
        // 如果数字为负数，取其绝对值
        if (n < 0) {
            n = Math.abs(n);
        }

        int count = 1;
        while (n >= 10) {
            n /= 10;
            ++count;
        }

        return count;
    }

    /**
     * The argument is not used. The calls to e run only when menu option slot 2 holds 1, and K
     * always receives 500.
     */
    public static void vibrate(int ignored) {
        if (MenuScreen.lastChoices[2] == 1) {
            com.a.a.d.e.a(GameMIDlet.instance);
            com.a.a.d.e.K(500);
        }
    }

    // Script opcode 43, after its number was checked. A guess, as nothing else tells: the game
    // centre's address (getInfoText 20) goes to the platform, which here opens nothing.
    public static void applyCode() {
        platformRequest(getInfoText((byte) 20));
    }

    /**
     * soundPlaying follows the volume on every call. A positive volume reaches the player only
     * when both the player and its control exist; otherwise only soundPlaying changes. Zero or
     * less drops the player through stopMusic but keeps currentTrack, so restartMusic can bring
     * the track back later.
     */
    public static void setVolume(int volume) {
        // 设置音量并判断是否需要停止音频播放
        soundPlaying = volume > 0;

        if (soundPlaying) {
            // 如果音量大于 0，且音频播放器和音量控制器都存在，则设置音量
            if (musicPlayer != null && volumeControl != null) {
                volumeControl.O(volume);
            }
        } else {
            // 如果音量为 0，则停止音频播放
            stopMusic();
        }
    }

    /**
     * Each known itemId picks a pay code and a confirmation message; an unknown id leaves both
     * empty and still asks. The message goes out only after MenuScreen.showConfirm returns true.
     * The toast shows, and true is returned, only when SmsSender.sendSms also returns true.
     */
    public static boolean purchaseItem(int itemId) {
        String smsCode = "";
        String message = "";
        boolean isConfirmed = false;

        // 根据不同的 itemId 设置购买信息
        switch (itemId) {
            case 1:
                smsCode = "PAYCODE_01";
                message = "开启3倍经验，附赠3000银。当前为1倍经验。只需支付8元，请您确认是否购买？";
                break;
            case 2:
                smsCode = "PAYCODE_02";
                message = "获赠40星蕴，再送3000银。只需支付5元，请您确认是否购买？";
                break;
            case 3:
                smsCode = "PAYCODE_03";
                message = "习得驾驭灵兽，不遇敌，无视一切障碍。附赠3000银。只需支付15元，请您确认是否购买？";
                break;
            case 4:
                smsCode = "PAYCODE_04";
                message = "万烈入血刃，诸邪俱破时！瞬间秒杀全部敌人！仅限本次，推荐仅对强力怪使用。附赠1000银。只需支付3元，请您确认是否购买？";
                break;
            case 5:
                smsCode = "PAYCODE_05";
                message = "立刻让全体成员连升三级，附送1000银。只需支付4元，请您确认是否购买？";
                break;
            case 6:
                smsCode = "PAYCODE_06";
                message = "络蕴化元神，苍生共为誓。立即复活全体角色，继续战斗。仅限本次战斗。附赠1000银。只需支付2元，请您确认是否购买？";
                break;
            case 7:
                smsCode = "PAYCODE_07";
                message = "开启后续剧情，携手神秘美女，双宿双飞，纵横天下，持掌上古神兵败尽仙魔两道高手，上天下地唯我独尊！附赠5000银。只需支付3.9元，请您确认是否购买？";
                break;
            default:
                break;
        }

        // 弹出确认框
        isConfirmed = MenuScreen.showConfirm(GameConfig.canvas, message);

        // 如果用户确认购买，则发送购买信息
        if (isConfirmed) {
            isConfirmed = SmsSender.sendSms(smsCode + ",1", "123456789");
        }

        // 如果购买成功，显示成功提示
        if (isConfirmed) {
            MenuScreen.toast("功能开启成功！");
        }

        return isConfirmed;
    }

    /**
     * length must fit both arrays from index 0. cloneShorts passes positions of 0, so it gets a
     * full copy.
     */
    public static void arraycopy(Object src, int srcPos, Object dest, int destPos, int length) {
        // 忽略 srcPos 和 destPos，总是从下标 0 开始复制
        System.arraycopy(src, 0, dest, 0, length);
    }

    /**
     * Returns the first matching index. value is an int, so it matches a short only when the
     * numbers are equal.
     */
    public static int indexOfShort(int value, short[] array) {
        for (int i = 0; i < array.length; i++) {
            if (value == array[i]) {
                return i;
            }
        }
        return -1; // 如果没有找到，返回 -1
    }

    /**
     * Width of the widest entry as measured by textWidth; an empty array gives 0.
     */
    public static int maxTextWidth(String[] texts) {
        // 初始化最大宽度为 0
        int maxWidth = 0;

        // 遍历字符串数组，找到最大的文本宽度
        for (int i = 0; i < texts.length; i++) {
            maxWidth = Math.max(maxWidth, textWidth(texts[i]));
        }

        return maxWidth;
    }

    /**
     * Edges are inclusive, so rectangles that only touch count as overlapping: (0, 0, 10, 10) and
     * (10, 5, 20, 20) give true.
     */
    public static boolean rectsOverlap(int left1, int top1, int right1, int bottom1, int left2, int top2, int right2, int bottom2) {
        // 判断两个矩形（以边界坐标给出）是否重叠
        return (left1 <= right2 && right1 >= left2 && top1 <= bottom2 && bottom1 >= top2);
    }

    /**
     * Null gives an empty array, as in sortedUnique, so callers always receive a non-null array.
     */
    public static short[] cloneShorts(short[] originalArray) {
        // 如果原数组为空，返回一个空数组
        if (originalArray == null) {
            return new short[0];
        }

        // 创建新的数组并复制原数组内容
        short[] clonedArray = new short[originalArray.length];
        arraycopy(originalArray, 0, clonedArray, 0, originalArray.length);

        return clonedArray;
    }

    /**
     * Reads the stream one byte at a time until read() returns a negative value, then returns all
     * the bytes. On IOException the trace is printed and null is returned to callers such as
     * loadPngImage and patchResource.
     */
    static byte[] readResource(String resourcePath) {
        byte[] buffer = null;

        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            InputStream inputStream = MIDPHelper.L(resourcePath);
            int byteRead;

            while ((byteRead = inputStream.read()) >= 0) {
                baos.write(byteRead);
            }

            buffer = baos.toByteArray();
            inputStream.close();
            baos.close();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return buffer;
    }

    /**
     * Parses a comma list into ints, accepting ASCII and full-width commas alike. One trailing
     * comma is dropped. A leading single quote removes both the first and the last character, so
     * "'1,2,3'" gives {1, 2, 3}. Tokens are not trimmed, so "1, 2" fails in Integer.parseInt, and
     * an empty string leaves one empty token that fails the same way.
     */
    public static int[] parseIntList(String input) {
        // 处理字符串，去除结尾的逗号或全角逗号，处理单引号
        if (input != null) {
            if (input.endsWith("，") || input.endsWith(",")) {
                input = input.substring(0, input.length() - 1);
            }

            if (input.startsWith("'")) {
                input = input.substring(1, input.length() - 1);
            }
        }

        String[] tokens = null;

        // 分割字符串
        if (input == null) {
            tokens = null;
        } else {
            // One more token than separators: "1,2" has one comma and two tokens.
            int tokenCount = 1;

            // 计算逗号数，确定分割后的 token 数量
            for (int i = 0; i < input.length(); ++i) {
                if (input.charAt(i) == ',' || input.charAt(i) == '，') {
                    ++tokenCount;
                }
            }

            tokens = new String[tokenCount];
            tokens[0] = "";

            int tokenIndex = 0;
            int startIndex = 0;
            int endIndex = 0;

            // 分割字符串，支持中文逗号和英文逗号
            while (startIndex < input.length()) {
                // 找到下一个逗号位置
                while (startIndex < input.length() && (input.charAt(startIndex) != '，' && input.charAt(startIndex) != ',')) {
                    ++startIndex;
                }

                // 获取当前 token
                tokens[tokenIndex] = input.substring(endIndex, startIndex);
                ++tokenIndex;

                // 跳过逗号
                if (startIndex < input.length() && (input.charAt(startIndex) == ',' || input.charAt(startIndex) == '，')) {
                    ++startIndex;
                }
                endIndex = startIndex;
            }

            // 去除最后的 null 项
            while (tokens[tokens.length - 1] == null) {
                String[] tempTokens = new String[tokens.length - 1];
                System.arraycopy(tokens, 0, tempTokens, 0, tempTokens.length);
                tokens = tempTokens;
            }
        }

        // 将分割后的字符串转换为整数数组
        int[] result = new int[tokens.length];
        for (int i = 0; i < result.length; ++i) {
            result[i] = Integer.parseInt(tokens[i]);
        }

        return result;
    }

    /**
     * Passes a maxWidth of 0, which turns wrapping off, so only '|' and newlines split the text.
     */
    public static String[] splitPipe(String input) {
        // 使用 splitText 方法按分隔符 '|' 来切割字符串
        return splitText(input, '|', 0);
    }

    /**
     * Sums MainCanvas.smallFont.b over every character, the same measure splitTextWithEscapes uses
     * for wrapping. '#' codes and '&' are counted here as ordinary characters.
     */
    public static int textWidth(String inputText) {
        int totalWidth = 0;

        // 遍历字符串中的每一个字符，并计算总宽度
        for (int i = inputText.length() - 1; i >= 0; --i) {
            totalWidth = totalWidth + MainCanvas.smallFont.b(inputText.charAt(i));
        }

        return totalWidth;
    }

    /**
     * Passes url to GameMIDlet.instance.Q and ignores any exception. It returns false in every
     * case, so the result carries no information.
     */
    public static boolean platformRequest(String url) {
        try {
            GameMIDlet.instance.Q(url);
        } catch (Exception e) {
        }
        return false;
    }

    public static int indexOfInt(int value, int[] array) {
        // 遍历数组，寻找与 value 相同的元素，返回其索引
        for (int i = 0; i < array.length; i++) {
            if (value == array[i]) {
                return i; // 如果找到，返回当前索引
            }
        }
        return -1; // 如果没有找到，返回 -1
    }

    /**
     * Type 0 loads the image unchanged through GameConfig.loadImage, and type 1 is greyscale (case
     * 4). Types 2 to 4 move one, two or three thirds toward white (0xFFFFFF), and types 5 to 7 do
     * the same toward black. Type 8 inverts (case 3) and type 9 uses the case 12 tone. Any other
     * type returns null.
     */
    public static com.a.a.d.i loadImageByType(int type, String imagePath) throws IOException {
        com.a.a.d.i image = null;

        // 根据类型选择加载图片的方式
        switch (type) {
            case 0:
                image = GameConfig.loadImage(imagePath);
                break;
            case 1:
                image = loadPngImage(imagePath, 4, 0, 0, 0); // 加载PNG图像
                break;
            case 2:
                image = loadPngImage(imagePath, 1, 1, 3, 16777215); // 加载PNG图像
                break;
            case 3:
                image = loadPngImage(imagePath, 1, 2, 3, 16777215); // 加载PNG图像
                break;
            case 4:
                image = loadPngImage(imagePath, 1, 3, 3, 16777215); // 加载PNG图像
                break;
            case 5:
                image = loadPngImage(imagePath, 1, 1, 3, 0); // 加载PNG图像
                break;
            case 6:
                image = loadPngImage(imagePath, 1, 2, 3, 0); // 加载PNG图像
                break;
            case 7:
                image = loadPngImage(imagePath, 1, 3, 3, 0); // 加载PNG图像
                break;
            case 8:
                image = loadPngImage(imagePath, 3, 0, 0, 0); // 加载PNG图像
                break;
            case 9:
                image = loadPngImage(imagePath, 12, 0, 0, 0); // 加载PNG图像
                break;
            default:
                image = null; // 默认为null
                break;
        }

        return image;
    }

    /**
     * Overwrites data.length bytes, starting at offset, in a fresh copy of the resource and passes
     * the result to i.d. offset + data.length must not exceed the resource length. No CRC is
     * recomputed here, so any CRC covering the patched bytes has to be included in data.
     */
    public static com.a.a.d.i patchResource(String resourcePath, int offset, byte[] data) throws IOException {
        // 读取资源文件并将其存入字节数组
        byte[] buffer = readResource(resourcePath);

        // 将数据块写入从 offset 开始的位置
        for (int i = 0; i < data.length; ++i) {
            buffer[i + offset] = data[i];
        }

        // 根据修改后的字节数组创建图片并返回
        return com.a.a.d.i.d(buffer, 0, buffer.length);
    }

    public static boolean hasShort(int s, short[] array) {
        // 通过调用 indexOfShort 来确定 s 是否存在于数组中
        return indexOfShort(s, array) >= 0;
    }

    /**
     * Ids not listed fall to the default and return "ERROR". Ids 5, 10 and 20 take their text from
     * GameMIDlet.instance.P with a fixed name, and id 21 picks between two fixed strings on a
     * static flag.
     */
    public static String getInfoText(byte messageId) {
        String message = "ERROR";

        switch (messageId) {
            case 0:
                message =
                        "【操作说明】"
                                + "|方向键上：菜单指令向上/角色向上移动"
                                + "|方向键下：菜单指令向下/角色向下移动"
                                + "|方向键左：菜单指令向左/角色向左移动"
                                + "|方向键右：菜单指令向右/角色向右移动"
                                + "|方向键中：确定/对话/开启宝箱"
                                + "|点击屏幕左上角（或A键）：剧情提示"
                                + "|点击屏幕右上角（或B键）：开启/关闭驾驭灵兽"
                                + "|点击技能升级图标（或C键）：调出技能升级界面"
                                + "|点击游戏提示图标（或D键）：调出游戏提示界面"
                                + "|点击屏幕左下角（或左软键）：调出系统菜单/确定操作"
                                + "|点击屏幕右下角（或右软键）：调出属性菜单/取消操作"
                                + "|";
                break;
            case 1: // 游戏版本信息
                message = "《星辰九变-唯我独尊》|版本：1.0.0|示例软件";
                break;
            case 2: // 计费说明
                message = "需支付信息费2元，需发送1条短信，2元/条（不含通信费）";
                break;
            case 3:
                message = "Nokia";
                break;
            case 4:
                message = "X6";
                break;
            case 5: // 渠道号
                message = GameMIDlet.instance.P("Channel-ID");
                break;
            case 6: // 开启剧情的计费说明
                message = "（此处购买将开启所有剧情）。需支付信息费4元，需发送2条短信，2元/条（不含通信费）";
                break;
            case 7:
                message = "需花费8000银。";
                break;
            case 10: // 游戏版本号
                message = GameMIDlet.instance.P("MIDlet-Version");
                break;
            case 20: // 游戏中心 URL
                message = GameMIDlet.instance.P("GameCenterUrl");
                break;
            case 21: // UC 游戏相关 URL
                message = (useUcProvider ? "http://g2.ucweb.com/ucgame/wap/provider?id=PROVIDER_ID&ch=CHANNEL_ID" : "http://wap.gameportal.example");
                break;
            case 22:
                message = "http://yx.d.cn/wml/pdcs.jw?act=index&id=APP_ID";
                break;
            case 100:
                message = new String(new byte[]{106, 97, 118, 97, 46, 97, 112, 112, 108, 101, 116, 46, 65, 112, 112, 108, 101, 116});
                break;
            case 101:
                message = new String(new byte[]{101, 109, 117, 108, 97, 116, 111, 114, 46, 69, 109, 117, 108, 97, 116, 111, 114});
                break;
            case 102:
                message = new String(new byte[]{88, 67, 111, 110, 110, 101, 99, 116, 105, 111, 110});
                break;
            case 103:
                message = new String(new byte[]{88, 77, 101, 115, 115, 97, 103, 101});
                break;
            default:
                break;
        }
        return message;
    }

    /**
     * Null is accepted and ignored, and a non-null array keeps its length.
     */
    public static void clearArray(Object[] items) {
        // 将数组中所有元素设置为 null
        if (items != null) {
            for (int i = 0; i < items.length; ++i) {
                items[i] = null;  // 清空每个元素
            }
        }
    }

    public static boolean containsInt(int value, int[] array) {
        // 使用 indexOfInt 方法查找 value 在数组中的位置
        return indexOfInt(value, array) >= 0;
    }

    /**
     * mode is the sound-bank track index and flag the loop choice. The stored musicVolume is used,
     * so a musicVolume of 0 only records the track.
     */
    public static void playTrack(int mode, boolean flag) {
        // 以当前音量播放指定音轨
        playMusic(mode, flag, musicVolume);
    }

    /**
     * Tests whether point (a, b) lies in an inclusive box, with minX to maxX bounding a and minY
     * to maxY bounding b. Unlike clamp, bounds given backwards are not swapped.
     */
    public static boolean inRange(int a, int b, int minX, int minY, int maxX, int maxY) {
        return a <= maxX && a >= minX && b <= maxY && b >= minY;
    }

    /**
     * Bounds given backwards are swapped first, so clamp(5, 10, 0) still gives 5, while clamp(-3,
     * 0, 255) gives 0.
     */
    public static int clamp(int value, int min, int max) {
        if (min > max) {
            // 如果最小值大于最大值，交换它们
            int temp = min;
            min = max;
            max = temp;
        }

        // 确保 value 在 min 和 max 之间
        if (value > max) {
            return max;
        } else if (value < min) {
            return min;
        } else {
            return value;
        }
    }

    /**
     * Builds "M/DD HH:mm" from the device clock. The month counts from 1 and is not padded, while
     * the day, hour and minute get a leading zero below 10, so day 5 of month 3 at 9:07 reads
     * "3/05 09:07".
     */
    public static String formatTimestamp() {
        Date date = new Date();
        StringBuffer formattedTime = new StringBuffer();
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);

        // 格式化月份，月份从0开始，因此加1
        formattedTime.append(calendar.get(Calendar.MONTH) + 1);
        formattedTime.append("/");

        // 格式化日，确保日期为两位数
        if (calendar.get(Calendar.DAY_OF_MONTH) <= 9) {
            formattedTime.append("0");
        }
        formattedTime.append(calendar.get(Calendar.DAY_OF_MONTH));

        formattedTime.append(" ");

        // 格式化小时，确保小时为两位数
        if (calendar.get(Calendar.HOUR_OF_DAY) <= 9) {
            formattedTime.append("0");
        }
        formattedTime.append(calendar.get(Calendar.HOUR_OF_DAY));

        formattedTime.append(":");

        // 格式化分钟，确保分钟为两位数
        if (calendar.get(Calendar.MINUTE) <= 9) {
            formattedTime.append("0");
        }
        formattedTime.append(calendar.get(Calendar.MINUTE));

        // 返回格式化后的时间字符串
        return formattedTime.toString();
    }

    /**
     * Replays currentTrack with the stored loop flag and musicVolume, building a new player if
     * stopMusic cleared it. It plays only while soundPlaying is true, so after setVolume(0) a
     * positive setVolume has to come first.
     */
    public static void restartMusic() {
        playMusic(currentTrack, loopTrack, musicVolume);
    }

    /**
     * Does nothing when currentTrack is -1 or no player exists. Otherwise it stops a started
     * player, calls bP on a prefetched one, closes it and sets musicPlayer to null, so the next
     * playMusic reloads from the bank. currentTrack is left unchanged, and errors go to
     * GameConfig.logError.
     */
    public static void stopMusic() {
        // 如果没有音轨或音频播放器为空，则无需停止任何音乐
        if (currentTrack != -1 && musicPlayer != null) {
            try {
                // 如果播放器正在播放，则停止播放 (400 = STARTED)
                if (musicPlayer.getState() == Player.STARTED) {
                    musicPlayer.stop();
                }

                // 如果播放器处于预取状态，则释放资源 (300 = PREFETCHED)
                if (musicPlayer.getState() == Player.PREFETCHED) {
                    musicPlayer.bP(); // 释放资源
                }

                // 关闭播放器并将其设置为 null 以释放内存
                musicPlayer.close();
                musicPlayer = null;
            } catch (Throwable e) {
                // 捕获并记录任何异常
                GameConfig.logError("loadsound ", e);
            }
        }
    }

    public static void noOpA() {
        // 函数体为空
    }

    public static void noOpB() {
        // 函数体为空
    }

    /**
     * True only when menu option slot 1 holds 1; vibrate reads slot 2 of the same array.
     */
    public static boolean isTranslucencyOn() {
        // 如果 lastChoices[1] 为 1，返回 true
        return MenuScreen.lastChoices[1] == 1;
    }

    /**
     * Wraps an index that lies at most one range length outside [start, end]: with start 0 and end
     * 4, 5 becomes 0 and -1 becomes 4. Bounds given backwards are swapped. An index further out,
     * such as 11, comes back as 6, still outside the range.
     */
    public static int wrapIndex(int index, int start, int end) {
        // 如果起始端大于结束端，则交换它们
        if (start > end) {
            int temp = end;
            end = start;
            start = temp;
        }

        // 如果索引超过上界 end，返回 start + index - end - 1
        if (index > end) {
            return index - (end - start) - 1;
        }
        // 如果索引小于下界 start，返回 end + index + 1 - start
        else if (index < start) {
            return end + index - start + 1;
        }
        // 否则，返回当前的索引
        else {
            return index;
        }
    }

    /**
     * The 32 by 32 size is fixed. fillColor goes to setColor before e covers 0, 0 to 32, 32, and
     * the result then passes through addColorOverlay, so this returns null unless
     * MainCanvas.isHighDensity is set.
     */
    public static com.a.a.d.i createColorIcon(int overlayColor, int fillColor, int width, int height) {
        // 创建一个 32x32 的图像对象
        com.a.a.d.i image = com.a.a.d.i.j(32, 32);

        // 获取图像的绘图上下文
        com.a.a.d.h graphics = image.bb();

        // 设置填充颜色
        graphics.setColor(fillColor);
        // 填充图像
        graphics.e(0, 0, 32, 32);

        // 添加颜色覆盖
        return addColorOverlay(overlayColor, image);
    }

    /**
     * Linear blend of each ARGB channel. A progress of 0 or less returns startColor, and max or
     * more returns endColor. With max 4 and progress 1, red going from 0 to 200 gives 0 + 200 * 1
     * / 4 = 50, with division truncating toward zero.
     */
    public static int blendColor(int progress, int max, int startColor, int endColor) {
        // 如果进度大于0
        if (progress > 0) {
            // 如果进度超过或等于最大值，返回最终颜色
            if (progress >= max) {
                startColor = endColor;
            } else {
                // 计算颜色的 Alpha 通道
                int startAlpha = (startColor >> 24 & 0xFF);
                int endAlpha = (endColor >> 24 & 0xFF);
                int blendedAlpha = startAlpha + (endAlpha - startAlpha) * progress / max;

                // 计算颜色的 Red 通道
                int startRed = (startColor >> 16 & 0xFF);
                int endRed = (endColor >> 16 & 0xFF);
                int blendedRed = startRed + (endRed - startRed) * progress / max;

                // 计算颜色的 Green 通道
                int startGreen = (startColor >> 8 & 0xFF);
                int endGreen = (endColor >> 8 & 0xFF);
                int blendedGreen = startGreen + (endGreen - startGreen) * progress / max;

                // 计算颜色的 Blue 通道
                int startBlue = (startColor & 0xFF);
                int endBlue = (endColor & 0xFF);
                int blendedBlue = startBlue + (endBlue - startBlue) * progress / max;

                // 合成最终颜色
                startColor = (blendedAlpha << 24) + (blendedRed << 16) + (blendedGreen << 8) + blendedBlue;
            }
        }
        return startColor;
    }

    /**
     * maxLimit is passed on as the wrap width; 0 or less splits only on '|' and newlines.
     */
    public static String[] splitPipeLimit(String inputText, int maxLimit) {
        return splitText(inputText, '|', maxLimit);
    }

    /**
     * clampMax(-5, 10) gives 0 and clampMax(15, 10) gives 10. A negative max is swapped inside
     * clamp, which gives the range max to 0.
     */
    public static int clampMax(int value, int max) {
        // 调用 clamp 方法，min 为 0
        return clamp(value, 0, max);
    }

    /**
     * Returns a value from the smaller bound to the larger inclusive, in whichever order they are
     * given. randomRange(2, 5) computes the absolute value % 4 + 2, which gives 2 to 5.
     */
    public static int randomRange(int min, int max) {
        if (max >= min) {
            // 交换 min 和 max，保证 min 始终大于 max
            int temp = max;
            max = min;
            min = temp;
        }
        // 生成随机数并确保在 max 到 min 的范围内
        return Math.abs(random.nextInt()) % (min - max + 1) + max;
    }
}
