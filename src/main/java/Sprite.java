/*
 * Models one map object: its position, velocity, hit and attack boxes, a frame-table animation,
 * and a set of flag bits that pick its behaviour. A sprite is filled by readFrom and prepared by
 * initOnSpawn. After that it is driven each tick by think and by update. think reads keys for the
 * hero, or runs contact, enemy, chest, exit and wandering logic for other sprites. update applies
 * the velocity, or follows a target through a two-slot trail. draw(h) renders the current image
 * with an optional fade overlay and speech bubble and then advances the animation, while
 * drawLayerTiles and drawMapObject repaint map tiles and objects that should cover the sprite.
 * Sprites share state through the GameScene in world (hero, marker, companions, and the value
 * slots passed to runEvent), through static GameConfig data such as chestFlags, party and
 * variables, and through the static mode and nextChestIndex.
 */
import java.io.DataInputStream;
import java.io.IOException;

import com.a.a.d.h;

/**
 * Most instance methods dereference world, so a sprite built with the no-argument or path
 * constructor needs world assigned before think, update, initOnSpawn or the tile methods run.
 */
public final class Sprite {
	/**
	 * Bits 6 and 7 mirror removeAtEnd and screenFixed, which are setFlag indices 6 and 7. From bit
	 * 11 up, a flag selects one branch of think's else-if chain, tested in the order enemy,
	 * pickup, chest, sign, save point, pressure plate, exit, locked exit, teleporter, wanderer. A
	 * sprite carrying several of these bits only gets the first matching branch.
	 */
	public static final int FLAG_REMOVE_AT_END = 64;
	public static final int FLAG_SCREEN_FIXED = 128;
	/**
	 * Enables the sprite-to-sprite contact events 6 and 7 in fireContactEvents, which need the bit
	 * on both sprites, and event 9 when an animation row finishes.
	 */
	public static final int FLAG_SPRITE_EVENTS = 256;
	public static final int MASK_512 = 512;
	/**
	 * Bit 10 (1024) is the one update tests through hasFlag(10): while it is set, the sprite moves
	 * toward targetX and targetY, and the bit clears itself on arrival.
	 */
	public static final int MASK_1024 = 1024;
	public static final int FLAG_ENEMY = 2048;
	public static final int FLAG_CHEST = 4096;
	public static final int FLAG_SIGN = 8192;
	public static final int FLAG_MARKER = 16384;
	public static final int FLAG_SAVE_POINT = 32768;
	public static final int FLAG_PRESSURE_PLATE = 65536;
	public static final int FLAG_PICKUP = 131072;
	public static final int FLAG_VARIABLE_BOUND = 262144;
	public static final int FLAG_EXIT = 524288;
	public static final int FLAG_LOCKED_EXIT = 1048576;
	public static final int FLAG_TELEPORTER = 2097152;
	public static final int FLAG_WANDERER = 4194304;

	public static final int SIDE_NONE = 0;
	public static final int SIDE_UP = 1;

	public static final int SIDE_DOWN = 2;

	public static final int KIND_IDLE = 0;
	public static final int KIND_RIGHT = 1;
	public static final int KIND_LEFT = 2;
	public static final int KIND_UP = 3;

	public static final int STATE_ACTIVE = 2;
	public static final int STATE_NONE = 0;

	public static final int DIR_RIGHT = 0;

	public static final int DIR_LEFT = 1;

	public static final int DIR_UP = 2;

	public static final int DIR_DOWN = 3;

	public static final int DIR_UP_RIGHT = 4;
	public static final int DIR_UP_LEFT = 5;
	public static final int DIR_DOWN_LEFT = 6;
	public static final int DIR_DOWN_RIGHT = 7;
	public static final int DIR_STILL = 8;

	public static final int ANIM_WALK = 4;
	public static final int ANIM_ATTACK = 5;
	public static final int ANIM_HURT = 6;
	public static final int ANIM_DIE = 2;
	/**
	 * Number of think ticks an inactive enemy waits, counted in idleTimer, before it may become
	 * active again when params[0] is 0.
	 */
	private static final int MAX_TIMER = 300;
	public static final int FRAME_A = 9;
	public static final int FRAME_B = 10;
	public static final int FRAME_C = 11;
	public static final int FRAME_D = 8;
	public static final int FRAME_E = 9;
	public static final int FRAME_F = 10;
	public static final int FRAME_G = 11;
	public static final int FLAG_FLIP_X = 1;
	private static final int BIT_ONE = 1 << 0;
	private static final int FLAG_FLIP_Y = 1 << 1;
	private static final int FLAG_IN_PLAY = 1 << 2;
	private static final int FLAG_VISIBLE = 1 << 3;
	public static final int MASK_8 = 8;
	/**
	 * Bit 5: initOnSpawn registers the sprite in world.companions[params[0]] and gives it speed 8
	 * and a fixed hit box.
	 */
	public static final int FLAG_COMPANION = 32;
	/**
	 * Shared overlay animation drawn on top of any sprite whose fadeTimer is 0 or more, showing
	 * frame fadeTimer / 2.
	 */
	public static Sprite FADE_OVERLAY = new Sprite("baozha", 0, true);
	/**
	 * Shared by every sprite. update switches follower behaviour on it: 0 trails the target, 1
	 * trails and forces active, 2 parks on the target. The hero's 9 key toggles between 0 and 2.
	 */
	public static int mode = 0;
	public static boolean debugEnabled = false;
	/**
	 * Incremented once per chest spawned; each chest keeps the value it saw as its own number in
	 * trailHead.
	 */
	public static int nextChestIndex = 0;
	/**
	 * Layer the hero moves to when entering mode 2.
	 */
	public static int topLayer = 2;
	/**
	 * World position of the sprite origin; box offsets and animation bounds are added to it.
	 */
	public int x;
	public int y;
	/**
	 * Position before the last velocity step in update; the corner slides use |x - prevX| or |y -
	 * prevY| to work out how much of speed is left.
	 */
	public int prevX;
	public int prevY;
	/**
	 * Destination used while bit 10 is set; update snaps onto it when within one step.
	 */
	public int targetX;
	public int targetY;
	/**
	 * Pixels per tick. Hero key movement uses it; enemies switch between 2 on patrol and 6 while
	 * chasing; companions get 8 from initOnSpawn.
	 */
	public int speed;
	public int velX;
	public int velY;
	/**
	 * Patrol bounds set by initPatrol; think clamps a non-chasing enemy into them, and along the
	 * patrol axis the min and max differ.
	 */
	private int minX;
	private int minY;
	/**
	 * Reported in valueSlot2, next to spriteType in valueSlot1 and frameIndex in valueSlot3,
	 * whenever this sprite raises an event.
	 */
	public short spriteIndex;
	public short spriteType;
	public boolean flipX;
	public boolean flipY;
	public boolean removeAtEnd;
	/**
	 * Filled from params[2] to params[9] as four (x, y) pairs just before an enemy starts a
	 * battle.
	 */
	short[][] patrolPoints;

	private int maxX;
	private int maxY;
	/**
	 * Current animation row of sprite.frames, not a single image; setFrame wraps it into range.
	 */
	public int frameIndex;
	public int prevFrameIndex;
	/**
	 * Position inside the current row; each entry packs a duration in its upper six bits and an
	 * image id in its low ten bits.
	 */
	public int frameTick;
	/**
	 * Image id actually drawn, taken from the low ten bits of the current row entry.
	 */
	public int frameId;
	/**
	 * Ticks spent on the current entry, compared against its duration in advanceAnimation.
	 */
	public int frameTimer;
	public boolean frameDone;
	/**
	 * Draw layer. checkTerrain returns false at once when it is 0; the hero gets topLayer in mode
	 * 2 and 1 on leaving it.
	 */
	public int layer;
	/**
	 * Ground level, (tile - 4) * 2 for collision tiles 4 to 7, so 0, 2, 4 or 6. The value 8 marks
	 * the hero in mode 2 and skips tile collision entirely. collidesWith and collidesWithBody
	 * compare it when asked to require the same level.
	 */
	public int tileType;
	public int flags;
	/**
	 * Whether the animation row restarts after its last entry, or holds there.
	 */
	public boolean looping = true;
	/**
	 * For enemies, false means idle and unable to start a battle. For followers, update uses it as
	 * a one-shot latch. setVisible writes it.
	 */
	public boolean active = true;
	/**
	 * Recomputed by update from the view or camera rectangle.
	 */
	public boolean onScreen = true;
	public boolean screenFixed = false;

	/**
	 * Left, top, right and bottom offsets from (x, y); readFrom converts the stored offset and
	 * size into these two corners. The empty default keeps length-based reads from throwing before
	 * loading.
	 */
	public short[] hitBox = new short[0];
	/**
	 * Same corner layout as hitBox. Tested against other sprites' hit boxes, it serves as event
	 * 5's body area and as an enemy's detection zone.
	 */
	public short[] attackBox = new short[0];
	/**
	 * Per-behaviour settings whose meaning depends on the flag branch in think; getParam returns
	 * -1 past the end.
	 */
	public short[] params = new short[0];
	/**
	 * -1 means no fade. draw decrements it once per call until it reaches -1.
	 */
	public int fadeTimer = -1;
	/**
	 * When set, update moves this sprite through the trail instead of applying velocity.
	 */
	public Sprite followTarget = null;

	/**
	 * Two snapshots of the followed sprite, each holding x, y, layer, tileType, frameIndex % 8 and
	 * looping as 0 or 1.
	 */
	public int[][] trail = null;

