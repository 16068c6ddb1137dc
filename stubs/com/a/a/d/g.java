// Stand-in for the phone runtime's Font (MIDP javax.microedition.lcdui.Font), over the JDK's Dialog font.
package com.a.a.d;

import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.image.BufferedImage;

public class g
{
    private static final java.awt.Graphics2D MEASURE = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics();
    final Font font;
    final FontMetrics metrics;

    private g(Font font)
    {
        this.font = font;
        metrics = MEASURE.getFontMetrics(font);
    }

    // getFont(face, style, size): style bits BOLD 1 and ITALIC 2 as in AWT; size SMALL 8, MEDIUM 0, LARGE 16
    public static g c(int face, int style, int size)
    {
        return new g(new Font(Font.DIALOG, style & 3, size == 8 ? 12 : size == 16 ? 16 : 14));
    }

    // charWidth
    public int b(char ch)
    {
        return metrics.charWidth(ch);
    }

    // stringWidth
    public int N(String s)
    {
        return metrics.stringWidth(s);
    }

    public int getHeight()
    {
        return metrics.getHeight();
    }
}
