// Stand-in for the payment SDK's message base class: the 14 methods PaymentMessageAdapter overrides.
package com.x6game.t11;

public abstract class BeiweiM3Message
{
    public abstract String[] X();

    public abstract String Z();

    public abstract String ab();

    public abstract String ac();

    public abstract String ad();

    public abstract String ae();

    public abstract String af();

    public abstract int ag();

    public abstract int ah();

    public abstract int ai();

    public abstract int aj();

    public abstract void ak();

    public abstract void al();

    public abstract int getVersion();
}