	/**
	 * Ring indices and fill count for trail. For chests, trailHead instead holds the chest number
	 * assigned in initOnSpawn.
	 */
	private int trailHead = 0;
	private int trailTail = 0;
	private int trailCount = 0;
	/**
	 * Ticks an inactive enemy has waited; reset to 0 only when a battle starts.
	 */
	private int idleTimer = 0;
	/**
	 * Enemy state: true while the hero is inside the attack box. Entering it scales the box by 3/2
	 * and leaving it scales the box back by 2/3.
	 */
	public boolean chasing = true;
	/**
	 * Patrol axis chosen at random by initPatrol.
	 */
	public boolean horizontalPatrol = true;
	/**
	 * Centre of a wanderer's square roaming area, recorded at spawn.
	 */
	int spawnX = 0;
	int spawnY = 0;
	public final int stepSize;
	/**
	 * Wander direction: 0 up, 1 down, 2 left, 3 right, matching the switch in think.
	 */
	public byte moveDir;
	/**
	 * Random distance budget; once walkSteps reaches it, the wanderer turns.
	 */
	public int walkBudget;
	public int walkSteps;
	/**
	 * True while the hero overlaps a wanderer; the label and bubble are drawn and the wandering
	 * runs only while it is false.
	 */
	public boolean triggered;
	/**
	 * Counts calls to turnRandomly; a new direction is chosen only once it passes 20.
	 */
	public byte wanderTimer;
	/**
	 * Prefix of the wanderer's bubble string revealed so far; null hides the bubble.
	 */
	public String dialogText;
	public int dialogTimer;
	public int dialogCharIndex;
	/**
	 * Frame table and bounds. copy() shares the same object rather than cloning it.
	 */
	public SpriteAnimation sprite;
	/**
	 * Whether the sprite takes part in play; setActive writes it and may raise event 11.
	 */
	public boolean inPlay;
	/**
	 * Scene holding the hero, marker, companions, map and event runner that most methods use.
	 */
	public GameScene world;

	/**
	 * Leaves world null; copy() assigns it after construction.
	 */
	public Sprite() {
		stepSize = 4;
		moveDir = 0;
		walkBudget = 0;
		walkSteps = 0;
		triggered = true;
		wanderTimer = 0;
		dialogText = null;
		dialogTimer = -1;
		dialogCharIndex = 0;
	}

	/**
	 * index and flag are not read; the animation is always loaded with 0 and true. Any exception
	 * is discarded and sprite stays null.
	 */
	public Sprite(String path, int index, boolean flag) {
		stepSize = 4;
		moveDir = 0;
		walkBudget = 0;
		walkSteps = 0;
		triggered = true;
		wanderTimer = 0;
		dialogText = null;
		dialogTimer = -1;
		dialogCharIndex = 0;
		try {
			sprite = new SpriteAnimation(path, 0, true);
		} catch (Exception ex) {
		}
		// Starts out of play and hidden, which is how FADE_OVERLAY is built.
		inPlay = false;
		active = false;
	}

	/**
	 * Binds the scene; the sprite still needs readFrom and initOnSpawn before use.
	 */
	public Sprite(GameScene gameScene) {
		stepSize = 4;
		moveDir = 0;
		walkBudget = 0;
		walkSteps = 0;
		triggered = true;
		wanderTimer = 0;
		dialogText = null;
		dialogTimer = -1;
		dialogCharIndex = 0;
		world = gameScene;
	}

	/**
	 * Runs each tick while the hero overlaps a closed chest (frame 0). On a fire press it checks
	 * an optional key, opens the chest, records the saved bit, and grants up to three rewards
	 * listed in params.
	 */
	private void openTreasure() {
		if (this.collidesWith(world.heroSprite, true) && frameIndex == 0) {
			world.heroSprite.openDialog(0);
			if (params != null && params.length > 4
					&& MainCanvas.isKeyPressed(MainCanvas.KEY_FIRE)) {
				MenuScreen.needRefresh = true;
				// a chest may require a key item to open
				if (params[8] != 0 && params[9] > 0) {
					// params[9] is 1-based here: 2 reads keyItemIds[1].
					int itemId = GameConfig.keyItemIds[params[9] - 1];
					Item item = ResourceTable.buildItem(1, itemId);
					// A missing key shows a message and returns before the frame or saved bit
					// changes, so the chest stays closed and the check repeats on the next press.
					if (GameConfig.party.getOwnedCount(1, itemId) <= 0) {
						MenuScreen.showPanel(GameConfig.graphics,
								"开启宝箱需要#1" + item.name + "#0", 20);
						return;
					}
					MenuScreen.showPanel(GameConfig.graphics, "使用#1"
							+ item.name + "#0打开宝箱", 20);
				}
				// Frame 1 is the open chest; it also stops further calls, since the caller
				// requires frame 0.
				setFrame(1, false);
				// Marks chest number trailHead as opened; chest 3 sets the bit of value 8. Java
				// takes shift counts modulo 32, so chest numbers past 31 land on low bits again.
				GameConfig.chestFlags[GameConfig.level] |= 1 << trailHead;
				StringBuffer message = new StringBuffer();
				message.append("获得：");
				// Three (kind, value) pairs at params[0..5]: kind 2 is equipment, kind 3 an item,
				// kind 1 gold when the value is positive; other kinds add nothing.
				for (int i = 0; i < 3; ++i) {
					if (params[i * 2] == 2) {
						message.append("|");
						GameConfig.party.addEquip(params[i * 2 + 1], 1);
						message.append(ResourceTable.group0Strings[params[i * 2 + 1]][0]);
					} else if (params[i * 2] == 3) {
						message.append("|");
						GameConfig.party.addItem(params[i * 2 + 1], 1);
						message.append(ResourceTable.group1Strings[params[i * 2 + 1]][0]);
					} else if (params[i * 2] == 1 && params[i * 2 + 1] > 0) {
						message.append("|");
						GameConfig.party.addGold(params[i * 2 + 1]);
						message.append("金钱：");
						message.append(params[i * 2 + 1]);
					}
				}
				MenuScreen.showPanel(GameConfig.graphics, message.toString(), -1);
				GameConfig.chestsOpened++;
			}
		}

	}

	/**
	 * Called after update has moved the sprite. It takes the tile rectangle under the hit box,
	 * picks the ground level, pushes the box out of blocking tiles along its velocity, and then
	 * tries one corner slide. tileType 8 skips everything.
	 */
	private void resolveTileCollision() {
		if (tileType != 8) {
			// Absolute pixel edges. With tileW 16, a left edge of 32 is column 2. Clamping keeps
			// the scan on the map even when the box sticks out.
			int left = x + hitBox[0];
			int right = x + hitBox[2];
			int top = y + hitBox[1];
			int bottom = y + hitBox[3];
			int leftCol = left / world.map.tileW;
			int topRow = top / world.map.tileH;
			int rightCol = right / world.map.tileW;
			int bottomRow = bottom / world.map.tileH;
			int startCol = GameUtils.clamp(leftCol, 0, world.map.mapTileW - 1);
			int endCol = GameUtils.clamp(rightCol, 0, world.map.mapTileW - 1);
			int startRow = GameUtils.clamp(topRow, 0, world.map.mapTileH - 1);
			int endRow = GameUtils.clamp(bottomRow, 0, world.map.mapTileH - 1);

			// tiles 4..7 set the ground level the sprite stands on
		search:
			for (int col = startCol; col <= endCol; ++col) {
				for (int row = startRow; row <= endRow; ++row) {
					// Collision tiles are stored row by row, mapTileW per row.
					byte tile = world.map.collision.tiles[world.map.mapTileW * row + col];
					if (tile >= 4 && tile < 8) {
						// Subtraction binds tighter than the shift, so tile 5 gives (5 - 4) << 1 =
						// 2. The first such tile found, scanning column by column, wins.
						tileType = tile - 4 << 1;
						break search;
					}
				}
			}

			// blocked sides: 1 top, 2 bottom, 4 left, 8 right
			int blocked = 0;

			// Pushes happen only on the edge column or row the velocity points into; blocked
			// records 1 top, 2 bottom, 4 left, 8 right.
			for (int col = startCol; col <= endCol; ++col) {
				for (int row = startRow; row <= endRow; ++row) {
					byte tile = world.map.collision.tiles[world.map.mapTileW * row + col];
					// Tile 0 blocks at every level; 9 blocks only at ground level 0 and 8 only at
					// level 2, so those two act as one-level walls.
					if (tile == 0 || tileType == 0 && tile == 9 || tileType == 2
							&& tile == 8) {
						// With tileW 16 and hitBox[0] -8, a wall in column 2 while moving left
						// sets x to 3 * 16 + 8 = 56, putting the left edge on pixel 48, the first
						// of column 3.
						if (col == startCol && velX < 0) {
							x = (col + 1) * world.map.tileW - hitBox[0];
							blocked |= 4;
						}
						// With hitBox[2] 7, a wall in column 5 sets x to 80 - 7 - 1 = 72, so the
						// right edge is pixel 79, the last of column 4.
						if (col == endCol && velX > 0) {
							x = world.map.tileW * col - hitBox[2] - 1;
							blocked |= 8;
						}
						if (row == startRow && velY < 0) {
							y = (row + 1) * world.map.tileH - hitBox[1];
							blocked |= 1;
						}
						if (row == endRow && velY > 0) {
							y = world.map.tileH * row - hitBox[3] - 1;
							blocked |= 2;
						}
					}
				}
			}

			// slide around a blocking corner when the neighbouring tile is free
			if ((blocked & 4) != 0) {
				// Blocked sideways: if the top corner tile is free (-1) or passable at this level,
				// the sprite slides up; otherwise it checks the bottom corner.
				byte first = world.map.collision.tiles[world.map.mapTileW * startRow + startCol];
				if (first == -1 || tileType == 0 && first == 8
						|| tileType == 2 && first == 9) {
					// The slide uses the speed not spent horizontally: speed 8 with a 3-pixel
					// horizontal move leaves 5.
					y -= speed - Math.abs(x - prevX);
					// The upward slide stops once the bottom edge sits on the last pixel row of
					// startRow.
					y = Math.max((startRow + 1) * world.map.tileH - hitBox[3] - 1, y);
					return;
				}

				byte second = world.map.collision.tiles[world.map.mapTileW * endRow + startCol];
				if (second == -1 || tileType == 0 && second == 8
						|| tileType == 2 && second == 9) {
					y += speed - Math.abs(x - prevX);
					// The downward slide stops once the top edge is at endRow * tileH + 1.
					y = Math.min(world.map.tileH * endRow - hitBox[1] + 1, y);
					return;
				}
			}

			// Same corner test for a wall on the right, using the right edge column.
			if ((blocked & 8) != 0) {
				byte first = world.map.collision.tiles[world.map.mapTileW * startRow + endCol];
				if (first == -1 || tileType == 0 && first == 8
						|| tileType == 2 && first == 9) {
					y -= speed - Math.abs(x - prevX);
					y = Math.max((startRow + 1) * world.map.tileH - hitBox[3] - 1, y);
					return;
				}

				byte second = world.map.collision.tiles[world.map.mapTileW * endRow + endCol];
				if (second == -1 || tileType == 0 && second == 8
						|| tileType == 2 && second == 9) {
					y += speed - Math.abs(x - prevX);
					y = Math.min(world.map.tileH * endRow - hitBox[1] + 1, y);
					return;
				}
			}

			// Blocked vertically: a free left corner slides the sprite left, otherwise a free
			// right corner slides it right, using the speed not spent vertically.
			if ((blocked & 1) != 0) {
				byte first = world.map.collision.tiles[world.map.mapTileW * startRow + startCol];
				if (first == -1 || tileType == 0 && first == 8
						|| tileType == 2 && first == 9) {
					x -= speed - Math.abs(y - prevY);
					// The left slide stops once the right edge reaches the last pixel of startCol.
					x = Math.max(x, (startCol + 1) * world.map.tileW - hitBox[2] - 1);
					return;
				}

				byte second = world.map.collision.tiles[startRow * world.map.mapTileW + endCol];
				if (second == -1 || tileType == 0 && second == 8
						|| tileType == 2 && second == 9) {
					x += speed - Math.abs(y - prevY);
					// The right slide stops once the left edge is at endCol * tileW + 1.
					x = Math.min(x, world.map.tileW * endCol - hitBox[0] + 1);
					return;
				}
			}

			// Blocked below, with the tests inverted: a free bottom-left corner slides left;
			// otherwise a free bottom-right corner slides right; both blocked means no slide.
			if ((blocked & 2) != 0) {
				byte first = world.map.collision.tiles[world.map.mapTileW * endRow + startCol];
				if (first != -1 && (tileType != 0 || first != 8)
						&& (tileType != 2 || first != 9)) {
					byte second = world.map.collision.tiles[world.map.mapTileW * endRow + endCol];
					if (second != -1 && (tileType != 0 || second != 8)
							&& (tileType != 2 || second != 9)) {
						return;
					}
					x += speed - Math.abs(y - prevY);
					x = Math.min(x, world.map.tileW * endCol - hitBox[0] + 1);
					return;
				}

				x -= speed - Math.abs(y - prevY);
				x = Math.max(x, (startCol + 1) * world.map.tileW - hitBox[2] - 1);
			}
		}

	}

