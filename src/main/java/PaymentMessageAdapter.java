/*
 * Answers each value request from its parent class by forwarding to a static SdkConfig getter, so
 * the settings live in one place. ak does nothing, al puts SdkConfig's two mode fields back to 1
 * and 2, and getVersion returns 100.
 */
import com.x6game.t11.BeiweiM3Message;

public final class PaymentMessageAdapter extends BeiweiM3Message {
    @Override
    public final String[] X() {
        return SdkConfig.getButtonLabels();
    }

    @Override
    public final String Z() {
        return SdkConfig.getAppCode();
    }

    @Override
    public final String ab() {
        return SdkConfig.getEmptyPrefix();
    }

    @Override
    public final String ac() {
        return SdkConfig.getEmptySuffix();
    }

    @Override
    public final String ad() {
        return SdkConfig.getChannelPrefix();
    }

    @Override
    public final String ae() {
        return SdkConfig.getChannelId();
    }

    @Override
    public final String af() {
        return SdkConfig.getServiceCode();
    }

    /**
     * ag and ah return GameUtils.bufferSize and GameUtils.gameLevel as they are at the time of the
     * call, not fixed numbers.
     */
    @Override
    public final int ag() {
        return SdkConfig.getPriceA();
    }

    @Override
    public final int ah() {
        return SdkConfig.getPriceB();
    }

    @Override
    public final int ai() {
        return SdkConfig.getDefaultInt();
    }

    @Override
    public final int aj() {
        return SdkConfig.getDefaultColor();
    }

    /**
     * Empty, so calling it has no effect.
     */
    @Override
    public final void ak() {
    }

    @Override
    public final void al() {
        SdkConfig.resetModes();
    }

    @Override
    public final int getVersion() {
        return SdkConfig.getVersion();
    }
}
