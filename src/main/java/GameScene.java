/*
 * Loads one stage from a packed level resource, drives its frame loop and interprets the
 * short-array scripts that the stage carries for events and cutscenes. createScene reads the stage
 * record through readLevel, and loadLevel then builds the map, the camera limits and the sprite
 * animations. run repeats an 80 ms frame of input, event triggers, sprite stepping and drawScene
 * until running is false, then frees the level data. Scripts are walked by the shared cursor
 * scriptCode/scriptPos; runEvent and the cutscene opcode 24 save that cursor with pushScript and
 * restore it with popScript, so a script started from inside another one resumes its caller. Every
 * opcode reads its operands through readOperand, which yields literals, built-in values or entries
 * of GameConfig.variables, and several opcodes block inside runOpcode, redrawing and sleeping
 * until a movement, animation, wipe or track set finishes.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.enhance.MIDPHelper;

public final class GameScene {

    // ===== 固定常量 =====
    public static final byte MaxSpeed = 40;
    public static final byte MinSpeed = 10;

    static final int PartCount = 10;
    static final int LayerCount = 3;
    static final int SparkCount = 20;

    /**
     * Sprite.mode value for normal hero control. placeSprite, opcodes 0 and 68 and the end of
     * opcode 24 restore it, while placeSprite sets mode 2 for hero frames 8 and up.
     */
    public static final int ModeNormal = 0;
    public static final int FlagSkipSprite = 32768;
    public static final int ModeOne = 1;
    public static final int ModeFive = 5;
    public static final int ModeZero = 0;
    public static final int StateIdle = 0;
    public static final int StateWalk = 1;
    public static final int StateRun = 2;
    public static final int StateJump = 3;
    public static final int StateFall = 4;
    public static final int StateHurt = 5;
    public static final int EventOne = 1;
    public static final int EventTwo = 2;
    public static final short TimeoutFrames = 120;
    public static final short TimeoutShort = 20;
    private static final int TimeoutPrivate = 120;
    public static final int DirUp = 1;
    public static final int DirDown = 2;
    public static final int DirLeft = 3;
    public static final int DirRight = 4;
    public static final int DirFire = 5;
    public static final int KeyNone = 0;
    public static final int KeyUp = 1;
    public static final int KeyDown = 2;
    public static final int KeyLeft = 3;
    public static final int SlotOne = 1;
    public static final int SlotTwo = 2;
    public static final int SlotThree = 3;
    public static final int SlotMask = 255;
    public static final int SlotLast = 3;
    public static final int FlagHidden = 32768;
    public static final int FlagLocked = 16384;
    public static final int FlagVisible = 8192;
    public static final int FlagSolid = 4096;
    public static final int FrameStep = 4;
    public static final int CmdEnd = 0;
    public static final int CmdJump = 1;
    public static final int CmdCall = 2;
    /**
     * ArgTwo is also the operand kind for a variable. Opcodes 1, 2, 3, 37 and 38 write
     * GameConfig.variables only when their target's kind short equals it, which is the same kind
     * that readOperand treats as a variable read.
     */
    public static final int ArgNone = 0;
    public static final int ArgOne = 1;
    public static final int ArgTwo = 2;
    public static final int ArgThree = 3;
    public static final int ArgFour = 4;
    public static final int ArgFive = 5;
    public static final int ArgZero = 0;
    public static final byte DirNone = 0;
    public static final byte DirNorth = 1;
    public static final byte DirSouth = 2;
    public static final byte DirWest = 3;
    public static final byte DirEast = 4;
    public static final int ResultOk = 0;
    public static final int ResultFail = 1;
    public static final int ResultCancel = 2;

    /**
     * Set by selectSunImage only when a matching table row carries a level from 1 to 3, and
     * cleared by loadLevel before the map loads; drawScene draws the sun overlay while it is
     * non-null.
     */
    public static String sunImagePath;
    /**
     * Shared by drawSnow and the streak effect in drawScene; drawSnow counts twinkleTimer down,
     * and both reroll the pair when it reaches 1 or less.
     */
    private static int twinkleDir;
    private static int twinkleTimer;

    public static Sprite lastFocus = null;
    public static int maxCapacity = 100;
    public static int[] spriteIds = new int[100];
    public static int lastSpriteId = -1;
    /**
     * Static, so one pair of buttons serves every scene; drawScene moves them to fixed spots and
     * redraws them each frame outside track playback, and opcodes 68 and 69 and run set the skill
     * button's frame from PartyData.needsRefresh.
     */
    public static Sprite skillButton = new Sprite("a_sj", 0, true);
    public static Sprite hintButton = new Sprite("a_sj", 0, true);
    /**
     * Index into strings that run shows once as a title and then resets to -1, and showing it also
     * cancels the level-name fade; -1 means nothing is pending.
     */
    public static int pendingTextIndex = -1;
    /**
     * One pool of 120 slots shared by two effects: drawSnow uses all 120 and the streak effect
     * uses the first sparkTotal, so both write the same X, Y, speed and kind arrays.
     */
    private static int[] particleX = new int[120];
    private static int[] particleY = new int[120];
    private static int[] particleSize = new int[120];
    private static int[] particleSpeed = new int[120];
    private static byte[] particleKind = new byte[120];
    /**
     * Each particle effect seeds its slots on its first drawn frame and moves them only from the
     * next one. The flags are static, so seeding happens once for the life of the class, not once
     * per scene.
     */
    private static boolean snowInitialized = false;
    private static boolean sparkInitialized = false;
    /**
     * When false, particles are drawn where they are without moving, and neither effect touches
     * the twinkle timer.
     */
    static boolean animateParticles = true;
    static int pageStep = 1;
    static int frameCounter = 0;
    /**
     * Count of streak particles; it indexes the 120-slot particle arrays, so it must stay at or
     * below 120.
     */
    static int sparkTotal = 20;
    // tile set IDs (one per tile animation)
    public long[] tileSetIds;

    // layer render order
    public byte[] layerIndices;
    // string table
    public String[] strings;
    // loaded tile animations
    public SpriteAnimation[] tileSets;
    // stage id
    public int levelId;
    // sprite count
    public int spriteCount;
    // all sprites array
    public Sprite[] sprites;

    // visible sprite count (frame)
    public int visibleCount;
    // visible sprite array (frame)
    public Sprite[] drawList;
    // draw count (frame)
    public int drawCount;
    // sorted sprite array for drawing
    public Sprite[] sortedSprites;
    // sprites with FLAG_PICKUP, collected at load
    public Sprite[] effectSprites;
    // current focus sprite
    public Sprite focusSprite;
    // previous focus sprite
    public Sprite previousFocus;
    // track table [track set][sprite track]
    public short[][][] scriptRoutes;
    // active tracks
    public short[][] activeTracks;
    // script code per track set
    public short[][] trackData;
    // camera target
    public int cameraTargetX;
    // camera target
    public int cameraTargetY;
    // event trigger lists
    public byte[][] eventTriggers;
    // event script lists
    public short[][] eventScripts;
    // current script code
    public short[] scriptCode;
    // current script position
    public int scriptPos;

    /**
     * Sprite under player control. restoreCompanions replaces it with the party leader's companion
     * sprite, and opcode 6 sets it from a sprite index.
     */
    public Sprite heroSprite;
    public Sprite marker;
    /**
     * Set by createScene from the screen size; it centres the camera on the focus, bounds the
     * camera limits and sizes the fade bars and the effects.
     */
    public int viewWidth;
    public int viewHeight;
    /**
     * Top-left corner of the view in map pixels; updateCamera keeps it between the min and max
     * camera fields and passes it to map.scrollTo.
     */
    public int cameraX;
    public int cameraY;
    /**
     * Stage name read first by readLevel, which run fades in and out while showName is true.
     */
    public String name;
    public MapData map;
    /**
     * Next slot of the effectSprites ring for opcode 80, wrapped to 0 once it reaches the ring's
     * length.
     */
    public int effectIndex = 0;
    /**
     * Frame counter of run, advanced after each frame; readOperand's built-in value 0 returns it
     * to scripts.
     */
    public int tick = 0;
    /**
     * Loop flag of run: once it is false the loop exits, event 2 fires and all level data is
     * released.
     */
    public boolean running = true;

    /**
     * Loaded once per scene; run draws it four times per frame outside playback, the third time
     * only while dialog text is set.
     */
    com.a.a.d.i arrowImage = GameConfig.loadImage("/u_zi.png");
    /**
     * Height of the bars that drawFadeBars paints at the top and bottom of the view. Opcode 24
     * grows it to viewHeight / 6 in steps of 2 before playback and shrinks it back afterwards, and
     * the in-wipe resets it to 0.
     */
    private int fadeHeight = 0;
    public int nameTimer = 0; // 名称显示计时器
    public boolean showName = false; // 是否显示名称
    public boolean hasPendingAction = false;
    /**
     * Master switch for the screen effects in drawScene. Opcode 34 and the in-wipe set it; opcode
     * 35 clears it once no effect bit is left.
     */
    private boolean effectsActive = false;
    /**
     * Bit n is set by opcode 34 and cleared by opcode 35 with operand n. In drawScene bit 0 paints
     * the whole view with colour 0, bit 1 draws streaks, bit 2 snow and bit 4 sparkles. Bit 0 also
     * suppresses run's titles and arrows and makes opcode 24 skip the animated bar fade.
     */
    private int effectMask = 0;
    /**
     * Set by opcode 89 and cleared by opcode 90; while set, drawScene draws the speed icon each
     * frame.
     */
    private boolean showSpeedIcon = false;
    private boolean showOverlay = false;
    /**
     * Pixels per call that updateCamera moves toward its target on each axis; it matters only
     * while cameraFree is true.
     */
    public int cameraSpeed = 8;
    /**
     * loadLevel sets the max bounds to the map size minus the view size, never below 0. For
     * example, a 640 px wide map in a 360 px view allows cameraX from 0 to 280.
     */
    public int minCameraX = 0;
    public int maxCameraX = Integer.MAX_VALUE;
    public int minCameraY = 0;
    public int maxCameraY = Integer.MAX_VALUE;
    /**
     * One-shot request to jump straight to the target; updateCamera clears it after using it.
     */
    public boolean cameraSnap = true;
    /**
     * While false, updateCamera sets the camera to the target on every call, which overrides the
     * stepping by cameraSpeed.
     */
    public boolean cameraFree = false;
    /**
     * Frame counter of the running track set; opcode 24 starts it at 0 and advances it once per
     * playback frame.
     */
    public int trackTime = -1;
    /**
     * True outside track playback. Opcode 24 clears it and sets it again once the leading track
     * has passed its last key; drawScene and run show the buttons and arrows only while it is
     * true.
     */
    public boolean tracksDone = true;
    /**
     * Frame to seek to within the running track set, or -1 for none. Opcodes 84 and 85 set it, and
     * the playback loop in opcode 24 consumes it and resets it to -1.
     */
    public int trackJump = -1;
    /**
     * Opcode 36 sets it to end the current opcode list early; runEvent resets it to false at the
     * start of each event script it runs.
     */
    public boolean scriptStop = true;
    /**
     * Save stack for pushScript and popScript. It holds 8 entries, so at most 8 saved cursors can
     * exist at once, for example an event that starts a track set whose key fires an event.
     */
    public short[][] routeStack = new short[8][];
    public int[] posStack = new int[8];
    public byte stackDepth = 0;
    /**
     * Values returned by readOperand's built-in operands 1 to 9; they start at -1.
     */
    public int valueSlot1 = -1;
    public int valueSlot2 = -1;
    public int valueSlot3 = -1;
    public int valueSlot4 = -1;
    public int valueSlot5 = -1;
    public int valueSlot6 = -1;
    public int valueSlot7 = -1;
    public int valueSlot8 = -1;
    public int valueSlot9 = -1;
    int baseSize = 53;
    /**
     * Indexed by a party member's typeId, so typeIds must be 0, 1 or 2. restoreCompanions links
     * the non-null entries into the follow chain.
     */
    public Sprite[] companions = new Sprite[3];
    public final byte stateIdle = 0;
    public final byte stateWalk = 1;
    public final byte stateRun = 2;
    public final byte stateJump = 3;
    public final byte stateFall = 4;
    public final byte stateHurt = 5;
    public final byte stateDie = 6;
    public final byte stateWin = 7;
    final int cellWidth = 20;
    final int cellHeight = 20;
    final int gridWidth = 30;
    final int gridHeight = 30;
    final int padding = 20;
    /**
     * Map size in pixels, which loadLevel sets to tile count times tile size; it keeps its initial
     * value when levelId is negative and no map is loaded.
     */
    public int mapPixelWidth = Integer.MAX_VALUE;
    public int mapPixelHeight = Integer.MAX_VALUE;

    // === load tile set images ===
    private void prepareTileSets() {
        // Called first by run. It prepares the map, loads the animations only if loadLevel left
        // tileSets null, rebinds every sprite to its animation by spriteType, and then loads each
        // animation's image, either from a region of a packed sheet or by image index, caching its
        // size.
        int index = 0;
        if (map != null) {
            map.prepare();
        }
        try {
            // loadLevel normally fills tileSets already. A failure here is printed, and the loops
            // below then work with whatever tileSets holds.
            if (tileSets == null) {
                tileSets = SpriteAnimation.loadAll(tileSetIds);
            }
        } catch (Exception var3) {
            var3.printStackTrace();
        }
        // assign tileSets to sprites
        for (int spriteIndex = 0; spriteIndex < spriteCount; spriteIndex++) {
            // spriteType indexes tileSets directly, so it must be below the number of tile set ids
            // that readLevel read.
            sprites[spriteIndex].sprite = tileSets[sprites[spriteIndex].spriteType];
        }
        for (; index < tileSets.length; index++) {
            if (tileSets[index] == null) continue;
            SpriteAnimation anim = tileSets[index];
            // Packed animations take their image from imageName at (packX, packY); the others take
            // it by imageIndex.
            if (anim.isPacked) {
                anim.image = GameConfig.loadPackedImage(anim.imageName, anim.packX, anim.packY);
            } else {
                anim.image = GameConfig.loadImageAt(anim.imageName, anim.imageIndex);
            }
            // Width and height are stored as shorts next to the image so later drawing need not
            // ask the image again.
            anim.imageWidth = (short) anim.image.getWidth();
            anim.imageHeight = (short) anim.image.getHeight();
        }
    }

    public static void showDialog(int i1, int i2, String title, String msg) {
        // Opcode 26 passes two script operands as the position values and opcode 67 passes -1 for
        // both; 100 is passed through unchanged.
        MenuScreen.drawEditableText(
                GameConfig.graphics, title, msg,
                100, i1, i2);
    }

    void placeSprite(Sprite sprite, int i1, int x, int y) {
        // Puts a sprite into play at (x, y) with frame i1. Opcode 7 and spawnSprite call it; a
        // null sprite is ignored.
        if (sprite != null) {
            sprite.inPlay = true;
            sprite.active = true;
            sprite.onScreen = true;
            sprite.setFrame(i1, true);
            // prevX and prevY keep the position from before the move, as opcode 10 also does.
            sprite.prevX = sprite.x;
            sprite.prevY = sprite.y;
            sprite.x = x;
            sprite.y = y;
            if (sprite == heroSprite) {
                // For the hero, frames below 8 mean normal control on layer 1 with the party chain
                // rebuilt. Frames 8 and up switch mode to 2, tileType 8 and the top sprite
                // layer.
                if (i1 < 8) {
                    sprite.checkTerrain();
                    Sprite.mode = ModeNormal;
                    sprite.layer = 1;
                    // restoreCompanions rebuilds the party follow chain, and with it heroSprite
                    // may change to the leader's companion sprite.
                    restoreCompanions();
                } else {
                    // Sprite.mode is static, so this change applies to every sprite. While it is
                    // 2, opcode 25 adds 8 to the last argument it passes to changeMap.
                    Sprite.mode = 2;
                    heroSprite.tileType = 8;
                    heroSprite.layer = Sprite.topLayer;
                }
            }

            // FLAG_ENEMY sprites patrol at speed 2 with an attack box from -32 to 32 on both axes,
            // 64 px across.
            if ((sprite.flags & Sprite.FLAG_ENEMY) != 0) {
                sprite.speed = 2;
                sprite.chasing = false;
                sprite.initPatrol();
                sprite.attackBox[0] = -32;
                sprite.attackBox[1] = -32;
                sprite.attackBox[2] = 32;
                sprite.attackBox[3] = 32;
            }
        }
    }

    private void readLevel(DataInputStream stream) throws IOException {
        // Reads the stage body in a fixed order: name, level id, tile set ids, layer indices,
        // strings, sprites, track sets, track scripts, and then each event's trigger list with its
        // script. Every block is prefixed by its count, and the loading bar advances from 25 to 65
        // between blocks.
        name = stream.readUTF();
        // A negative levelId makes loadLevel skip the map load entirely.
        levelId = stream.readShort();
        byte tileSetCount = stream.readByte();
        tileSetIds = new long[tileSetCount];
        for (int index = 0; index < tileSetCount; index++) {
            tileSetIds[index] = stream.readLong();
        }
        MenuScreen.drawLoading(25);
        byte layerCount = stream.readByte();
        // Sprite.topLayer is static and names the last sprite layer; placeSprite moves the hero
        // onto it for frames 8 and up.
        Sprite.topLayer = layerCount - 1;
        layerIndices = new byte[layerCount];
        for (int index = 0; index < layerCount; index++) {
            layerIndices[index] = stream.readByte();
        }

        MenuScreen.drawLoading(30);
        short stringCount = stream.readShort();
        strings = new String[stringCount];

        for (int index = 0; index < stringCount; index++) {
            strings[index] = stream.readUTF();
        }

        MenuScreen.drawLoading(35);
        short spriteTotal = stream.readShort();
        spriteCount = spriteTotal;
        // Each array gets 10 spare slots so spawnSprite can add sprites before it has to grow
        // them; for example, 40 sprites give arrays of 50.
        sprites = new Sprite[spriteTotal + 10];
        drawList = new Sprite[spriteTotal + 10];
        sortedSprites = new Sprite[spriteTotal + 10];
        for (int index = 0; index < spriteTotal; index++) {
            sprites[index] = new Sprite(this);
            // readFrom consumes this sprite's record, so the records must appear in index order.
            sprites[index].readFrom(stream);
            // spriteIndex records the sprite's own index; opcodes 22/23 and track playback read it
            // back.
            sprites[index].spriteIndex = (short) index;
        }
        effectIndex = 0;
        Vector anim = new Vector();
        for (int index = 0; index < spriteCount; index++) {
            // Sprites with FLAG_PICKUP form the pool that opcode 80 cycles through.
            if ((sprites[index].flags & Sprite.FLAG_PICKUP) != 0) {
                anim.addElement(sprites[index]);
            }
        }

        effectSprites = new Sprite[anim.size()];
        for (int index = 0; index < anim.size(); index++) {
            effectSprites[index] = (Sprite) anim.elementAt(index);
        }
        effectIndex = 0;

        MenuScreen.drawLoading(45);
        // Read track sets
        short routeCount = stream.readShort();
        scriptRoutes = new short[routeCount][][];
        for (int index = 0; index < routeCount; index++) {
            // Track counts are signed bytes, so a set holds at most 127 tracks.
            byte segmentCount = stream.readByte();
            scriptRoutes[index] = new short[segmentCount][];
            for (int segment = 0; segment < segmentCount; segment++) {
                // Lengths are stored in bytes, and shifting by 1 turns them into a count of
                // shorts; for example, 20 bytes give 10 shorts.
                int length = stream.readShort() >> 1;
                scriptRoutes[index][segment] = new short[length];
                for (int k = 0; k < length; k++) {
                    scriptRoutes[index][segment][k] = stream.readShort();
                }
            }
        }

        MenuScreen.drawLoading(47);
        // Read track scripts
        trackData = new short[routeCount][];
        for (int index = 0; index < routeCount; index++) {
            int length = stream.readShort() >> 1;
            trackData[index] = new short[length];
            for (int k = 0; k < length; k++) {
                trackData[index][k] = stream.readShort();
            }
        }

        MenuScreen.drawLoading(50);
        // Read event data
        short triggerCount = stream.readShort();
        // eventTriggers[i] lists the trigger types that start eventScripts[i]; runEvent compares
        // these bytes with its triggerType.
        eventTriggers = new byte[triggerCount][];
        eventScripts = new short[triggerCount][];
        for (int index = 0; index < triggerCount; index++) {
            byte eventCount = stream.readByte();
            eventTriggers[index] = new byte[eventCount];
            for (int k = 0; k < eventCount; k++) {
                eventTriggers[index][k] = stream.readByte();
            }

            int length = stream.readShort() >> 1;
            eventScripts[index] = new short[length];
            for (int k = 0; k < length; k++) {
                eventScripts[index][k] = stream.readShort();
            }
        }
        MenuScreen.drawLoading(65);
    }

    // advance script pointer
    private void advanceScript(int i1) {
        // Moves the cursor by i1 shorts without reading them. Callers pass 2 for each operand they
        // skip, because every operand is a kind and an argument short.
        scriptPos = scriptPos + i1;
    }

    // reuse a free sprite of the same type or append a copy
    private Sprite spawnSprite(Sprite sprite, int i1, int i2, int i3) {
        // A reusable sprite comes first: findSprite returns the newest sprite of this type that is
        // not in play, so a sprite that has left play comes back instead of a new copy being made.
        Sprite existing = findSprite(sprite.spriteType, true);
        if (existing == null) {
            existing = sprite.copy();
            // The arrays grow by 10 only when every slot is used; for example, 50 slots holding 50
            // sprites become 60.
            if (sprites.length == spriteCount) {
                // expand sprite array
                Sprite[] grown = new Sprite[spriteCount + 10];
                System.arraycopy(sprites, 0, grown, 0, sprites.length);
                sprites = null;
                sprites = grown;
                // drawScene lists up to every sprite in these two, so they grow with it.
                grown = new Sprite[sprites.length];
                System.arraycopy(drawList, 0, grown, 0, drawList.length);
                drawList = grown;
                grown = new Sprite[sprites.length];
                System.arraycopy(sortedSprites, 0, grown, 0, sortedSprites.length);
                sortedSprites = grown;
            }
            // spriteIndex matches the array position, so opcodes 22 and 23 and track playback can
            // find the new sprite by index.
            existing.spriteIndex = (short) spriteCount;
            sprites[spriteCount] = existing;
            spriteCount++;
        }
        // Whether reused or new, the sprite goes through placeSprite with frame i1 at (i2, i3).
        placeSprite(existing, i1, i2, i3);
        return existing;
    }

    private void setFocus(Sprite sprite) {
        // previousFocus keeps the old focus so that opcode 24 can give the camera back to it after
        // playback; updateCamera follows focusSprite.
        previousFocus = focusSprite;
        focusSprite = sprite;
    }

    // draw sorted sprites of one layer
    private void drawLayer(com.a.a.d.h g, int layer) {
        // sortedSprites is already ordered by y in drawScene, so sprites on this layer are drawn
        // in that order.
        for (int i2 = 0; i2 < drawCount; i2++) {
            Sprite sprite = sortedSprites[i2];
            if (sprite != null && sprite.layer == layer) {
                sprite.draw(g, cameraX, cameraY);
                if (map.simpleLayers && layerIndices.length != 0) {
                    // draw map above sprite
                    for (int i3 = layerIndices[sprite.layer] + 1; i3 < map.layerCount; i3++) {
                        if (map.tiles[i3].kind == MapSprite.KIND_TILES) {
                            sprite.drawLayerTiles(i3, g);
                        } else if (map.tiles[i3].kind == MapSprite.KIND_OBJECT) {
                            sprite.drawMapObject(i3, g);
                        }
                    }
                }
            }
        }
    }

    /**
     * Searches from the newest sprite down and returns the first of the type that is not in play,
     * or null. z is not read.
     */
    private Sprite findSprite(int spriteType, boolean z) {
        Sprite found = null;
        // Searching from the top finds the most recently added matching sprite, so the one
        // spawnSprite appended last is handed out first.
        for (int i2 = spriteCount - 1; i2 >= 0; i2--) {
            if (sprites[i2] != null && sprites[i2].spriteType == spriteType && !sprites[i2].inPlay) {
                found = sprites[i2];
                break;
            }
        }
        return found;
    }

    public static void selectSunImage(String str) {
        // Compares str with the prefix in column 0 of each sunTable row, and the first match ends
        // the search. Only a column-1 level from 1 to 3 sets the path, for example level 2 gives
        // /sunShine2.png; a column-1 value that is not a number makes parseInt throw
        // NumberFormatException.
        int i1;
        for (i1 = 0; i1 < GameConfig.sunTable.length; i1++) {
            if (str.startsWith(GameConfig.sunTable[i1][0])) {
                int level = Integer.parseInt(GameConfig.sunTable[i1][1]);
                if (level > 0 && level < 4) {
                    sunImagePath = new StringBuffer("/sunShine").append(GameConfig.sunTable[i1][1]).append(".png").toString();
                }
                break;
            }
        }
    }

    /**
     * Builds a ready scene: it shows loading progress, reads the stage from the resource named
     * "/s" plus sceneId / 10, loads the map and animations, and sets the variable-bound sprites.
     * The last digit of sceneId picks the stage inside that resource, so 23 reads /s2 and its
     * third entry. progress and saveId are not read.
     */
    public static GameScene createScene(int sceneId, int progress, int saveId) {
        DataInputStream stream;
        MenuScreen.drawLoading(10);
        GameScene scene;
        MenuScreen.prepareLoading();
        GameConfig.setMode(1);
        GameUtils.sleepMillis(100);
        GameConfig.selectedIndex = GameUtils.randomRange(0, GameConfig.mapTable.length - 1);
        MenuScreen.drawLoading(15);
        scene = new GameScene();
        try {
            stream = new DataInputStream(MIDPHelper.L(("/s") + (sceneId / 10)));
            // The header is an unsigned count followed by one int per entry.
            int count = stream.readUnsignedShort();
            int offset = 0;
            int stageFile = 0;
            // offset table: pick the entry of this stage
            while (stageFile < count) {
                int size = stream.readInt();
                if (stageFile == (sceneId % 10) - 1) {
                    offset = size;
                }
                stageFile++;
            }
            stream.skipBytes(offset);
            MenuScreen.drawLoading(20);
            scene.readLevel(stream);
            scene.viewWidth = MainCanvas.SCREEN_WIDTH;
            scene.viewHeight = MainCanvas.SCREEN_HEIGHT;
            stream.close();
        } catch (Exception e) {}
        scene.loadLevel();
        MenuScreen.drawLoading(99);
        // Points the last sprite layer, if there is one, at the second-to-last map layer,
        // overriding the value read from the file.
        if (scene.layerIndices.length > 0) {
            // The map's last two layers set the value: with 6 map layers, the last sprite layer is
            // put under map layer 4.
            scene.layerIndices[scene.layerIndices.length - 1] = (byte) (scene.map.tiles.length - 2);
        }
        // Sprites bound to variables get their frame and active state before the first frame is
        // drawn.
        scene.updateSpriteStates();
        return scene;
    }

    private void loadLevel() {
        // z stays true only if every map layer up to the first sprite layer's map layer is a tile
        // or collision layer or null.
        boolean z = true;
        int index = 0;
        GameConfig.selectedIndex = GameUtils.randomRange(0, GameConfig.mapTable.length - 1);
        try {
            if (levelId >= 0) {
                MenuScreen.drawLoading(70);
                // Clears the previous stage's sun before the new map loads.
                sunImagePath = null;
                map = MapData.load(levelId, viewWidth, viewHeight);

                MenuScreen.drawLoading(76);
                mapPixelWidth = map.mapTileW * map.tileW;
                mapPixelHeight = map.mapTileH * map.tileH;
                // For example, a 40x20 map of 16 px tiles is 640x320 px; in a 360x640 view,
                // maxCameraX is 280 and maxCameraY is 0.
                maxCameraX = Math.max(0, mapPixelWidth - viewWidth);
                maxCameraY = Math.max(0, mapPixelHeight - viewHeight);
                // Last map layer checked: the first sprite layer's map layer, or the top map layer
                // when the level has no sprite layers.
                int i2 = layerIndices.length > 0 ? layerIndices[0] : map.layerCount - 1;
                MenuScreen.drawLoading(77);
                if (map.tiles != null) {
                    for (int i3 = 0; i3 <= i2; i3++) {
                        if (map.tiles[i3] != null && map.tiles[i3].kind != MapSprite.KIND_TILES && map.tiles[i3].kind != MapSprite.KIND_COLLISION) {
                            z = false;
                            break;
                        }
                    }
                    MenuScreen.drawLoading(78);
                    // With simpleLayers true, drawScene draws every map layer first and relies on
                    // drawLayer to redraw the layers above each sprite.
                    map.simpleLayers = z;
                }
            }
            MenuScreen.drawLoading(82);
            tileSets = SpriteAnimation.loadAll(tileSetIds);
            // Static counter on Sprite, reset before the sprites are initialised.
            Sprite.nextChestIndex = 0;
            MenuScreen.drawLoading(85);
            for (; index < spriteCount; index++) {
                // Each sprite gets its animation by spriteType before initOnSpawn and setFrame run on
                // it.
                sprites[index].sprite = tileSets[sprites[index].spriteType];
                sprites[index].initOnSpawn();
                sprites[index].setFrame(sprites[index].frameIndex, true);
            }
            MenuScreen.drawLoading(87);
            // Builds the party follow chain once every sprite has its animation.
            restoreCompanions();
            MenuScreen.drawLoading(90);
        } catch (Throwable e5) {
            // Any Throwable stops the rest of the load and is only logged, so later steps such as
            // companion linking may not have run.
            GameConfig.logError("loadDepend ", e5);
            e5.printStackTrace();
        }
    }

    private static void initParticles() {
        // Allocates the arrays only if they are null; their static initialisers already create
        // them.
        if (particleX == null) {
            particleX = new int[120];
            particleY = new int[120];
            particleSize = new int[120];
            particleSpeed = new int[120];
            particleKind = new byte[120];
        }
    }

    private void updateCamera() {
        // Centres the target on the focus sprite: a focus at (500, 300) in a 360x640 view gives a
        // target of (320, -20).
        if (focusSprite != null) {
            cameraTargetX = focusSprite.x - (viewWidth >> 1);
            cameraTargetY = focusSprite.y - (viewHeight >> 1);
        }
        // Each axis moves at most cameraSpeed per call and never passes the target; for example,
        // camera 100, target 105 and speed 8 land on 105.
        if (cameraX < cameraTargetX) {
            cameraX += cameraSpeed;
            if (cameraX > cameraTargetX) {
                cameraX = cameraTargetX;
            }
        }
        if (cameraX > cameraTargetX) {
            cameraX -= cameraSpeed;
            if (cameraX < cameraTargetX) {
                cameraX = cameraTargetX;
            }
        }
        if (cameraY < cameraTargetY) {
            cameraY += cameraSpeed;
            if (cameraY > cameraTargetY) {
                cameraY = cameraTargetY;
            }
        }
        if (cameraY > cameraTargetY) {
            cameraY -= cameraSpeed;
            if (cameraY < cameraTargetY) {
                cameraY = cameraTargetY;
            }
        }
        // Unless cameraFree is set, the stepping above is overridden and the camera sits on the
        // target.
        if (cameraSnap || !cameraFree) {
            cameraX = cameraTargetX;
            cameraY = cameraTargetY;
            cameraSnap = false;
        }
        // Clamping applies after both paths; in the example, target y -20 becomes 0.
        int fk = cameraX;
        int fl = cameraY;
        cameraX = GameUtils.clamp(fk,
                minCameraX, maxCameraX);
        cameraY = GameUtils.clamp(fl,
                minCameraY, maxCameraY);

        if (map != null) {
            // map.scrollTo keeps the map's own offset in step with the clamped camera.
            map.scrollTo(cameraX, cameraY);
        }
    }

    // save script state
    private void pushScript() {
        // Saves the current code and position into the next of 8 slots; each call must be matched
        // by popScript.
        routeStack[stackDepth] = scriptCode;
        posStack[stackDepth] = scriptPos;
        stackDepth++;
    }

    // restore saved script state
    private void popScript() {
        // Restores the cursor saved by the matching pushScript, so the caller continues after the
        // operands it had already read.
        stackDepth--;
        scriptCode = routeStack[stackDepth];
        scriptPos = posStack[stackDepth];
    }

    // evaluate condition: 0 = compare, 1 = all of, else any of
    private boolean checkCondition() {
        // Kind 0 reads a left operand, an operator short and a right operand, with operators 0
        // equal, 1 not equal, 2 less, 3 greater, 4 less or equal and 5 greater or equal; an
        // unknown operator gives false. For other kinds a count of subconditions follows; each one
        // is read even after the result is known, so scriptPos always ends past the whole tree. A
        // count of 0 gives true for kind 1 and false otherwise.
        boolean z = true;
        boolean z1 = false;
        int kind = nextScriptInt();
        if (kind == 0) {
            int left = readOperand();
            int op = nextScriptInt();
            int right = readOperand();
            switch (op) {
                // For example, literal 3, operator 2 and a variable holding 7 pass, since 3 < 7.
                case 0:
                    if (left != right) {
                        z = false;
                    }
                    break;
                case 1:
                    if (left == right) {
                        z = false;
                    }
                    break;
                case 2:
                    if (left >= right) {
                        z = false;
                    }
                    break;
                case 3:
                    if (left <= right) {
                        z = false;
                    }
                    break;
                case 4:
                    if (left > right) {
                        z = false;
                    }
                    break;
                case 5:
                    if (left < right) {
                        z = false;
                    }
                    break;
                default:
                    z = false;
                    break;
            }
        } else if (kind == 1) {
            int count = nextScriptInt();
            for (int i1 = 0; i1 < count; i1++) {
                if (!checkCondition()) {
                    z = false;
                }
            }
        } else {
            int count = nextScriptInt();
            for (int i1 = 0; i1 < count; i1++) {
                if (checkCondition()) {
                    z1 = true;
                }
            }
            z = z1;
        }
        return z;
    }

    private int nextScriptInt() {
        // Returns the short at scriptPos and then advances; every script read goes through here,
        // so reading past the end of scriptCode throws.
        return scriptCode[scriptPos++];
    }

    private boolean readBool() {
        // True only for an operand whose value is exactly 1; 2 or -1 read as false.
        return readOperand() == 1;
    }

    // operand: kind 1 = built-in value, kind 2 = variable, else literal
    private int readOperand() {
        int value = 0;
        // Each operand is two shorts, a kind and an argument, and both are read before the switch.
        int kind = nextScriptInt();
        int arg = nextScriptInt();
        switch (kind) {
            case 1:
                switch (arg) {
                    // Built-ins: 0 gives tick, 1 to 9 the value slots, 10 to 23 a key test, 24 and
                    // 25 the screen size, 26 to 28 give 0, 29 gives 14, 30 tutorialDone, 31 a
                    // party check, 32 the first hero's level and 33 gives 1; any other number is
                    // returned as it is.
                    case 0:
                        value = tick;
                        break;
                    case 1:
                        value = valueSlot1;
                        break;
                    case 2:
                        value = valueSlot2;
                        break;
                    case 3:
                        value = valueSlot3;
                        break;
                    case 4:
                        value = valueSlot4;
                        break;
                    case 5:
                        value = valueSlot5;
                        break;
                    case 6:
                        value = valueSlot6;
                        break;
                    case 7:
                        value = valueSlot7;
                        break;
                    case 8:
                        value = valueSlot8;
                        break;
                    case 9:
                        value = valueSlot9;
                        break;
                    case 10:
                    case 11:
                    case 12:
                    case 13:
                    case 14:
                    case 15:
                    case 16:
                    case 17:
                    case 18:
                    case 19:
                    case 20:
                    case 21:
                    case 22:
                    case 23:
                        // The key bit is arg - 10, so 12 tests bit 2 (mask 4) and 23 tests bit 13.
                        arg -= 10;
                        if (MainCanvas.isKeyPressed(1 << arg)) {
                            value = 1;
                        }
                        break;
                    case 24:
                        value = MainCanvas.SCREEN_WIDTH;
                        break;
                    case 25:
                        value = MainCanvas.SCREEN_HEIGHT;
                        break;
                    case 26:
                    case 27:
                    case 28:
                        break;
                    case 29:
                        value = 14;
                        break;
                    case 30:
                        if (GameConfig.tutorialDone) {
                            value = 1;
                        }
                        break;
                    case 31: {
                        // Returns 1 as soon as a member's name equals the fixed name in the test
                        // below; with no match the value stays 0.
                        Hero[] mem = new Hero[GameConfig.party.partySize];
                        for (int i2 = 0; i2 < mem.length; i2++) {
                            mem[i2] = GameConfig.party.party[i2];
                        }
                        for (int i2 = 0; i2 < mem.length; i2++) {
                            if (mem[i2].name.equals("墨离")) {
                                return 1;
                            }
                        }
                    }
                    break;
                    case 32:
                        value = GameConfig.heroes[0].level;
                        break;
                    case 33:
                        value = 1;
                        break;
                    default:
                        return arg;
                }
                break;
            case 2:
                // The argument is used directly as the variable index.
                return GameConfig.variables[arg];
            default:
                // Any other kind is a literal: the argument itself.
                value = arg;
                break;
        }
        return value;
    }

    private int readTargetIndex() {
        // Reads a write target: the kind short is skipped and the variable index is returned, so
        // unlike opcode 1 the target is written whatever its kind.
        nextScriptInt();
        return nextScriptInt();
    }

    private void skipBlock() {
        // Skips one opcode list without running it. The first short is passed over, then a count
        // is read, and each entry starts with its byte length, halved into shorts. For example,
        // entries of length 6 and 10 skip 3 and then 5 shorts, each counted from just after that
        // entry's length short.
        nextScriptInt();
        int count = nextScriptInt();
        for (int i1 = 0; i1 < count; i1++) {
            advanceScript(nextScriptInt() >> 1);
        }
    }

    public static boolean checkSkillUnlock() {
        // True once the tutorial is done or when tryPurchase(3) succeeds; otherwise it shows the
        // fixed message in a panel and returns false.
        boolean result = true;
        if (!GameConfig.tutorialDone) {
            if (!MenuScreen.tryPurchase(3)) {
                MenuScreen.showPanel(GameConfig.graphics, "\u811a\u8e0f\u5b9e\u5730\u4e5f\u5f88\u597d", 20);
                result = false;
            }
        }
        return result;
    }

    private void drawFadeBars(com.a.a.d.h g) {
        // Zero or negative heights draw nothing. At the full height that opcode 24 uses, a
        // 640-high view gets two 106-pixel bands, one at the top and one at the bottom, both
        // passed to g.e in colour 0.
        if (fadeHeight > 0) {
            g.setColor(0); // black
            g.e(0, 0, viewWidth, fadeHeight);
            g.e(0, viewHeight - fadeHeight, viewWidth, fadeHeight);
        }
    }

    private void drawSnow(com.a.a.d.h g) {
        int i1 = 0;
        // A new Random is made on each call. The first call only seeds the 120 flakes in world
        // coordinates and draws nothing; later calls move and draw them.
        Random random = new Random();
        if (!snowInitialized) {
            initParticles();
            for (; i1 < 120; i1++) {
                // nextInt() % 100 ranges from -99 to 99, so a flake may start up to one view width
                // to the left of the camera or above it; the wrap below brings it into view on its
                // first move.
                particleX[i1] = random.nextInt() % 100 * viewWidth / 100 + cameraX;
                particleY[i1] = random.nextInt() % 100 * viewHeight / 100 + cameraY;
                // Speeds are -1, 0 or 1, so flakes drift left, fall straight or drift right while
                // falling 1 px per frame.
                particleSpeed[i1] = random.nextInt() % 2;
                particleKind[i1] = (byte) (random.nextInt() % 2);
            }
            snowInitialized = true;
        } else {
            g.d(255, 255, 255);
            if (animateParticles) {
                if (twinkleTimer > 1) {
                    twinkleTimer--;
                } else {
                    // The timer restarts between 13 and 27, and twinkleDir is rerolled until it is
                    // -1 or 1.
                    twinkleTimer = random.nextInt() % 8 + 20;
                    twinkleDir = random.nextInt() % 2;
                    while (twinkleDir == 0) {
                        twinkleDir = random.nextInt() % 2;
                    }
                }
            }
            for (; i1 < 120; i1++) {
                if (animateParticles) {
                    particleX[i1] = particleX[i1] + particleSpeed[i1];
                    particleY[i1]++;
                    // Wraps each flake into the view window in world coordinates; with a 360 px
                    // view and the camera at 0, x 361 becomes (361 + 360) % 360 = 1.
                    particleX[i1] = (particleX[i1] - cameraX + viewWidth) % viewWidth + cameraX;
                    particleY[i1] = (particleY[i1] - cameraY + viewHeight) % viewHeight + cameraY;
                }
                if (particleKind[i1] != 0) {
                    g.c(particleX[i1] - cameraX, particleY[i1] - cameraY, particleX[i1] - cameraX, particleY[i1] - cameraY);
                } else {
                    g.d(particleX[i1] - cameraX, particleY[i1] - cameraY, 1, 1);
                }
            }
        }
    }

    // block wipe over a 23x23 grid of 16px cells, 45 frames
    private void playTransition(boolean isOut) {
        // Blocks for 45 frames of 60 ms each. The out wipe (opcode 31) first clears effect bit 0
        // and redraws the scene under the blocks on every frame; the in wipe (opcode 32) draws
        // over what is on screen and, at the end, sets effect bit 0 and resets the bars.
        com.a.a.d.h g = GameConfig.graphics;
        if (isOut) {
            effectMask = effectMask & (~1);
        }
        int x = 0, y = 0, seted;
        // Both types offset cells by -row; type 5 also uses -col and type 6 uses +col, so the wipe
        // sweeps along different diagonals.
        int trType = isOut ? 5 : 6;
        for (seted = 0; seted < 45; seted++) {
            if (isOut) {
                drawScene(g);
            }
            g.setColor(0); // black
            for (int row = 0; row < 23; row++) {
                x = 0;
                y = 0;
                if (trType == 1 || trType == 5 || trType == 6) {
                    x = -row;
                } else if (trType == 2 || trType == 7 || trType == 8) {
                    x = row;
                }
                for (int col = 0; col < 23; col++) {
                    if (trType == 3 || trType == 5 || trType == 7) {
                        y = -col;
                    } else if (trType == 4 || trType == 6 || trType == 8) {
                        y = col;
                    }
                    int step = x + y;
                    // shrink runs 1 to 45 for out and 21 down to -23 for in. For out at frame 0,
                    // row 0 and col 0: step 0 and shrink 1 give a cell at (-3, -3) of size 14.
                    int shrink = isOut ? (seted + 1) : 22 - (seted + 1);
                    g.e(col * 16 - 4 + shrink + step,
                            row * 16 - 4 + shrink + step,
                            16 - (shrink + step) * 2, 16 - (shrink + step) * 2);
                }
            }
            // The fade bars are drawn last so they stay on top of the wipe.
            drawFadeBars(g);
            GameConfig.canvas.flush();
            GameConfig.sleep(60L);
        }

        if (!isOut) {
            // Effect bit 0 stays set after the in wipe, so drawScene keeps painting the view with
            // colour 0 until opcode 31 or 35 clears it.
            effectsActive = true;
            effectMask |= 1;
            fadeHeight = 0;
        }
    }

    /**
     * Rewards come only for a level above stageBest[cat], and only that level's row: best 1 and
     * new 3 pays row 2 and nothing for level 2. A newLevel at or above the reward count marks the
     * category cleared; one past the last row pays nothing.
     */
    private static void giveTaskReward(int cat, int newLevel) {
        Item taskItem = ResourceTable.buildItem(1, cat);
        int maxLevel = taskItem.rewardGold.length;
        int cur = GameConfig.stageBest[cat];
        // The cleared mark is set even when newLevel does not beat the best level.
        if (newLevel >= maxLevel) {
            GameConfig.stageCleared[cat] = true;
        }
        if (newLevel > cur) {
            GameConfig.stageBest[cat] = newLevel;
            if (newLevel > 0 && newLevel <= maxLevel) {
                int ri = newLevel - 1;
                StringBuffer sb = new StringBuffer();
                sb.append("任务奖励|");
                if (taskItem.rewardGold[ri] > 0) {
                    sb.append(new StringBuffer("银两:").append(taskItem.rewardGold[ri]).append("|").toString());
                    GameConfig.party.addGold(taskItem.rewardGold[ri]);
                }
                if (taskItem.rewardExp[ri] > 0) {
                    sb.append(new StringBuffer("经验:").append(taskItem.rewardExp[ri]).append("|").toString());
                }
                // The item and equipment arrays may be shorter than the gold array; the length
                // check makes a missing row pay nothing.
                if (ri < taskItem.rewardItemCounts.length && taskItem.rewardItemCounts[ri] > 0) {
                    Item itemDef = ResourceTable.buildItem(1, taskItem.rewardItemIds[ri]);
                    sb.append(new StringBuffer().append(itemDef.name).append("x").append(taskItem.rewardItemCounts[ri]).append("|").toString());
                    GameConfig.party.addItem(taskItem.rewardItemIds[ri], taskItem.rewardItemCounts[ri]);
                }
                if (ri < taskItem.rewardEquipCounts.length && taskItem.rewardEquipCounts[ri] > 0) {
                    Item equipDef = ResourceTable.buildItem(0, taskItem.rewardEquipIds[ri]);
                    sb.append(new StringBuffer().append(equipDef.name).append("x").append(taskItem.rewardEquipCounts[ri]).append("|").toString());
                    GameConfig.party.addEquip(taskItem.rewardEquipIds[ri], taskItem.rewardEquipCounts[ri]);
                }
                // The panel is shown before experience goes out; gold and items were already added
                // while the text was built.
                MenuScreen.showPanel(GameConfig.graphics, sb.toString(), -1);
                for (int i2 = 0; i2 < GameConfig.party.partySize; i2++) {
                    // Every party member gets the row's full experience.
                    GameConfig.party.party[i2].addExperience(taskItem.rewardExp[ri], false);
                }
                GameConfig.goldTotal += GameConfig.goldRate;
            }
        }
    }

    // run all event scripts bound to a trigger
    public final void runEvent(int triggerType) {
        // Runs every script whose trigger list contains triggerType, each time saving the current
        // cursor, running the script from position 0 and restoring the cursor. A call from inside
        // a running script, such as opcode 63 firing event 12, therefore resumes its caller, and a
        // script that lists the type twice runs twice.
        if (eventTriggers != null) {
            for (int i2 = 0; i2 < eventTriggers.length; i2++) {
                for (int i3 = 0; i3 < eventTriggers[i2].length; i3++) {
                    if (triggerType == eventTriggers[i2][i3]) {
                        pushScript();
                        scriptCode = eventScripts[i2];
                        scriptPos = 0;
                        scriptStop = false;
                        // An event script starts with its condition; when it fails, none of its
                        // opcodes run.
                        if (checkCondition()) {
                            int count = nextScriptInt();
                            for (int i4 = 0; i4 < count && !scriptStop; i4++) {
                                // Each opcode entry starts with a length short, which is passed
                                // over, followed by the opcode short.
                                scriptPos++;
                                runOpcode(scriptCode[scriptPos++]);
                            }
                        }
                        popScript();
                    }
                }
            }
        }
    }

    /**
     * Runs one opcode whose operands follow at scriptPos. Every case must consume exactly its own
     * operands, or the next entry is read from the wrong place. Opcodes 44, 45, 49 and those above
     * 100 do nothing and read nothing.
     */
    private void runOpcode(int opType) {
        switch (opType) {
            case 0: {
                // -1 arms a deadline, -2 hands control back to the hero and the camera, and any
                // other value goes to that scene.
                int value = readOperand();
                if (value == -1) {
                    MainCanvas.armDeadline();
                    break;
                }
                if (value == -2) {
                    if (heroSprite != null) {
                        heroSprite.mode = ModeNormal;
                        heroSprite.checkTerrain();
                    }
                    restoreCompanions();
                    setFocus(heroSprite);
                    break;
                }
                GameConfig.gotoScene(value);
            }
            break;
            case 1: {
                // The target is a kind and an index. Only a variable target (kind 2) is written;
                // any other kind skips the value operand, 2 shorts.
                int kind = nextScriptInt();
                int dest = nextScriptInt();
                if (kind == ArgTwo) {
                    GameConfig.variables[dest] = readOperand();
                    // Writing variable 0 also calls MenuScreen.unlockStage; opcode 78 also tests
                    // this variable.
                    if (dest == 0) {
                        MenuScreen.unlockStage();
                    }
                } else {
                    advanceScript(2);
                }
                // Runs after every opcode 1, written or skipped, so sprites bound to variables
                // (FLAG_VARIABLE_BOUND) follow the new value.
                updateSpriteStates();
            }
            break;
            case 2: {
                int kind = nextScriptInt();
                int dest = nextScriptInt();
                if (kind == ArgTwo) {
                    // Arguments are read left to right, so the first operand is the lower bound. A
                    // non-variable target skips both operands, 4 shorts.
                    GameConfig.variables[dest] = GameUtils.randomRange(readOperand(), readOperand());
                } else {
                    advanceScript(4);
                }
            }
            break;
            case 3: {
                int kind = nextScriptInt();
                int dest = nextScriptInt();
                if (kind == ArgTwo) {
                    int[] arr = GameConfig.variables;
                    int a = readOperand();
                    // The operator is itself an operand, so a script may take it from a variable;
                    // for example, 7, 2, 3 stores 21.
                    int op = readOperand();
                    int b = readOperand();
                    int res;
                    // Operator 0 adds, 1 subtracts, 2 multiplies, 3 divides and anything else
                    // adds. Division truncates toward zero (-7 / 2 = -3), and a zero divisor
                    // throws ArithmeticException.
                    switch (op) {
                        case 0:
                            res = a + b;
                            break;
                        case 1:
                            res = a - b;
                            break;
                        case 2:
                            res = a * b;
                            break;
                        case 3:
                            res = a / b;
                            break;
                        default:
                            res = a + b;
                            break;
                    }
                    arr[dest] = res;
                } else {
                    // A non-variable target skips all three operands, 6 shorts.
                    advanceScript(6);
                }
            }
            break;
            case 4: {
                // if / else block
                nextScriptInt();
                if (checkCondition()) {
                    nextScriptInt();
                    int runCount = nextScriptInt();
                    for (int i = 0; i < runCount && !scriptStop; i++) {
                        nextScriptInt();
                        runOpcode(nextScriptInt());
                    }
                    skipBlock();
                } else {
                    skipBlock();
                    nextScriptInt();
                    int runCount = nextScriptInt();
                    for (int i = 0; i < runCount && !scriptStop; i++) {
                        nextScriptInt();
                        runOpcode(nextScriptInt());
                    }
                }
            }
            break;
            case 5:
                // The camera follows this sprite from the next updateCamera on.
                setFocus(sprites[readOperand()]);
                break;
            case 6:
                // The sprite becomes the hero and the focus; a later restoreCompanions may replace
                // heroSprite with the party leader's sprite.
                heroSprite = sprites[readOperand()];
                setFocus(heroSprite);
                break;
            case 7: {
                int index = readOperand();
                // Operands in order: sprite index, frame, x and y. Java evaluates arguments left
                // to right, so the script must store them in that order.
                placeSprite(sprites[index], readOperand(), readOperand(), readOperand());
            }
            break;
            case 8: {
                int index = readOperand();
                // Unlike placeSprite, this leaves position and onScreen as they are and passes
                // false to setFrame.
                sprites[index].inPlay = true;
                sprites[index].active = true;
                sprites[index].setFrame(readOperand(), false);
            }
            break;
            case 9: {
                // The target's kind short is skipped, so the variable is written whatever its
                // kind.
                nextScriptInt();
                int dest = nextScriptInt();
                int index = readOperand();
                GameConfig.variables[dest] = sprites[index].frameIndex;
            }
            break;
            case 10: {
                int index = readOperand();
                // prevX and prevY keep the old position, as placeSprite does.
                sprites[index].prevX = sprites[index].x;
                sprites[index].prevY = sprites[index].y;
                sprites[index].x = readOperand();
                sprites[index].y = readOperand();
            }
            break;
            case 11: {
                // Two targets, for x and then for y, each a skipped kind plus an index, and then
                // the sprite operand.
                nextScriptInt();
                int destX = nextScriptInt();
                nextScriptInt();
                int destY = nextScriptInt();
                int index = readOperand();
                GameConfig.variables[destX] = sprites[index].x;
                GameConfig.variables[destY] = sprites[index].y;
            }
            break;
            case 12: {
                int index = readOperand();
                // Any non-zero value sets the flag and 0 clears it.
                sprites[index].setFlag(readOperand(), readOperand() != 0);
            }
            break;
            case 13: {
                nextScriptInt();
                int dest = nextScriptInt();
                int index = readOperand();
                GameConfig.variables[dest] = sprites[index].hasFlag(readOperand()) ? 1 : 0;
            }
            break;
            case 14: {
                int index = readOperand();
                sprites[index].setParam(readOperand(), readOperand());
            }
            break;
            case 15: {
                nextScriptInt();
                int dest = nextScriptInt();
                int index = readOperand();
                GameConfig.variables[dest] = sprites[index].getParam(readOperand());
            }
            break;
            case 16: {
                int index = readOperand();
                // Flag 10 marks a move toward the target, and each axis gets the sign of the
                // remaining distance. With speed 3, x 10 toward 50 gives velX 3; an equal
                // coordinate counts as moving toward lower values, so velX is -3. Opcode 16
                // returns at once.
                sprites[index].setFlag(10, true);
                sprites[index].targetX = readOperand();
                sprites[index].targetY = readOperand();
                sprites[index].speed = readOperand();
                if (sprites[index].x < sprites[index].targetX) {
                    sprites[index].velX = Math.abs(sprites[index].speed);
                } else {
                    sprites[index].velX = -Math.abs(sprites[index].speed);
                }
                if (sprites[index].y < sprites[index].targetY) {
                    sprites[index].velY = Math.abs(sprites[index].speed);
                } else {
                    sprites[index].velY = -Math.abs(sprites[index].speed);
                }
            }
            break;
            case 17: {
                int index = readOperand();
                // Same setup as opcode 16; this opcode then waits for the move to finish.
                sprites[index].setFlag(10, true);
                sprites[index].targetX = readOperand();
                sprites[index].targetY = readOperand();
                sprites[index].speed = readOperand();
                if (sprites[index].x < sprites[index].targetX) {
                    sprites[index].velX = Math.abs(sprites[index].speed);
                } else {
                    sprites[index].velX = -Math.abs(sprites[index].speed);
                }
                if (sprites[index].y < sprites[index].targetY) {
                    sprites[index].velY = Math.abs(sprites[index].speed);
                } else {
                    sprites[index].velY = -Math.abs(sprites[index].speed);
                }

                // block until the sprite reached its target
                Sprite sp = sprites[index];
                // Nothing in this method clears flag 10, so the loop ends only when the calls
                // inside it do. Each pass redraws and waits 60 ms.
                while (sp.hasFlag(10)) {
                    // updateSprites only advances animations, so sp.update here is the call that
                    // moves this sprite; other sprites do not move while it waits.
                    sp.update();
                    updateSprites();
                    drawScene(GameConfig.graphics);
                    GameConfig.canvas.flush();
                    GameConfig.sleep(60L);
                }
            }
            break;
            case 18: {
                int index = readOperand();
                // inPlay is set because updateSprites steps only sprites in play, and the loop
                // below waits on that stepping.
                sprites[index].inPlay = true;
                sprites[index].active = true;
                sprites[index].setFrame(readOperand(), true);
                // block until the animation finished
                Sprite sp = sprites[index];
                // Scripts and the main loop are held until the animation reports frameDone; other
                // sprites in play keep animating through updateSprites.
                while (!sp.frameDone) {
                    updateSprites();
                    drawScene(GameConfig.graphics);
                    GameConfig.canvas.flush();
                    GameConfig.sleep(60L);
                }
            }
            break;
            case 19:
                // spawnSprite reuses a sprite of the same type that is not in play before copying
                // this one as a template.
                spawnSprite(sprites[readOperand()], readOperand(), readOperand(), readOperand());
                break;
            case 20:
                // Identical to opcode 19.
                spawnSprite(sprites[readOperand()], readOperand(), readOperand(), readOperand());
                break;
            case 21:
                sprites[readOperand()].setActive(false);
                break;
            case 22: {
                nextScriptInt();
                int dest = nextScriptInt();
                int index = readOperand();
                Sprite sprite = findSprite(sprites[index].spriteType, true);
                // The variable receives the free sprite's spriteIndex, or -1
                // when no free sprite of the type exists.
                GameConfig.variables[dest] = sprite == null ? -1 : sprite.spriteIndex;
            }
            break;
            case 23: {
                nextScriptInt();
                int dest = nextScriptInt();
                // Same lookup as opcode 22, but this operand is the spriteType itself, not a
                // sprite index.
                Sprite sprite = findSprite(readOperand(), true);
                GameConfig.variables[dest] = sprite == null ? -1 : sprite.spriteIndex;
            }
            break;
            case 24:
            // run a track set (cutscene)
            {
                boolean pause;
                // A first operand of 1 plays the bars in before and out after playback; the second
                // operand picks the track set.
                if (readOperand() == 1) {
                    pause = true;
                } else {
                    pause = false;
                }
                int type = readOperand();
                MainCanvas cc = GameConfig.canvas;
                com.a.a.d.h g = cc.getGraphics();

                // Each track is a short array: [0] the sprite index, where bit 0x8000 parks the
                // track. From index 1 come keys of five shorts each: time, x, y, mask and script
                // flag. The low byte of mask is the frame; bits 0x4000, 0x8000, 0x2000 and 0x1000
                // drive inPlay, active, flipX and flipY.
                activeTracks = scriptRoutes[type];
                trackTime = 0;
                tracksDone = false;
                for (int tt = 0; tt < activeTracks.length; tt++) {
                    short[] track = activeTracks[tt];
                    // Every track of the set is un-parked at start.
                    track[0] &= ~0x8000;
                    Sprite sp = sprites[track[0]];
                    // The first track leads: it takes the camera, and its last key decides when
                    // playback ends.
                    if (tt == 0) {
                        setFocus(sp);
                    }
                    if (sp == heroSprite) {
                        Sprite.mode = 0;
                        // The hero is put back into normal mode and its terrain is rechecked
                        // before playback.
                        heroSprite.checkTerrain();
                    }
                    if ((sp.flags & Sprite.FLAG_COMPANION) != 0) {
                        sp.layer = 1;
                    }
                    // Entries 2 and 3 are the first key's x and y, overwritten with the sprite's
                    // current position so playback starts from where the sprite stands.
                    track[2] = (short) sp.x;
                    track[3] = (short) sp.y;
                }
                pushScript();
                scriptCode = trackData[type];
                // Track scripts start at 1; each key with a script flag of 0 or more owns the next
                // opcode entry, in order of time and then of track.
                scriptPos = 1;
                if (pause) {
                    fadeHeight = 0;
                    // With effect bit 0 set, the bars jump to full height at once; otherwise they
                    // grow 2 px per 60 ms frame, so a 640-high view reaches 106 in 53 frames.
                    if ((effectMask & 1) != 0) {
                        fadeHeight = viewHeight / 6;
                    } else {
                        while (fadeHeight < viewHeight / 6) {
                            fadeHeight += 2;
                            if (fadeHeight > viewHeight / 6) {
                                fadeHeight = viewHeight / 6;
                            }
                            drawScene(g);
                            GameConfig.canvas.flush();
                            GameConfig.sleep(60L);
                        }
                    }
                }
                while (!tracksDone) {
                    if (trackJump != -1) {
                        // skip the script of all keys before the jump target
                        short[][] trr = activeTracks;
                        int left = trackJump;
                        scriptPos = 1;
                        for (int i3 = 0; i3 < left; i3++) {
                            for (int di2 = 0; di2 < trr.length; di2++) {
                                short[] track = trr[di2];
                                for (int row = 1; row < track.length; row += 5) {
                                    if (i3 == track[row + 0] && track[row + 4] >= 0) {
                                        // Advances by (stored value + 1) / 2 shorts; a stored 6
                                        // advances 3.
                                        advanceScript((scriptCode[scriptPos] + 1) / 2);
                                    }
                                }
                            }
                        }
                        trackTime = trackJump;
                        trackJump = -1;
                    }
                    // Each playback frame lasts at least 80 ms because of the yield loop at its
                    // end.
                    long nextT = System.currentTimeMillis() + 80L;
                    short[][] trr = activeTracks;
                    // time is this frame; trackTime already points at the next one.
                    int time = trackTime;
                    trackTime = time + 1;
                    if (map != null) {
                        map.update();
                    }
                    for (int di2 = 0; di2 < trr.length; di2++) {
                        boolean leader = di2 == 0;
                        short[] t = trr[di2];
                        if ((t[0] & 0x8000) == 0) {
                            Sprite sp = sprites[t[0]];
                            // k: current key, row: next key (-1 when none)
                            int k = -1;
                            int row = 1;
                            // Finds the last key whose time is not after the current frame. With
                            // keys at 0, 10 and 20 and time 12, k is the second key and row the
                            // third; row becomes -1 once time reaches the last key.
                            while (true) {
                                if (row >= t.length) {
                                    row = -1;
                                    break;
                                }
                                if (time < t[row + 0]) {
                                    break;
                                }
                                k = row;
                                row += 5;
                            }
                            short mask = t[k + 3];
                            if ((mask & 0x4000) != 0) {
                                sp.inPlay = false;
                            }
                            if ((0x8000 & mask) != 0) {
                                sp.active = false;
                            } else {
                                sp.active = true;
                                sp.onScreen = true;
                            }
                            if ((mask & 0x2000) != 0) {
                                sp.flipX = true;
                            } else {
                                sp.flipX = false;
                            }
                            if ((mask & 0x1000) != 0) {
                                sp.flipY = true;
                            } else {
                                sp.flipY = false;
                            }
                            int x = sp.x;
                            int y = sp.y;
                            if (row > 0) {
                                // Moves an equal share of the remaining distance each frame. From
                                // x 100 to a next key at 160 four frames away, it moves 15 now and
                                // 15 on each later frame; integer division leaves any remainder
                                // for the last frame, where the divisor is 1.
                                x += (t[row + 1] - x) / (t[row + 0] - time);
                                y += (t[row + 2] - y) / (t[row + 0] - time);
                            }
                            int frameIndex = t[k + 3] & 0xFF;
                            // The frame restarts every playback frame and is advanced once per
                            // frame elapsed since the key, so the animation stays tied to track
                            // time even after a seek; 5 frames after the key means 5 advances.
                            int cotPos = time - t[k + 0];
                            sp.setFrame(frameIndex, true);
                            for (int i6 = 0; i6 < cotPos; i6++) {
                                sp.advanceAnimation();
                            }
                            sp.x = x;
                            sp.y = y;
                            // A key's opcode runs only on its exact frame, consuming the next
                            // script entry; a seek past that frame skips the entry instead.
                            if (t[k + 4] >= 0 && time == t[k + 0]) {
                                scriptPos++;
                                runOpcode(scriptCode[scriptPos++]);
                            }
                            if (leader) {
                                if (row < 0) {
                                    // Only the leader's last key ends playback, after the current
                                    // frame is finished; tracks that run longer stop where they
                                    // are.
                                    tracksDone = true;
                                    continue;
                                }
                                if (t[row + 0] - t[k + 0] <= 1) {
                                    map.nearExit = true;
                                }
                            }
                        }
                    }

                    // The camera follows the leader set above unless a key opcode changed the
                    // focus.
                    updateCamera();
                    for (int s = 0; s < spriteCount; s++) {
                        // Sprites with FLAG_ENEMY never count as on screen during playback.
                        if ((sprites[s].flags & Sprite.FLAG_ENEMY) == 0) {
                            // A sprite counts as on screen only when its whole bound box lies
                            // inside the view.
                            sprites[s].onScreen = sprites[s].x + sprites[s].getBoundRight() >= cameraX
                                    && sprites[s].x + sprites[s].getOffsetX() <= cameraX + viewWidth
                                    && sprites[s].y + sprites[s].getBoundTop() >= cameraY
                                    && sprites[s].y + sprites[s].getBoundBottom() <= cameraY + viewHeight;
                        } else {
                            sprites[s].onScreen = false;
                        }
                    }
                    // animate visible sprites that are not driven by a track
                    for (int c = 0; c < spriteCount; c++) {
                        if (sprites[c].onScreen) {
                            boolean flag = false;
                            for (int j = 0; j < trr.length; j++) {
                                // spriteIndex is a sprite's own index, so this matches the track's
                                // sprite index. Sprites on a track are stepped by the replay above
                                // and are skipped here so they are not advanced twice.
                                if (sprites[c].spriteIndex == trr[j][0]) {
                                    flag = true;
                                    break;
                                }
                            }
                            if (!flag) {
                                sprites[c].advanceAnimation();
                            }
                        }
                    }
                    drawScene(g);
                    cc.flush();
                    while (nextT > System.currentTimeMillis()) {
                        Thread.yield();
                    }
                }
                // An exitCode of 1 skips this whole restore block.
                if (GameConfig.exitCode != 1) {
                    if (pause) {
                        if ((effectMask & 1) != 0) {
                            fadeHeight = 0;
                        } else {
                            while (fadeHeight > 0) {
                                fadeHeight -= 2;
                                if (fadeHeight < 0) {
                                    fadeHeight = 0;
                                }
                                drawScene(g);
                                GameConfig.canvas.flush();
                                GameConfig.sleep(60L);
                            }
                        }
                    }
                    // Returns to the script that issued opcode 24, right after its operands.
                    popScript();
                    if (heroSprite != null) {
                        heroSprite.mode = ModeNormal;
                        heroSprite.checkTerrain();
                    }
                    restoreCompanions();
                    // The camera goes back to previousFocus, the focus that the last setFocus call
                    // replaced.
                    setFocus(previousFocus);
                    // Keys are released so that a press made during playback does not act in the
                    // next frame.
                    MainCanvas.releaseKeys();
                }
            }
            break;
            case 25: {
                int type = readOperand();
                int row = readOperand();
                int extra = readOperand();
                int row2 = readOperand();
                if (Sprite.mode == 2) {
                    // While mode is 2 (set by placeSprite for hero frames 8 and up) the
                    // last argument is shifted by 8.
                    GameConfig.changeMap(type, row, extra, row2 + 8);
                } else {
                    GameConfig.changeMap(type, row, extra, row2);
                }
            }
            break;
            case 26:
                // With compactUi set, only the menu background is drawn behind the text; otherwise
                // the whole scene is.
                if (Settings.compactUi) {
                    MenuScreen.drawBackground(GameConfig.graphics);
                } else {
                    drawScene(GameConfig.graphics);
                }
                {
                    // Operands: the title's string index, two position values and the message's
                    // string index.
                    String str = strings[readOperand()];
                    showDialog(readOperand(), readOperand(), str, strings[readOperand()]);
                }
                break;
            case 27:
                if (Settings.compactUi) {
                    MenuScreen.drawBackground(GameConfig.graphics);
                } else {
                    drawScene(GameConfig.graphics);
                }
                {
                    // Operands: a panel type and then a string index.
                    int type = readOperand();
                    String str = strings[readOperand()];
                    MenuScreen.showPanel(GameConfig.graphics, str, type);
                }
                break;
            case 28:
                drawScene(GameConfig.graphics);
                {
                    int type = readOperand();
                    // The box is square, with side min(150, screen width), and centred; in a
                    // 360x640 view it sits at left 105, top 245.
                    int maxWidth = Math.min(150, MainCanvas.SCREEN_WIDTH);
                    com.a.a.d.h g = GameConfig.graphics;
                    String str = strings[readOperand()];
                    int left = (viewWidth - maxWidth) / 2;
                    int top = (viewHeight - maxWidth) / 2;
                    MenuScreen.drawRichText(g, str, type, left, top, maxWidth, maxWidth, MainCanvas.glyphWidth + 5, MainCanvas.glyphHeight + 5);
                }
                break;
            case 29:
                // Consumes nine operands without using them so the script stays aligned.
                for (int j = 0; j < 9; j++) {
                    readOperand();
                }
                break;
            case 30: {
                int index = readOperand(), type = readOperand();
                com.a.a.d.h g = GameConfig.canvas.getGraphics();
                int left = viewWidth / 2, top = viewHeight / 2;
                // Plays the sprite's current frame, centred in the view, over a colour-0 pass with
                // g.e on each tick until frameDone, and then flashes 7 frames in the colour mode
                // given by the second operand.
                sprites[index].setFrame(sprites[index].frameIndex, true);
                while (!sprites[index].frameDone) {
                    g.setColor(0);
                    g.e(0, 0, viewWidth, viewHeight);
                    sprites[index].sprite.draw(GameConfig.graphics, left, top, sprites[index].flipX, sprites[index].flipY, sprites[index].frameId);
                    sprites[index].advanceAnimation();
                    GameConfig.canvas.flush();
                    GameConfig.sleep(60L);
                }

                flashScreen(g, 7, type);
            }
            break;
            case 31:
            case 32:
                // The operand is read and dropped; 31 plays the out wipe and 32 the in wipe.
                readOperand();
                playTransition(opType == 31);
                break;
            case 33:
                // The frame count comes from the script, and the 500 passed to vibrate is fixed.
                MainCanvas.shakeFrames = readOperand();
                GameUtils.vibrate(500);
                break;
            case 34:
            case 35: {
                int mode = readOperand();
                if (opType == 34) {
                    // Operand n sets or clears bit n: 2 sets the value 4, snow. Setting bit 4 also
                    // starts the sparkle background, and opcode 34 draws one frame and waits 50 ms
                    // so the effect shows at once.
                    effectMask = 1 << mode | effectMask;
                    effectsActive = true;

                    if ((effectMask & 16) != 0) {
                        MenuScreen.initSparkleBackground();
                    }
                    drawScene(GameConfig.graphics);
                    GameConfig.canvas.flush();
                    GameConfig.sleep(50L);
                } else {
                    effectMask = effectMask & (~(0x1 << mode));
                    if (effectMask == 0) {
                        effectsActive = false;
                    }
                }
            }
            break;
            case 36:
                readOperand();
                // The operand is dropped; the running list stops at its next loop check.
                scriptStop = true;
                break;
            case 37: {
                int kind = nextScriptInt();
                int var = nextScriptInt();
                if (kind == ArgTwo) {
                    // The first operand is skipped unread and the next two are read and dropped. A
                    // non-variable target skips all four operands, 8 shorts.
                    advanceScript(2);
                    readOperand();
                    drawScene(GameConfig.graphics);
                    readOperand();
                    // The chosen value from chooseFromString is stored in the target variable.
                    GameConfig.variables[var] = MenuScreen.chooseFromString(
                            0, null, strings[readOperand()], true, null, false);
                } else {
                    advanceScript(8);
                }
            }
            break;
            case 38: {
                int kind = nextScriptInt();
                int var = nextScriptInt();
                if (kind == ArgTwo) {
                    // Stores 1 when the confirm dialog returns true and 0 otherwise; a
                    // non-variable target skips the one string operand, 2 shorts.
                    GameConfig.variables[var] =
                            MenuScreen.showConfirm(GameConfig.graphics, strings[readOperand()])
                                    ? 1 : 0;
                } else {
                    advanceScript(2);
                }
            }
            break;
            case 39:
                // After the reset, the current track plays again with its loop setting if sound
                // was playing; otherwise music is stopped.
                GameConfig.resetAudio();
                if (GameUtils.soundPlaying) {
                    GameUtils.playTrack(GameUtils.currentTrack, GameUtils.loopTrack);
                } else {
                    GameUtils.stopMusic();
                }
                break;
            case 40:
                // Operands: track number, then a value where 0 passes true to playTrack, as run
                // does for track 0.
                GameUtils.playTrack(readOperand(), readOperand() == 0);
                break;
            case 41: {
                int operand = readOperand();
                String str = strings[readOperand()];
                // Only negative operands play the scene; others read both operands and do nothing.
                if (operand < 0) {
                    MenuScreen.playScene(operand, str);
                }
            }
            break;
            case 42: {
                int var = readTargetIndex();
                readOperand();
                int productType = readOperand();
                // The variable becomes 1 if bit productType of unlockBits is set, or else if a
                // purchase of 7 (type 0) or 14 (other types) succeeds; the middle operand is read
                // and dropped.
                GameConfig.variables[var] = 0;
                if ((GameConfig.unlockBits & (1 << productType)) != 0) {
                    GameConfig.variables[var] = 1;
                    break;
                }
                if (MenuScreen.tryPurchase(productType == 0 ? 7 : 14)) {
                    GameConfig.variables[var] = 1;
                }
            }
            break;
            case 43:
                // The parsed number is dropped; parseInt still throws if the string is not a
                // number.
                Integer.parseInt(strings[readOperand()]);
                GameUtils.applyCode();
                break;
            case 46:
            case 47:
                // Opcode 47 passes true, opcode 46 false.
                MenuScreen.drawScrollableText(GameConfig.graphics, strings[readOperand()], opType == 47);
                break;
            case 48:
                GameConfig.destroy();
                break;
            case 50:
                // Shows the string in colour 0xFF0000 and then calls changeMap(0, -1, -1, -1), the
                // same call opcode 63 makes in one of its result-2 cases.
                MenuScreen.drawMessage(GameConfig.graphics, strings[readOperand()], 16711680,
                        true, false);
                GameConfig.changeMap(0, -1, -1, -1);
                break;
            case 51: {
                int var = readTargetIndex();
                // Stores the id of the item in slot 0, or -1 when that slot is empty.
                Item equip = GameConfig.heroes[readOperand()].getSlotItemOrNull(ArgZero);
                if (equip == null) {
                    GameConfig.variables[var] = -1;
                    break;
                }
                GameConfig.variables[var] = equip.id;
            }
            break;
            case 52:
                GameConfig.heroes[readOperand()].unequipSlot(ArgZero);
                break;
            case 53: {
                int var = readTargetIndex();
                GameConfig.variables[var] = GameConfig.heroes[readOperand()].baseAttack2;
            }
            break;
            case 54:
                // Adds the second operand to the hero's baseAttack2; opcode 53 reads it back.
                GameConfig.heroes[readOperand()].baseAttack2 += readOperand();
                break;
            case 55: {
                // Gold is fetched before the target is read; the target's kind short is skipped.
                int gold = GameConfig.party.getGold();
                nextScriptInt();
                GameConfig.variables[nextScriptInt()] = gold;
            }
            break;
            case 56:
                GameConfig.party.addGold(readOperand());
                break;
            case 57: {
                int var = readTargetIndex();
                Hero hero = GameConfig.heroes[readOperand()];
                int value = -1;
                // Selectors: 0 magic, 1 hp max, 2 hp limit, 3 sp limit, 5 defence, 6 crit and 7
                // dodge; 4 and any other value store -1.
                switch (readOperand()) {
                    case ArgZero:
                        value = hero.baseMaxMagic;
                        break;
                    case ArgOne:
                        value = hero.baseHpMax;
                        break;
                    case ArgTwo:
                        value = hero.baseHpLimit;
                        break;
                    case ArgThree:
                        value = hero.baseSpLimit;
                        break;
                    case ArgFive:
                        value = hero.baseMaxDefense;
                        break;
                    case ArgFour + ArgTwo:
                        value = hero.baseMaxCrit;
                        break;
                    case ArgFour + ArgThree:
                        value = hero.baseMaxDodge;
                        break;
                }
                GameConfig.variables[var] = value;
            }
            break;
            case 58: {
                Hero hero = GameConfig.heroes[readOperand()];
                int attr = readOperand();
                int value = readOperand();
                // Same selectors as opcode 57. 4 and unknown ones change nothing, but recalcStats
                // still runs.
                switch (attr) {
                    case ArgZero:
                        hero.bonusAgi += value;
                        break;
                    case ArgOne:
                        hero.bonusDef += value;
                        break;
                    case ArgTwo:
                        hero.bonusHp += value;
                        break;
                    case ArgThree:
                        hero.bonusMp += value;
                        break;
                    case ArgFive:
                        hero.bonusInt += value;
                        break;
                    case ArgFour + ArgTwo:
                        hero.bonusCha += value;
                        break;
                    case ArgFour + ArgThree:
                        hero.bonusLuk += value;
                        break;
                }
                hero.recalcStats();
            }
            break;
            case 59: {
                int var = readTargetIndex();
                // Both operands go to getOwnedCount in script order.
                int count = GameConfig.party.getOwnedCount(readOperand(), readOperand());
                GameConfig.variables[var] = count;
            }
            break;
            case 60: {
                int type = readOperand();
                int id = readOperand();
                int value = readOperand();
                // Type 0 is equipment and type 1 items. A negative value removes that many, so -2
                // removes 2; other types do nothing.
                switch (type) {
                    case ArgZero:
                        if (value < ArgZero) {
                            GameConfig.party.consumeEquip((short) id, -value);
                        } else {
                            GameConfig.party.addEquip(id, value);
                        }
                        break;
                    case ArgOne:
                        if (value < ArgZero) {
                            GameConfig.party.removeItem(id, -value);
                        } else {
                            GameConfig.party.addItem(id, value);
                        }
                        break;
                }
            }
            break;
            case 61:
                // Adds straight to the field, not through addExperience as giveTaskReward does.
                GameConfig.heroes[readOperand()].experience += readOperand();
                break;
            case 62:
                // Learning a skill is followed by resetMembers so the party picks up the change.
                GameConfig.heroes[readOperand()].learnSkill((short) readOperand());
                GameConfig.party.resetMembers();
                break;
            case 63: {
                int var = readTargetIndex();
                int icon = readOperand();
                String description = strings[readOperand()];
                String description2 = strings[readOperand()];
                int pagesY = readOperand();
                int pagesUsed = readOperand();
                int flags = readOperand();
                // The ten boolean operands map, in order, to the flag bits 2, 8, 4, 0x10, 0x20,
                // 0x40, 0x80, 0x100, 0x200 and 0x400.
                int flags2 = 0;
                if (readBool()) {
                    flags2 = 2;
                }
                if (readBool()) {
                    flags2 |= 8;
                }
                if (readBool()) {
                    flags2 |= 4;
                }
                if (readBool()) {
                    flags2 |= 0x10;
                }
                if (readBool()) {
                    flags2 |= 0x20;
                }
                if (readBool()) {
                    flags2 |= 0x40;
                }
                if (readBool()) {
                    flags2 |= 0x80;
                }
                if (readBool()) {
                    flags2 |= 0x100;
                }
                if (readBool()) {
                    flags2 |= 0x200;
                }
                if (readBool()) {
                    flags2 |= 0x400;
                }
                // Flashes five frames in colour mode 0 on GameConfig.world before the dialog
                // opens.
                GameConfig.world.flashScreen(GameConfig.graphics, 5, 0);
                MenuScreen.drawLoading(5);
                Settings dialogBox = new Settings();
                dialogBox.configure(description, pagesY, pagesUsed, description2);
                int result = dialogBox.show(icon, flags2, flags);
                if ((Settings.dialogFlags & 0x400) != 0) {
                    GameConfig.party.clearDialogState();
                }
                // For result 2, Settings.dialogFlags decides: 0x400 clears dialog state and 0x200
                // target state. With neither 8 nor 0x400, and neither 0x40 nor flags 1, the map
                // changes and the opcode returns without firing event 12 or writing the variable.
                if (result == 2) {
                    if ((Settings.dialogFlags & 0x400) != 0) {
                        GameConfig.party.clearDialogState();
                    } else if ((Settings.dialogFlags & 0x200) != 0) {
                        GameConfig.party.clearTargetState();
                    } else if ((Settings.dialogFlags & 8) == 0 && (Settings.dialogFlags & 0x400) == 0) {
                        if ((Settings.dialogFlags & 0x40) == 0 && flags != 1) {
                            GameConfig.changeMap(0, -1, -1, -1);
                            break;
                        }
                    } else {
                        GameConfig.party.clearDialogState();
                    }
                }
                // Event 12 runs nested through runEvent before the result is stored, so its
                // scripts still see the variable's old value.
                runEvent(12);
                GameConfig.variables[var] = result;
            }
            break;
            case 64:
                for (int i2 = 0; i2 < GameConfig.party.partySize; i2++) {
                    GameConfig.party.party[i2].resetForBattle();
                }
                break;
            case 65: {
                int ff = readOperand();
                // The item menu receives this scene along with the operand.
                MenuScreen.runItemMenu(GameConfig.graphics, ff, this);
            }
            break;
            case 66: {
                int var = readTargetIndex();
                int ff = readOperand();
                // 1 when the operand is below the party size, so it tests whether that member slot
                // is filled.
                GameConfig.variables[var] = ff < GameConfig.party.partySize ? 1 : 0;
            }
            break;
            case 67:
                GameConfig.dialogText = strings[readOperand()];
                // The speaker comes from the second operand; the dialog is shown with the fixed
                // title and -1 for both position values.
                GameConfig.dialogSpeaker = readOperand();
                showDialog(-1, -1, "提示", GameConfig.dialogText);
                break;
            case 68:
                // Normal mode is restored before the member joins; skillButton then shows frame 0
                // when PartyData.needsRefresh is set and frame 1 otherwise.
                Sprite.mode = ModeNormal;
                heroSprite.checkTerrain();
                GameConfig.party.addMember((short) readOperand());
                GameConfig.party.resetMembers();
                skillButton.setFrame(PartyData.needsRefresh ? 0 : 1, false);
                break;
            case 69:
                GameConfig.party.removeMember((short) readOperand());
                // The follow chain is rebuilt right after the member leaves.
                restoreCompanions();
                GameConfig.party.resetMembers();
                skillButton.setFrame(PartyData.needsRefresh ? 0 : 1, false);
                break;
            case 70: {
                int head = readOperand();
                boolean isBattle = readBool();
                // Only hero 3 changes, and only while battleMode is not 2.
                if (head == 3 && GameConfig.battleMode != 2) {
                    GameConfig.heroes[head].inBattle = isBattle;
                }
            }
            break;
            case 71:
                // show level name
                nameTimer = 0;
                // run issues this opcode itself before its loop, so every stage starts by showing
                // its name.
                showName = true;
                break;
            case 72:
                // The operand is read and dropped; opcodes 76 and 96 do the same.
                readOperand();
                break;
            case 73: {
                int var = readTargetIndex();
                int value = 0;
                // Selectors: 0 kills, 1 deaths, 2 kills minus deaths (10 and 3 give 7), 3 items
                // used and 4 steps; any other value stores 0.
                switch (readOperand()) {
                    case 0:
                        value = GameConfig.killCount;
                        break;
                    case 1:
                        value = GameConfig.deathCount;
                        break;
                    case 2:
                        value = GameConfig.killCount - GameConfig.deathCount;
                        break;
                    case ArgThree:
                        value = GameConfig.itemsUsed;
                        break;
                    case ArgFour:
                        value = GameConfig.stepCount;
                        break;
                }
                GameConfig.variables[var] = value;
            }
            break;
            case 74:
                for (int i2 = 0; i2 < spriteCount; i2++) {
                    // Taking these sprites out of play removes them from drawScene, updateSprites
                    // and the main loop, and lets findSprite hand them out again.
                    if ((sprites[i2].flags & Sprite.FLAG_ENEMY) != 0) {
                        sprites[i2].inPlay = false;
                    }
                }
                break;
            case 75: {
                int var = readTargetIndex();
                GameConfig.variables[var] = GameConfig.heroes[readOperand()].level;
            }
            break;
            case 76:
                readOperand();
                break;
            case 77: {
                // Operand 1 makes every FLAG_ENEMY sprite active and any other value inactive;
                // inPlay is untouched.
                boolean ff = readOperand() == 1;
                for (int i2 = 0; i2 < spriteCount; i2++) {
                    if ((sprites[i2].flags & Sprite.FLAG_ENEMY) != 0) {
                        sprites[i2].active = ff;
                    }
                }
            }
            break;
            case 78: {
                int feed = readOperand();
                // Only operand 1 triggers the unlock check, and only before the tutorial is done
                // and with variable 0 at 20 or more; the check's result is not stored.
                if (feed != 0 && feed == 1 && !GameConfig.tutorialDone && GameConfig.variables[0] >= 20) {
                    checkSkillUnlock();
                }
            }
            break;
            case 79:
                // The target's kind short is skipped; the variable receives GameConfig.getFlag(1).
                GameConfig.variables[readTargetIndex()] = GameConfig.getFlag(1);
                break;
            case 80:
                // effectSprites is used as a ring, so each call reuses the oldest. At least one
                // sprite with FLAG_PICKUP must exist.
                if (effectIndex >= effectSprites.length) {
                    effectIndex = 0;
                }
                // Operands: x, y, and then params 0 and 1, stored as shorts.
                effectSprites[effectIndex].x = readOperand();
                effectSprites[effectIndex].y = readOperand();
                effectSprites[effectIndex].params[0] = (short) readOperand();
                effectSprites[effectIndex].params[1] = (short) readOperand();
                effectSprites[effectIndex].setFrame(0, true);
                effectIndex++;
                break;
            case 81:
                // Operands: the task category and then the new level.
                giveTaskReward(readOperand(), readOperand());
                break;
            case 82:
                GameConfig.stageCleared[readOperand()] = true;
                break;
            case 83: {
                int waitFrames = readOperand();
                boolean flag = readBool();
                // Waits up to the given number of frames, drawing the scene panel on each one; a
                // boolean operand of 1 lets any key end the wait early.
                for (int j = 0; j < waitFrames; j++) {
                    MainCanvas.updateKeyEdges();
                    if (flag && MainCanvas.isAnyKeyPressed()) {
                        break;
                    }
                    GameUi.drawScenePanel(GameConfig.graphics);
                    MenuScreen.flushFrame();
                }
            }
            break;
            case 84:
                // Sets a seek target that only the playback loop of opcode 24 reads.
                trackJump = readOperand();
                break;
            case 85: {
                nextScriptInt();
                boolean flag = checkCondition();
                int jump = readOperand();
                int fail = readOperand();
                // The condition picks one of two seek targets; a negative target means no seek for
                // that outcome.
                if (flag && jump >= 0) {
                    trackJump = jump;
                    break;
                }
                if (!flag && fail >= 0) {
                    trackJump = fail;
                }
            }
            break;
            case 86:
                MainCanvas.updateKeyEdges();
                break;
            case 87:
                MainCanvas.releaseKeys();
                break;
            case 88:
                // Twenty operands are read left to right; the 7th and the 17th become booleans by
                // comparing with 1.
                MenuScreen.animateTwoPanels(readOperand(), readOperand(), readOperand(), readOperand(), readOperand(), readOperand(), readOperand() == 1,
                        readOperand(), readOperand(), readOperand(), readOperand(), readOperand(), readOperand(), readOperand(), readOperand(), readOperand(),
                        readOperand() == 1,
                        readOperand(), readOperand(), readOperand()
                );
                break;
            case 89:
                showSpeedIcon = true;
                // Two operands go to setSpeedIcon; drawScene draws the icon until opcode 90.
                MenuScreen.setSpeedIcon(readOperand(), readOperand());
                break;
            case 90:
                showSpeedIcon = false;
                break;
            case 91: {
                int pos = readOperand();
                String text = strings[readOperand()];
                if (pos > 1) {
                    MenuScreen.setScrollText(pos, text);
                } else {
                    MenuScreen.setScrollText(pos, text);
                }
            }
            break;
            case 92: {
                int[] addX = new int[3];
                int[] addY = new int[3];
                int[] i1 = new int[3];
                // Twelve numeric operands, x, y and width and then three triples, come before the
                // string index.
                int x1 = readOperand();
                int y1 = readOperand();
                int width = readOperand();
                for (int i2 = 0; i2 < 3; i2++) {
                    addX[i2] = readOperand();
                    addY[i2] = readOperand();
                    i1[i2] = readOperand();
                }
                MenuScreen.drawTextBox(x1, y1, width, addX, addY, i1, strings[readOperand()]);
            }
            break;
            case 93:
                GameConfig.openMenu();
                break;
            case 94:
                GameConfig.showText(strings[readOperand()]);
                break;
            case 95: {
                int index = readOperand();
                int value = readOperand();
                // Operands: the party slot and then the value.
                GameConfig.party.party[index].setStarEssence(value);
            }
            break;
            case 96:
                readOperand();
                break;
            case 97:
                // The string is stored in GameConfig.titleText and passed on to the menu.
                MenuScreen.setTitleText(GameConfig.titleText = strings[readOperand()]);
                break;
            case 98:
                MenuScreen.enterMenu();
                // The scene drawn behind the craft menu is GameConfig.world's, not necessarily
                // this one.
                GameConfig.world.drawScene(GameConfig.graphics);
                MenuScreen.runCraftMenu();
                break;
            case 99:
                // Operands: a number and then a string index.
                MenuScreen.showListingDialog(readOperand(), strings[readOperand()]);
                break;
            case 100: {
                int index = readOperand();
                int actcap = readOperand();
                short maxcap = GameConfig.party.party[index].level;
                // The level only grows: level 12 and operand 15 add 3.
                if (actcap > maxcap) {
                    GameConfig.party.party[index].addGrowth(actcap - maxcap);
                }
            }
            break;
            default:
                break;
        }
    }

    // blink the screen: odd frames white (0), red (1) or black
    public final void flashScreen(com.a.a.d.h g, int frames, int colorMode) {
        // Uses 7 frames, as opcode 30 does: frames 1, 3 and 5 get the chosen colour and the other
        // four get 0. A mode other than 0 or 1 gives 0 on every frame; each frame is passed to g.e
        // over the view with the bars on top and held 60 ms.
        for (int i3 = 0; i3 < frames; i3++) {
            int color;
            if ((i3 & 1) != 0) {
                if (colorMode == 0) {
                    color = 16777215;
                } else if (colorMode == 1) {
                    color = 16711680;
                } else {
                    color = 0;
                }
            } else {
                color = 0;
            }
            g.setColor(color);
            g.e(0, 0, viewWidth, viewHeight);
            drawFadeBars(g);
            GameConfig.canvas.flush();
            GameConfig.sleep(60L);
        }
    }

    public final void drawScene(com.a.a.d.h g) {
        int i1 = 0;
        // Each draw also moves the camera, so blocking loops that redraw keep the camera easing
        // forward.
        updateCamera();
        visibleCount = 0;
        for (int i2 = 0; i2 < spriteCount; i2++) {
            Sprite sprite = sprites[i2];
            // Only sprites in play that are on screen enter the list.
            if (sprite != null && sprite.onScreen && sprite.inPlay) {
                drawList[visibleCount++] = sprite;
            }
        }
        drawCount = 0;
        for (int i2 = 0; i2 < visibleCount; i2++) {
            Sprite sprite = drawList[i2];
            if (sprite.onScreen && sprite.active) {
                int i3;
                // depth sort by y
                for (i3 = 0; i3 < drawCount && sortedSprites[i3].y < sprite.y; i3++) {}
                for (int i4 = drawCount; i4 > i3; i4--) {
                    sortedSprites[i4] = sortedSprites[i4 - 1];
                }
                sortedSprites[i3] = sprite;
                drawCount++;
            }
        }
        // The simple path draws all map layers once and lets drawLayer redraw the upper ones
        // through each sprite; the other path draws map layer by map layer and inserts each sprite
        // layer right after its map layer.
        if (map.simpleLayers) {
            map.drawLayers(g, 0, map.layerCount - 1);
            // With no sprite layers, sprites on layer 0 are still drawn.
            if (layerIndices.length == 0) {
                drawLayer(g, 0);
            }
            for (int i2 = 0; i2 < layerIndices.length; i2++) {
                drawLayer(g, i2);
            }
        } else {
            g.setColor(map.backgroundColor);
            g.e(0, 0, MainCanvas.SCREEN_WIDTH, MainCanvas.SCREEN_HEIGHT);
            for (int i2 = 0; i2 < map.layerCount; i2++) {
                map.drawTile(g, i2);
                for (int i3 = 0; i3 < layerIndices.length; i3++) {
                    // layerIndices[i3] is the map layer under sprite layer i3; [1, 3] draws sprite
                    // layer 0 after map layer 1 and sprite layer 1 after map layer 3.
                    if (layerIndices[i3] == i2) {
                        drawLayer(g, i3);
                    }
                }
            }
            if (layerIndices.length == 0) {
                drawLayer(g, 0);
            }
        }
        MainCanvas.saveClip(g, 0, 0, MainCanvas.SCREEN_WIDTH, MainCanvas.SCREEN_HEIGHT);
        if (sunImagePath != null) {
            // While a sun path is set, the three sun images are loaded and drawn at fixed offsets
            // on every frame.
            com.a.a.d.i mS = GameConfig.loadImage("/sunShine3.png");
            com.a.a.d.i mS2 = GameConfig.loadImage("/sunShine2.png");
            com.a.a.d.i mS3 = GameConfig.loadImage("/sunShine1.png");
            GameConfig.canvas.drawImage(mS, 0, 0, 0, 0);
            GameConfig.canvas.drawImage(mS2, 0, 13, -13, 0);
            GameConfig.canvas.drawImage(mS3, 0, 0, 35, 0);
        }
        // The buttons are drawn only outside track playback, while tracksDone is true.
        if (tracksDone && MenuScreen.findPendingStage() >= 0) {
            hintButton.x = 335;
            hintButton.y = 55;
            hintButton.setFrame(2, false);
            hintButton.draw(g);
            GameConfig.canvas.drawColoredCentered(g, "提示", 335, 72, MainCanvas.anchorTopCenter, 0XFFFFFF);
        }
        if (tracksDone) {
            skillButton.x = 25;
            skillButton.y = 55;
            skillButton.setFrame(PartyData.needsRefresh ? 0 : 1, false);
            skillButton.draw(g);
            GameConfig.canvas.drawColoredCentered(g, "技能", 25, 72, MainCanvas.anchorTopCenter, 0XFFFFFF);
        }
        if (showSpeedIcon) {
            MenuScreen.drawSpeedIcon();
        }
        if (showOverlay) {
            MenuScreen.drawScrollList();
        }
        // Effects come after the sprites and buttons, so effect bit 0 paints over everything drawn
        // so far except the fade bars drawn last.
        if (effectsActive) {
            if ((effectMask & 1) != 0) {
                g.setColor(0);
                g.e(0, 0, viewWidth, viewHeight);
            }
            if ((effectMask & 2) != 0) {
                // falling streaks
                Random r = new Random();
                if (!sparkInitialized) {
                    // Seeds the streaks 8 px apart in x and spread in y like the snow. Sizes come
                    // out from 5 to 15, speeds from 0 to 7 and kinds from -5 to 5.
                    initParticles();
                    for (; i1 < sparkTotal; i1++) {
                        particleX[i1] = i1 * 8;
                        particleY[i1] = r.nextInt() % 100 * viewHeight / 100 + cameraY;
                        particleSize[i1] = r.nextInt() % 6 + 10;
                        particleSpeed[i1] = Math.abs(r.nextInt() % 5 + 3);
                        particleKind[i1] = (byte) (r.nextInt() % 6);
                    }
                    sparkInitialized = true;
                } else {
                    g.setColor(15132390);
                    if (animateParticles && twinkleTimer <= 1) {
                        // The timer is rerolled here only once drawSnow has counted it down to 1
                        // or less.
                        twinkleTimer = r.nextInt() % 80 + 20;
                        twinkleDir = Math.abs(r.nextInt() % 5);
                    }
                    for (int i2 = 0; i2 < sparkTotal; i2++) {
                        if (animateParticles) {
                            // Kind 0 moves 3 px left and 5 px down per frame and every other kind
                            // moves 5 px left and 7 px down, then each is wrapped into the view as
                            // the snow is.
                            if (particleKind[i2] == 0) {
                                particleY[i2] += 5;
                                particleX[i2] -= 3;
                            } else {
                                particleY[i2] += 7;
                                particleX[i2] -= 5;
                            }
                            particleY[i2] = (particleY[i2] - cameraY + viewHeight) % viewHeight + cameraY;
                            particleX[i2] = (particleX[i2] - cameraX + viewWidth) % viewWidth + cameraX;
                            // t runs from -9 to 9; only 9 raises the speed, while -9 to 1 lower
                            // it. The result is kept from 0 to 5, with anything above 5 reset to
                            // 4.
                            int t = r.nextInt() % 10;
                            if (t > 8) {
                                particleSpeed[i2]++;
                            }
                            if (t < 2) {
                                particleSpeed[i2]--;
                            }
                            if (particleSpeed[i2] < 0) {
                                particleSpeed[i2] = 0;
                            }
                            if (particleSpeed[i2] > 5) {
                                particleSpeed[i2] = 4;
                            }
                        }
                        if (particleKind[i2] == 0) {
                            // For kind 0, the second point passed to g.c is 1 px left and 1 px
                            // down; for other kinds it is 7 px left and 13 px down.
                            g.c(particleX[i2] - cameraX, particleY[i2] - cameraY, particleX[i2] - cameraX - 1, particleY[i2] - cameraY + 1);
                        } else {
                            g.c(particleX[i2] - cameraX, particleY[i2] - cameraY, particleX[i2] - cameraX - 7, particleY[i2] - cameraY + 13);
                        }
                    }
                }
            }
            if ((effectMask & 4) != 0) {
                drawSnow(g);
            }
            if ((effectMask & 16) != 0) {
                MenuScreen.drawSparkles(g);
            }
        }
        // The bars are drawn last so they stay over every effect.
        drawFadeBars(g);
    }

    /**
     * FLAG_VARIABLE_BOUND sprites follow variables. params 0..2 are frame, variable index and
     * a string of values for the first check, and 3..5 the same for the second. The sprite is
     * active only when a check matches; when both match, the second frame wins. A negative
     * variable index turns that check off.
     */
    public final void updateSpriteStates() {
        for (int i1 = 0; i1 < spriteCount; i1++) {
            if ((sprites[i1].flags & Sprite.FLAG_VARIABLE_BOUND) != 0) {
                Sprite sprite = sprites[i1];
                short s1 = sprite.params[0];
                short s2 = sprite.params[1];
                // params[2] and params[5] index strings even when their check is off, so both must
                // be valid string indexes.
                String s3 = strings[sprite.params[2]];
                short s4 = sprite.params[3];
                short s5 = sprite.params[4];
                String s6 = strings[sprite.params[5]];
                boolean z;
                l1: {
                    if (s2 >= 0) {
                        int[] spl = GameUtils.parseIntList(s3);
                        for (int i2 = 0; i2 < spl.length; i2++) {
                            if (GameConfig.variables[s2] == spl[i2]) {
                                sprite.setFrame(s1, true);
                                z = true;
                                break l1;
                            }
                        }
                    }
                    z = false;
                }
                // The second check runs even after the first one matched, so setFrame may be
                // called twice and the second frame stays.
                if (s5 >= 0) {
                    int[] spl = GameUtils.parseIntList(s6);
                    for (int i2 = 0; i2 < spl.length; i2++) {
                        if (GameConfig.variables[s5] == spl[i2]) {
                            sprite.setFrame(s4, true);
                            z = true;
                            break;
                        }
                    }
                }
                sprite.active = z;
            }
        }
    }

    public final void redrawIfNeeded() {
        // Redraws only while MenuScreen.soundOn is true and after both the map and the animations
        // exist.
        if (MenuScreen.soundOn && map != null && tileSets != null) {
            drawScene(GameConfig.graphics);
        }
    }

    public final void updateSprites() {
        // Used by the blocking opcodes 17 and 18 in place of the main loop: it updates the map and
        // advances animations, but never calls update or think.
        if (map != null) {
            map.update();
        }
        // Runs from the last sprite down and steps only those in play.
        for (int i1 = spriteCount - 1; i1 >= 0; i1--) {
            Sprite sprite = sprites[i1];
            if (sprite.inPlay) {
                sprite.advanceAnimation();
            }
        }
    }

    // link party members' sprites into a follow chain behind the leader
    public final void restoreCompanions() {
        // Walks the party in order. Member 0's sprite becomes the hero and the focus with no
        // follow target, and each later member follows the previous member that had a sprite;
        // party types 2, 0, 1 make companions[2] the hero, 0 follow 2 and 1 follow 0.
        int i1 = 0;
        short[] ss = new short[GameConfig.party.partySize];
        for (int i2 = 0; i2 < ss.length; i2++) {
            ss[i2] = GameConfig.party.party[i2].typeId;
        }
        Sprite sprite = null;
        for (; i1 < ss.length; i1++) {
            // A member without a companion sprite is skipped, so the next one follows the member
            // before it.
            if (companions[ss[i1]] != null) {
                if (i1 == 0) {
                    heroSprite = companions[ss[i1]];
                    heroSprite.followTarget = null;
                    focusSprite = heroSprite;
                    sprite = heroSprite;
                } else {
                    companions[ss[i1]].followSprite(sprite);
                    sprite = companions[ss[i1]];
                }
                // Every linked sprite is put into play, which also keeps findSprite from handing
                // it out.
                sprite.inPlay = true;
            }
        }
    }

    public final void run() {
        // Setup order: images and sprites first, then party refresh, event 0, one drawn frame,
        // music track 0, event 1 and opcode 71 to show the stage name; the loop then runs one 80
        // ms frame per pass until running is false.
        int i1 = 0;
        prepareTileSets();
        GameConfig.party.resetMembers();
        skillButton.setFrame(PartyData.needsRefresh ? 0 : 1, false);
        runEvent(0);
        MainCanvas cc = GameConfig.canvas;
        drawScene(cc.getGraphics());
        cc.flush();
        GameUtils.playTrack(0, true);
        runEvent(1);
        cc = GameConfig.canvas;
        com.a.a.d.h g = cc.getGraphics();
        runOpcode(71);
        while (running) {
            long nextT = System.currentTimeMillis() + 80L;
            // Key edges are taken once at the start of the frame, so every test below sees the
            // same input.
            MainCanvas.updateKeyEdges();
            if (map != null) {
                map.update();
            }

            // The left soft key opens the options menu and the right one the main menu; input is
            // cleared after either.
            if (MainCanvas.isKeyPressed(MainCanvas.KEY_SOFT_LEFT)) {
                MenuScreen.resetMenuCursor();
                MenuScreen.scrollStateReset(MainCanvas.SCREEN_WIDTH - MenuScreen.LEFT);
                MenuScreen.runOptionsMenu(GameConfig.graphics);
                GameConfig.canvas.pushLayout();
                MainCanvas.clearInputState();
            } else if (MainCanvas.isKeyPressed(MainCanvas.KEY_SOFT_RIGHT)) {
                MenuScreen.runMainMenu();
                GameConfig.canvas.pushLayout();
                MainCanvas.clearInputState();
            }
            // Event 8 fires on any key and event 3 on every frame, both before sprites move, so
            // their scripts act within the same frame.
            if (MainCanvas.isAnyKeyPressed()) {
                runEvent(8);
            }

            runEvent(3);

            // Sprites run from last to first, and only those in play: update, then think, then one
            // animation step.
            for (int i2 = spriteCount - 1; i2 >= 0; i2--) {
                Sprite sprite = sprites[i2];
                if (sprite.inPlay) {
                    sprite.update();
                    sprite.think();
                    sprite.advanceAnimation();
                }
            }
            drawScene(g);

            // Titles and the level name appear only when neither effect bit 0 nor the bars are
            // showing.
            if ((effectMask & 1) == 0 && fadeHeight <= 0) {
                if (pendingTextIndex >= 0) {
                    MenuScreen.drawTitle(g, strings[pendingTextIndex], 32);
                    pendingTextIndex = -1;
                    showName = false;
                }
                if (showName) {
                    // fade the level name in and out
                    String nameText = name;
                    // The title's third argument ramps from 0 to 32 over frames 0 to 16, holds 32
                    // until frame 33 and falls back toward 0 until frame 50, after which the name
                    // is hidden; frame 40 passes 20.
                    if (nameTimer < 17) {
                        MenuScreen.drawTitle(g, nameText, nameTimer * 2);
                    } else if (nameTimer > 33) {
                        MenuScreen.drawTitle(g, nameText, (50 - nameTimer) * 2);
                    } else {
                        MenuScreen.drawTitle(g, nameText, 32);
                    }
                    nameTimer++;
                    if (nameTimer > 50) {
                        showName = false;
                        nameTimer = 0;
                    }
                }
            }

            // The arrows are drawn only outside playback and while effect bit 0 is clear.
            if (tracksDone && (effectMask & 1) == 0) {
                MainCanvas mK = MainCanvas.instance;
                mK.drawImageRegion(arrowImage, 0, 0, 30, 15, 0, 0, 345, 0);
                mK.drawImageRegion(arrowImage, 0, 15, 30, 15, 0, 330, 345, 0);
                if (GameConfig.dialogText != null && GameConfig.dialogText.length() > 0) {
                    mK.drawImageRegion(arrowImage, 0, 30, 30, 15, 0, 0, 0, 0);
                }
                mK.drawImageRegion(arrowImage, 0, 45, 30, 15, 0, 330, 0, 0);
            }

            // Keys are released at the end of every frame, so a press is seen by only one frame.
            MainCanvas.releaseKeys();
            cc.flush();
            // Yields until 80 ms after the frame start; a slow frame simply runs over, and the
            // next one is not shortened to catch up.
            while (nextT > System.currentTimeMillis()) {
                Thread.yield();
            }
            // tick advances after the frame, so scripts in the next frame read the new count.
            tick++;
        }
        // Event 2 runs while all level data still exists.
        runEvent(2);

        // release level data
        if (map != null) {
            map.release();
            map = null;
        }
        tileSetIds = null;
        layerIndices = null;
        MenuScreen.drawLoading(0);
        if (strings != null) {
            for (int i2 = 0; i2 < strings.length; i2++) {
                strings[i2] = null;
            }
            strings = null;
        }
        if (tileSets != null) {
            for (int i2 = 0; i2 < tileSets.length; i2++) {
                if (tileSets[i2] != null) {
                    tileSets[i2].release();
                }
                tileSets[i2] = null;
            }
            tileSets = null;
        }
        MenuScreen.drawLoading(2);
        if (sprites != null) {
            for (int i2 = 0; i2 < sprites.length; i2++) {
                if (sprites[i2] != null) {
                    sprites[i2].release();
                }
                sprites[i2] = null;
            }
            sprites = null;
        }
        if (drawList != null) {
            for (int i2 = 0; i2 < drawList.length; i2++) {
                if (drawList[i2] != null) {
                    drawList[i2].release();
                }
                drawList[i2] = null;
            }
            drawList = null;
        }
        if (sortedSprites != null) {
            for (int i2 = 0; i2 < sortedSprites.length; i2++) {
                if (sortedSprites[i2] != null) {
                    sortedSprites[i2].release();
                }
                sortedSprites[i2] = null;
            }
            sortedSprites = null;
        }
        if (effectSprites != null) {
            for (int i2 = 0; i2 < effectSprites.length; i2++) {
                if (effectSprites[i2] != null) {
                    effectSprites[i2].release();
                }
                effectSprites[i2] = null;
            }
            effectSprites = null;
        }
        MenuScreen.drawLoading(6);
        if (scriptRoutes != null) {
            for (int i2 = 0; i2 < scriptRoutes.length; i2++) {
                if (scriptRoutes[i2] != null) {
                    for (int i3 = 0; i3 < scriptRoutes[i2].length; i3++) {
                        scriptRoutes[i2][i3] = null;
                    }
                    scriptRoutes[i2] = null;
                }
            }
            scriptRoutes = null;
        }
        if (activeTracks != null) {
            for (int i2 = 0; i2 < activeTracks.length; i2++) {
                activeTracks[i2] = null;
            }
            activeTracks = null;
        }
        if (trackData != null) {
            for (int i2 = 0; i2 < trackData.length; i2++) {
                trackData[i2] = null;
            }
        }
        MenuScreen.drawLoading(10);
        if (eventTriggers != null) {
            for (int i2 = 0; i2 < eventTriggers.length; i2++) {
                eventTriggers[i2] = null;
            }
            eventTriggers = null;
        }
        if (eventScripts != null) {
            for (int i2 = 0; i2 < eventScripts.length; i2++) {
                eventScripts[i2] = null;
            }
            eventScripts = null;
        }
        scriptCode = null;
        if (routeStack != null) {
            for (int i2 = 0; i2 < routeStack.length; i2++) {
                routeStack[i2] = null;
            }
            routeStack = null;
        }
        posStack = null;
        heroSprite = null;
        for (; i1 < companions.length; i1++) {
            companions[i1] = null;
        }
        // With companions and routeStack null, this scene cannot run again; a new one comes from
        // createScene.
        companions = null;
    }
}