	/**
	 * Hit box against hit box. With bBoxOnly false, the sprites must also share tileType. A null
	 * other sprite gives false.
	 */
	private boolean collidesWith(Sprite otherSprite, boolean
	 bBoxOnly) {
		boolean ret;
		if (otherSprite == null) {
			ret = false;
		} else {
			ret = GameUtils.rectsOverlap(x + hitBox[0], y
					+ hitBox[1], x + hitBox[2], y + hitBox[3],
					otherSprite.x + otherSprite.hitBox[0],
					otherSprite.y + otherSprite.hitBox[1],
					otherSprite.x + otherSprite.hitBox[2],
					otherSprite.y + otherSprite.hitBox[3]);
			if (!bBoxOnly) {
				if (tileType == otherSprite.tileType && ret) {
					ret = true;
				} else {
					ret = false;
				}
			}
		}
		return ret;
		
	}
	/**
	 * This sprite's attack box against the other's hit box, with the same tileType rule as
	 * collidesWith.
	 */
	private boolean collidesWithBody(Sprite otherSprite, boolean bCenterOnly) {
		boolean ret;
		if (otherSprite == null) {
			ret = false;
		} else {
			ret = GameUtils.rectsOverlap(x + attackBox[0], y
					+ attackBox[1], x + attackBox[2], y + attackBox[3],
					otherSprite.x + otherSprite.hitBox[0],
					otherSprite.y + otherSprite.hitBox[1],
					otherSprite.x + otherSprite.hitBox[2],
					otherSprite.y + otherSprite.hitBox[3]);
			if (!bCenterOnly) {
				if (tileType == otherSprite.tileType && ret) {
					ret = true;
				} else {
					ret = false;
				}
			}
		}
		return ret;
	}

	/**
	 * This places world.marker 40 pixels above this sprite, but only while it is not already in
	 * play. initOnSpawn gives it removeAtEnd, so advanceAnimation takes it out of play after one pass and the
	 * next call can place it again. world.marker must have been set by a FLAG_MARKER sprite.
	 */
	private void openDialog(int index) {
		if (!world.marker.inPlay) {
			world.marker.setFrame(index, true);
			world.marker.inPlay = true;
			world.marker.active = true;
			world.marker.looping = true;
			world.marker.x = x;
			world.marker.y = y - 40;
		}
	}

	/**
	 * Places the follower at the target's state from two recorded steps earlier. After
	 * followSprite, slot 0 holds the start and the first call fills slot 1. From then on, each
	 * call moves the follower to the tail slot and overwrites that slot with the target's current
	 * state.
	 */
	private void stepTrail() {
		if (trailCount < 2) {
			// With two slots the head simply alternates 0, 1, 0.
			trailHead = (trailHead + 1) % 2;
			trail[trailHead][0] = followTarget.x;
			trail[trailHead][1] = followTarget.y;
			trail[trailHead][2] = followTarget.layer;
			trail[trailHead][3] = followTarget.tileType;
			trail[trailHead][4] = followTarget.frameIndex % 8;
			trail[trailHead][5] = !followTarget.looping ? 0 : 1;
			++trailCount;
		} else {
			// Copies position, level, animation row and looping from the oldest snapshot, then
			// reapplies the row through setFrame.
			x = trail[trailTail][0];
			y = trail[trailTail][1];
			layer = trail[trailTail][2];
			tileType = trail[trailTail][3];
			frameIndex = trail[trailTail][4];
			looping = trail[trailTail][5] == 1;
			setFrame(frameIndex, false);
			velX = followTarget.velX;
			velY = followTarget.velY;
			// While the target stands still, the buffer is left alone, so the follower holds its
			// lagging spot instead of walking onto the target.
			if (followTarget.velX == 0 && followTarget.velY == 0) {
				velX = 0;
				velY = 0;
			} else {
				trailHead = trailTail;
				trail[trailHead][0] = followTarget.x;
				trail[trailHead][1] = followTarget.y;
				trail[trailHead][2] = followTarget.layer;
				trail[trailHead][3] = followTarget.tileType;
				trail[trailHead][4] = followTarget.frameIndex % 8;
				trail[trailHead][5] = !followTarget.looping ? 0 : 1;
				trailTail = (trailTail + 1) % 2;
			}
		}

	}

	/**
	 * Runs before a non-hero sprite's behaviour each tick. Hero hit-box overlap raises event 4 and
	 * attack-box overlap raises event 5; with FLAG_SPRITE_EVENTS, the same checks against other
	 * flagged in-play sprites in drawList raise events 6 and 7.
	 */
	private void fireContactEvents() {
		if (collidesWith(world.heroSprite, true)) {
			world.valueSlot1 = spriteType;
			world.valueSlot2 = spriteIndex;
			world.valueSlot3 = frameIndex;
			// Events repeat on every tick the overlap lasts, not only when it begins.
			world.runEvent(4);
		}

		if (collidesWithBody(world.heroSprite, true)) {
			world.valueSlot1 = spriteType;
			world.valueSlot2 = spriteIndex;
			world.valueSlot3 = frameIndex;
			world.runEvent(5);
		}

		// Only the first visibleCount entries of drawList are checked; slots 4 to 6 carry the
		// other sprite's type, index and frame.
		if ((flags & FLAG_SPRITE_EVENTS) != 0) {
			for (int i = 0; i < world.visibleCount; ++i) {
				if (world.drawList[i] != null) {
					if (world.drawList[i].inPlay
							&& (world.drawList[i].flags & FLAG_SPRITE_EVENTS) != 0
							&& world.drawList[i] != this) {
						if (this.collidesWith(world.drawList[i], true)) {
							world.valueSlot1 = spriteType;
							world.valueSlot2 = spriteIndex;
							world.valueSlot3 = frameIndex;
							world.valueSlot4 = world.drawList[i].spriteType;
							world.valueSlot5 = world.drawList[i].spriteIndex;
							world.valueSlot6 = world.drawList[i].frameIndex;
							world.runEvent(6);
						}

						if (this.collidesWithBody(world.drawList[i],
								true)) {
							world.valueSlot1 = spriteType;
							world.valueSlot2 = spriteIndex;
							world.valueSlot3 = frameIndex;
							world.valueSlot4 = world.drawList[i].spriteType;
							world.valueSlot5 = world.drawList[i].spriteIndex;
							world.valueSlot6 = world.drawList[i].frameIndex;
							world.runEvent(7);
						}
					}
				}
			}
		}

	}

	/**
	 * Picks a new wander direction and distance once wanderTimer passes 20. Calls made earlier
	 * only count, so a sprite pushed back at its range limit keeps its direction until then.
	 */
	private void turnRandomly() {
		++wanderTimer;
		if (wanderTimer > 20) {
			wanderTimer = 0;
			boolean moveVertical = false;
			// params[0] set to 1 allows vertical moves and params[1] set to 1 allows horizontal
			// ones.
			if (params[0] == 1) {
				moveVertical = true;
			}

			boolean moveHorizontal = false;
			if (params[1] == 1) {
				moveHorizontal = true;
			}

			short range = params[2];
			int direction;
			// Vertical only passes 1 to randomInt; horizontal only asks for 2 to 3, the left and
			// right codes; any other mix passes 3. The value serves as both the animation row and
			// moveDir.
			if (moveVertical && !moveHorizontal) {
				direction = GameUtils.randomInt(1);
			} else if (!moveVertical && moveHorizontal) {
				direction = GameUtils.randomRange(2, 3);
			} else {
				direction = GameUtils.randomInt(3);
			}

			setFrame(direction, true);
			moveDir = (byte) direction;
			// The budget is drawn from twice the range in params[2].
			walkBudget = GameUtils.randomInt(range * 2);
			walkSteps = 0;
		}

	}

