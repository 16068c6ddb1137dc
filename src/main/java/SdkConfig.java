/**
 * Static payment settings read through getters. Most getters return fixed literals, getChannelId
 * reads the Channel-ID property through GameMIDlet, and getPriceA and getPriceB return
 * GameUtils.bufferSize and GameUtils.gameLevel at the time of the call. paymentMode and retryMode
 * start at 1 and 2, and resetModes restores exactly those values. getDefaultColor returns
 * 16777215, which is 0xFFFFFF.
 */
public final class SdkConfig {

    public static int paymentMode = 1;

    public static int retryMode = 2;

    static String[] getButtonLabels() {
        return new String[]{
                "\u786E\u8BA4", "\u53D6\u6D88"
        };
    }

    static int[] sequenceTableA = {
            -1, 1, 2, 3, 3, 1, 2, 4
    };

    static String getAppCode() {
        return "Save64bmv_SMS_RS";
    }

    static int[] sequenceTableB = {
            -1, 13, 6, 3, 10, 15, 2, 1
    };

    static String getEmptyPrefix() {
        return "";
    }

    static String getEmptySuffix() {
        return "";
    }

    static String getChannelPrefix() {
        return "SMS_COMMAND_CODE ";
    }

    static String getChannelId() {

        return GameMIDlet.getProperty("Channel-ID");

    }

    static String getServiceCode() {
        return "SMS_SERVICE_NUMBER";
    }

    static int getPriceA() {
        return GameUtils.bufferSize;
    }

    static int getPriceB() {
        return GameUtils.gameLevel;

    }

    static int getDefaultInt() {
        return 0;
    }

    static int getDefaultColor() {
        return 16777215;
    }

    static long time = 0L;

    static void resetModes() {

        paymentMode = 1;
        retryMode = 2;
    }

    static int getVersion() {
        return 100;
    }
}
