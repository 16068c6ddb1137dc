import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.enhance.MIDPHelper;

/**
 * A level's map: its layers (MapSprite records) and the camera offset they are drawn at.
 */
public final class MapData {
    public int mapTileW, mapTileH, tileW, tileH, viewWidth, viewHeight, layerCount;
    public int backgroundColor, scrollX, scrollY;
    public MapSprite[] tiles;
    /** The kind 3 layer: one collision byte per cell. */
    public MapSprite collision;
    public boolean simpleLayers, nearExit;

    /**
     * File "/map" + levelId + ".bin": i16 columns, i16 rows, i16 tile width, i16 tile height,
     * i32 background colour, i8 layer count, then that many MapSprite.readFrom records. A kind 2
     * layer's label names its tile sheet ("/" + label + ".png", tiles left to right, top to
     * bottom); a kind 0 or 1 layer's label names its picture.
     */
    public static MapData load(int levelId, int viewWidth, int viewHeight) throws IOException {
        DataInputStream in = new DataInputStream(MIDPHelper.L("/map" + levelId + ".bin"));
        MapData map = new MapData();
        map.viewWidth = viewWidth;
        map.viewHeight = viewHeight;
        map.mapTileW = in.readShort();
        map.mapTileH = in.readShort();
        map.tileW = in.readShort();
        map.tileH = in.readShort();
        map.backgroundColor = in.readInt();
        map.layerCount = in.readByte();
        map.tiles = new MapSprite[map.layerCount];
        for (int i = 0; i < map.layerCount; i++) {
            map.tiles[i] = new MapSprite(map);
            map.tiles[i].readFrom(in);
            if (map.tiles[i].kind == MapSprite.KIND_COLLISION) {
                map.collision = map.tiles[i];
            }
        }
        in.close();
        return map;
    }

    public void prepare() {
        for (int i = 0; i < layerCount; i++) {
            if (tiles[i].kind != MapSprite.KIND_COLLISION) {
                tiles[i].image = GameConfig.loadImage("/" + tiles[i].label + ".png");
            }
        }
    }

    public void update() {
    }

    public void scrollTo(int x, int y) {
        scrollX = x;
        scrollY = y;
    }

    public void drawLayers(com.a.a.d.h g, int first, int last) {
        for (int i = first; i <= last; i++) {
            drawTile(g, i);
        }
    }

    /**
     * Draws layer i at the camera offset: the visible cells of a tile grid (-1 empty, low 12
     * bits the tile, 0x4000 and 0x2000 the flips) or a picture; collision layers draw nothing.
     */
    public void drawTile(com.a.a.d.h g, int i) {
        MapSprite layer = tiles[i];
        if (layer.kind == MapSprite.KIND_TILES) {
            int perRow = layer.image.getWidth() / tileW;
            for (int row = scrollY / tileH; row <= (scrollY + viewHeight) / tileH && row < mapTileH; row++) {
                for (int col = scrollX / tileW; col <= (scrollX + viewWidth) / tileW && col < mapTileW; col++) {
                    int t = layer.frames[row * mapTileW + col];
                    if (t != -1) {
                        g.drawRegion(layer.image, (t & 0xfff) % perRow * tileW, (t & 0xfff) / perRow * tileH, tileW, tileH,
                                MainCanvas.packBoolPair((t & 0x4000) != 0, (t & 0x2000) != 0),
                                col * tileW - scrollX, row * tileH - scrollY, 0);
                    }
                }
            }
        } else if (layer.kind < 2) {
            layer.drawAt(g, scrollX, scrollY);
        }
    }

    public void release() {
        tiles = null;
        collision = null;
    }
}