	/**
	 * This uses the same tile rules as resolveTileCollision and runs for wandering FLAG_WANDERER
	 * sprites after each 4-pixel step.
	 */
	private void slideAlongTiles() {
		if (tileType != 8) {
			int left = x + hitBox[0];
			int right = x + hitBox[2];
			int top = y + hitBox[1];
			int bottom = y + hitBox[3];
			int leftCol = left / world.map.tileW;
			int topRow = top / world.map.tileH;
			int rightCol = right / world.map.tileW;
			int bottomRow = bottom / world.map.tileH;
			int startCol = GameUtils.clamp(leftCol, 0, world.map.mapTileW - 1);
			int endCol = GameUtils.clamp(rightCol, 0, world.map.mapTileW - 1);
			int startRow = GameUtils.clamp(topRow, 0, world.map.mapTileH - 1);
			int endRow = GameUtils.clamp(bottomRow, 0, world.map.mapTileH - 1);

		search:
			for (int col = startCol; col <= endCol; ++col) {
				for (int row = startRow; row <= endRow; ++row) {
					byte tile = world.map.collision.tiles[world.map.mapTileW * row + col];
					if (tile >= 4 && tile < 8) {
						tileType = tile - 4 << 1;
						break search;
					}
				}
			}

			int blocked = 0;

			for (int col = startCol; col <= endCol; ++col) {
				for (int row = startRow; row <= endRow; ++row) {
					byte tile = world.map.collision.tiles[world.map.mapTileW * row + col];
					if (tile == 0 || tileType == 0 && tile == 9 || tileType == 2
							&& tile == 8) {
						// The push tests read velX and velY, which the wander step in think does
						// not change, since that step moves x and y directly.
						if (col == startCol && velX < 0) {
							x = (col + 1) * world.map.tileW - hitBox[0];
							blocked |= 4;
						}

						if (col == endCol && velX > 0) {
							x = world.map.tileW * col - hitBox[2] - 1;
							blocked |= 8;
						}

						if (row == startRow && velY < 0) {
							y = (row + 1) * world.map.tileH - hitBox[1];
							blocked |= 1;
						}

						if (row == endRow && velY > 0) {
							y = world.map.tileH * row - hitBox[3] - 1;
							blocked |= 2;
						}
					}
				}
			}

			if ((blocked & 4) != 0) {
				byte first = world.map.collision.tiles[world.map.mapTileW * startRow + startCol];
				if (first == -1 || tileType == 0 && first == 8
						|| tileType == 2 && first == 9) {
					y -= speed - Math.abs(x - prevX);
					y = Math.max((startRow + 1) * world.map.tileH - hitBox[3] - 1, y);
					return;
				}

				byte second = world.map.collision.tiles[world.map.mapTileW * endRow + startCol];
				if (second == -1 || tileType == 0 && second == 8
						|| tileType == 2 && second == 9) {
					y += speed - Math.abs(x - prevX);
					y = Math.min(world.map.tileH * endRow - hitBox[1] + 1, y);
					return;
				}
			}

			if ((blocked & 8) != 0) {
				byte first = world.map.collision.tiles[world.map.mapTileW * startRow + endCol];
				if (first == -1 || tileType == 0 && first == 8
						|| tileType == 2 && first == 9) {
					y -= speed - Math.abs(x - prevX);
					y = Math.max((startRow + 1) * world.map.tileH - hitBox[3] - 1, y);
					return;
				}

				byte second = world.map.collision.tiles[world.map.mapTileW * endRow + endCol];
				if (second == -1 || tileType == 0 && second == 8
						|| tileType == 2 && second == 9) {
					y += speed - Math.abs(x - prevX);
					y = Math.min(world.map.tileH * endRow - hitBox[1] + 1, y);
					return;
				}
			}

			if ((blocked & 1) != 0) {
				byte first = world.map.collision.tiles[world.map.mapTileW * startRow + startCol];
				if (first == -1 || tileType == 0 && first == 8
						|| tileType == 2 && first == 9) {
					x -= speed - Math.abs(y - prevY);
					x = Math.max(x, (startCol + 1) * world.map.tileW - hitBox[2] - 1);
					return;
				}

				byte second = world.map.collision.tiles[startRow * world.map.mapTileW + endCol];
				if (second == -1 || tileType == 0 && second == 8
						|| tileType == 2 && second == 9) {
					x += speed - Math.abs(y - prevY);
					x = Math.min(x, world.map.tileW * endCol - hitBox[0] + 1);
					return;
				}
			}

			if ((blocked & 2) != 0) {
				byte first = world.map.collision.tiles[world.map.mapTileW * endRow + startCol];
				if (first != -1 && (tileType != 0 || first != 8)
						&& (tileType != 2 || first != 9)) {
					byte second = world.map.collision.tiles[world.map.mapTileW * endRow + endCol];
					if (second != -1 && (tileType != 0 || second != 8)
							&& (tileType != 2 || second != 9)) {
						return;
					}
					x += speed - Math.abs(y - prevY);
					x = Math.min(x, world.map.tileW * endCol - hitBox[0] + 1);
					return;
				}

				x -= speed - Math.abs(y - prevY);
				x = Math.max(x, (startCol + 1) * world.map.tileW - hitBox[2] - 1);
			}
		}

	}

	/**
	 * Chooses a random axis and a half-range from randomRange(16, 24), centred on the current
	 * position. For example, x 100 with range 20 gives 80 to 120. speed must be set first, since
	 * the velocity is speed times a random sign.
	 */
	public final void initPatrol() {
		horizontalPatrol = GameUtils.randomRange(0, 1) == 0;
		int range = GameUtils.randomRange(16, 24);
		if (horizontalPatrol) {
			minX = x - range;
			maxX = range + x;
			// The bounds collapse to a single value on the other axis, so the clamp in think pins
			// that coordinate.
			minY = maxY = y;
			int sign = GameUtils.randomRange(0, 1) != 0 ? -1 : 1;
			velX = speed * sign;
			velY = 0;
		} else {
			minY = y - range;
			maxY = range + y;
			minX = maxX = x;
			int sign = GameUtils.randomRange(0, 1) != 0 ? -1 : 1;
			velY = speed * sign;
			velX = 0;
		}

	}

	/**
	 * Decides whether the ground under the hit box can be stood on and sets tileType from it.
	 * Layer 0 returns false at once.
	 */
	public final boolean checkTerrain() {
		if (layer == 0) {
			return false;
		} else {
			int tile;
			if (world.map != null && world.map.collision != null) {
				int left = x + hitBox[0];
				int right = x + hitBox[2];
				int top = y + hitBox[1];
				int bottom = y + hitBox[3];
				int leftCol = left / world.map.tileW;
				int topRow = top / world.map.tileH;
				int rightCol = right / world.map.tileW;
				int bottomRow = bottom / world.map.tileH;
				tile = -1;
				int startCol = GameUtils.clamp(leftCol, 0, world.map.mapTileW - 1);
				int endCol = GameUtils.clamp(rightCol, 0, world.map.mapTileW - 1);
				int startRow = GameUtils.clamp(topRow, 0, world.map.mapTileH - 1);
				int endRow = GameUtils.clamp(bottomRow, 0, world.map.mapTileH - 1);
			search:
				for (int col = startCol; col <= endCol; ++col) {
					for (int row = startRow; row <= endRow; ++row) {
						tile = world.map.collision.tiles[world.map.mapTileW * row + col];
						// The scan stops on the first blocking tile 0. Otherwise tile ends as the
						// last one scanned, the bottom-right of the box.
						if (tile == 0) {
							break search;
						}
					}
				}
			} else {
				// Without a loaded map, tile 8 is used, giving tileType 0 and true.
				tile = 8;
			}

			// Tiles 8 and up map to (tile - 8) * 2, so 9 gives 2. Tiles 4 to 7 map to (tile - 4) *
			// 2. Anything lower, including 0 and -1, returns false and leaves tileType unchanged.
			if (tile >= 8) {
				tile -= 8;
				tileType = tile * 2;
				return true;
			} else if (tile >= 4) {
				tile -= 4;
				tileType = tile * 2;
				return true;
			} else {
				return false;
			}
		}
	}

	public final int getFrameCount() {
		return sprite.frames.length;
	}

	/**
	 * Indexes past the end are ignored; the value is cut to a short.
	 */
	public final void setParam(int index, int value) {
		if (index < params.length) {
			params[index] = (short) value;
		}

	}

