import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.enhance.MIDPHelper;

/**
 * A sprite's animations over one image of equal cells; frame id k is cell k, counted left to
 * right, then top to bottom.
 */
public final class SpriteAnimation {
    /** [animation][tick] = duration in ticks << 10 | frame id. */
    public short[][] frames;
    public short[] boundLeft, boundRight, boundTop, boundBottom;
    public boolean isPacked;
    public String imageName;
    public int packX, packY, imageIndex;
    public com.a.a.d.i image;
    public short imageWidth, imageHeight;
    private int cellW, cellH, originX, originY;

    /**
     * File "/" + name + ".ani": i16 cell width, i16 cell height, i16 origin x, i16 origin y (the
     * cell point drawn at the sprite's position), i8 animation count, then per animation an i8
     * tick count and that many i16 ticks. The image is GameConfig.loadImageAt(name, index).
     */
    public SpriteAnimation(String name, int index, boolean flag) throws IOException {
        imageName = name;
        imageIndex = index;
        DataInputStream in = new DataInputStream(MIDPHelper.L("/" + name + ".ani"));
        cellW = in.readShort();
        cellH = in.readShort();
        originX = in.readShort();
        originY = in.readShort();
        int n = in.readByte();
        frames = new short[n][];
        boundLeft = new short[n];
        boundRight = new short[n];
        boundTop = new short[n];
        boundBottom = new short[n];
        for (int k = 0; k < n; k++) {
            frames[k] = new short[in.readByte()];
            for (int j = 0; j < frames[k].length; j++) {
                frames[k][j] = in.readShort();
            }
            boundLeft[k] = (short) -originX;
            boundTop[k] = (short) -originY;
            boundRight[k] = (short) (cellW - originX);
            boundBottom[k] = (short) (cellH - originY);
        }
        in.close();
    }

    /** A level's animations: id n is the file "a" + n. */
    public static SpriteAnimation[] loadAll(long[] ids) throws IOException {
        SpriteAnimation[] all = new SpriteAnimation[ids.length];
        for (int k = 0; k < ids.length; k++) {
            all[k] = new SpriteAnimation("a" + ids[k], 0, true);
        }
        return all;
    }

    public void draw(com.a.a.d.h g, int x, int y, boolean flipA, boolean flipB, int frameId) {
        if (image == null) {
            image = GameConfig.loadImageAt(imageName, imageIndex);
        }
        int perRow = image.getWidth() / cellW;
        g.drawRegion(image, frameId % perRow * cellW, frameId / perRow * cellH, cellW, cellH,
                MainCanvas.packBoolPair(flipA, flipB), x - originX, y - originY, 0);
    }

    public void release() {
        image = null;
    }
}
