// Stand-in for the phone runtime's Canvas (MIDP javax.microedition.lcdui.Canvas).
// The host window (host.Launcher) shows the canvas constructed last and calls these callbacks.
package com.a.a.d;

public abstract class b
{
    protected b()
    {
        host.Launcher.setCurrent(this);
    }

    // A runtime hook of unknown meaning; the host never calls it.
    protected void aE()
    {
    }

    // showNotify
    protected void aF()
    {
    }

    // hideNotify
    protected void aG()
    {
    }

    // paint
    protected abstract void b(h g);

    // pointerReleased
    protected void d(int x, int y)
    {
    }

    // pointerPressed
    protected void e(int x, int y)
    {
    }

    // keyPressed
    protected void p(int keyCode)
    {
    }

    // keyReleased
    protected void q(int keyCode)
    {
    }

    // repaint: asks the host to paint this canvas soon
    public final void bq()
    {
        host.Launcher.requestRepaint();
    }

    // serviceRepaints: performs a pending paint now, in the calling thread
    public final void br()
    {
        host.Launcher.serviceRepaints();
    }
}