	/**
	 * Repaints tiles of layer id that lie under the sprite's animation bounds and whose vertical
	 * run reaches down to the sprite, so they cover it. It then repaints kind-0 image objects of
	 * layers id and up that overlap each repainted tile.
	 */
	public final void drawLayerTiles(int id, h canvas) {
		int left = x + getOffsetX();
		int right = x + getBoundRight();
		int top = y + getBoundTop();
		int bottom = y + getBoundBottom();
		int leftCol = left / world.map.tileW;
		int topRow = top / world.map.tileH;
		int rightCol = right / world.map.tileW;
		int bottomRow = bottom / world.map.tileH;
		int startCol = GameUtils.clamp(leftCol, 0, world.map.mapTileW - 1);
		int endCol = GameUtils.clamp(rightCol, 0, world.map.mapTileW - 1);
		int startRow = GameUtils.clamp(topRow, 0, world.map.mapTileH - 1);
		int endRow = GameUtils.clamp(bottomRow, 0, world.map.mapTileH - 1);

		for (int col = startCol; col <= endCol; ++col) {
			for (int row = startRow; row <= endRow; ++row) {
				int cell = world.map.mapTileW * row + col;
				// Cells beyond this layer's frame array are skipped.
				if (cell <= world.map.tiles[id].frames.length - 1) {
					short tileValue = world.map.tiles[id].frames[cell];
					if (tileValue != -1) {
						// find the first empty row below this tile column
						boolean done = false;
						// Walks down the column until an empty cell or the map bottom; lastRow
						// ends as the first empty row.
						int lastRow = row;
						while (!done) {
							if (world.map.tiles[id].frames[cell] == -1) {
								done = true;
								continue;
							}
							++lastRow;
							if (lastRow >= world.map.mapTileH) {
								done = true;
							}
							cell += world.map.mapTileW;
						}

						// With tileH 16 and rows 3 and 4 filled but row 5 empty, lastRow is 5, so
						// the tile covers the sprite only when its y is at most 80.
						if (world.map.tileH * lastRow >= y) {
							MapSprite tileLayer = world.map.tiles[id];
							int drawX = world.map.tileW * col
									- world.map.scrollX;
							int drawY = world.map.tileH * row
									- world.map.scrollY;
							int clipX = canvas.getClipX();
							int clipY = canvas.getClipY();
							int clipWidth = canvas.getClipWidth();
							int clipHeight = canvas.getClipHeight();
							// Bits 0x4000 and 0x2000 of a cell are packed into the transform
							// passed to drawRegion; 0 means none.
							int transform = MainCanvas.packBoolPair((tileValue & 0x4000) != 0,
									(tileValue & 0x2000) != 0);
							// Low twelve bits index the tileset image row by row. A 128-pixel-wide
							// image with tileW 16 holds 8 per row, so index 19 is row 2, column 3.
							int tileIndex = tileValue & 0xfff;
							int tilesPerRow = tileLayer.image.getWidth()
									/ tileLayer.owner.tileW;
							int tileRow = tileIndex / tilesPerRow;
							int tileCol = tileIndex % tilesPerRow;
							int imageX = drawX - tileLayer.owner.tileW
									* tileCol;
							int imageY = drawY - tileLayer.owner.tileH
									* tileRow;
							if (transform == 0) {
								canvas.setClip(drawX, drawY,
										tileLayer.owner.tileW,
										tileLayer.owner.tileH);
								canvas.clipRect(drawX, drawY, tileLayer.owner.tileW,
										tileLayer.owner.tileH);
								// Draws the whole tileset shifted so the wanted tile lands on
								// drawX, drawY, with the clip limiting output to one tile.
								canvas.drawImage(tileLayer.image, imageX, imageY, 0);
							} else {
								canvas.drawRegion(tileLayer.image, tileLayer.owner.tileW
										* tileCol, tileRow * tileLayer.owner.tileH,
										tileLayer.owner.tileW, tileLayer.owner.tileH,
										transform, drawX, drawY, 0);
							}

							// Restores the caller's clip after either drawing path.
							canvas.setClip(clipX, clipY, clipWidth, clipHeight);
							canvas.clipRect(clipX, clipY, clipWidth, clipHeight);

							for (int objectIndex = id; objectIndex < world.map.layerCount; ++objectIndex) {
								int objX = world.map.tiles[objectIndex].x;
								int objY = world.map.tiles[objectIndex].y;
								if (world.map.tiles[objectIndex].image != null
										&& world.map.tiles[objectIndex].kind == 0) {
									int width = world.map.tiles[objectIndex].image
											.getWidth();
									int height = world.map.tiles[objectIndex].image
											.getHeight();
									if (MainCanvas.rectOverlaps(
											world.map.tileW * col,
											world.map.tileH * row,
											world.map.tileW * col + world.map.tileW,
											world.map.tileH + world.map.tileH * row,
											objX, objY, width + objX, height + objY)) {
										world.map.drawTile(canvas, objectIndex);
									}
								}
							}
						}
					}
				}
			}
		}

	}

	/**
	 * Indexes 0, 1, 2, 3, 6 and 7 set the matching boolean; 2 goes through setActive and 3 through
	 * setVisible, so their side effects apply. Other indexes set or clear bit index in flags, so
	 * setFlag(10, true) sets 1024.
	 */
	public final void setFlag(int index, boolean value) {
		if (index == 0) {
			flipX = value;
		} else if (index == 1) {
			flipY = value;
		} else if (index == 2) {
			setActive(value);
		} else if (index == 3) {
			setVisible(value);
		} else if (index == 6) {
			removeAtEnd = value;
		} else if (index == 7) {
			screenFixed = value;
		} else if (value) {
			flags |= 1 << index;
		} else {
			flags &= ~(1 << index);
		}

	}

	/**
	 * The frame reset is always forced and force is not read. The third argument goes to
	 * removeAtEnd and the fourth to looping.
	 */
	public final void activate(int frame, boolean force, boolean loop, boolean facing) {
		setFrame(frame, true);
		removeAtEnd = loop;
		looping = facing;
		inPlay = true;
		active = true;
	}

	/**
	 * Like activate, but honours bForceFrame and moves the sprite to (posX, posY) first.
	 */
	public final void activateAt(int frame, boolean bForceFrame, boolean loop, boolean facing,
			int posX, int posY) {
		setFrame(frame, bForceFrame);
		removeAtEnd = loop;
		looping = facing;
		x = posX;
		y = posY;
		inPlay = true;
		active = true;
	}

	/**
	 * Starts a fresh trail holding one snapshot and snaps this sprite onto the target, so
	 * stepTrail fills the second slot on its next call.
	 */
	public final void followSprite(Sprite target) {
		followTarget = target;
		trail = new int[2][6];
		trail[0][0] = target.x;
		trail[0][1] = target.y;
		trail[0][2] = target.layer;
		trail[0][3] = target.tileType;
		trail[0][4] = target.frameIndex % 8;
		trail[0][5] = !target.looping ? 0 : 1;
		looping = target.looping;
		layer = target.layer;
		tileType = target.tileType;
		x = target.x;
		y = target.y;
		trailHead = 0;
		trailCount = 1;
		trailTail = 0;
	}

	/**
	 * The animation advances once per call here, so a sprite only drawn through the offset
	 * overload does not animate.
	 */
	public final void draw(h canvas) {
		draw(canvas, 0, 0);
		advanceAnimation();
	}

	/**
	 * screenFixed sprites use screen coordinates and ignore the offset, and update tests their
	 * visibility against the view alone.
	 */
	public final void draw(h canvas, int offsetX,
			int offsetY) {
		int x2 = x;
		int y2 = y;
		if (!screenFixed) {
			x2 = x - offsetX;
			y2 = y - offsetY;
		}

		// fadeTimer counts down once per draw. At 9 the sprite is hidden under FADE_OVERLAY
		// frame 4, from 7 down it shows again, and at -1 the overlay stops.
		if (fadeTimer < 8) {
			// The sprite image is skipped while fadeTimer is 8 or more.
			sprite.draw(canvas, x2, y2, flipX, flipY,
					frameId);
		}

		if (fadeTimer >= 0) {
			FADE_OVERLAY.sprite.draw(canvas, x2, y2, false, false,
					fadeTimer / 2);
			--fadeTimer;
		}

		// A wanderer not touching the hero shows the label string params[3], 50 pixels above, and
		// the bubble text from params[4] when some of it has been revealed.
		if ((flags & FLAG_WANDERER) != 0 && !triggered) {
			if (params[3] > 0) {
				GameConfig.canvas.drawColoredText(GameConfig.graphics,
						GameConfig.world.strings[params[3]], x2, y2 - 50,
						MainCanvas.anchorBottomCenter, 16773120);
			}

			// The bubble box is sized from the revealed text width plus 10, so it grows as
			// characters appear.
			if (params[4] > 0 && dialogText != null) {
				GameConfig.graphics.setColor(10682367);
				GameConfig.graphics.fillRoundRect(x2 + 15, y2 - 32 - MainCanvas.glyphHeight,
						GameUtils.textWidth(dialogText) + 10, MainCanvas.glyphHeight + 4, 10, 10);
				GameConfig.graphics.setColor(4194368);
				GameConfig.graphics.drawRoundRect(x2 + 15, y2 - 32 - MainCanvas.glyphHeight,
						GameUtils.textWidth(dialogText) + 10, MainCanvas.glyphHeight + 4, 10, 10);
				GameConfig.graphics.setColor(10682367);
				GameConfig.graphics.fillTriangle(x2, y2 - 36, 20, 20, 20, 40);
				GameConfig.canvas.drawColoredText(GameConfig.graphics, dialogText, x2 + 20, y2 - 30,
						MainCanvas.anchorBottomLeft, 255);
			}
		}

	}

	/**
	 * Record layout: a length short, unsigned type, unsigned frame, signed layer, int flags, one
	 * skipped byte, x and y, hit box, attack box, then params. The fields after the length take 28
	 * bytes.
	 */
	public final void readFrom(DataInputStream in)
			throws IOException {
		// A length of 40 leaves 12 bytes, so 6 params.
		int paramCount = (in.readShort() - 28) / 2;
		spriteType = (short) in.readUnsignedByte();
		frameIndex = in.readUnsignedByte();
		layer = in.readByte();
		// frameIndex is stored directly without setFrame, so frameId and the tick state are not
		// refreshed here.
		flags = in.readInt();
		// Bits 0..3, 6 and 7 mirror the booleans setFlag and hasFlag handle by index. Bit 2 feeds
		// inPlay and bit 3 feeds active, matching indices 2 and 3 there.
		flipX = (flags & FLAG_FLIP_X) != 0;
		flipY = (flags & FLAG_FLIP_Y) != 0;
		inPlay = (flags & FLAG_IN_PLAY) != 0;
		active = (flags & FLAG_VISIBLE) != 0;
		removeAtEnd = (flags & FLAG_REMOVE_AT_END) != 0;
		screenFixed = (flags & FLAG_SCREEN_FIXED) != 0;
		in.skipBytes(1);
		x = in.readShort();
		y = in.readShort();
		// boxes are stored as offset and size, kept as two corners
		hitBox = new short[4];
		hitBox[0] = in.readShort();
		hitBox[1] = in.readShort();
		hitBox[2] = in.readShort();
		// An offset of -8 with a width of 16 becomes corners -8 and 8.
		hitBox[2] += hitBox[0];
		hitBox[3] = in.readShort();
		hitBox[3] += hitBox[1];
		attackBox = new short[4];
		attackBox[0] = in.readShort();
		attackBox[1] = in.readShort();
		attackBox[2] = in.readShort();
		attackBox[2] += attackBox[0];
		attackBox[3] = in.readShort();
		attackBox[3] += attackBox[1];
		// With no params, the previous array, empty by default, is kept.
		if (paramCount != 0) {
			params = new short[paramCount];

			for (int i = 0; i < paramCount; ++i) {
				params[i] = in.readShort();
			}
		}
	}

