// Stand-in for the phone runtime's Image (MIDP javax.microedition.lcdui.Image), over a BufferedImage.
package com.a.a.d;

import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import javax.imageio.ImageIO;

/**
 * Every image here is mutable: bb gives a Graphics even for an image decoded from data, where MIDP
 * throws IllegalStateException for such immutable images.
 */
public class i
{
    final BufferedImage image;

    // Wraps an AWT image; the host uses this for the window's screen.
    public i(BufferedImage image)
    {
        this.image = image;
    }

    static BufferedImage pixels(int[] argb, int offset, int scan, int w, int h, boolean alpha)
    {
        BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        int[] data = ((DataBufferInt) img.getRaster().getDataBuffer()).getData();
        for (int y = 0; y < h; y++)
        {
            for (int x = 0; x < w; x++)
            {
                int p = argb[offset + y * scan + x];
                data[y * w + x] = alpha ? p : p | 0xFF000000;
            }
        }
        return img;
    }

    // createImage(w, h): a mutable image, every pixel white
    public static i j(int w, int h)
    {
        int[] white = new int[w * h];
        java.util.Arrays.fill(white, 0xFFFFFFFF);
        return new i(pixels(white, 0, w, w, h, true));
    }

    // createRGBImage
    public static i a(int[] argb, int w, int h, boolean alpha)
    {
        return new i(pixels(argb, 0, w, w, h, alpha));
    }

    // createImage(data, offset, length): decodes a PNG; undecodable data is an IllegalArgumentException
    public static i d(byte[] data, int offset, int length)
    {
        try
        {
            BufferedImage src = ImageIO.read(new ByteArrayInputStream(data, offset, length));
            if (src == null)
            {
                throw new IllegalArgumentException("not an image");
            }
            BufferedImage img = new BufferedImage(src.getWidth(), src.getHeight(), BufferedImage.TYPE_INT_ARGB);
            img.createGraphics().drawImage(src, 0, 0, null);
            return new i(img);
        }
        catch (IOException e)
        {
            throw new IllegalArgumentException(e);
        }
    }

    // getGraphics
    public h bb()
    {
        return new h(image);
    }

    // getRGB
    public void a(int[] argb, int offset, int scan, int x, int y, int w, int h)
    {
        image.getRGB(x, y, w, h, argb, offset, scan);
    }

    public int getWidth()
    {
        return image.getWidth();
    }

    public int getHeight()
    {
        return image.getHeight();
    }
}
