// Stand-in for the phone runtime's Graphics (MIDP javax.microedition.lcdui.Graphics), over java.awt.
// The readable names that BattleUnit, MapSprite, Sprite and GameUi call sit beside their obfuscated twins.
// Anchors: HCENTER 1, VCENTER 2, LEFT 4, RIGHT 8, TOP 16, BOTTOM 32, BASELINE 64; 0 means TOP|LEFT.
package com.a.a.d;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;

/**
 * Unlike MIDP, which throws IllegalArgumentException for an anchor it does not allow, such as
 * BASELINE for an image or VCENTER for text, this stub checks no anchor and simply draws.
 */
public class h
{
    // drawRegion transforms 0..7 (NONE, MIRROR_ROT180, MIRROR, ROT180, MIRROR_ROT270, ROT90, ROT270,
    // MIRROR_ROT90) as the matrix m00 m10 m01 m11 taking region coordinates to screen coordinates.
    private static final int[] TRANSFORMS = {1, 0, 0, 1, 1, 0, 0, -1, -1, 0, 0, 1, -1, 0, 0, -1,
        0, 1, 1, 0, 0, 1, -1, 0, 0, -1, 1, 0, 0, -1, -1, 0};
    private final Graphics2D g2;
    private int color;
    private g font;

    h(BufferedImage target)
    {
        g2 = target.createGraphics();
        g2.setClip(0, 0, target.getWidth(), target.getHeight());
        b(g.c(0, 0, 0));
        setColor(0);
    }

    private static int anchorX(int x, int width, int anchor)
    {
        return (anchor & 8) != 0 ? x - width : (anchor & 1) != 0 ? x - width / 2 : x;
    }

    private static int anchorY(int y, int height, int anchor)
    {
        return (anchor & 32) != 0 ? y - height : (anchor & 2) != 0 ? y - height / 2 : y;
    }

    public void setColor(int rgb)
    {
        color = rgb & 0xFFFFFF;
        g2.setColor(new Color(color));
    }

    public int getColor()
    {
        return color;
    }

    // setColor(red, green, blue)
    public void d(int red, int green, int blue)
    {
        setColor((red & 255) << 16 | (green & 255) << 8 | blue & 255);
    }

    // fillRect
    public void e(int x, int y, int w, int h)
    {
        g2.fillRect(x, y, w, h);
    }

    public void fillRect(int x, int y, int w, int h)
    {
        e(x, y, w, h);
    }

    // drawRect: covers w+1 by h+1 pixels
    public void d(int x, int y, int w, int h)
    {
        g2.drawRect(x, y, w, h);
    }

    public void drawRect(int x, int y, int w, int h)
    {
        d(x, y, w, h);
    }

    // drawLine
    public void c(int x1, int y1, int x2, int y2)
    {
        g2.drawLine(x1, y1, x2, y2);
    }

    public void drawLine(int x1, int y1, int x2, int y2)
    {
        c(x1, y1, x2, y2);
    }

    // setClip
    public void f(int x, int y, int w, int h)
    {
        g2.setClip(x, y, w, h);
    }

    public void setClip(int x, int y, int w, int h)
    {
        f(x, y, w, h);
    }

    // clipRect: the clip becomes its intersection with the rectangle
    public void b(int x, int y, int w, int h)
    {
        g2.clipRect(x, y, w, h);
    }

    public void clipRect(int x, int y, int w, int h)
    {
        b(x, y, w, h);
    }

    private Rectangle clip()
    {
        return g2.getClipBounds();
    }

    // getClipX
    public int bH()
    {
        return clip().x;
    }

    public int getClipX()
    {
        return bH();
    }

    // getClipY
    public int bI()
    {
        return clip().y;
    }

    public int getClipY()
    {
        return bI();
    }

    // getClipWidth
    public int bG()
    {
        return clip().width;
    }

    public int getClipWidth()
    {
        return bG();
    }

    // getClipHeight
    public int bF()
    {
        return clip().height;
    }

    public int getClipHeight()
    {
        return bF();
    }

    public void fillRoundRect(int x, int y, int w, int h, int arcWidth, int arcHeight)
    {
        g2.fillRoundRect(x, y, w, h, arcWidth, arcHeight);
    }

    public void drawRoundRect(int x, int y, int w, int h, int arcWidth, int arcHeight)
    {
        g2.drawRoundRect(x, y, w, h, arcWidth, arcHeight);
    }

    public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3)
    {
        g2.fillPolygon(new int[] {x1, x2, x3}, new int[] {y1, y2, y3}, 3);
    }

    // setFont
    public void b(g newFont)
    {
        font = newFont;
        g2.setFont(newFont.font);
    }

    // getFont
    public g bJ()
    {
        return font;
    }

    // drawImage
    public void a(i img, int x, int y, int anchor)
    {
        g2.drawImage(img.image, anchorX(x, img.getWidth(), anchor), anchorY(y, img.getHeight(), anchor), null);
    }

    public void drawImage(i img, int x, int y, int anchor)
    {
        a(img, x, y, anchor);
    }

    // drawRegion: the region sx,sy,w,h of img, transformed, placed by its anchor at x,y; an
    // empty region draws nothing
    public void a(i img, int sx, int sy, int w, int h, int transform, int x, int y, int anchor)
    {
        if (w <= 0 || h <= 0)
        {
            return;
        }
        int t = transform * 4;
        int width = transform > 3 ? h : w;
        int height = transform > 3 ? w : h;
        x = anchorX(x, width, anchor);
        y = anchorY(y, height, anchor);
        // A transform outside 0..7 fails here with an ArrayIndexOutOfBoundsException, where MIDP
        // throws IllegalArgumentException.
        int m00 = TRANSFORMS[t];
        int m10 = TRANSFORMS[t + 1];
        int m01 = TRANSFORMS[t + 2];
        int m11 = TRANSFORMS[t + 3];
        AffineTransform at = new AffineTransform(m00, m10, m01, m11,
            x + (m00 < 0 || m01 < 0 ? width : 0), y + (m10 < 0 || m11 < 0 ? height : 0));
        // A region that reaches past the source image fails in getSubimage with a
        // RasterFormatException, where MIDP throws IllegalArgumentException.
        g2.drawImage(img.image.getSubimage(sx, sy, w, h), at, null);
    }

    public void drawRegion(i img, int sx, int sy, int w, int h, int transform, int x, int y, int anchor)
    {
        a(img, sx, sy, w, h, transform, x, y, anchor);
    }

    // drawRGB
    public void a(int[] rgb, int offset, int scan, int x, int y, int w, int h, boolean alpha)
    {
        if (w > 0 && h > 0)
        {
            g2.drawImage(i.pixels(rgb, offset, scan, w, h, alpha), x, y, null);
        }
    }

    // drawString
    public void a(String s, int x, int y, int anchor)
    {
        FontMetrics m = font.metrics;
        if ((anchor & 64) == 0)
        {
            y = anchorY(y, m.getHeight(), anchor) + m.getAscent();
        }
        g2.drawString(s, anchorX(x, m.stringWidth(s), anchor), y);
    }

    // drawChar
    public void a(char ch, int x, int y, int anchor)
    {
        a(String.valueOf(ch), x, y, anchor);
    }
}