	/**
	 * Going out of play raises event 11 with the sprite's slots unless Settings.current is set;
	 * going into play raises nothing.
	 */
	public final void setActive(boolean newState) {
		inPlay = newState;
		if (!newState && Settings.current == null) {
			world.valueSlot1 = spriteType;
			world.valueSlot2 = spriteIndex;
			world.valueSlot3 = frameIndex;
			world.runEvent(11);
		}

	}

	/**
	 * Calls release on the SpriteAnimation that copies from copy() share, then drops the boxes and
	 * params; methods reading them fail afterwards.
	 */
	public final void release() {
		if (sprite != null) {
			sprite.release();
			sprite = null;
		}

		hitBox = null;
		attackBox = null;
		params = null;
	}

	/**
	 * Repaints map object objectId, clipped to the sprite's animation bounds in screen
	 * coordinates, when it overlaps the sprite and its bottom lies below the sprite's y, so the
	 * object covers the sprite.
	 */
	public final void drawMapObject(int objectId, h canvas) {
		int left = x + getOffsetX();
		int right = getBoundRight() + x;
		int top = y + getBoundTop();
		int bottom = y + getBoundBottom();
		int objX = world.map.tiles[objectId].x;
		int objY = world.map.tiles[objectId].y;
		int width = world.map.tiles[objectId].image.getWidth();
		int height = world.map.tiles[objectId].image.getHeight();
		if (MainCanvas.rectOverlaps(left, top, right, bottom,
				objX, objY, width + objX, objY + height)
				&& objY + height > y) {
			canvas.setClip(left - world.map.scrollX,
					top - world.map.scrollY, right - left,
					bottom - top);
			canvas.clipRect(left - world.map.scrollX,
					top - world.map.scrollY, right - left,
					bottom - top);
			world.map.drawTile(canvas, objectId);
			// Resets the clip to the full screen afterwards.
			MainCanvas.saveClip(canvas, 0, 0, MainCanvas.SCREEN_WIDTH, MainCanvas.SCREEN_HEIGHT);
		}

	}

	/**
	 * Does nothing when the row is unchanged and not forced. A row of 8 with 6 rows wraps to 2. A
	 * negative row is stored unwrapped and keeps the old frameId.
	 */
	public final void setFrame(int newFrame, boolean forceReset) {
		if (forceReset || frameIndex != newFrame) {
			prevFrameIndex = frameIndex;
			frameIndex = newFrame;
			frameTick = 0;
			if (frameIndex >= 0) {
				frameIndex %= sprite.frames.length;
				frameId = sprite.frames[frameIndex][0] & 1023;
			}

			frameTimer = 0;
			frameDone = false;
		}

	}

	/**
	 * This mirrors setFlag, so 2 reads inPlay and 3 reads active.
	 */
	public final boolean hasFlag(int flag) {
		// Indexes 4, 5 and 8 upward test the matching bit in flags; hasFlag(10) tests 1024.
		boolean ret = true;
		if (flag == 0) {
			ret = flipX;
		} else if (flag == 1) {
			ret = flipY;
		} else if (flag == 2) {
			ret = inPlay;
		} else if (flag == 3) {
			ret = active;
		} else if (flag == 6) {
			ret = removeAtEnd;
		} else if (flag == 7) {
			ret = screenFixed;
		} else if ((flags & 1 << flag) == 0) {
			ret = false;
		}

		return ret;
	}

	/**
	 * A negative index is not caught and throws from the array access.
	 */
	public final short getParam(int index) {
		return index >= params.length ? -1
				: params[index];
	}

	/**
	 * Sums the six-bit durations of every entry in the current row; durations 3, 3 and 4 give 10.
	 */
	public final int totalFrameDuration() {
		int total = 0;

		for (int i = 0; i < sprite.frames[frameIndex].length; ++i) {
			// Masking with 0xFFFF treats the short as unsigned before the shift, so an entry of
			// 0xFC00 gives 63 rather than a negative number.
			total += (sprite.frames[frameIndex][i] & '\uffff') >> 10;
		}

		return total;
	}

	/**
	 * The boxes and params are copied into new arrays, but fields not assigned here, such as
	 * speed, spriteIndex, followTarget and the patrol bounds, keep constructor defaults.
	 */
	public final Sprite copy() {
		Sprite clone = new Sprite();
		clone.world = world;
		clone.spriteType = spriteType;
		// The animation object is shared, not duplicated.
		clone.sprite = sprite;
		clone.frameIndex = frameIndex;
		clone.prevFrameIndex = prevFrameIndex;
		clone.frameTick = frameTick;
		clone.frameId = frameId;
		clone.frameTimer = frameTimer;
		clone.looping = looping;
		clone.frameDone = frameDone;
		clone.layer = layer;
		clone.tileType = tileType;
		clone.flags = flags;
		clone.flipX = flipX;
		clone.flipY = flipY;
		clone.active = active;
		clone.inPlay = inPlay;
		clone.onScreen = onScreen;
		clone.removeAtEnd = removeAtEnd;
		clone.screenFixed = screenFixed;
		clone.x = x;
		clone.y = y;
		clone.velX = velX;
		clone.velY = velY;
		clone.hitBox = new short[hitBox.length];
		System.arraycopy(hitBox, 0, clone.hitBox, 0,
				hitBox.length);
		clone.attackBox = new short[attackBox.length];
		System.arraycopy(attackBox, 0, clone.attackBox, 0,
				attackBox.length);
		clone.params = new short[params.length];
		System.arraycopy(params, 0, clone.params, 0,
				params.length);
		return clone;
	}

	/**
	 * This advances one tick per call, and a tick with duration 0 passes on the first call. At the
	 * end, a looping sprite restarts from tick 0. Otherwise frameTick stays on the last tick, so
	 * frameDone and event 9 repeat each time that tick's duration passes.
	 */
	public final void advanceAnimation() {
		++frameTimer;
		// the upper six bits of a frame entry hold its duration
		if (sprite != null && frameTick < sprite.frames[frameIndex].length
				&& frameTimer >= (sprite.frames[frameIndex][frameTick] & '\uffff') >> 10) {
			++frameTick;
			if (frameTick >= sprite.frames[frameIndex].length) {
				frameDone = true;
				// Event 9 fires on each completion of the row for FLAG_SPRITE_EVENTS sprites
				// unless Settings.current is set.
				if ((flags & FLAG_SPRITE_EVENTS) != 0 && Settings.current == null) {
					world.valueSlot1 = spriteType;
					world.valueSlot2 = spriteIndex;
					world.valueSlot3 = frameIndex;
					world.runEvent(9);
				}

				// After the last tick the sprite leaves play through setActive(false).
				if (removeAtEnd && frameDone) {
					setActive(false);
				}

				if (looping) {
					frameTick = 0;
				} else {
					// A non-looping row steps back onto its last entry and keeps showing it.
					--frameTick;
				}
			}

			// Refreshes the drawn image and restarts timing for the new entry.
			frameId = sprite.frames[frameIndex][frameTick] & 1023;
			frameTimer = 0;
		}

	}

	/**
	 * Animation bounds for the current row, distinct from hitBox. They drive the camera visibility
	 * test and the occlusion redraws.
	 */
	public final int getOffsetX() {
		return sprite.boundLeft[frameIndex];
	}

	public final int getBoundRight() {
		return sprite.boundRight[frameIndex];
	}

	public final int getBoundTop() {
		return sprite.boundTop[frameIndex];
	}

	public final int getBoundBottom() {
		return sprite.boundBottom[frameIndex];
	}

	public final int getWidth() {
		return sprite.boundRight[frameIndex]
				- sprite.boundLeft[frameIndex];
	}

	public final int getHeight() {
		return sprite.boundBottom[frameIndex]
				- sprite.boundTop[frameIndex];
	}

	/**
	 * Hiding fills the three value slots outside Settings.current but runs no event.
	 */
	public final void setVisible(boolean newState) {
		active = newState;
		if (!newState && Settings.current == null) {
			world.valueSlot1 = spriteType;
			world.valueSlot2 = spriteIndex;
			world.valueSlot3 = frameIndex;
		}

	}

	/**
	 * Followers move through the trail according to the static mode. Other sprites apply velocity,
	 * the hero is kept inside the map, bit 10 steers toward the target, and onScreen is
	 * recomputed.
	 */
	public final void update() {
		if (followTarget != null) {
			switch (mode) {
				case 0:
					// Coming back from inactive re-snaps the follower onto its target and restarts
					// the trail before stepping.
					if (!active) {
						active = true;
						onScreen = true;
						followSprite(followTarget);
						setFrame(followTarget.frameIndex % 8, false);
					}

					stepTrail();
					break;
				case 1:
					active = true;
					stepTrail();
					break;
				// Mode 2 parks the follower on the target. The first tick copies layer and
				// tileType and clears active so this happens once.
				case 2:
					x = followTarget.x;
					y = followTarget.y;
					if (active) {
						layer = followTarget.layer;
						tileType = followTarget.tileType;
						active = false;
					}
					break;
				default:
					break;
			}
		} else {
			// Saved before moving, for the corner slides in resolveTileCollision.
			prevX = x;
			prevY = y;
			x += velX;
			y += velY;
			if (this == world.heroSprite) {
				// Keeps the hero's hit box on the map. hitBox[0] -8 and hitBox[2] 7 on a 320-pixel
				// map allow x from 8 to 313.
				x = GameUtils.clamp(x, 0 - hitBox[0],
						world.mapPixelWidth - hitBox[2]);
				y = GameUtils.clamp(y, 0 - hitBox[1],
						world.mapPixelHeight - hitBox[3]);
			}

			// Runs after the velocity step, so an overshoot snaps back: from x 95 with velX 8, x
			// becomes 103, and |103 - 100| <= 8 sets it to the target 100.
			if (hasFlag(10)) {
				if (Math.abs(x - targetX) <= Math.abs(velX)) {
					x = targetX;
				}

				if (Math.abs(y - targetY) <= Math.abs(velY)) {
					y = targetY;
				}

				// Arrival on both axes stops movement and clears bit 10.
				if (x == targetX && y == targetY) {
					velX = 0;
					velY = 0;
					setFlag(10, false);
				}
			}

			// Screen-fixed sprites test the hit box against the view from the origin; others test
			// animation bounds against the camera rectangle.
			if (screenFixed) {
				onScreen = x + hitBox[2] >= 0 && x + hitBox[0]
						<= world.viewWidth && y + hitBox[3] >= 0
						&& y + hitBox[1] <= world.viewHeight;
			} else {
				onScreen = x + getBoundRight() >= world.cameraX
						&& x + getOffsetX() <= world.cameraX
							+ world.viewWidth
						&& y + getBoundBottom() >= world.cameraY
						&& y + getBoundTop()
							<= world.cameraY + world.viewHeight;
			}
		}

	}

