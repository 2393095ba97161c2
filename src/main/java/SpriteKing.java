/*
 * A MIDlet subclass that keeps nearly all game state in static fields and tables, shared by scene
 * drawing, layout and progress resets. advanceDay and resetScene clear per-day flags, set
 * debugMode and call setMode; debugMode 2 is the gate every overlay drawer below checks first. The
 * draw methods turn a timer into a frame index, test visibility with isOnScreen, clip to one frame
 * with setClipRegion, then draw a whole sprite strip shifted so only that frame lands in the clip.
 * restart rewinds progress and calls setupCells, which fills the follower trail in spriteCells and
 * places each party sprite through toCellIndex.
 */
import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SpriteKing extends GameMIDlet implements GameListener {

	// size metrics
	private static int screenWidth;
	private static int screenHeight;
	Image backBuffer;

	// rng
	private static Random random = new Random();
	private static int[] sinTable = null;
	public static Image[] spriteImages = null;
	private Image bannerImage;
	private Image auraImage;
	private Image badgeImage;
	private Image shadowImage;
	public static Image menuImage = null;
	public static Command exitCommand = null;
	private int pendingCount;
	private static Actor[] playerSprites = null;
	private static int spriteCount = 0;
	private static byte screenState = 0;
	/**
	 * updateLayout reads this value; 3, 4, 6 and 7 there match STATE_MAP, STATE_BATTLE, STATE_CAVE
	 * and STATE_BOSS.
	 */
	private static byte lastState = 0;
	private static byte nextState = 0;
	static final byte STATE_TITLE = 1;
	static final byte STATE_MENU = 2;
	static final byte STATE_MAP = 3;
	static final byte STATE_BATTLE = 4;
	static final byte STATE_SHOP = 5;
	static final byte STATE_CAVE = 6;
	static final byte STATE_BOSS = 7;
	static final byte STATE_DAY = 8;
	static final byte STATE_TALK = 9;
	static final byte STATE_ESCAPE = 10;
	static final byte STATE_END = 11;
	private int frameTick;
	private boolean fightBusy;
	private boolean hasSaved;
	private int frameTimer;
	public static int battleTimer = 0;
	public static int escapeCount = 0;
	public static int chargeTime = 0;
	private int comboCount;
	private int delayFrames;
	private int countdown;
	public static int animTime = 0;
	private int keyCode;
	private String[] keyLabels;
	private int mapStride;
	private int exitSide;
	private int escapeMode;
	public static int npcCount = 0;
	public static final int MAX_SLOTS = 8;
	private byte[] keyBuffer;
	private byte[] flagBuffer2;

	/**
	 * Value 2 turns on the overlay drawers, which return at once for any other value; advanceDay
	 * sets it to 2 and resetScene sets it to 0.
	 */
	public static int debugMode = 0;
	private int cursorX;
	public static int stage = 0;
	public static int fightMapIndex = 0;
	private static int cellX = 0;
	private static int cellY = 0;
	public int gold;
	private int level;
	public int playerX, playerY;
	private int frameSpeed;

	/**
	 * Thirty cumulative values whose steps grow by 12 each time: 17, 29, 41, 53, so entry 4 is
	 * 0+17+29+41+53 = 140.
	 */
	private static final int[] stageScores = {
		0, 17, 46, 87, 140, 205, 282, 371, 472, 585, 710, 847, 996, 1157, 1330, 1515, 1712, 1921,
		2142, 2375, 2620, 2877, 3146, 3427, 3720, 4025, 4342, 4671, 5012, 5365
	};
	/**
	 * Thirty non-decreasing entries, parallel in length to stageScores and levelCaps.
	 */
	private static final int[] levelTiers = {
		1, 2, 2, 3, 3, 4, 4, 4, 5, 5, 5, 6, 6, 6, 6, 7, 7, 7, 7, 8, 8, 8, 8, 8, 9, 9, 9, 9, 9, 10
	};
	private static final int[] levelCaps = {
		1, 1, 2, 2, 2, 2, 3, 3, 3, 3, 3, 4, 4, 4, 4, 4, 5, 5, 5, 5, 5, 5, 6, 6, 6, 6, 6, 6, 7, 7
	};
	private short[] keyGroupA;
	private short[] blockedTiles;
	private short[] doorTiles;
	private short[] keyGroupD;
	private short[] keyGroupE;
	private static final int FRAME_LIMIT = 60;
	public static MidiPlayer navigator = null;
	private static int lastTouchY = 0;
	private boolean initialized2;
	private boolean inputLocked;
	public static boolean mapLoaded = false;
	private static Image frameImage = null;
	private int panelWidth;
	private int panelHeight;
	private int battleStep;
	private int panelY;
	private boolean dirty;
	private int iconX, iconY;
	private int iconOffset;
	private int prevCamX, prevCamY;
	private int camX, camY;
	private int boundsTop, boundsBottom;
	private int boundsLeft, boundsRight;
	private int touchX, touchY;
	private boolean cameraMoving;
	private boolean canWalk;
	private boolean canTalk;
	private boolean canSave;
	private int cycleCounter;

	private static Image[] badgeImages = new Image[10];
	private int frameCounter2;
	private int itemCount2;
	private int drawIndex;
	private boolean atScrollEnd;

	private int dialogKind;

	private int hearts;
	private int heartSpacing;
	private int encounterRate;
	private int encounterCount;
	private int rowCount;
	private int animTick;
	private String[][] subMenuItems;

	private int selectedIndex;
	private boolean dialogOpen;
	private boolean blinkOn;
	private int choiceIndex;
	private boolean menuOpen;
	private int boxWidth;
	private int boxHeight;
	private String[] nameTexts;
	private String[] itemNames;
	private String[] leftTexts;
	private int equipSlot;
	private int escapeX;
	private int escapeY;
	private int escapeCol;
	private int chestCount;
	private boolean cancelPending;
	private int currentIndex;

	public static int levelCount = 0;
	public static int autoFight = 0;
	private int spawnX;
	private int flashTimer;
	private int bonusScore;
	private int bonusAccum;
	private int[] thresholds;

	private static final byte LEVEL_CAP = 6;
	private static byte[][] spawnTable = { {3, 4, 7, 4, 12, 4, 15, 4, 11, 7, 16, 7}, {3, 3, 7, 3, 12, 3, 15, 3, 11, 7, 16, 7}, {3, 4, 8, 4, 13, 4, 17, 4, 2, 8, 16, 8}, {3, 4, 10, 4, 16, 4, 2, 8, 12, 8, 17, 8}, {10, 4, 15, 4, 13, 7, 17, 7, 2, 9, 9, 9}, {12, 4, 15, 4, 13, 7, 17, 7, 3, 8, 9, 8}, {11, 3, 17, 3, 1, 7, 7, 7, 13, 7, 18, 7}, {5, 4, 9, 4, 13, 4, 7, 5, 4, 7, 10, 7}, {2, 2, 7, 2, 12, 2, 17, 2, 8, 5, 5, 7}, {3, 4, 8, 4, 13, 4, 17, 4, 11, 7, 15, 7}, {2, 5, 8, 5, 13, 5, 17, 5, 11, 8, 6, 9}, {2, 5, 8, 5, 13, 5, 17, 5, 11, 8, 6, 9}, {2, 5, 8, 5, 13, 5, 17, 5, 11, 8, 6, 9} };
	private static final byte[] skillIds = {20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32, 33, 34};
	private int enemyTurn;

	/**
	 * Entries of -1 mark indexes that have no tile set.
	 */
	private static final byte[] tileSetLookup = {0, 1, -1, -1, 2, 3, 4, 5, 6, 7, 5, 8, 5, 6, 2, 9, 5, 6, 4, 10, -1, -1, -1, -1, -1,
			-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 5, 6, 3, 0, 0, 6};
	private boolean needsRedraw;
	private short[] eventIds;
	private int[] eventArgs;
	private int eventIndex2;
	private byte[][] encounterTable;
	private static final byte[] bossTable = {16, 0, 0, 0, 19, 6, 0, 0, 23, 11, 0, 0, 24, 15, 0, 0, 25, 19, 0, 0, 26, 38, 0, 0};
	private int[] levelTable2;
	private static int dayCounter = 0;
	public static final int[] allDayMonsterIds = {1, 8, 13, 17, 37, 41};
	private static int bonusIndex = 0;
	private static byte[] bonusFlags = {3, 4, 5, 6};
	private short[] primaryIds;
	private short[] mapIds;
	private short[] itemIds;
	private short[] keyItemIds;
	private short[] infoIds;
	public static boolean[] pairFlags = {false, false};
	public static String[] skillNames = {"\u7cbe\u7075\u65cb\u98ce", "\u70bc\u9b54\u706b\u72f1", "\u5730\u7cbe\u5b88\u62a4",
			"\u5723\u5149\u7834", "\u72f1\u95ea\u77ac\u6740", "\u65cb\u70c8\u66b4\u708e"};
	private int frameIndex2;
	public static int selectedMagic = -1;
	private static int magicPower = 0;
	private Image overlayImage;
	public static int messageTimer = 0;
	public static boolean onSpecialTile = false;
	private boolean bumpQueued;
	public static boolean alarmActive = false;
	public static int alarmX = 0;
	public static int alarmY = 0;
	public static int alarmTimer = 0;
	public static final byte PHASE_FIGHT = 4;
	public static final byte PHASE_ESCAPE = 5;
	private int saveSlot;
	public static int spawnCount = 0;
	public static int deadlineTick = 0;
	public static int lastKey = 0;
	private long lastSpawnTime;
	public static final int MAX_ENTITIES = 25;
	private int spawnTimer;
	private int pauseTicks;
	/**
	 * Both per-entity tables are sized once by MAX_ENTITIES, so every index into them must stay
	 * below 25.
	 */
	private static int[][] spawnPos = new int[MAX_ENTITIES][2];
	public static int[][] enemyStats = new int[MAX_ENTITIES][4];
	public static int[] drift = new int[2];
	public static boolean[] spawnActive = new boolean[MAX_ENTITIES];
	private boolean active;
	public static int effectTimer = 0;
	private int tickCount;
	public static final byte STEP_IDLE = 0;
	public static final byte STEP_WALK = 1;
	public static final byte STEP_RUN = 2;
	public static final byte STEP_JUMP = 3;
	public static final byte STEP_HIT = 4;
	public static final byte STEP_DOWN = 5;
	public static final byte STEP_DEAD = 6;
	public static int[] achievementCounts = null;

	private static int maxDayState = 7;
	private static final byte[] dayScript = {4, 2, 18, 25, 10, 2, 18, 25, 14, 2, 18, 25, 17, 2, 18, 25, 20, 2, 18, 25, 25, 41, 10, 14, 127, 41, 10, 14};
	private static short[] dayScene = {31, 103, 178, 179, 180, 180};
	private static int dayIndex = 0;
	private int daySubState;
	private boolean dayPassed;
	private Image fadeInImage;
	private Image fadeOutImage;
	public static boolean inputPending = false;
	public static boolean exitRequested2 = false;
	private int fadeTimer;
	private int fadeState;
	private boolean lastCommandShown;
	private int cursorFrame;
	private int blinkTimer;
	private boolean acceptingInput;
	private boolean releasePending;
	private int pressCount;
	public static Actor hero = null;
	public static Actor currentBoss = null;
	public static Image backgroundImage = null;
	private int bounceY;
	private int bounceState;
	private int eventOffset;
	private boolean finished;
	private boolean escaping;
	private boolean battleEnded;
	public static Actor[] enemies = null;
	private int activeNpcIndex;
 	/**
 	 * Sixth line of code. Its opening whitespace mixes a space and a tab, so its indent may look
 	 * different from the lines around it in some editors.
 	 */
 	public static Image badgeImage3 = null;
	public static Image badgeImage2 = null;
	public static int actionCode = -1;
	public static int badgeIndex2 = -1;
	public static byte[][] npcRanges = (byte[][])null;
	private byte[][] dialogTable;
	private static int statusX = 0;
	private static int statusY = 0;
	private static int activeZone = 0;
	private int dialogIndex;
	public static Actor[] levelNodes = null;
	private byte[] monsterData;
	private static final int ROW_HEIGHT = 44;
	private static byte defaultTile = 16;
	public static int tileSize = 16;
	private static byte lineHeight = 13;
	private Image[] frameImages;
	private byte[] slotBuffer;
	private byte[] slotTimers;
	private int scriptLength;
	private byte[] slotState;
	private static Image mapImage = null;
	private static Graphics screenGraphics = null;
	private static int windowCols = 0;
	private static int windowRows = 0;
	public static byte[] slotIcons = null;
	private static Image cursorImage = null;
	public static byte[] mapData = null;
	public static int mapCols = 0;
	public static int mapRows = 0;
	private static final byte[] tileCodes = {1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16};
	private static final int[] tileMasks = {1023, 14913080, 65535, 258503, 4087, 48, 262143, 258391, 4095, 229223, 262136, 196303, 3719, 32, 57, 1073642463};
	private byte[] eventData;
	private static boolean skipFrame = false;
	public static int dialogCooldown = 0;
	public static byte[] scriptData = null;
	private static byte[] impassableData = null;
	private static byte[][] mapLayers = (byte[][])null;
	private static int flagCount = 0;
	public static final byte ITEM_STRIDE = 6;
	public static byte[] flagBuffer = null;
	public static int itemCount = 0;
	public static byte[] itemFlags = null;
	public static final byte TILE_SPAN = 3;
	public static int[] triggerData = null;
	public static int lastEventIndex = 0;
	public static int lastItemIndex = -1;
	public static boolean showStats = false;
	private byte[] exitData;
	private int exitCount;
	public static byte[] cellOwner = null;
	public static int caveCount = 0;
	public static int dayProgress = 0;
	public static final int ROW_LIMIT = 27;
	public static byte[] achievementCounters = null;
	private static short[] cooldownTable = null;
	private static byte[] iconLevels = null;
	private static final int MAX_COLUMNS = 7;
	private static final int MAX_ROWS = 7;
	private byte[] cellFlags;
	private byte[] cellColumns;
	private byte[] cellRows;
	private static final byte[] keyMap = {33, -1, 33, 43, 44, 32, 31, -1, -1, 23, -1, 13, -1, -1, 53, 63, -1, -1, 34, 35,
			-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 54, -1, -1};
	private static final byte[] itemEffects = {0, 0, 0, 0, 2, 3, 4, 2, 6, 6, 2, 9, 11, 11, 2, 15, 15, 2, 19, 19, 0, 38, 38, 38,
			38, 38, 38, 38, -1, -2, -1, -1, -1, -1, -1, -1, -1, -1, -2, -1};
	/**
	 * The two arrays and spriteCells below take this size when the class initialises, so changing
	 * bossAreaSize later does not resize them.
	 */
	public static int bossAreaSize = 2;
	public static final int LAST_ROW = 7;
	public static Actor[] bossAreaSprites = new Actor[bossAreaSize];
	public static Image[] bossAreaImages = new Image[bossAreaSize];
	// per member: 7 slots of x, y, action and direction
	public static int[][] spriteCells = new int[bossAreaSize][28];
	private int eventIndex;
	/**
	 * Six rows of eight stats each, with values growing row by row.
	 */
	public static int[][] monsterStats = { {1, 10, 15, 60, 2, 10, 10, 80}, {1, 10, 15, 60, 2, 10, 10, 80}, {4, 20, 20, 120, 5, 20, 15, 160}, {6, 25, 25, 200, 8, 25, 18, 220}, {8, 30, 30, 300, 10, 30, 22, 350}, {10, 35, 35, 450, 12, 35, 26, 550} };
	private static int[][] bossAreaLayout = { {6, 15}, {6, 15, 12, 15}, {6, 15, 12, 15, 9, 13} };
	public static boolean[] flags = null;
	public static int bulletCount = 0;
	public static int[] effectX = null;
	public static int[] durationTable = null;
	public static int sceneTimer = 0;
	public static int lastFrameStep = 0;
	public static int[] bulletY = null;
	private static final int ORIGIN_X = 0;
	/**
	 * Static fields initialise in textual order and tileSize is declared above, so this is 27*16 =
	 * 432 and BASE_Y is 3*16 = 48.
	 */
	private static final int BASE_X = 27 * SpriteKing.tileSize;
	private static final int BASE_Y = 3 * SpriteKing.tileSize;
	private static final int MENU_ROWS = 9;
	private static final int bossRows = 15;
	private static final int VISIBLE_ROWS = 8;
	private static final int HALF_HEIGHT = 17;
	private static final int STEP_SIZE = 1;
	private static final int MARGIN = 2;
	private static final int MENU_COLUMNS = 3;
	private static final int CELL_PADDING = 4;
	private static final int TEXT_PADDING = 4;
	public static byte[] fileData = null;
	public static int sceneIndex = 0;
	public static int eventCounter = 0;
	public static boolean bossDefeated = false;
	private static int attackBonus = 0;
	private static int bossY = 0;
	private static int counter = 0;
	private static int lastOffsetY = 0;
	public static int endTime = 0;
	public static int lifeTimer = 0;
	public static int guardTimer = 0;
	public static int bonusTimer = 0;
	public static int poisonTimer = 0;
	static int shieldTimer = 0;
	static int bossScore = 0;
	/**
	 * Ten sparkle slots used by drawSparkles: [0] is the active flag, [1] the age, and [2] and [3]
	 * the screen position.
	 */
	static int[][] achievementGrid = new int[10][4];
	private int marginX;
	Image introImage, groundImage;

	static int sceneTime = 0;
	static int textTimer = 0;
	static int frameCounter = 0;
	static int phaseFlags = 1;
	static int achievementIndex = 0;
	static boolean gameOver = false;
	private int[] spawnSlots;
	private Image bossImage;

	/**
	 * Passing true moves dayProgress on by one and false sends it back to 0; the event, boss and
	 * cancel flags are cleared either way before debugMode 2 re-enables the overlays.
	 */
	void advanceDay(boolean advance) {
		if (advance) {
			this.dayProgress += 1;
		} else {
			this.dayProgress = 0;
		}
		this.eventCounter = 0;
		this.bossDefeated = false;
		this.battleEnded = false;
		this.cancelPending = false;
		debugMode = 2;
		setMode((byte)2);
	}

	/**
	 * Draws one frame of image slot 10 at tile (12, 9), shifted 8 pixels left, only while the
	 * stage 37 end sequence runs. endTime/300 picks the frame, counting down 7, 6, 5, 2, 1, 0;
	 * endTime 450 gives case 1 and frame 6. Any endTime of 1800 or more matches no case, so frame
	 * stays 0.
	 */
	void drawItemIcon(Graphics graphics, int offsetX, int offsetY) {
		if (debugMode != 2) {
			return;
		}
		if (dayProgress == 19 && stage == 37 && achievementCounters[37] == 5 && endTime > 0) {
			int frame = 0;
			switch (endTime / 300) {
				case 0: frame = 7;
					break;
				case 1: frame = 6;
					break;
				case 2: frame = 5;
					break;
				case 3: frame = 2;
					break;
				case 4: frame = 1;
					break;
				case 5: frame = 0;
					break;
			}
			int imageId = Actor.imageIds[10];
			// Frame width is the gap between consecutive strip offsets, so frameOffsets needs an
			// entry at frame+1.
			int width = Actor.frameOffsets[imageId][frame + 1] - Actor.frameOffsets[imageId][frame];
			int x = 12 * tileSize - 8 - offsetX;
			int y = 9 * tileSize - offsetY;
			if (isOnScreen(x, y, width, 54)) {
				setClipRegion(graphics, x, y, width, 54);
				// Anchor 20 is Graphics.TOP|LEFT. Shifting the strip left by the frame's offset
				// puts that frame at x, and the clip hides the rest.
				graphics.drawImage(spriteImages[imageId], x - Actor.frameOffsets[imageId][frame], y, 20);
			}
		}
	}
	/**
	 * Shows a 22x22 slice of bannerImage, taken from column 176, above tile (12, 9) once counter
	 * 37 reaches 6. The height bobs with sin of animTime>>3, so the input changes once every 8
	 * ticks; it is multiplied by 16, divided by 229376 and then halved.
	 */
	void drawBadge(Graphics graphics, int offsetX, int offsetY) {
		if (debugMode != 2) {
			return;
		}
		if (stage == 37 && achievementCounters[37] >= 6) {
			int x = 12 * tileSize - offsetX;
			int y = 9 * tileSize - offsetY + 20 + (16 * sin(animTime >> 3) / 229376 >> 1);
			if (isOnScreen(x, y, 22, 22)) {
				setClipRegion(graphics, x, y, 22, 22);
				graphics.drawImage(bannerImage, x - 176, y, 20);
			}
		}
	}
	/**
	 * Runs only at stage 37 with eventCounter of at least 4, or at stage 41 with at least 2.
	 * bonusTimer/300 walks through the frames 17, 9, 10, 9, 10, 17 at stage 37, or 0, 8, 7, 8, 7,
	 * 0 otherwise. Once bonusTimer reaches 1800 no case matches and the preset frame stays: 17 at
	 * stage 37, else 0.
	 */
	void drawCounters(Graphics graphics, int offsetX, int offsetY) {
		if (debugMode != 2) {
			return;
		}
		if (((stage != 37) || (eventCounter < 4)) && ((stage != 41) || (eventCounter < 2))) {
			return;
		}
		int frame = 0;
		if (stage == 37) {
			frame = 17;
		}
		switch (bonusTimer / 300) {
			case 0: frame = stage == 37 ? 17 : 0;
				break;
			case 1: frame = stage == 37 ? 9 : 8;
				break;
			// Entering the third 300-tick window sets poisonTimer to 999, which drawCountdownIcon
			// reads to place its icon.
			case 2: poisonTimer = 999;
				frame = stage == 37 ? 10 : 7;break;
			case 3: frame = stage == 37 ? 9 : 8;
				break;
			case 4: frame = stage == 37 ? 10 : 7;
				break;
			case 5: frame = stage == 37 ? 17 : 0;
		}
		int extraX = 0;
		int extraY = 0;
		int anchorX;
		int anchorY;
		if (stage == 37) {
			anchorX = 213;
			anchorY = 97;
		} else {
			anchorX = 183;
			anchorY = 27;
		}
		int imageId = Actor.imageIds[11];
		int width = Actor.frameOffsets[imageId][frame + 1] - Actor.frameOffsets[imageId][frame];
		// frameAnchors moves the frame left by its anchor, so frames of different widths line up
		// on the same point.
		int x = anchorX - Actor.frameAnchors[imageId][frame] - offsetX;
		int y = anchorY - offsetY;
		if (isOnScreen(x, y, width, 54)) {
			setClipRegion(graphics, x, y, width, 54);
			graphics.drawImage(spriteImages[imageId], x - Actor.frameOffsets[imageId][frame], y, 20);
		}
	}
	/**
	 * Same stage gate as drawCounters, but it also stops once bonusTimer/300 reaches 2 or
	 * poisonTimer runs out. The icon cycles through three 22-pixel columns of badgeImage, starting
	 * at 427, changing every 64 ticks of animTime.
	 */
	void drawCountdownIcon(Graphics graphics, int offsetX, int offsetY) {
		if (debugMode != 2) {
			return;
		}
		if ((((stage != 37) || (eventCounter < 4)) && ((stage != 41) || (eventCounter < 2))) || (bonusTimer / 300 >= 2) || (poisonTimer <= 0)) {
			return;
		}
		int sourceX = 427;
		int phase = Math.abs(animTime >> 6) % 3;
		if (phase == 1) {
			sourceX += 22;
		} else if (phase == 2) {
			sourceX += 44;
		}
		int extraX = 0;
		int extraY = 0;
		int anchorX;
		int anchorY;
		if (stage == 37) {
			anchorX = 205;
			anchorY = 98;
		} else {
			anchorX = 173;
			anchorY = 35;
		}
		int x = anchorX - offsetX;
		// The icon drops 20 pixels per 200 ticks lost. poisonTimer 999 gives 999/200 = 4 and no
		// drop; 500 gives 2 and a drop of 40.
		int y = anchorY - offsetY + (4 - poisonTimer / 200) * 20;
		if (isOnScreen(x, y, 22, 23)) {
			setClipRegion(graphics, x, y, 22, 23);
			graphics.drawImage(badgeImage, x - sourceX, y, 20);
		}
	}
	/**
	 * Only at stage 41 after dayProgress reaches 23. The frame is 8 until eventCounter hits 4 and
	 * 12 after that. The anchor is half a tile into column 11, so with 16-pixel tiles x is 176+8 =
	 * 184.
	 */
	void drawEventIcon(Graphics graphics, int offsetX, int offsetY) {
		if (debugMode != 2) {
			return;
		}
		if ((stage != 41) || (dayProgress < 23)) {
			return;
		}
		int extraA = 0;
		int extraB = 0;
		int extraC = 0;
		int frame;
		if (eventCounter < 4) {
			frame = 8;
		} else {
			frame = 12;
		}
		int anchorX = 11 * tileSize + (tileSize >> 1);
		int anchorY = 7 * tileSize;
		int imageId = Actor.imageIds[13];
		int width = Actor.frameOffsets[imageId][frame + 1] - Actor.frameOffsets[imageId][frame];
		int x = anchorX - Actor.frameAnchors[imageId][frame] - offsetX;
		int y = anchorY - offsetY;
		if (isOnScreen(x, y, width, 27)) {
			setClipRegion(graphics, x, y, width, 27);
			graphics.drawImage(spriteImages[imageId], x - Actor.frameOffsets[imageId][frame], y, 20);
		}
	}
	/**
	 * Unlike the other drawers this one ignores debugMode and needs bossScore above 0, stage 41
	 * and dayProgress past 24. auraImage is treated as a strip of four equal frames.
	 */
	void drawSparkles(Graphics graphics, int offsetX, int offsetY) {
		if (bossScore <= 0) {
			return;
		}
		if (stage != 41) {
			return;
		}
		if (dayProgress <= 24) {
			return;
		}
		int frameWidth = auraImage.getWidth() >> 2;
		int frameHeight = auraImage.getHeight();
		for (int i = 9; i >= 0; i--) {
			if (achievementGrid[i][0] == 0) {
				// A free slot spends this call being placed: Math.abs of the remainder gives
				// 0..319, and the camera offset is subtracted once, so the sparkle stays fixed on
				// screen as the camera moves.
				achievementGrid[i][0] = 1;
				achievementGrid[i][1] = 0;
				achievementGrid[i][2] = Math.abs(random.nextInt() % 320) - offsetX;
				achievementGrid[i][3] = Math.abs(random.nextInt() % 320) - offsetY;
			} else {
				if (isOnScreen(achievementGrid[i][2], achievementGrid[i][3], frameWidth, frameHeight)) {
					graphics.setClip(achievementGrid[i][2], achievementGrid[i][3], frameWidth, frameHeight);
					// Age>>1 shows each of the four frames for two calls, ages 0 through 7.
					graphics.drawImage(auraImage, achievementGrid[i][2] - (achievementGrid[i][1] >> 1) * frameWidth, achievementGrid[i][3], 20);
				}
				// At age 8 the slot is freed for a new position on the next call, and effectTimer
				// is set to 150.
				if (++achievementGrid[i][1] >= 8) {
					achievementGrid[i][0] = 0;
					effectTimer = 150;
				}
			}
		}
	}

	/**
	 * Sizes and places the text panel for the current lastState and sets dirty. The shift binds
	 * more loosely than the minus, so battleStep is (screenWidth-panelWidth)/2, centring the panel
	 * across the width.
	 */
	public void updateLayout() {
		frameCounter2 = 0;
		panelWidth = SpriteKing.screenWidth;
		panelHeight = 4 * GameText.defaultFont.getHeight();
		if (lastState == 3) {

			// On a 240x320 screen this gives width 180+20 = 200 and height (76*320>>7)-10 = 180,
			// so battleStep is 20 and panelY is 320-180-40-10 = 90.
			panelWidth = ((6 * SpriteKing.screenWidth >> 3) + 20);
			panelHeight = ((76 * SpriteKing.screenHeight >> 7) - 10);
			battleStep = (SpriteKing.screenWidth - panelWidth >> 1);
			panelY = (SpriteKing.screenHeight - panelHeight - (SpriteKing.screenHeight >> 3) - 10);
			dirty = true;
		} else if ((lastState == 4) || (lastState == 6) || (lastState == 7)) {
			// Full width. On a 320-high screen the height is (48*320>>7)-30 = 90 and panelY is
			// 320-90-10 = 220.
			panelWidth = SpriteKing.screenWidth;
			panelHeight = ((48 * SpriteKing.screenHeight >> 7) - 30);
			battleStep = (SpriteKing.screenWidth - panelWidth >> 1);
			panelY = (SpriteKing.screenHeight - panelHeight - 10);
			dirty = true;
		} else {
			// Any other state keeps the full width and a height of four font lines, with the
			// bottom edge 1/8 of the screen up.
			battleStep = (SpriteKing.screenWidth - panelWidth >> 1);
			panelY = (SpriteKing.screenHeight - panelHeight - (SpriteKing.screenHeight >> 3));
			dirty = true;
		}
	}
	/**
	 * Setting debugMode to 0 hides every gated overlay until advanceDay sets it back to 2.
	 */
	private void resetScene() {
		this.battleEnded = false;
		debugMode = 0;
		this.cancelPending = false;
		this.daySubState = 0;
		setMode((byte)2);
	}
	/**
	 * Rewinds a run to its opening state at (432, 48), facing direction 2. cellFlags,
	 * achievementCounts, cooldownTable, iconLevels and hero must already exist. iconLevels must be
	 * at least as long as cooldownTable, since one loop clears both.
	 */
	private void restart() {
		stage = 0;
		cursorX = 0;
		eventOffset = 0;
		dayIndex = 0;
		dayProgress = 0;
		dayPassed = false;
		dayCounter = 0;
		hero.setPosition(BASE_X, BASE_Y);
		escapeX = BASE_X;
		escapeY = BASE_Y;
		frameSpeed = 0;
		gold = 0;
		level = 0;
		playerY = -1;
		resetProgress();
		bonusIndex = 0;
		hero.direction = 2;
		setupCells(BASE_X, BASE_Y, hero.getAction(), hero.direction);
		// These three buffers are dropped to null, so code that indexes them must have them
		// rebuilt first.
		flagBuffer2 = null;
		achievementCounters = null;
		itemFlags = null;
		escapeCount = 0;
		for (int i = 0, n = cellFlags.length; i < n; i++) {
			this.cellFlags[i] = 0;
		}
		for (int i = 0; i < achievementCounts.length; i++) {
			achievementCounts[i] = 0;
		}
		// The loop above zeroes every count, then slot 0 starts at 1.
		achievementCounts[0] = 1;

		// Every cooldown returns to -1 and every icon level to 0.
		for (int i = 0; i < cooldownTable.length; i++) {
			cooldownTable[i] = -1;
			iconLevels[i] = 0;
		}
		hero.status = 0;
		chargeTime = 0;
	}
	/**
	 * Writes the same position, action and direction into all seven trail slots of each member
	 * row, so followers start stacked on one spot. It then resets eventIndex to 0 and places the
	 * first memberCount party sprites from slot 0. memberCount may not exceed the rows in
	 * spriteCells, and every memberIds value must be a valid index into bossAreaSprites.
	 */
	private void setupCells(int x, int y, int action, int direction) {
		for (int j = 0; j < spriteCells.length; j++) {
			for (int k = 0; k < 7; k++) {
				SpriteKing.spriteCells[j][k * 4 + 0] = x;
				SpriteKing.spriteCells[j][k * 4 + 1] = y;
				SpriteKing.spriteCells[j][k * 4 + 2] = action;
				SpriteKing.spriteCells[j][k * 4 + 3] = direction;
			}
		}
		eventIndex = 0;
		for (int j = 0; j < hero.memberCount; j++) {
			bossAreaSprites[hero.memberIds[j]].setPosition(SpriteKing.spriteCells[j][eventIndex * 4 + 0], SpriteKing.spriteCells[j][eventIndex * 4 + 1]);
			bossAreaSprites[hero.memberIds[j]].direction = SpriteKing.spriteCells[j][eventIndex * 4 + 3];
			// The stored action becomes the sprite's frame through toCellIndex.
			bossAreaSprites[hero.memberIds[j]].frame = toCellIndex(SpriteKing.spriteCells[j][eventIndex * 4 + 2], SpriteKing.spriteCells[j][eventIndex * 4 + 3], bossAreaSprites[hero.memberIds[j]].frameSet);
		}
	}
	/**
	 * Actions below 256 are packed from rows of 7 into rows of 4: action 10 is row 1, column 3,
	 * giving 4*1+3 = 7. Actions of 256 and up pass through unchanged.
	 */
	private int toCellIndex(int action, int direction, int frameSet) {
		int frame = 0;

		// codes below 256 map from rows of 7 onto rows of 4
		if (action >= 256) {
			frame = action;
		} else {
			frame = 4 * (action / 7) + action % 7;
		}
		return frame;
	}
}
