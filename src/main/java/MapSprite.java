/*
 * Holds one map element read from a map stream: an object or picture with a position, hit size and
 * frame values, a full grid of tile values, or a grid of collision bytes. readFrom decodes the
 * record, and grid kinds use the owner MapData's tile dimensions. The two draw methods blit the
 * assigned image with a flip taken from the low two bits of frames[0]. drawAt culls against the
 * owner's view, while drawInClip draws into a given clip rectangle without culling.
 */
import com.a.a.d.i;
import com.a.a.d.h;
import java.io.DataInputStream;
import java.io.IOException;

public final class MapSprite {

    public static final byte KIND_OBJECT = 0, KIND_PICTURE = 1, KIND_TILES = 2, KIND_COLLISION = 3;

    public static final byte FLIP_NONE = 0, FLIP_H = 1, FLIP_V = 2, FLIP_HV = 3;

    public static final byte MODE_IDLE = 0, MODE_WALK = 1, MODE_RUN = 2, MODE_STUN = 6;

    public static final byte STATE_0 = 0, STATE_1 = 1, STATE_2 = 2, STATE_3 = 3, STATE_4 = 4, STATE_5 = 5, STATE_TWO = 2;

    public static final byte ALIGN_LEFT = 0, ALIGN_RIGHT = 1;

    public String label;

    public byte kind;

    public i image;

    public int spriteIndex;

    public short[] frames;

    public byte[] tiles;

    /**
     * Position in map pixels; startX and startY keep the position read from the stream.
     */
    public int x, y, startX, startY, hitWidth, hitHeight;

    public boolean hasExtra = false;

    public boolean visible = true;

    /**
     * Raw bytes of the optional extra block, present only when hasExtra is true; extraValue is the
     * short read before it.
     */
    public byte[] extraData;

    public int extraValue;

    /**
     * Supplies mapTileW and mapTileH to readFrom and viewWidth and viewHeight to drawAt.
     */
    public MapData owner;

    public MapSprite(MapData map) {
        owner = map;
    }

    /**
     * The record is a kind byte, a UTF label, an optional extra block, then a payload chosen by
     * kind. KIND_TILES and KIND_COLLISION read one value per map cell, so owner.mapTileW and
     * owner.mapTileH must already be set. Any other kind reads nothing past the extra block.
     */
    public final void readFrom(DataInputStream in) throws IOException {
        kind = in.readByte();
        label = in.readUTF();
        // Each record's label also updates the menu background style and the world's sun image.
        MenuScreen.setBackgroundStyle(label);
        GameConfig.world.selectSunImage(label);
        hasExtra = in.readBoolean();
        if (hasExtra) {
            extraValue = in.readShort();
            // The block length is read as a signed short, so it holds at most 32767 bytes.
            extraData = new byte[in.readShort()];
            in.readFully(extraData);
        }
        int i;
        switch (kind) {
            case KIND_OBJECT:
            case KIND_PICTURE:
                x = in.readShort();
                y = in.readShort();
                startX = x;
                startY = y;
                hitWidth = in.readShort();
                hitHeight = in.readShort();
                // KIND_OBJECT carries six frame values and KIND_PICTURE two.
                int count = (kind == KIND_OBJECT ? 6 : 2);
                frames = new short[count];
                for (i = 0; i < count; i++) {
                    frames[i] = in.readShort();
                }
                break;
            case KIND_TILES:
                frames = new short[owner.mapTileW * owner.mapTileH];
                for (i = 0; i < frames.length; i++) {
                    frames[i] = in.readShort();
                }
                break;
            case KIND_COLLISION:
                tiles = new byte[owner.mapTileW * owner.mapTileH];
                for (i = 0; i < tiles.length; i++) {
                    tiles[i] = in.readByte();
                }
                break;
        }
    }

    /**
     * image must be assigned and frames must be non-empty before drawing, because readFrom does
     * not set image. Drawing is skipped when the image rectangle misses the camera view of
     * owner.viewWidth by owner.viewHeight.
     */
    public final void drawAt(h g, int camX, int camY) {
        int ox = x - camX, oy = y - camY;
        if (!MainCanvas.rectOverlaps(x, y, x + image.getWidth(), y + image.getHeight(),
                camX, camY, camX + (owner.viewWidth), camY + (owner.viewHeight))) {
            return;
        }
        // Bits 0 and 1 of frames[0] go through MainCanvas.packBoolPair; a result of FLIP_NONE
        // draws directly, and any other result is passed to drawRegion as the transform.
        int flags = MainCanvas.packBoolPair((frames[0] & 1) != 0, ((frames[0] & 2) == 0 ? false : true));
        if (flags == FLIP_NONE) {
            g.drawImage(image, ox, oy, 0);
        } else {
            int w = image.getWidth();
            int h = image.getHeight();
            g.drawRegion(image, 0, 0, w, h, flags, ox, oy, 0);
        }
    }

    public final void drawInClip(h g, int clipX, int clipY, int camX, int camY, int clipW, int clipH) {
        // The clip is set to the given rectangle, and the sprite is shifted by the clip origin so
        // that camX, camY land at clipX, clipY.
        g.setClip(clipX, clipY, clipW, clipH);
        g.clipRect(clipX, clipY, clipW, clipH);
        int ox = x - camX + clipX, oy = y - camY + clipY;
        int flags = MainCanvas.packBoolPair((frames[0] & 1) != 0, (frames[0] & 2) != 0);
        if (flags == FLIP_NONE) {
            g.drawImage(image, ox, oy, 0);
        } else {
            int w = image.getWidth();
            int h = image.getHeight();
            g.drawRegion(image, 0, 0, w, h, flags, ox, oy, 0);
        }
    }
}