	/**
	 * Expects readFrom to have filled flags and params and world to be set. Companion setup and
	 * checkTerrain run first, so enemies and wanderers start with the ground level under them.
	 */
	public final void initOnSpawn() {
		if ((flags & FLAG_COMPANION) != 0) {
			world.companions[params[0]] = this;
			speed = 8;
			hitBox[0] = -8;
			hitBox[1] = -12;
			hitBox[2] = 7;
			hitBox[3] = 2;
		}

		checkTerrain();
		// Enemies start patrolling at speed 2 with a 64 by 64 detection box centred on the origin.
		if ((flags & FLAG_ENEMY) != 0) {
			speed = 2;
			chasing = false;
			initPatrol();
			attackBox[0] = -32;
			attackBox[1] = -32;
			attackBox[2] = 32;
			attackBox[3] = 32;
		} else if ((flags & FLAG_CHEST) != 0) {
			// Chests are numbered in spawn order by the static nextChestIndex, and trailHead keeps
			// that number instead of a trail slot. Bit n of this level's chestFlags marks chest n
			// as opened, so changing the spawn order changes which saved bit a chest reads.
			frameIndex = (GameConfig.chestFlags[GameConfig.level] & 1 << nextChestIndex) != 0
					? 1 : 0;
			trailHead = nextChestIndex;
			++nextChestIndex;
		} else if ((flags & FLAG_MARKER) != 0) {
			// Marks this sprite as the scene's marker, the one openDialog positions, and makes it
			// leave play after one pass of its animation.
			world.marker = this;
			removeAtEnd = true;
		} else if ((flags & FLAG_WANDERER) != 0) {
			spawnX = x;
			spawnY = y;
			// 20 plus the increment inside turnRandomly passes the threshold, so a direction is
			// picked at once.
			wanderTimer = 20;
			turnRandomly();
		}

	}

	/**
	 * The hero reads input; every other sprite raises contact events and then runs the first
	 * behaviour branch its flags select.
	 */
	public final void think() {
		if (this == world.heroSprite) {
			// Collision resolves last tick's movement before the velocity is cleared and rebuilt
			// from the keys.
			resolveTileCollision();
			velX = 0;
			velY = 0;
			// Key 1 resets party members and opens the shop menu; key 3 opens the stage menu.
			if (MainCanvas.isKeyPressed(MainCanvas.KEY_NUM1)) {
				GameConfig.party.resetMembers();
				if (MenuScreen.lastChoices[1] == 0) {
					GameUi.drawTiledRect(GameConfig.graphics, 0, 0, MainCanvas.SCREEN_WIDTH, MainCanvas.SCREEN_HEIGHT, Integer.MIN_VALUE);
				}

				MenuScreen.runShopMenu();
			}

			if (MainCanvas.isKeyPressed(MainCanvas.KEY_NUM3)) {
				MenuScreen.runStageMenu();
			}

			// Arrows set a one-axis velocity and a walking row: up, down, left and right use rows
			// 4 to 7, or 8 to 11 while tileType is 8.
			if (MainCanvas.isKeyPressed(MainCanvas.KEY_UP)
					|| MainCanvas.isKeyHeld(MainCanvas.KEY_UP)) {
				velX = 0;
				velY = -speed;
				looping = true;
				if (tileType == 8) {
					setFrame(8, false);
				} else {
					setFrame(4, false);
				}
			} else if (MainCanvas.isKeyPressed(MainCanvas.KEY_DOWN)
					|| MainCanvas.isKeyHeld(MainCanvas.KEY_DOWN)) {
				velX = 0;
				velY = speed;
				looping = true;
				if (tileType == 8) {
					setFrame(9, false);
				} else {
					setFrame(5, false);
				}
			} else if (MainCanvas.isKeyPressed(MainCanvas.KEY_LEFT)
					|| MainCanvas.isKeyHeld(MainCanvas.KEY_LEFT)) {
				velY = 0;
				velX = -speed;
				looping = true;
				if (tileType == 8) {
					setFrame(10, false);
				} else {
					setFrame(6, false);
				}
			} else if (MainCanvas.isKeyPressed(MainCanvas.KEY_RIGHT)
					|| MainCanvas.isKeyHeld(MainCanvas.KEY_RIGHT)) {
				velY = 0;
				velX = speed;
				looping = true;
				if (tileType == 8) {
					setFrame(11, false);
				} else {
					setFrame(7, false);
				}
			} else {
				// With no arrow held, the row becomes (frameIndex >> 3 << 3) + frameIndex % 4, so
				// walking-right row 7 turns into idle row 3.
				setFrame((frameIndex >> 3 << 3) + frameIndex % 4, false);
				if (MainCanvas.isKeyPressed(MainCanvas.KEY_NUM9)) {
					// Key 9 toggles mode 2 once the skill is unlocked; entering sets tileType 8,
					// which switches off tile collision.
					if (GameScene.checkSkillUnlock()) {
						if (mode == 0) {
							mode = 2;
							tileType = 8;
							layer = topLayer;
							world.companions[0].setFrame(frameIndex + 8, false);
							for (int i = 1; i < GameConfig.party.partySize; i++) {
							}
						} else if (checkTerrain()) {
							// Leaving mode 2 needs checkTerrain to find standable ground under the
							// hero.
							mode = 0;
							layer = 1;
							// Shifts the companion back 8 rows, wrapped by the hero's row count:
							// with 12 rows, row 3 becomes (3 - 8 + 12) % 12 = 7.
							world.companions[0].setFrame(
									(frameIndex - 8 + sprite.frames.length) % sprite.frames.length,
									true);
							world.restoreCompanions();
						}
					}
				} else if (MainCanvas.isKeyPressed(MainCanvas.KEY_NUM7)
						&& GameConfig.dialogText.length() > 0) {
					// Key 7 shows the current hint text when there is one.
					MenuScreen.drawTitle(GameConfig.graphics,
							GameConfig.world.name, 32);
					GameScene.showDialog(-1, GameConfig.dialogSpeaker, "剧情提示",
							"提示：" + GameConfig.dialogText);
				}
			}
		} else {
			// Contact events run before the behaviour branch, for every non-hero sprite.
			fireContactEvents();
			if ((flags & FLAG_ENEMY) != 0) {
				int mapWidth = GameConfig.world.map.tileW * GameConfig.world.map.mapTileW;
				int mapHeight = GameConfig.world.map.tileH * GameConfig.world.map.mapTileH;
				// Enemy logic only runs while the origin lies inside the map's pixel area.
				if (GameUtils.inRange(x, y, 0, 0, mapWidth, mapHeight)) {
					// FLAG_ENEMY sprites read params up to index 12. params[10] names a variable
					// and params[11]..[12] its allowed range, and a negative params[10] turns the
					// gate off.
					if (params[10] >= 0
							&& (GameConfig.variables[params[10]] < params[11]
								|| GameConfig.variables[params[10]] > params[12])) {
						active = false;
					} else if (!active) {
						// An inactive enemy stands still and counts idle ticks; it wakes after
						// MAX_TIMER ticks only when params[0] is 0.
						velX = 0;
						velY = 0;
						++idleTimer;
						if (idleTimer >= MAX_TIMER && params[0] == 0) {
							active = true;
						}
					} else {
						// While patrolling, the clamp snaps any
						// overshoot onto the bounds, which lets the equality tests at the end of
						// the patrol branch fire.
						if (!chasing) {
							x = GameUtils.clamp(x, minX, maxX);
							y = GameUtils.clamp(y, minY, maxY);
						}
						// Collision is resolved after the patrol clamp, so walls can still push
						// the enemy off its patrol bounds.
						resolveTileCollision();
						// A battle needs a hit-box overlap on the same ground level; the enemy
						// goes inactive first, so it does not trigger again at once.
						if (active
								&& collidesWith(world.heroSprite, false)
								&& params.length >= 2) {
							idleTimer = 0;
							active = false;
							short battleId = params[1];
							GameConfig.world.flashScreen(GameConfig.graphics, 5, 0);
							GameConfig.battleBackground = GameUtils.randomRange(0,
									GameConfig.battleBackgrounds.length - 1);
							MenuScreen.drawLoading(5);
							patrolPoints = new short[][]{
								{params[2], params[3]},
								{params[4], params[5]},
								{params[6], params[7]},
								{params[8], params[9]}
							};
							// A result of 2 calls changeMap(0, -1, -1, -1); any other result runs
							// event 12.
							if (2 == new Settings().run(battleId, 1, 0)) {
								GameConfig.changeMap(0, -1, -1, -1);
							} else {
								world.runEvent(12);
							}
							if (Settings.state != 2) {
								GameConfig.world.restoreCompanions();
							}
						} else if (collidesWithBody(world.heroSprite, false)) {
							if (!chasing) {
								chasing = true;
								// Multiplying by 3 and then halving widens the box by half: -32
								// becomes -48 and 32 becomes 48.
								attackBox[0] = (short) (attackBox[0] * 3);
								attackBox[1] = (short) (attackBox[1] * 3);
								attackBox[2] = (short) (attackBox[2] * 3);
								attackBox[3] = (short) (attackBox[3] * 3);
								attackBox[0] /= 2;
								attackBox[1] /= 2;
								attackBox[2] /= 2;
								attackBox[3] /= 2;
								speed = 6;
							}
							// chase the hero, splitting speed between both axes
							int dx = x - world.heroSprite.x;
							int dy = y - world.heroSprite.y;
							int absX = Math.abs(dx);
							int absY = Math.abs(dy);
							int stepX = speed;
							int stepY = speed;
							if (absX != 0 || absY != 0) {
								// Speed is split in proportion to the distance on each axis. An
								// enemy 30 right and 10 below the hero at speed 6 gets stepX 6 *
								// 30 / 40 = 4 and stepY 2, so the velocity is (-4, -2). With the
								// enemy exactly on the hero, both steps stay at speed, each with a
								// positive sign.
								stepX = speed * absX / (absX + absY);
								stepY = speed - stepX;
							}
							velX = (dx > 0 ? -1 : 1) * stepX;
							velY = (dy > 0 ? -1 : 1) * stepY;
						} else {
							if (chasing) {
								chasing = false;
								// Doubling and then dividing by 3 undoes the widening: -48 returns
								// to -32. Patrol restarts around the current spot.
								attackBox[0] = (short) (attackBox[0] * 2);
								attackBox[1] = (short) (attackBox[1] * 2);
								attackBox[2] = (short) (attackBox[2] * 2);
								attackBox[3] = (short) (attackBox[3] * 2);
								attackBox[0] /= 3;
								attackBox[1] /= 3;
								attackBox[2] /= 3;
								attackBox[3] /= 3;
								speed = 2;
								initPatrol();
							}
							// The reversal needs an exact match with a bound, which the earlier
							// clamp provides.
							if (horizontalPatrol) {
								if (x == minX || x == maxX) {
									velX *= -1;
								}
							} else if (y == minY || y == maxY) {
								velY *= -1;
							}
						}
					}
				}
			} else if ((flags & FLAG_PICKUP) != 0) {
				// Pickup kinds follow the chest codes, with params[1] as the amount or id. Other
				// kinds do nothing on a fire press.
				if (collidesWith(world.heroSprite, true)) {
					world.heroSprite.openDialog(0);
					if (MainCanvas.isKeyPressed(MainCanvas.KEY_FIRE)) {
						MenuScreen.needRefresh = true;
						// These use the same kind codes as chest rewards, and a taken pickup
						// leaves play.
						if (params[0] == 1) {
							MenuScreen.showPanel(GameConfig.graphics,
									"获得 " + params[1] + " 两银子",
									15);
							GameConfig.party.addGold(params[1]);
							// Clearing inPlay directly skips setActive, so no event 11 is raised.
							inPlay = false;
						} else if (params[0] == 2) {
							GameConfig.party.addEquip(params[1], 1);
							String equipName = ResourceTable.group0Strings[params[1]][0];
							MenuScreen.showPanel(GameConfig.graphics,
									"获得 " + equipName, 15);
							inPlay = false;
						} else if (params[0] == 3) {
							GameConfig.party.addItem(params[1], 1);
							String itemName = ResourceTable.group1Strings[params[1]][0];
							MenuScreen.showPanel(GameConfig.graphics,
									"获得 " + itemName, 15);
							inPlay = false;
						}
					}
				}
			} else if ((flags & FLAG_CHEST) != 0) {
				// Sprite type 24 is a one-shot chest giving params[1] of item params[0], with
				// message string params[2]. Frame 1 means already opened.
				if (spriteType == 24) {
					short itemId = params[0];
					short count = params[1];
					String message = GameConfig.world.strings[params[2]];
					if (count > 0 && frameIndex != 1
							&& collidesWith(world.heroSprite, true)
							&& MainCanvas.isKeyPressed(MainCanvas.KEY_FIRE)) {
						MenuScreen.toast(message);
						Item item = ResourceTable.buildItem(1, itemId);
						MenuScreen.toast("获得" + item.name + "x" + count);
						GameConfig.party.addItem(itemId, count);
						// Advancing one row from 0 reaches 1; the saved bit is the same
						// chest-number bit that openTreasure uses.
						setFrame(frameIndex + 1, true);
						GameConfig.chestFlags[GameConfig.level] |= 1 << trailHead;
					}
				} else {
					openTreasure();
				}
			} else if ((flags & FLAG_SIGN) != 0) {
				if (collidesWith(world.heroSprite, true)) {
					world.heroSprite.openDialog(0);
					// Only a non-empty string is queued for display.
					if (params.length > 0 && world.strings[params[0]].length() > 0) {
						GameScene.pendingTextIndex = params[0];
					}
				}
			} else if ((flags & FLAG_SAVE_POINT) != 0) {
				// Requires the same ground level, and shows the marker over this sprite rather
				// than over the hero.
				if (collidesWith(world.heroSprite, false)) {
					openDialog(0);
					if (MainCanvas.isDeadlinePassed()) {
						GameConfig.enterState(1);
					}
				}
			} else if ((flags & FLAG_PRESSURE_PLATE) != 0) {
				// The plate controls sprite params[0]; its row pairs are (even, even + 1), so row
				// 5 gives base 4, pressed 5 and released 4. The forced reset restarts that
				// sprite's animation every tick.
				Sprite spriteX = GameConfig.world.sprites[params[0]];
				int baseFrame = spriteX.frameIndex / 2 * 2;
				spriteX.setFrame((collidesWith(world.heroSprite, true) ? 1 : 0) + baseFrame,
						true);
			} else if ((flags & FLAG_EXIT) != 0) {
				if (collidesWith(world.heroSprite, true)) {
					short spriteId = params[0];
					short layerIdx = params[1];
					short tileIdx = params[2];
					int frameOffset = params[3];
					// In mode 2 the frame offset gains 8, matching the rows used while tileType is
					// 8.
					GameConfig.changeMap(spriteId, layerIdx, tileIdx, mode == 2 ? frameOffset + 8 : frameOffset);
					GameConfig.world.updateSpriteStates();
				}
			} else if ((flags & FLAG_LOCKED_EXIT) != 0) {
				if (collidesWith(world.heroSprite, true)) {
					world.heroSprite.openDialog(3);
					if (MainCanvas.isKeyPressed(MainCanvas.KEY_FIRE)) {
						// params[4] is a 0-based index here, unlike the chest's 1-based params[9].
						int itemId = GameConfig.keyItemIds[params[4]];
						Item item = ResourceTable.buildItem(1, itemId);
						if (GameConfig.party.getOwnedCount(1, itemId) > 0) {
							MenuScreen.showPanel(GameConfig.graphics,
									"使用" + item.name + "打开机关", 15);
							GameConfig.changeMap(params[0], params[1], params[2], params[3]);
							GameConfig.world.updateSpriteStates();
						} else {
							MenuScreen.showPanel(GameConfig.graphics, "需要" + item.name + "打开机关", 15);
						}
					}
				}
			} else if ((flags & FLAG_TELEPORTER) != 0) {
				if (collidesWith(world.heroSprite, true)) {
					world.heroSprite.openDialog(0);
					if (MainCanvas.isDeadlinePassed()) {
						MenuScreen.runTeleportMenu();
					}
				}
			} else if ((flags & FLAG_WANDERER) != 0) {
				// Wandering needs at least one axis allowed and a positive range, and pauses while
				// the hero touches the sprite.
				boolean moveVertical = params[0] == 1;
				boolean moveHorizontal = params[1] == 1;
				short range = params[2];
				if (collidesWith(world.heroSprite, true)) {
					triggered = true;
					world.heroSprite.openDialog(0);
				} else {
					triggered = false;
				}

				if ((moveVertical || moveHorizontal) && range > 0 && !triggered) {
					// reveal the speech bubble text one character every other tick
					++dialogTimer;
					// The timer starts at -1, so characters appear on ticks 1, 3, 5 and so on.
					// Java's % gives -1 for negative odd values, so nothing is revealed while the
					// timer is negative.
					if (dialogTimer % 2 == 1 && params[4] > 0) {
						++dialogCharIndex;
						dialogText = GameConfig.world.strings[params[4]].substring(0, dialogCharIndex);
					} else if (params[4] > 0
							&& dialogCharIndex == GameConfig.world.strings[params[4]].length() - 1) {
						// Once the last character is due, the full text shows and the timer jumps
						// to -15; it is held until the timer reaches -5.
						dialogTimer = -15;
						dialogCharIndex = GameConfig.world.strings[params[4]].length();
						dialogText = GameConfig.world.strings[params[4]];
					} else if (params[4] > 0
							&& dialogCharIndex >= GameConfig.world.strings[params[4]].length()
							&& dialogTimer == -5) {
						// At -5 the bubble clears and the timer counts up again, so the reveal
						// restarts after tick 0.
						dialogCharIndex = 0;
						dialogTimer = -5;
						dialogText = null;
					}
					// Each tick moves 4 pixels in moveDir, then slideAlongTiles corrects against
					// walls.
					switch (moveDir) {
						case 0:
							y -= 4;
							break;
						case 1:
							y += 4;
							break;
						case 2:
							x -= 4;
							break;
						case 3:
							x += 4;
							break;
						default:
							break;
					}
					slideAlongTiles();
					walkSteps += 4;
					// The area is a square of half-width params[2] around the spawn point.
					// Stepping past an edge moves back 4 pixels and asks for a new direction.
					short limit = params[2];
					if (x <= spawnX - limit) {
						x += 4;
						turnRandomly();
					} else if (x >= spawnX + limit) {
						x -= 4;
						turnRandomly();
					} else if (y <= spawnY - limit) {
						y += 4;
						turnRandomly();
					} else if (y >= limit + spawnY) {
						y -= 4;
						turnRandomly();
					} else if (walkSteps >= walkBudget) {
						// Inside the area, the sprite turns once it has walked its random budget.
						turnRandomly();
					}
				}
			}

			// On level 36, type-57 sprites jump 11 rows ahead while the hero overlaps them.
			// Leaving restores the row setFrame saved: row 2 becomes 13, then 2 again.
			if (spriteType == 57 && GameConfig.level == 36) {
				if (collidesWith(world.heroSprite, true)
						&& frameIndex < 11) {
					setFrame(frameIndex + 11, true);
				} else if (!collidesWith(world.heroSprite, true)
						&& frameIndex >= 11) {
					setFrame(prevFrameIndex, true);
				}
			}
		}
	}
}
