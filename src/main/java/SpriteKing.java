/*
 * A MIDlet subclass that keeps nearly all game state in static fields and tables, shared by scene
 * drawing, layout and progress resets. advanceDay and resetScene clear per-day flags, set
 * debugMode and call setMode; debugMode 2 is the gate every overlay drawer below checks first. The
 * draw methods turn a timer into a frame index, test visibility with isOnScreen, clip to one frame
 * with setClipRegion, then draw a whole sprite strip shifted so only that frame lands in the clip.
 * restart rewinds progress and calls setupCells, which fills the follower trail in positionHistory and
 * places each party sprite through toCellIndex.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class SpriteKing extends GameMIDlet implements GameListener {

	/**
     * Every layer is painted here first. Layers that are not repainted stay in the buffer from
     * earlier frames, and message screens rely on that.
     */
	Image backBuffer;

	private static Random random = new Random();
	private static int[] sinTable = null;
	/**
     * Sprite strips; drawLargeGrid reads entries 1 and 2 and shows one frame of each by clipping.
     */
	public static Image[] spriteImages = null;
    /**
     * Horizontal strip of 22-px-wide icons; the item and icon grids pick one by drawing the strip
     * shifted left under a 22x22 clip.
     */
	private Image bannerImage;
	private Image auraImage;
	private Image badgeImage;
	private Image shadowImage;
	public static Image menuImage = null;
	public static Command exitCommand = null;
	private int pendingCount;
	/**
     * Filled by collectSortedObjects, which clears slots 0 to 16, so the array must hold at least
     * 17 entries.
     */
	private static Actor[] playerSprites = null;
	/**
     * screenState is the current screen. Every switch in this file first copies it into nextMenuType,
     * so nextMenuType keeps the screen that was left, and only then copies the new value into
     * lastState.
     * tick sets this to 8 when a pending action arrives in mode 0, and runDaySequence sets it to
     * 2; switchGUI skips the hero reset when it is 1 or 11.
   * screenState 1 means a loading sequence is running; lastState holds the state it switches to
   * when done, and nextMenuType holds the state that was current when setMode was called.
     * Chooses which branch of engine runs: 1 loads resources instead of updating, and 2, 8, 9, 10
     * and 11 each have their own update step.
     */
	private static byte screenState = 0;
	/**
	 * updateLayout reads this value; 3, 4, 6 and 7 there match STATE_MAP, STATE_BATTLE, STATE_CAVE
	 * and STATE_BOSS.
	 */
	private static byte lastState = 0;
	private static byte nextMenuType = 0;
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
	// step counter of the current loading sequence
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
	// id of the text shown in the current popup
	private String[] keyLabels;
	private int exitSide;
	private int escapeMode;
	public static int npcCount = 0;
	public static final int MAX_SLOTS = 8;
	private byte[] defeatFlags;

	/**
     * Selects the branch of tick: 2 runs the scripted timers and boss tracking, 1 runs friends,
     * bullets, combo and alarm, and 0 turns a pending hero action into screenState 8.
	 * Value 2 turns on the overlay drawers, which return at once for any other value; advanceDay
	 * sets it to 2 and resetScene sets it to 0.
	 */
	public static int debugMode = 0;
	private int cursorX;
	/**
     * Used as a row index: itemFlags[stage * 6 + node] and achievementCounters[stage] both depend
     * on it.
     */
	public static int stage = 0;
	public static int fightMapIndex = 0;
	/**
	 * Top-left map tile of the last drawn view; drawScrolledMap treats -1 as nothing cached and
	 * then redraws fully.
	 */
	private static int cellX = 0;
	private static int cellY = 0;
	public int gold;
	private int experience;
	public int defense, heroLevel;
	private int frameSpeed;

	/**
	 * Cumulative score needed for each level. canAdvance reads index heroLevel + 1, so all three
	 * tables must stay 30 entries long.
     * There are 30 ascending thresholds, indexed by heroLevel + 1. The gaps grow by 12 each step:
     * 17, 29, 41, 53 and so on.
	 * Thirty cumulative values whose steps grow by 12 each time: 17, 29, 41, 53, so entry 4 is
	 * 0+17+29+41+53 = 140.
	 */
	private static int[] experienceByLevel = {
		0, 17, 46, 87, 140, 205, 282, 371, 472, 585, 710, 847, 996, 1157, 1330, 1515, 1712, 1921,
		2142, 2375, 2620, 2877, 3146, 3427, 3720, 4025, 4342, 4671, 5012, 5365
	};
	/**
	 * Hero attack for each heroLevel, read by levelUp.
     * attackByLevel and defenseByLevel are read at heroLevel and heroLevel + 1, so heroLevel must stay within
     * 0..28 when showStatusDialog runs with dialogKind 1.
	 * Thirty non-decreasing entries, parallel in length to experienceByLevel and defenseByLevel.
	 */
	private static int[] attackByLevel = {
		1, 2, 2, 3, 3, 4, 4, 4, 5, 5, 5, 6, 6, 6, 6, 7, 7, 7, 7, 8, 8, 8, 8, 8, 9, 9, 9, 9, 9, 10
	};
	/**
	 * Value copied into defense for each heroLevel.
	 */
	private static int[] defenseByLevel = {
		1, 1, 2, 2, 2, 2, 3, 3, 3, 3, 3, 4, 4, 4, 4, 4, 5, 5, 5, 5, 5, 5, 6, 6, 6, 6, 6, 6, 7, 7
	};
	private short[] keyGroupA;
	// sorted text ids, searched by containsSorted
	private short[] blockedTiles;
	private short[] doorTiles;
	private short[] keyGroupD;
	private short[] keyGroupE;
	private static final int FRAME_LIMIT = 60;
	public static MidiPlayer midiPlayer = null;
	private static int lastTouchY = 0;
	private boolean initialized2;
	private boolean inputLocked;
	public static boolean mapLoaded = false;
	private static Image frameImage = null;
	private int panelWidth;
	private int panelHeight;
	private int battleStep;
	private int panelY;
	/**
     * Marks a pending repaint. Message screens in draw paint only while it is set, and
     * drawTiledFrame clears it.
     */
	private boolean dirty;
	private int iconX, iconY;
	private int iconOffset;
	/**
	 * Current positions of the two skill-slot icons and their targets
	 * (firstTarget, secondTarget); switchMagic swaps the current pairs, and
	 * easeToTargets or slideIconsBy moves them toward the targets.
	 */
	private int firstIconX, firstIconY;
	private int secondIconX, secondIconY;
	private int firstTargetX, firstTargetY;
	private int secondTargetX, secondTargetY;
	private int savedFirstTargetY, savedSecondTargetY;
	private boolean cameraMoving;
	private boolean canWalk;
	private boolean canTalk;
	private boolean canSave;
	private int cycleCounter;

	/**
     * Image strips, each cut into cells by clipping. Indices used here: 0 and 1 for the gauge
     * parts, 2 for the 8-px digits, 3 for the hearts, 4 for the icon frame, 5 for the 24-px icon
     * cells, 6 for the 17x20 slot cells and 8 for the slot frame.
     * Entry 2 is used as a strip of 8-px tiles for counts and levels, entry 6 as an 18-px-stride
     * strip in the small grid.
     * drawPanel reads slots 3, 7 and 9, so those must be loaded before the panel is drawn.
     */
	private static Image[] badgeImages = new Image[10];
	/**
     * Index of the first visible entry of the current scrolling list; each draw clamps it so the
     * window never runs past the last entry.
     */
	private int listTop;
	/**
     * One past the last visible entry, equal to listTop plus visibleCount after clamping.
     */
	private int listEnd;
	/**
     * Number of entries in the current grid list, used as its scroll limit.
     */
	private int listSize;
	/**
     * Set when the visible window reaches the last entry; while false a down arrow is drawn.
     */
	private boolean atScrollEnd;

	private int dialogKind;

	private int hearts;
	private int heartSpacing;
	private int wrapWidth;
	/**
     * How many entries fit in the visible area, capped at the number of entries.
     */
	private int visibleCount;
	/**
     * Rows in the table panel; rows 0 and 1 are fixed headers and the rest scroll.
     */
	private int rowCount;
	/**
     * Animation clock read by the frame pickers and the board marker blink.
     * Laid-out description text as pages of lines; the draw step prints descriptionPages[descriptionPage]
     * line by line.
     */
	private String[][] descriptionPages;

	/**
     * The selected entry is framed in its grid and its text fills the description pane.
     * A value of -1 makes loadText return without touching descriptionPages.
     */
	private int selectedIndex;
	private boolean dialogOpen;
	/**
     * While set, the list arrows are hidden, the selected cell gets a highlight fill, and the
     * pane's page arrows are drawn instead.
     */
	private boolean readingText;
	/**
     * Current page of the description text; a nonzero value shows the pane's up arrow.
     */
	private int descriptionPage;
	private boolean menuOpen;
	/**
     * Lines per description page: pane height less two line gaps, divided by line height, then
     * shrunk to the text's line count when the text is shorter.
     */
	private int linesPerPage;
	/**
     * Total number of lines the selected text splits into at the pane width.
     */
	private int descriptionLines;
	/**
     * Parallel per-row strings of the table panel; drawThreeLabels puts nameTexts at the left,
     * itemNames at the right edge and leftTexts just before itemNames.
     */
	private String[] nameTexts;
	private String[] itemNames;
	private String[] leftTexts;
	/**
     * Selects the panel page (0 to 5), the tab position and the icon frame in drawPanel.
     */
	private int equipSlot;
	private int escapeX;
	private int escapeY;
	private int escapeCol;
	private int chestCount;
	private boolean cancelPending;
	private int currentIndex;

	public static int levelCount = 0;
	// Number of monsters
	public static int autoFight = 0;
	private int spawnX;
	private int flashTimer;
	private int bonusScore;
	private int bonusAccum;
	private int[] thresholds;

	private static final byte LEVEL_CAP = 6;
	private static byte[][] positionSets = { {3, 4, 7, 4, 12, 4, 15, 4, 11, 7, 16, 7}, {3, 3, 7, 3, 12, 3, 15, 3, 11, 7, 16, 7}, {3, 4, 8, 4, 13, 4, 17, 4, 2, 8, 16, 8}, {3, 4, 10, 4, 16, 4, 2, 8, 12, 8, 17, 8}, {10, 4, 15, 4, 13, 7, 17, 7, 2, 9, 9, 9}, {12, 4, 15, 4, 13, 7, 17, 7, 3, 8, 9, 8}, {11, 3, 17, 3, 1, 7, 7, 7, 13, 7, 18, 7}, {5, 4, 9, 4, 13, 4, 7, 5, 4, 7, 10, 7}, {2, 2, 7, 2, 12, 2, 17, 2, 8, 5, 5, 7}, {3, 4, 8, 4, 13, 4, 17, 4, 11, 7, 15, 7}, {2, 5, 8, 5, 13, 5, 17, 5, 11, 8, 6, 9}, {2, 5, 8, 5, 13, 5, 17, 5, 11, 8, 6, 9}, {2, 5, 8, 5, 13, 5, 17, 5, 11, 8, 6, 9} };
	private int enemyTurn;

	/**
     * Indexed by map number; each entry picks a row of positionSets for loadMap, and -1 means the
     * map has no position set, so the packing loop is skipped.
	 * Entries of -1 mark indexes that have no tile set.
	 */
	private static final byte[] tileSetLookup = {0, 1, -1, -1, 2, 3, 4, 5, 6, 7, 5, 8, 5, 6, 2, 9, 5, 6, 4, 10, -1, -1, -1, -1, -1,
			-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 5, 6, 3, 0, 0, 6};
	/**
	 * One-shot latch for showMapNameTip: once set, the tip is never shown again until resetState
	 * clears it.
	 */
	private boolean needsRedraw;
	/**
	 * Indexed by stage. A value of -1 means that stage never gets a map-name tip.
	 */
	private short[] eventIds;
	private int[] eventArgs;
	private int eventIndex2;
	/**
	 * Each row holds a lead value, then a count n, then n pairs, so its length is 2 + 2n. For
	 * example, {15, 2, 1, 2, 2, 2} has count 2 and the pairs (1,2) and (2,2).
	 */
	private byte[][] encounterTable;
	private int[] levelTable2;
	private static int dayCounter = 0;
	/**
     * One map number per day index; on a normal map load the row-0 defeat flag for that day's
     * entry is cleared so that monster appears again.
     */
	public static final int[] allDayMonsterIds = {1, 8, 13, 17, 37, 41};
	private static int bonusIndex = 0;
	/**
     * Maps bonus slot 0..3, picked by bonusIndex, to achievementCounts entries 3..6.
     * achievementCounts must therefore have at least seven entries before drawGameGui runs.
     * Maps each small-grid slot to the achievementCounts entry that decides whether that slot is
     * shown.
   * Indices into achievementCounts; bonusIndex picks the one that gates the fading timer color.
   */
	private static byte[] bonusFlags = {3, 4, 5, 6};
	/**
     * String ids handed to ResourceLoader: primaryIds for the small grid, mapIds for the item
     * grid, itemIds or keyItemIds (chosen by dayProgress) for the icon grid, infoIds for the large
     * grid.
     */
	private short[] primaryIds;
	private short[] mapIds;
	private short[] itemIds;
	private short[] keyItemIds;
	private short[] infoIds;
	public static String[] skillNames = {"\u7cbe\u7075\u65cb\u98ce", "\u70bc\u9b54\u706b\u72f1", "\u5730\u7cbe\u5b88\u62a4",
			"\u5723\u5149\u7834", "\u72f1\u95ea\u77ac\u6740", "\u65cb\u70c8\u66b4\u708e"};
	/**
     * Animation frame step of -1, 0 or 1, recomputed by both the table panel and the large grid on
     * each draw.
     */
	private int frameIndex2;
	public static int castMagic = -1;
	private static int magicPower = 0;
	// The skill's cast time; magicPower is the special-map row, which leaving a special map advances.
	private static int castTimer = 0;
	private Image overlayImage;
	public static int messageTimer = 0;
	public static boolean onSpecialTile = false;
	/**
	 * Consumed by checkBumpTip, which clears it after showing its tip once.
	 */
	private boolean bumpQueued;
	public static boolean alarmActive = false;
	/**
	 * Top-left corner, in world coordinates, of the 39x49 window that drawTarget draws.
	 */
	public static int alarmX = 0;
	public static int alarmY = 0;
	/**
	 * activateTimer only starts the alarm while this is zero. drawTarget also uses it modulo 3 to
	 * pick one of three frames.
	 */
	public static int alarmTimer = 0;
	public static final byte PHASE_FIGHT = 4;
	public static final byte PHASE_ESCAPE = 5;
	private int saveSlot;
	public static int spawnCount = 0;
	/**
	 * resetCountdown sets this to 15000, and drawOrbit measures elapsed time as the distance below
	 * that start value.
	 */
	public static int deadlineTick = 0;
	public static int lastKey = 0;
	private long lastSpawnTime;
	public static final int MAX_ENTITIES = 25;
	private int spawnTimer;
	private int pauseTicks;
	/**
     * Spawn origins in whole pixels, one x/y pair per slot; respawnSpawn shifts them left 16 bits
     * into spawnState.
	 * Both per-entity tables are sized once by MAX_ENTITIES, so every index into them must stay
	 * below 25.
	 */
	private static int[][] spawnPos = new int[MAX_ENTITIES][2];
	/**
     * Drift per unit of dt in 16.16 fixed point, set by resetDrift to -8192 and 16384, that is
     * -1/8 pixel in x and +1/4 pixel in y.
     */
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
	/**
     * Per-entry counts; zero hides an item-grid slot, and for slots 0 and 2 the count picks the
     * badge tile.
     */
	public static int[] achievementCounts = null;

	private static int maxDayState = 7;
	/**
     * Read in groups of four. Only the first byte of group dayIndex is read here, as a dayProgress
     * threshold, so dayIndex must stay within 0..6.
     * Day script, four bytes per row:
     *   [0] day threshold that starts the row
     *   [1] stage     stage to switch to
     *   [2] heroLocX  tile X of hero spawn
     *   [3] heroLocY  tile Y of hero spawn
     * Row dayIndex is read in runDaySequence().
     */
	private static final byte[] dayScript = {4, 2, 18, 25, 10, 2, 18, 25, 14, 2, 18, 25, 17, 2, 18, 25, 20, 2, 18, 25, 25, 41, 10, 14, 127, 41, 10, 14};
	/** Scene text id shown for each day row. */
	private static short[] dayScene = {31, 103, 178, 179, 180, 180};
	/**
     * Only step 4 of runDaySequence increments this. The final row's threshold is 127, the largest
     * byte value, so that row starts only once dayProgress reaches 127.
     */
	private static int dayIndex = 0;
	// Current row index in dayScript table
    /**
     * Steps 0 to 4 of runDaySequence; while it is non-zero, tick skips the NPC proximity check.
     */
	private int daySubState;
	/**
     * tick sets it before calling runDaySequence, and step 3 needs it to move the escape point.
     */
	private boolean dayPassed;
	private Image fadeInImage;
	private Image fadeOutImage;
	public static boolean inputPending = false;
	private int fadeTimer;
	private int fadeState;
	private int cursorFrame;
	private int blinkTimer;
	private boolean releasePending;
	/**
     * When null, tick stops right after the day script, so no timers, actors or triggers run.
     */
	public static Actor hero = null;
	// Player character
	public static Actor currentBoss = null;
	/**
     * Strip drawn behind the table panel's animated window; skipped when null.
     */
	public static Image backgroundImage = null;
	private int bounceY;
	private int bounceState;
	/**
     * Board cell index that carries the blinking marker.
     */
	private int eventOffset;
	private boolean finished;
	private boolean escaping;
	private boolean battleEnded;
	/**
     * Indexed 0 to npcCount - 1 and paired row for row with npcRanges; tick advances them and may
     * pick one as currentBoss.
     */
	public static Actor[] enemies = null;
 	/**
 	 * Sixth line of code. Its opening whitespace mixes a space and a tab, so its indent may look
 	 * different from the lines around it in some editors.
 	 */
 	public static Image portraitImage = null;
	public static Image otherPortraitImage = null;
	public static int portraitIndex = -1;
	public static int otherPortraitIndex = -1;
	/**
     * Row k: byte 0 selects a triple starting at 1 + type * 3, whose first two bytes are the first
     * day and the exclusive end day on which NPC k is present.
     */
	public static byte[][] npcRanges = (byte[][])null;
	private byte[][] npcScripts;
	private static int statusX = 0;
	private static int statusY = 0;
	private static int activeZone = 0;
	private int dialogIndex;
	private byte[] monsterData;
	private static final int ROW_HEIGHT = 44;
	/**
	 * Sizes slotBuffer, slotTimers and frameImages, so those three arrays always stay parallel.
	 */
	private static byte defaultTile = 16;
	/**
     * Map tile size in pixels, used by drawGameWorld for map extents and clamping. drawTiledFrame
     * declares its own local 14 under the same name.
     */
	public static int tileSize = 16;
	private static byte lineHeight = 13;
	private Image[] frameImages;
	private byte[] slotBuffer;
	private byte[] slotTimers;
	private byte[] slotState;
	private static Graphics screenGraphics = null;
	private static int windowCols = 0;
	private static int windowRows = 0;
	public static byte[] slotIcons = null;
	private static Image cursorImage = null;
	public static byte[] mapData = null;
	public static int mapCols = 0;
	public static int mapRows = 0;
	/**
     * One bit mask per shape index, unpacked one bit per cell by unpackTileBits.
     */
	private static final int[] tileMasks = {1023, 14913080, 65535, 258503, 4087, 48, 262143, 258391, 4095, 229223, 262136, 196303, 3719, 32, 57, 1073642463};
	/**
     * Triples of trigger value, dialog id and kind, read by checkDialogTriggers; eventData[1] is
     * the first entry's dialog id and is used for comparison in two places.
     */
	private byte[] eventData;
	private static boolean skipFrame = false;
	/**
     * tick lowers it by cooldownRate every frame, and it can go below zero; scanEvents and dialog
     * checks run only while it is at most zero.
     */
	public static int dialogCooldown = 0;
	public static byte[] scriptData = null;
	/**
	 * Records of 7 bytes: left, top, width, height, first and last active counter value, and the
	 * counter source (1 means the per-stage achievement counter).
	 */
	private static byte[] impassableData = null;
	private static byte[][] mapLayers = (byte[][])null;
	private static int flagCount = 0;
	/**
     * Bytes per item record in flagBuffer. Offsets 0 and 1 are tile column and row, 2 the kind, 4
     * picks which counter gates the item, and 5 is the value that counter must reach. itemFlags is
     * indexed with the same stride, per stage.
     */
	public static final byte ITEM_STRIDE = 6;
	/**
     * Rows of six bytes per node: byte 2 picks the pickup kind, and bytes 3 and 4 choose whether
     * and how commitEvent2 runs.
     */
	public static byte[] flagBuffer = null;
	public static int itemCount = 0;
	/**
     * Rows of six per stage; tick writes 127 at stage * 6 + nodeIndex once a node's pickup is
     * done.
     */
	public static byte[] itemFlags = null;
	public static final byte TILE_SPAN = 3;
	public static int[] triggerData = null;
	public static int lastEventIndex = 0;
	public static int lastItemIndex = -1;
	public static boolean showStats = false;
	/**
	 * Records of 5 bytes: tile x, tile y, width, height and target stage.
	 */
	private byte[] exitData;
	private int exitCount;
	public static byte[] cellOwner = null;
	public static int caveCount = 0;
	/**
     * Below 25 the icon grid reads itemIds, otherwise keyItemIds; the value also indexes
     * specialCells to pick the board cell to highlight.
     */
	public static int dayProgress = 0;
	public static final int ROW_LIMIT = 27;
	public static byte[] achievementCounters = null;
	/**
     * Per-slot x offset into bannerImage for the icon grid; -1 marks an empty slot.
     * Inventory item id per slot, where -1 marks a free slot; iconLevels holds the stack count for
     * the same slot.
     */
	private static short[] cooldownTable = null;
	/**
     * Per-slot level for the icon grid; a value above 1 draws a badge tile chosen by the level.
     */
	private static byte[] iconLevels = null;
	private static final int MAX_COLUMNS = 7;
	private static final int MAX_ROWS = 7;
	/**
     * Parallel per-cell board arrays: a flag of 1 fills the cell, and column and row place it on
     * the 7x7 grid; cellColumns sets the count, so the other two must be at least as long.
     */
	private byte[] cellFlags;
	private byte[] cellColumns;
	private byte[] cellRows;
	// Each non-negative entry packs a row (tens digit) and a column (units digit).
	/**
   * Indexed by stage at loading step 10; a positive entry marks that stage's cell flag while the
   * stage is not cleared.
   */
	private static final byte[] keyMap = {33, -1, 33, 43, 44, 32, 31, -1, -1, 23, -1, 13, -1, -1, 53, 63, -1, -1, 34, 35,
			-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 54, -1, -1};
	/**
	 * The two arrays and positionHistory below take this size when the class initialises, so changing
	 * bossAreaSize later does not resize them.
	 */
	public static int bossAreaSize = 2;
	public static final int LAST_ROW = 7;
	/**
     * The friendIndex values of hero index into this array.
   * Boss-area actors, each built once at step 11 and reused on later loads; flags[i] decides
   * whether actor i gets a frame set.
   */
	public static Actor[] bossAreaSprites = new Actor[bossAreaSize];
	public static Image[] bossAreaImages = new Image[bossAreaSize];
	// per member: 7 slots of x, y, action and direction
	public static int[][] positionHistory = new int[bossAreaSize][28];
	private int eventIndex;
	/**
	 * Six rows of eight stats each, with values growing row by row.
	 */
	private byte[] monsterStats;
	/**
     * Rows hold (column, row) tile pairs for party members in the boss arena; setupBossArena uses
     * row bossAreaSize - 1, so the default size 2 gives two members.
     */
	private static int[][] bossAreaLayout = { {6, 15}, {6, 15, 12, 15}, {6, 15, 12, 15, 9, 13} };
	public static boolean[] flags = null;
	public static int bulletCount = 0;
	public static int[] effectX = null;
	public static int[] durationTable = null;
	public static int sceneTimer = 0;
	public static int lastFrameStep = 0;
	/**
     * In mode 1, each tick moves every entry by -2 * dt; for example dt 50 lowers it by 100.
     */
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
	/**
     * Together with bossY, holds the position of currentBoss in mode 2, or of the hero otherwise.
     */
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
	/**
     * Left inset of the table panel's body rows and of its drawGrid call.
     */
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
	void finishStage(boolean advance) {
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
			loadImageObject(imageId);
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
		loadImageObject(imageId);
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
		loadImageObject(imageId);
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
		listTop = 0;
		panelWidth = SpriteKing.screenWidth;
		panelHeight = 4 * MenuRenderer.defaultFont.getHeight();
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
	private void enterStage() {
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
		// A new game starts on the first special-map row, with no special map left behind.
		magicPower = 0;
		previousStage = 0;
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
		experience = 0;
		heroLevel = -1;
		levelUp();
		bonusIndex = 0;
		hero.direction = 2;
		setupCells(BASE_X, BASE_Y, hero.getAction(), hero.direction);
		// These three buffers are dropped to null, so code that indexes them must have them
		// rebuilt first.
		defeatFlags = null;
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
	 * positionHistory, and every memberIds value must be a valid index into bossAreaSprites.
	 */
	private void setupCells(int x, int y, int action, int direction) {
		for (int j = 0; j < positionHistory.length; j++) {
			for (int k = 0; k < 7; k++) {
				SpriteKing.positionHistory[j][k * 4 + 0] = x;
				SpriteKing.positionHistory[j][k * 4 + 1] = y;
				SpriteKing.positionHistory[j][k * 4 + 2] = action;
				SpriteKing.positionHistory[j][k * 4 + 3] = direction;
			}
		}
		eventIndex = 0;
		for (int j = 0; j < hero.memberCount; j++) {
			bossAreaSprites[hero.memberIds[j]].setPosition(SpriteKing.positionHistory[j][eventIndex * 4 + 0], SpriteKing.positionHistory[j][eventIndex * 4 + 1]);
			bossAreaSprites[hero.memberIds[j]].direction = SpriteKing.positionHistory[j][eventIndex * 4 + 3];
			// The stored action becomes the sprite's frame through toCellIndex.
			bossAreaSprites[hero.memberIds[j]].frame = toCellIndex(SpriteKing.positionHistory[j][eventIndex * 4 + 2], SpriteKing.positionHistory[j][eventIndex * 4 + 3], bossAreaSprites[hero.memberIds[j]].frameSet);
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


	/*
	 * Runs the game: a timed engine step that dispatches on screenState, saving and loading progress
	 * in a record store, camera panning between two corner points, tile map unpacking and drawing into
	 * an off-screen image, a follower trail, and a fixed-point sine table. engine is the per-frame
	 * entry point. It adds the elapsed time it is given to cooldownRate and runs an update only once
	 * 25 units have built up, then passes that whole amount to the handler for the current screen.
	 * saveGame and loadGame use one fixed field order in record 1 of store "SpriteKing", so a change
	 * to one must be matched in the other. Most game state is static, so it is shared through the
	 * class rather than through this instance.
	 * Size of the full-screen clear done in drawScrolledMap before the viewport is drawn.
     * Screen size used for every full-screen clip reset; draw steps reset to (0, 0, screenWidth2,
     * screenHeight2) before narrowing, because clipRect only intersects with the current clip.
   * Screen size in pixels, used to lay out text boxes and selector panels and to reset the clip
   * before the status bars are drawn.
   */
	private static int screenWidth2 = 0;
    private static int screenHeight2 = 0;
    /**
     * Holds the number of entries collectSortedObjects placed in playerSprites, not a state code.
     */
	private static int lastSeenState = 0;
    /**
     * Elapsed time gathered across engine calls; it is used and reset to 0 once it reaches 25.
     */
    private int cooldownRate;
    public static int scoreDelta = 0;
    private int screenBottom;
    public static int enemyCount = 0;
    /**
     * Indexed by enemyTurn in startFight, so enemyTurn must stay within 0..14.
     */
    private static final byte[] fightOffsets = {20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32, 33, 34};
    private static int bossStage = 0;
    private boolean confirmed;
    public static byte[] tileBits = null;
    /**
     * Each row holds 28 ints, which is 7 ring slots of 4 values: x, y, screen x and side; row r is
     * the entry r shifts older than row 0.
     */

    // Records the hero's position into a ring of 7 slots and moves the followers along the trail.
    private void recordFollowTrail() {
        // Only the column for the current slot shifts down one row here, so rows of that slot grow
        // older from 0 downward and the last row's old value is lost.
        for (int i1 = positionHistory.length - 1; i1 > 0; i1--) {
            positionHistory[i1][eventIndex * 4 + 0] = positionHistory[i1 - 1][eventIndex * 4 + 0];
            positionHistory[i1][eventIndex * 4 + 1] = positionHistory[i1 - 1][eventIndex * 4 + 1];
            positionHistory[i1][eventIndex * 4 + 2] = positionHistory[i1 - 1][eventIndex * 4 + 2];
            positionHistory[i1][eventIndex * 4 + 3] = positionHistory[i1 - 1][eventIndex * 4 + 3];
        }
        positionHistory[0][eventIndex * 4 + 0] = hero.x;
        positionHistory[0][eventIndex * 4 + 1] = hero.y;
        positionHistory[0][eventIndex * 4 + 2] = hero.getScreenX();
        positionHistory[0][eventIndex * 4 + 3] = hero.side;
        // Moves to the next slot, so eventIndex now names the oldest of the 7 slots. Follower i
        // reads row i of that slot, which is the hero state recorded 7*i+6 calls earlier: follower
        // 0 lags 6 calls and follower 1 lags 13.
        eventIndex = ++eventIndex % 7;
        if (debugMode == 0 && hero.followerCount > 0) {
            for (int i1 = 0; i1 < hero.followerCount; i1++) {
                // followerCount must not exceed the number of rows in positionHistory, because
                // follower i reads row i.
                bossAreaSprites[hero.followerIds[i1]].setPosition(positionHistory[i1][eventIndex * 4 + 0],
                        positionHistory[i1][eventIndex * 4 + 1]);
                bossAreaSprites[hero.followerIds[i1]].frame = toCellIndex(positionHistory[i1][eventIndex * 4 + 2],
                        positionHistory[i1][eventIndex * 4 + 3], bossAreaSprites[hero.followerIds[i1]].spriteType);
            }
        }
    }

    /**
     * Sorts the first lastSeenState sprites in ascending y. Each outer pass swaps the largest y of
     * 0..i1 into slot i1, and equal y values are never swapped.
     */
    private void sortSpritesByY() {
        for (int i1 = lastSeenState - 1; i1 >= 0; i1--) {
            for (int i2 = 0; i2 < i1; i2++) {
                if (playerSprites[i2].y > playerSprites[i1].y) {
                    Actor actor = playerSprites[i2];
                    playerSprites[i2] = playerSprites[i1];
                    playerSprites[i1] = actor;
                }
            }
        }
    }

    // Expands each shape's bit mask into one byte per cell.
    private void unpackTileBits() {
        // i1 is the write position in tileBits; i2 is the read position in slotState and advances
        // by the shape's stride, not by one.
        int i1 = 0;
        int i2 = 0;
        for (int i3 = 0; i3 < tileSetCount; i3++) {
            byte shape = slotState[i2];
            int i4 = tileMasks[shape];
            // slotTimers[shape] gives how many low bits of the mask to emit. tileBits must hold
            // the sum of these counts over all tileSetCount entries.
            for (int i5 = 0; i5 < slotTimers[shape]; i5++) {
                // Gives 0 or 1 for bit i5, starting with the lowest bit. With mask 48 (binary
                // 110000), bits 0..5 come out as 0,0,0,0,1,1.
                tileBits[i1] = (byte) ((i4 & 1 << i5) >> i5);
                i1++;
            }
            i2 += slotBuffer[shape];
        }
    }

    /**
     * Creates the off-screen map image only on the first call; later calls only redraw every tile
     * into it.
     */
    private void buildMapImage() {
        if (backgroundTile == null) {
            System.gc();
            // Covers the screen plus one spare tile, and one more when the width is not a multiple
            // of the tile size. Width 176 with tile 16 gives 11+1 = 12 columns; width 170 gives
            // 10+1+1 = 12.
            windowCols = screenWidth2 / tileSize + 1;
            if (screenWidth2 % tileSize != 0) {
                windowCols++;
            }
            windowRows = screenHeight2 / tileSize + 1;
            if (screenHeight2 % tileSize != 0) {
                windowRows++;
            }
            backgroundTile = Image.createImage(windowCols * tileSize, windowRows * tileSize);
            screenGraphics = backgroundTile.getGraphics();
        }
        // mapData is read row by row, so it must hold at least mapRows*mapCols entries.
        int i1 = 0;
        for (int i2 = 0; i2 < mapRows; i2++) {
            for (int i3 = 0; i3 < mapCols; i3++) {
                setMapTile(i3, i2, mapData[i1++]);
            }
        }
    }

    // Fixed-point sine table with 512 steps per full turn, amplitude 32768.
    private void initSinTable() {
        int i1 = 0;
        int i2 = 32768;
        sinTable = new int[512];
        for (int i3 = 0; i3 < 512; i3++) {
            sinTable[i3] = i1;
            // Turns the point (i1, i2) by a small angle each step, with 402/32768 close to
            // 2*pi/512, so i1 traces one sine period over the 512 entries, starting at 0.
            i2 -= i1 * 402 >> 15;
            i1 += i2 * 402 >> 15;
        }
    }

    public static int sin(int i1) {
        // The mask wraps any angle, negative ones included, into 0..511; for example 513 reads
        // entry 1.
        return sinTable[i1 & 0x1ff];
    }

    public static int cos(int i1) {
        // Steps back a quarter turn (128 of 512), which gives the negative cosine. For input 0 it
        // reads entry -128 & 0x1ff = 384, which is close to -32768.
        return sin(i1 - 128);
    }

    protected void unloadResources() {
        releaseSprites();
    }

    protected void pauseGame() {
        pendingCount = 2;
    }

    /**
     * Counts a save as present when openInput returns non-null, and closes the store again in both
     * cases.
     */
    private boolean hasSaveRecord() {
        SettingsStore.close();
        if (SettingsStore.readRecord("SpriteKing", 1) == null) {
            return false;
        }
        SettingsStore.close();
        return true;
    }

    private void loadGame() {
        if (hasSaveRecord()) {
            SettingsStore.close();
            try {
                DataInputStream stream = SettingsStore.readRecord("SpriteKing", 1);
                // Fields must be read in exactly the order saveGame writes them. Values written
                // with writeByte are read back with read() as 0..255, so they round-trip only
                // inside that range.
                stage = stream.read();
                cursorX = stage;
                eventOffset = stream.read();
                dayIndex = stream.read();
                dayProgress = stream.read();
                frameSpeed = stream.readInt();
                bonusIndex = stream.readByte();
                gold = stream.readInt();
                experience = stream.readInt();
                heroLevel = stream.read();
                defense = stream.read();
                hero.level = stream.read();
                hero.hp = stream.read();
                hero.maxHp = stream.read();
                // readByte matches the signed byte that saveGame wrote for followerCount and each
                // follower id.
                hero.followerCount = stream.readByte();
                for (int i1 = 0; i1 < hero.followerIds.length; i1++) {
                    hero.followerIds[i1] = stream.readByte();
                }
                int i1 = 0;
                int length = cellFlags.length;
                for (int i2 = 0; i2 < length; i2++) {
                    cellFlags[i2] = stream.readByte();
                }
                for (int i2 = 0; i2 < achievementCounts.length; i2++) {
                    achievementCounts[i2] = stream.read();
                }
                for (int i2 = 0; i2 < cooldownTable.length; i2++) {
                    cooldownTable[i2] = stream.readShort();
                    iconLevels[i2] = stream.readByte();
                }
                // cellFlags, achievementCounts, cooldownTable and iconLevels keep their current
                // lengths, so their sizes must match those used when the save was written.
                bossStage = stream.readByte();
                dialogIndex = stream.read();
                keyCode = stream.read();
                int readInt = stream.readInt();
                // Variable-length arrays are rebuilt from the stored length: an int for the first
                // two, and a single unsigned byte for achievementCounters.
                defeatFlags = new byte[readInt];
                for (int i2 = 0; i2 < readInt; i2++) {
                    defeatFlags[i2] = stream.readByte();
                }
                int readInt1 = stream.readInt();
                itemFlags = new byte[readInt1];
                for (int i2 = 0; i2 < readInt1; i2++) {
                    itemFlags[i2] = stream.readByte();
                }
                int read = stream.read();
                achievementCounters = new byte[read];
                for (int i2 = 0; i2 < read; i2++) {
                    achievementCounters[i2] = stream.readByte();
                }
                battleEnded = true;
                escapeMode = stream.read();
                hero.status = stream.read();
                // The exit side and bounce values are read only when escapeMode is 0; they are the
                // last fields, so skipping them leaves nothing after them unread.
                if (escapeMode == 0) {
                    exitSide = stream.read();
                    bounceY = stream.readInt();
                    bounceState = stream.readInt();
                    hero.side = exitSide;
                }
                SettingsStore.close();
            } catch (Exception ex) {}
        }
    }

    private void saveGame() {
        SettingsStore.close();
        DataOutputStream stream = SettingsStore.openOutput("SpriteKing", 1);
        try {
            stream.writeByte(stage);
            stream.writeByte(eventOffset);
            stream.writeByte(dayIndex);
            stream.writeByte(dayProgress);
            stream.writeInt(frameSpeed);
            stream.writeByte(bonusIndex);
            stream.writeInt(gold);
            stream.writeInt(experience);
            stream.writeByte(heroLevel);
            stream.writeByte(defense);
            stream.writeByte(hero.level);
            // When finished is set, half of maxHp is stored as hp; maxHp 80 stores 40.
            if (finished) {
                stream.writeByte(hero.maxHp >> 1);
            } else {
                stream.writeByte(hero.hp);
            }
            stream.writeByte(hero.maxHp);
            stream.writeByte(hero.followerCount);
            for (int i1 = 0; i1 < hero.followerIds.length; i1++) {
                stream.writeByte(hero.followerIds[i1]);
            }
            int i1 = 0;
            int length = cellFlags.length;
            for (int i2 = 0; i2 < length; i2++) {
                stream.writeByte(cellFlags[i2]);
            }
            for (int i2 = 0; i2 < achievementCounts.length; i2++) {
                stream.writeByte(achievementCounts[i2]);
            }
            for (int i2 = 0; i2 < cooldownTable.length; i2++) {
                stream.writeShort(cooldownTable[i2]);
                stream.writeByte(iconLevels[i2]);
            }
            stream.writeByte(bossStage);
            stream.writeByte(dialogIndex);
            stream.writeByte(keyCode);
            int length1 = defeatFlags.length;
            stream.writeInt(length1);
            for (int i2 = 0; i2 < length1; i2++) {
                stream.writeByte(defeatFlags[i2]);
            }
            int length2 = itemFlags.length;
            stream.writeInt(length2);
            for (int i2 = 0; i2 < length2; i2++) {
                stream.writeByte(itemFlags[i2]);
            }
            int length3 = achievementCounters.length;
            // This length is written as one byte, so achievementCounters must stay at 255 entries
            // or fewer to load back correctly.
            stream.writeByte(length3);
            for (int i2 = 0; i2 < length3; i2++) {
                stream.writeByte(achievementCounters[i2]);
            }
            stream.writeByte(escapeMode);
            stream.writeByte(hero.status);
            // These three are always written, while loadGame reads them only when escapeMode is 0.
            stream.writeByte(exitSide);
            stream.writeInt(bounceY);
            stream.writeInt(bounceState);
        } catch (Exception ex) {}
        SettingsStore.close();
    }

    private void deleteSaveRecord() {
        try {
            if (hasSaveRecord()) {
                RecordStore.deleteRecordStore("SpriteKing");
            }
        } catch (Exception ex) {
            System.out.println(new StringBuffer().append("deletaGameRecord error:").append(ex).toString());
        }
    }

    public void engine(int i1, int i2) {
        try {
            if (screenState != 1) {
                if (i1 > 150) {
                    // Caps a single call's elapsed time at 150, so a long stall cannot feed a huge
                    // step into the timers.
                    i1 = 150;
                }
                cooldownRate += i1;
                // frameTick 18 drops the built-up time and moves to 19. At 19 it calls refresh,
                // goes back to 0 and drops the time again; nothing here increments it from 0.
                if (frameTick == 18) {
                    cooldownRate = 0;
                    frameTick++;
                } else if (frameTick == 19) {
                    frameTick = 0;
                    ((GameMIDlet) this).resetFrameTimes();
                    cooldownRate = 0;
                }
                // With steps of 10, the update runs on the third call with cooldownRate 30, and
                // all 30 is handed to the handlers.
                if (cooldownRate >= 25) {
                    delayFrames -= cooldownRate;
                    if (keyPending) {
                        try {
                            processKey();
                        } catch (Exception ex) {
                            System.out.println(new StringBuffer().append("acceptKeyAction:").append(ex).toString());
                        }
                    }
                    if (initialized2) {
                        if (debugMode == 1) {
                            setScene(72);
                        } else {
                            setScene(69);
                        }
                        initialized2 = false;
                    }
                    // Each screen handler has its own try-catch, so a failure is printed and the
                    // camera and timer steps below still run in the same update.
                    if (screenState == 11) {
                        dirty = true;
                        confirmed = false;
                        // The intro advances only while dayProgress is 0 or below.
                        if (dayProgress <= 0) {
                            updateIntro(i1, i2);
                        }
                    } else if (screenState == 10) {
                        try {
                            SpriteSystem.update(cooldownRate);
                            // castTimer counts down by the elapsed time; once it goes below 0,
                            // the role action of castMagic runs, and it keeps running each
                            // update until castTimer is raised again.
                            castTimer -= cooldownRate;
                            if (castTimer < 0) {
                                runRoleAction(roleAt(castMagic));
                            }
                        } catch (Exception ex) {
                            System.out.println(new StringBuffer().append("draw magic str error   ")
                                    .append(ex.getMessage()).toString());
                        }
                    } else if (screenState == 2) {
                        try {
                            tick(cooldownRate);
                        } catch (Exception ex) {
                            System.out.println(new StringBuffer().append("_gameEngine():").append(ex).toString());
                        }
                        scoreDelta += cooldownRate;
                    } else if (screenState == 9) {
                        // comboCount makes this a one-time step: after the first update it stays 1
                        // until something else clears it.
                        if (this.comboCount == 0) {
                            confirmed = true;
                            dirty = true;
                            confirmed = false;
                            this.comboCount = 1;
                        }
                    } else if (screenState == 8) {
                        // The countdown counts up when debugMode is 0 and down otherwise.
                        if (debugMode == 0) {
                            countdown += cooldownRate;
                        } else {
                            countdown -= cooldownRate;
                        }
                        confirmed = true;
                    }
                    if (debugMode != 2 && releasePending) {
                        processRelease();
                        if (cameraMoving && screenState != 11) {
                            cameraMoving = false;
                            canWalk = false;
                            // This restores firstTargetY and secondTargetY from savedFirstTargetY and savedSecondTargetY,
                            // which hold the values from before the +50 shift below, and starts a
                            // camera move back. This happens only after the 3000 hold and when
                            // both saved values are nonzero.
                            if (canTalk && cycleCounter > 3000) {
                                canTalk = false;
                                if (savedFirstTargetY != 0 && secondTargetY != 0) {
                                    firstTargetY = savedFirstTargetY;
                                    secondTargetY = savedSecondTargetY;
                                    canSave = true;
                                }
                            }
                        }
                    }
                    if (debugMode != 2 && screenState == 2) {
                        try {
                            if (debugMode == 0) {
                                // After the camera settles, canTalk holds it still until
                                // cycleCounter passes 3000. Then the current corner is saved and
                                // shifted by 50, and canSave starts a camera move toward it.
                                if (canTalk && cycleCounter < 3000 && !cameraMoving) {
                                    cycleCounter += cooldownRate;
                                    if (cycleCounter > 3000) {
                                        savedFirstTargetY = firstTargetY;
                                        savedSecondTargetY = secondTargetY;
                                        firstTargetY += 50;
                                        secondTargetY += 50;
                                        canSave = true;
                                    }
                                }
                                if (canSave) {
                                    // slideIconsBy keeps being called each update for as long as
                                    // it returns true.
                                    canSave = slideIconsBy(2);
                                    if (!canTalk && !canSave) {
                                        canWalk = false;
                                        int length = bonusFlags.length;
                                        // Advance to the next bonus slot that has a count left.
                                        do {
                                            // Visits at most bonusFlags.length slots and stops at
                                            // the first with a nonzero count. From index 0, with
                                            // counts for flags 4 and 5 at zero and flag 6 nonzero,
                                            // it ends at 3; if all counts are zero, it comes back
                                            // to where it started.
                                            bonusIndex = (bonusIndex + 1) % bonusFlags.length;
                                        } while (--length > 0 && achievementCounts[bonusFlags[bonusIndex]] == 0);
                                        // Swaps the (firstIconX, firstIconY) and (secondIconX, secondIconY) pairs,
                                        // so the next pan goes back the other way.
                                        int firstIconX = this.firstIconX;
                                        int firstIconY = this.firstIconY;
                                        this.firstIconX = secondIconX;
                                        this.firstIconY = secondIconY;
                                        secondIconX = firstIconX;
                                        secondIconY = firstIconY;
                                    }
                                }
                            }
                            // When no move is pending, easeToTargets runs each update; once it
                            // returns true, the hold timer starts from 0.
                            if (!canSave && !canWalk) {
                                canWalk = easeToTargets();
                                if (canWalk) {
                                    canTalk = true;
                                    cycleCounter = 0;
                                }
                            }
                            if (cameraMoving && cycleCounter < 3000) {
                                slideIconsBy(2);
                            }
                        } catch (Exception ex) {
                            System.out.println(new StringBuffer().append("switchBox error:").append(ex).toString());
                        }
                    }
                    animTime += cooldownRate;
                    cooldownRate = 0;
                }
            } else {
                try {
                    // State 1 only loads resources; no timers advance on that call.
                    updateState();
                } catch (Exception ex) {
                    System.out.println(new StringBuffer().append("loadResource error:").append(ex).toString());
                }
            }
        } catch (Exception ex) {
            System.out.println(new StringBuffer().append("Brightfen engine error  ").append(ex).toString());
        }
    }

    public void startFight(int currentIndex) {
        this.currentIndex = currentIndex;
        // The id must exist among the first enemyCount level nodes, because a -1 from
        // findLevelNode would index outside allies.
        int nodeIndex = findLevelNode(currentIndex);
        spawnX = allies[nodeIndex].nodeX;
        flashTimer = allies[nodeIndex].nodeY;
        debugMode = 1;
        canSave = false;
        cycleCounter = 0;
        // Puts both skill icons on their targets. The first is (iconX, bottomEdge-24), the second's
        // point is (iconX+8, screenHeight2-24), and both end 24 short of the bottom edges.
        firstTargetX = iconX;
        firstTargetY = bottomEdge - 24;
        secondTargetX = iconX + 8;
        secondTargetY = screenHeight2 - 24;
        firstIconX = firstTargetX;
        firstIconY = firstTargetY;
        secondIconX = secondTargetX;
        secondIconY = secondTargetY;
        confirmed = true;
        fightMapIndex = this.currentIndex + dayIndex;
        fightMapIndex %= 1;
        fightMapIndex += fightOffsets[enemyTurn];
        battleEnded = false;
        // Cleared flags, the zeroed hold timer and the corners set above together give the camera
        // logic in engine a fresh start.
        setMode((byte) 2);
    }

    private int findLevelNode(int i1) {
        int i2 = -1;
        // Searches only the first enemyCount entries and returns the first match, or -1 when none
        // matches.
        for (int i3 = 0; i3 < enemyCount; i3++) {
            if (allies[i3].id == i1) {
                return i3;
            }
        }
        return i2;
    }

    private void releaseSprites() {
        System.gc();
        releaseAll(enemies);
        releaseAll(allies);
    }

    /**
     * Entries are released and set to null, so a second call skips them. The array itself must be
     * non-null.
     */
    private void releaseAll(Actor[] actors) {
        int length = actors.length;
        for (int i1 = 0; i1 < length; i1++) {
            if (actors[i1] != null) {
                actors[i1].release();
                actors[i1] = null;
            }
        }
        System.gc();
        Thread.yield();
    }

    /**
     * Linear membership test over allDayMonsterIds; ids that are not listed return false.
     */
    public static boolean isSpecialMap(int i1) {
        boolean z = false;
        for (int i2 = 0; i2 < allDayMonsterIds.length; i2++) {
            if (i1 == allDayMonsterIds[i2]) {
                z = true;
                break;
            }
        }
        return z;
    }


	/*
	 * Drives the screen flow of a game built on MIDP lcdui. setMode starts a change to a target state
	 * by entering state 1, and updateState, called once per step, advances frameTick through that
	 * target's sequence before making it the current screenState. For the main game states that
	 * sequence is initGame, whose numbered steps reset stage data, load images, build the hero and
	 * boss-area actors, load a map, place sprites and save progress. Popup states map the current text
	 * id to portraitIndex or otherPortraitIndex before drawing it, and scanEvents opens those popups from event
	 * records. Most state is static fields shared across calls.
     * When set, the next draw fetches the selected entry's text, recounts its lines, reloads the
     * pages and returns to page 0, then clears the flag.
     */
	private boolean needsLayout;
  private static int delayTimer = 0; 
  private Image aimImage;
  private static byte itemSlots = 13;
  /**
     * Holds 1 to 16 in order, so loadMap turns each tile id k in that range into slot k - 1.
     */
	private static final byte[] levelTable = {
     1, 2, 3, 4, 5 , 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16 }; /**
     * When true, tick calls checkDialogTriggers once the cooldown has elapsed and the mode is not
     * 2; that method clears it.
     */
	// records of three bytes: event counter, text id, unused
  
  private static boolean eventPending = false;
  /**
     * Value -1 means nothing is queued; tick consumes any other value once, as a screen id.
     */
	public static int pendingMap = -1; 

  // runs one step of the game loading sequence per call
  private void initGame() {
	  
	  // frameTick rises by one per call, so these branches run in numeric order from 1 to 16
	  // whatever their order in the source, and ticks with no branch do nothing. debugMode 2 takes
	  // a shorter path with no hero, monsters or save.
	  if(debugMode == 2) {
	      if (frameTick == 1) {
	          releaseSprites();
	          SpriteSystem.resetFrom(0);
	          eventPending = true;
	          hasSaved = false;
	          talkTarget = -1;
	          portraitIndex = -1;
	          otherPortraitIndex = -1;
	          // With tileSize 16 and itemSlots 13 this image is 96 by 208 pixels, and it is
	          // created only on the first load.
	          if (cursorImage == null)
	            cursorImage = Image.createImage(6 * tileSize, itemSlots * tileSize);
	        } else if (frameTick == 2) {
	          pendingMap = -1;
	        } else if (frameTick == 5) {
	          if (shadowImage == null)
	            shadowImage = ResourceLoader.loadImage(25);
	        } else if (frameTick == 9) {
	          try {
	            autoFight = 0;
	            mapLoaded = false;
	            initialized2 = true;    
	            // dayProgress below 1 gives map 64 until eventCounter reaches 12, then 65; below
	            // 20 gives 66; any other value gives 67.
	            if (dayProgress < 1) {
	            	if(eventCounter<12)
	            		loadMap(64);
	            	else
	            		loadMap(65);
	            } else if(dayProgress < 20){
	                loadMap(66);
	            }else {
	            	loadMap(67);
	            }
	            
	          } catch (Exception ex) {
	            // A map error is only logged, so later steps still run, and cancelPending is
	            // cleared either way.
	            System.out.println(new StringBuffer().append("animation map error ").append(ex).toString());
	          }
	          cancelPending = false;
	        } else if (frameTick == 10) {
	          // The cell flag is set only when stage is inside cellFlags, the stage is not cleared
	          // and keyMap has a positive entry; nothing here clears it.
	          if (stage < cellFlags.length && (!isSpecialMap(stage) && (keyMap[stage] > 0)))
	            cellFlags[stage] = 1;
	          标记出不允许走动的坐标();
	        } else if (frameTick == 6) {
	        	
	          if (bannerImage == null)
	            bannerImage = ResourceLoader.loadImage(26);
	          if ( frameImage == null)
	              frameImage = ResourceLoader.loadImage(48);
	              
	           for (int i = 0; i < badgeImages.length; ++i) 
	              if ( badgeImages[i] == null)
	                  badgeImages[i] = ResourceLoader.loadImage(49 + i);
	                
	          
	        } else if (frameTick == 11) {
	        	
	          for (int i =0; i <  Actor.partySize; ++i)
	            flags[i] = false; 
	        	collectSortedObjects();
	            
	        } else if (frameTick == 12) {
	          unpackTileBits();
	          buildMapImage();
	        } else if (frameTick == 7) {
	          if ( portraitImage == null)
	            portraitImage = ResourceLoader.loadImage(27);
	          if ( otherPortraitImage == null)
	            otherPortraitImage = ResourceLoader.loadImage(28);
	          if (aimImage == null)
	            aimImage = ResourceLoader.loadImage(44);
	        } else if (frameTick == 8) {
	          if (badgeImage == null)
	            badgeImage = ResourceLoader.loadImage(45);
	          if (auraImage == null)
	            auraImage = ResourceLoader.loadImage(46);
	          if (burstImage == null)
	            burstImage = ResourceLoader.loadImage(29);
	          if (iconSheet == null)
	            iconSheet = ResourceLoader.loadImage(30);
	        } else if (frameTick == 13) {
	          // needsRedraw is true when debugMode is nonzero or the stage's achievement counter
	          // is still 0.
	          if ((debugMode != 0) || (achievementCounters[stage] == 0))
	            needsRedraw = true;
	          else
	            needsRedraw = false;
	        } else if (frameTick == 16) {
	          // fightBusy becomes true at the last step, so step 4 of any later load skips hero
	          // placement and icon setup.
	          ResourceLoader.closeStreams();
	          finished = false;
	          fightBusy = true;
	        }
	  	} else {
		    if (frameTick == 1) {
		          releaseSprites();
		          SpriteSystem.resetFrom(0);
		          eventPending = true;
		          hasSaved = false;
		          talkTarget = -1;
		          portraitIndex = -1;
		          otherPortraitIndex = -1;
		          if (cursorImage == null)
		            cursorImage = Image.createImage(6 * tileSize, itemSlots * tileSize);
		        } else if (frameTick == 2) {
		          pendingMap = -1;
		          // The hero image is loaded here so step 3 can read spriteImages at the same id;
		          // the hero is built from that entry.
		          loadImageObject(Actor.magicPower[12]);
		        } else if (frameTick == 3) {
		          // The hero is created once and refreshed on every load; its image also becomes
		          // backgroundImage.
		          if (hero == null) {
		            byte spriteId = Actor.magicPower[12];
		            backgroundImage = spriteImages[spriteId];
		            hero = new Actor(0, 0, spriteImages[spriteId]);
		          }
		          hero.refresh();
		          initSlots();
		          countdown = 0;
		          // Per-load reset of hero target, alpha and timers; targetX -500 places the
		          // target far left of x 0.
		          hero.targetX = -500;
		          hero.targetY = 0;
		          hero.alpha = 127;
		          dialogCooldown = 0;
		          effectTimer = 0;
		          deadlineTick = 0;
		          comboCount = 0;
		          battleTimer = 0;
		          // A cleared stage starts with speed level 2000 and a dialog cooldown of the same
		          // 2000.
		          if (isSpecialMap(stage)) {
		            setSpeedLevel(2000);
		            dialogCooldown = 2000;
		          }
		        } else if (frameTick == 4) {
		          if (!fightBusy) {
		            hero.update();
		            restart();
		            loadGame();
		            hasSaved = true;
		          }
		        } else if (frameTick == 5) {
		          if (shadowImage == null)
		            shadowImage = ResourceLoader.loadImage(25);
		          clearEffects();
		        } else if (frameTick == 9) {
		          autoFight = 0;
		          mapLoaded = false;
		          initialized2 = true;
		          // debugMode 0 loads the stage's own map; any other value loads the fight map,
		          // spawns monsters from the hero's encounter row, sets up the boss arena and
		          // copies the resulting enemyCount into autoFight.
		          if (debugMode == 0) {
		            try {
		              loadMap(stage);
		            } catch (Exception ex) {
		              System.out.println(new StringBuffer().append("load big map  ").append(stage).append("  error ").append(ex.toString()).toString());
		            }
		          } else {
		            try {
		              loadMap(fightMapIndex);
		            } catch (Exception ex) {
		              System.out.println(new StringBuffer().append("load fight map  ").append(fightMapIndex).append("  error ").append(ex.toString()).toString());
		            }
		            createMonsters(hero.encounterIndex);
		            setupBossArena();
		            autoFight = enemyCount;
		            
		          }
		          cancelPending = false;
		        } else if (frameTick == 10) {
		          if (stage < cellFlags.length && (!isSpecialMap(stage) && (keyMap[stage] > 0)))
		            cellFlags[stage] = 1;
		          标记出不允许走动的坐标();
		        } else if (frameTick == 6) {
		          if (bannerImage == null)
		            bannerImage = ResourceLoader.loadImage(26);
		          if ( frameImage == null)
		              frameImage = ResourceLoader.loadImage(48);
		              
		           for (int i = 0; i < badgeImages.length; ++i) 
		              if ( badgeImages[i] == null)
		                  badgeImages[i] = ResourceLoader.loadImage(49 + i);
		                
		          
		        } else if (frameTick == 11) {
		          for (int i =0; i <  Actor.partySize; ++i)
		            flags[i] = false;
		          // The image is loaded before the actor is built because the constructor takes
		          // spriteImages at that id.
		          if (bossAreaSprites[0] == null) {
		            byte spriteId = Actor.magicPower[13];
		            loadImageObject(spriteId);
		            bossAreaSprites[0] = new Actor(0, 1, spriteImages[spriteId]);
		          }
		          
		          if (bossAreaSprites[1] == null) {
		            byte spriteId = Actor.magicPower[14];
		            loadImageObject(spriteId);
		            bossAreaSprites[1] = new Actor(0, 2, spriteImages[spriteId]);
		          }
		          
		          bossAreaSprites[0].refresh();
		          bossAreaSprites[1].refresh();
		          hero.reset();
		          
		          
		          // flags[0] is raised for dayProgress 6 to 19 and flags[1] for 12 to 25, each
		          // only when hero.inRange reports that area; after collectSortedObjects, flagged
		          // actors get a frame from dayIndex.
		          if ((dayProgress > 5) && (dayProgress < 20) && hero.inRange(0))
		            flags[0] = true;
		          if ((dayProgress > 11) && (dayProgress < 26) && hero.inRange(1))
		            flags[1] = true;
		          collectSortedObjects();
		          
		          for (int i = 0; i < Actor.partySize; ++i) {
		            if (flags[i])
		              bossAreaSprites[i].setFrame(i, dayIndex);         
		          }
		          
		        } else if (frameTick == 12) {
		          unpackTileBits();
		          buildMapImage();
		        } else if (frameTick == 7) {
		          if ( portraitImage == null)
		            portraitImage = ResourceLoader.loadImage(27);
		          if ( otherPortraitImage == null)
		            otherPortraitImage = ResourceLoader.loadImage(28);
		          if (aimImage == null)
		            aimImage = ResourceLoader.loadImage(44);
		        } else if (frameTick == 8) {
		          if (badgeImage == null)
		            badgeImage = ResourceLoader.loadImage(45);
		          if (auraImage == null)
		            auraImage = ResourceLoader.loadImage(46);
		          if (burstImage == null)
		            burstImage = ResourceLoader.loadImage(29);
		          if (iconSheet == null)
		            iconSheet = ResourceLoader.loadImage(30);
		        } else if (frameTick == 13) {
		          // Only in normal play after a battle: the hero is aimed and its bounds are
		          // copied into the actor bounds.
		          if ((debugMode == 0) && battleEnded) {
		            aimHero();
		            setActorBounds(hero.boundsX, hero.boundsY, hero.boundsW(), hero.boundsH);
		          }
		          if ((debugMode != 0) || (achievementCounters[stage] == 0))
		            needsRedraw = true;
		          else
		            needsRedraw = false;
		        } else if (frameTick == 14) {
		        	// dayProgress 27 or more resets setting 8 to 0 and clears the save instead of
		        	// saving; below that, progress is saved for every value except 25.
		        	if (dayProgress >= 27) {
		        		SettingsStore.setSetting(8, 0);
		        		
		                deleteSaveRecord();
		                
		        	} else {
			          // When a day has passed and dayIndex is 0 to 4, a bounce starts at y -15
			          // with state 2, escape mode 0 and exit side 1.
			          if ((dayPassed) && (dayIndex >= 0) && (dayIndex <= 4)) {
			            bounceY = -15;
			            bounceState = 2;
			            escapeMode = 0;
			            exitSide = 1;
			          }
			          if (dayProgress != 25) {
			        	  saveGame();
			          }
		      }
		        // dayPassed is cleared at step 14 on both branches, so a passed day starts the
		        // bounce at most once.
		        dayPassed = false;
		        } else if (frameTick == 16) {
		          ResourceLoader.closeStreams();
		          // In debugMode 1 a 700 countdown starts and screenState is set to 8.
		          if ( debugMode == 1) {
		            countdown = 700;
		            screenState = 8;
		          }
		          finished = false;
		          fightBusy = true;
		        }
	  }
  }//end initGame

  /**
   * Reads row index of encounterTable: byte 0 as unsigned bonusAccum, byte 1 as a signed monster
   * count, then one col,row pair per monster. Example: row {-56, 2, 3, 4, 5, 6} gives bonusAccum
   * 200, slot 0 at (3, 4) and slot 1 at (5, 6); a count of 0 or less spawns nothing.
   */
  private void createMonsters(int index) { 
    int pos = 0;
    bonusAccum = (encounterTable[index][pos++] & 255);
    int count = encounterTable[index][pos++];
    bonusScore = 0;
    int slot = 0;
    while (count > 0) {
      byte col = encounterTable[index][pos++];
      byte row = encounterTable[index][pos++];
      // A spawn error is logged and skipped, but slot still advances, so later monsters keep their
      // slot numbers.
      try {
        createMonsters(slot, index, col, row);
      } catch (Exception ex) {
        System.out.println(new StringBuffer().append("createMonsters error:").append(ex.toString()).toString());
      }
      ++slot;
      --count;
    }
  }

  /**
   * Binary search, so values must be in ascending order. An empty array returns false at once
   * because hi starts at -1. Example: {3, 7, 9} with key 9 checks 7 first, moves lo to 2, then
   * matches.
   */
  public static boolean containsSorted(short[] values, int key) {
    int lo = 0;
    int hi = values.length - 1;
    int spare = 0;
    while (lo <= hi) {// binary search over a sorted array
      int mid = (lo + hi) / 2;
      if (key == values[mid])
        return true;
      if (key > values[mid]) {
        lo = mid + 1;
        continue;
      }
      hi = mid - 1;
    }
    return false;
  }


  // runs one step of the sequence chosen by setMode
  private void updateState() {
	  	
	    // Dispatches on the target state: 4, 6 and 7 are popups, 3 and 9 are menu screens, 5 is
	    // the end screen, and all others run initGame.
	    if ((lastState == 4) || (lastState == 6)
	    		|| (lastState == 7)) {
	      if (frameTick == 1) {
	        portraitIndex = -1;
	        otherPortraitIndex = -1;
	        if (debugMode == 2) {
	          // In debugMode 2, text ids 185 and 187 preset portraitIndex 7, which stays unless a
	          // later branch in the chain below overwrites it.
	          if ((keyCode == 185)
	              || (keyCode == 187))
	            portraitIndex = 7;
	        }
	        // The first match wins, so an id in several groups takes the earliest branch; ids
	        // matching nothing leave both portraitIndex and otherPortraitIndex at -1.
	        if (keyCode == 75)
	          portraitIndex = 7;
	        else if (keyCode == ResourceLoader.TEXT_NOTICE)
	          portraitIndex = 6;
	        else if (keyCode == 21)
	          otherPortraitIndex = 0;
	        else if (keyCode == 53)
	          otherPortraitIndex = 1;
	        else if (keyCode == 117)
	          otherPortraitIndex = 3;
	        else if (keyCode == 134)
	          otherPortraitIndex = 2;
	        else if (keyCode == 145)
	          otherPortraitIndex = 4;
	        else if ((keyCode == ResourceLoader.TEXT_GET_ITEM) || (keyCode == ResourceLoader.TEXT_GET_GOLD)
	            || (keyCode == ResourceLoader.TEXT_GET_SKILL))
	          portraitIndex = 5;
	        else if ((keyCode == ResourceLoader.TEXT_ALERT) || (keyCode == ResourceLoader.TEXT_DANGER)
	            || (keyCode == ResourceLoader.TEXT_TRAP) || (keyCode == ResourceLoader.TEXT_LOCKED))
	          portraitIndex = 4;
	        else if (containsSorted(keyGroupE, keyCode))
	          otherPortraitIndex = 5;
	        else if (containsSorted(keyGroupA, keyCode))
	          portraitIndex = 0;
	        else if (containsSorted(blockedTiles, keyCode)) 
	          portraitIndex = 3;
	        else if (containsSorted(doorTiles, keyCode))
	          portraitIndex = 1;
	        else if (containsSorted(keyGroupD, keyCode))
	          portraitIndex = 2;
	        else if ((keyCode == ResourceLoader.TEXT_PLAIN) || (keyCode == ResourceLoader.TEXT_SCORE)
	            || (keyCode == ResourceLoader.TEXT_STORY) || (keyCode == ResourceLoader.TEXT_TALK)
	            || (keyCode == 100) || (keyCode == 40)
	            || (keyCode == 57))
	          portraitIndex = -1;
	        // A formatting or drawing error is logged, and the popup sequence still finishes.
	        try {
	          drawMessage(ResourceLoader.getFormattedString(keyCode, keyLabels));
	        } catch (Exception ex) {
	          System.out.println(new StringBuffer().append("init pop error ").append(ex.toString()).toString());
	        }
	        // Jumping to 16 ends the popup in three calls: frameTick is 0, then 1 (this branch),
	        // then 17, where the state switch happens.
	        frameTick = 16;
	      }
	    } else if (lastState == 3) {
	      // Title, option and score screens are prepared on steps 1 to 3, one per call.
	      if (frameTick == 1) {
	        updateLayout();
	      } else if (frameTick == 2) {
	        updateTextWidth();
	      } else if (frameTick == 3) {
	        fillInfoRows();
	      } else if (frameTick == 4) {
	        for (int i = 0; i < bonusFlags.length; ++i) {
	          if (achievementCounts[bonusFlags[i]] != 0) {
	            selectedIndex = i;
	            needsLayout = true;
	            break;
	          }
	        }
	        
	        listTop = 0;
	        selectedIndex = 0;
	        readingText = false;
	        needsLayout = true;
	        frameTick = 16;
	      }
	    } else if (lastState == 9) {
	      if (frameTick == 1) {
	        listTop = 0;
	        // The panel is 4/5 of the screen height and centered vertically; a height of 320 gives
	        // a 256-pixel panel at y 32. Its text takes frameSpeed as its only argument.
	        int panelH = screenHeight2 * 4 / 5;
	        MenuRenderer.showSelector(0, (screenHeight2 - panelH) >> 1, screenWidth2, panelH, 0, 1, -1);
	        String[] args = { new StringBuffer().append("").append(frameSpeed).toString() };
	        MenuRenderer.setText(ResourceLoader.getFormattedString(ResourceLoader.TEXT_SCORE,args));
	        comboCount = 0;
	        frameTick = 16;
	      }
	    } else if (lastState == 5) {
	      // inputLocked is cleared on every step of the end-screen sequence, not only the first.
	      inputLocked = false;
	      if (frameTick == 1) {
	        showStatusDialog();
	        frameTick = 16;
	      }
	    } else {
	      // An exception thrown from a loading step is logged, and the next call still moves on to
	      // the next step.
	      try {
	        initGame();
	      } catch (Exception ex) {
	        System.out.println(new StringBuffer().append("_initGame error:").append(ex.toString()).toString());
	      }
	    }
	    // A collection is requested after each step, so image loading and cleanup are spread over
	    // separate calls.
	    System.gc();
	    // Step 17 ends every sequence: confirmed is set and the target state becomes current.
	    if (frameTick == 17) {
	      confirmed = true;
	      screenState = lastState;
	    }
	    frameTick++;
	  }

  /**
   * Requests are ignored while a load is running. Mode 11 switches at once, showing intro images
   * on day 0 or the text for keyCode otherwise; any other mode goes through state 1 with frameTick
   * reset to 0.
   */
  private void setMode(byte mode) {
    if (screenState != 1) {
      if (mode == 11) {
        if (dayProgress <= 0)
          loadIntroImages();
        else {
          listTop = 0;
          // The margins are 1/16 of the screen: for a width of 240 the box starts at x 15 and is
          // 210 wide.
          MenuRenderer.showText(ResourceLoader.getString(keyCode),
              screenWidth2 >> 4,
              screenHeight2 >> 4, screenWidth2 - (screenWidth2 >> 3),
              screenHeight2 - (screenHeight2 >> 3), -1, false, false);
        }
        screenState = mode;
      } else {// state 1 runs the loading sequence of the requested state
        nextMenuType = screenState;
        screenState = 1;
        lastState = mode;
        frameTick = 0;
        MenuRenderer.snapStyleB = 0;
      }
    }
  }

  /**
   * Once comboCount reaches 8000 and the selected achievement count is nonzero, the color cycles
   * every 1024 ticks. It blends linearly over 400 ticks from (200, 200, 255) to target, then holds
   * target for the rest of the cycle. Otherwise color is returned unchanged.
   */
  private int fadeColor(int color, int target) {
    if ((comboCount >= 8000)
        && (achievementCounts[bonusFlags[bonusIndex]] != 0)) {
      int combo = comboCount;
      // Example: comboCount 8200 gives phase 8200, fade 200 and keep 200, so red becomes r/2 +
      // 100. At 9024 the masked offset wraps to 0, and the blend restarts at full fade.
      int phase = 8000 + ((comboCount - 8000) & 1023);
      if (phase > 8400)
        phase = 8400;
      int fade = 8400 - phase;
      int keep = 400 - fade;
      return (((target >> 16) & 255) * keep / 400 + fade * 200 / 400) << 16
          | ((((target & 65280) >> 8) * keep / 400 + fade * 200 / 400) << 8)
          | ((target & 255) * keep / 400 + fade * 255 / 400);
    }
    return color;
  }

  /**
   * Bar width is hp*33/maxHp pixels and its height is 2; hp 50 of 100 gives 16. The clip is reset
   * first so earlier clipping cannot hide the bar.
   */
  private void drawHealthBar(int x, int y, Graphics graphics) {
    int px = x;
    int py = y;
    graphics.setClip(0, 0, screenWidth2, screenHeight2);
    graphics.setColor(16531777);
    graphics.fillRect(px, py, (hero.hp * 33) / hero.maxHp, 2);
  }

  /**
   * comboCount is clamped to 0..8000 and scaled to at most 32 pixels; 4000 gives 16. Its color
   * comes from fadeColor, so it cycles during a combo.
   */
  private void drawTimerBar(int x, int y, Graphics graphics) {
    int px = x;
    int py = y;
    int timer = comboCount;
    if (timer > 8000)
      timer = 8000;
    else if (timer < 0)
      timer = 0;
    graphics.setClip(0, 0, screenWidth2, screenHeight2);
    graphics.setColor(fadeColor(-12993537, -14090241));
    graphics.fillRect(px, py, (timer * 32) / 8000, 2);
  }

  /**
   * The track restarts only when scene differs from the last one played, so repeated calls with
   * the same scene leave playback alone.
   */
  private void setScene(int scene) {
    if (lastTouchY != scene) {
      midiPlayer.stop();
      midiPlayer.playTrack(scene, -1);
      lastTouchY = scene;
    }
  }

  /**
   * Finds the first three-byte record whose counter byte equals eventCounter and opens its text as
   * a popup through setMode(4). eventCounter is raised, so that record never matches again. At
   * most one event fires per call, and trailing bytes beyond a multiple of three are ignored.
   */
  private void scanEvents() {
    int count = eventData.length / 3;
    int offset = 0;
    int index = 0;
    while (index < count) {
      if (eventData[offset + 0] == eventCounter) {
        ++eventCounter;
        dialogCooldown = 500;
        keyCode = (eventData[offset + 1] & 255);
        // dialogIndex follows the new text id unless it equals the text byte of the first record.
        if (keyCode != (eventData[1] & 255))
          dialogIndex = keyCode;
        keyLabels = null;
        setMode((byte) 4);
        break;
      }
      offset += 3;
      ++index;
    }
  }
  


	/*
	 * Runs the per-frame game loop for a tile-based map game and draws parts of its menu. tick()
	 * advances timers, the day script, the hero, NPCs, monsters, friends and bullets, then turns
	 * whatever the hero triggered into a new screen mode through setMode. Most state sits in static
	 * fields (hero, enemies, allies, mapData, flagBuffer, dayProgress), so the order inside tick
	 * matters: timers first, then actor updates, then sorting, then the hero's triggers in a fixed
	 * priority. runDaySequence steps through the dayScript table one sub-state per call, and
	 * collectSortedObjects gathers the visible actors into one array. The rest sets up and switches
	 * the GUI and draws a tabbed panel, wrapped text and blinking frame corners.
	 * Instance fields hold menu, battle and input state for this screen, while the public statics can
	 * be reached from other classes without an instance.
	 */
    public int comboRate;
    private int auxCounter;

    private int quakeAmount;
    /**
     * Indexed 0 to enemyCount - 1; the comments in tick call these the monsters.
     */
    public static Actor[] allies = null;       // Tile width/height in pixels
    private static Image spareImage = null;  // Current map data
    private int extraOffset;      // Bullet offsets per slot
    private static final int MAX_COUNT = 15;
    private static int lastIndex = 0;

    /**
     * Per-frame game update: scripted mode-2 timers, the day-progression
     * script, hero, NPC, friend and monster updates, and the reaction to
     * whatever the hero triggered this frame.
     *
     * @param dt time elapsed since the previous call
     */
    private void tick(int dt) {
        // Scripted timers, mode 2 only.
        if (debugMode == 2) {
            // Chained timers: when endTime runs out, achievement counter 37 goes up and a 1000
            // lifeTimer starts, whose own expiry adds one event. For example, endTime 100 with dt
            // 50 expires on the second frame.
            if (endTime > 0) {
                endTime -= dt;
                if (endTime <= 0) {
                    achievementCounters[37]++;
                    lifeTimer = 1000;
                }
            }
            if (lifeTimer > 0) {
                lifeTimer -= dt;
                if (lifeTimer <= 0) {
                    eventCounter++;
                }
            }
            // Expiry adds one event and also starts the 1799 bonusTimer, which only counts down.
            if (guardTimer > 0) {
                guardTimer -= dt;
                if (guardTimer <= 0) {
                    eventCounter++;
                    bonusTimer = 1799;
                }
            }
            if (bonusTimer > 0) {
                bonusTimer -= dt;
            }
            // On stage 41 this expiry also advances the day, which can start the day script on
            // this same frame.
            if (poisonTimer > 0) {
                poisonTimer -= dt;
                if (poisonTimer <= 0) {
                    eventCounter++;
                    if (stage == 41) {
                        dayProgress++;
                    }
                }
            }
            if (shieldTimer > 0) {
                shieldTimer -= dt;
                if (shieldTimer <= 0) {
                    eventCounter++;
                }
            }
            if (currentBoss != null) {
                attackBonus = currentBoss.posX;
                bossY = currentBoss.posY;
            }
            // Once 17 events have been counted, the counter restarts and the stage is entered
            // again, with fightBusy cleared before enterStage runs.
            if (eventCounter >= 0x11) {
                eventCounter = 0;
                fightBusy = false;
                enterStage();
            }
            // Consumed once: the flag is cleared before switching to mode 2, so the switch happens
            // a single time.
            if (bossDefeated) {
                bossDefeated = false;
                setMode((byte) 2);
            }
            if (dialogCooldown <= 0) {  // only run event check when cooldown elapsed
                try {
                    scanEvents();
                } catch (Exception _ex) {
                    System.out.println(new StringBuffer().append("promptAnimateDlg() error:").append(_ex).toString());
                }
            }
            try {
                // Picks the boss by day and event count: before day 1, NPCs with phaseFlag 1 while
                // eventCounter is 6 to 10 and phaseFlag 0 from 11; later, phaseFlag 0 before any
                // event and 11 after. The loop does not break, so the last match wins, and every
                // NPC is advanced.
                for (int k = 0; k < npcCount; k++) {
                    if (dayProgress < 1) {
                        if (eventCounter >= 6 && eventCounter <= 10 && enemies[k].phaseFlag == 1) {
                            currentBoss = enemies[k];
                        } else if (eventCounter >= 11 && enemies[k].phaseFlag == 0) {
                            currentBoss = enemies[k];
                        }
                    } else if (eventCounter < 1 && enemies[k].phaseFlag == 0) {
                        currentBoss = enemies[k];
                    } else if (eventCounter >= 1 && enemies[k].phaseFlag == 11) {
                        currentBoss = enemies[k];
                    }
                    enemies[k].advance(dt, mapData);
                }
            } catch (Exception _ex) {
                System.out.println(new StringBuffer().append("game NPC engine error  ").append(_ex.getMessage()).toString());
            }
        } else if (hero != null) {
            attackBonus = hero.posX;
            bossY = hero.posY;
        }
        // This runs in every mode, so the cooldown also elapses outside mode 2.
        dialogCooldown -= cooldownRate;

        // Day-advance scripted sequence
        if (dayProgress >= dayScript[dayIndex * 4]) {
            // The threshold stays met until step 4 increments dayIndex, so runDaySequence runs on
            // several consecutive frames, one sub-state each.
            dayPassed = true;
            try {
                runDaySequence();
            } catch (Exception _ex) {
                System.out.println(new StringBuffer().append("processDayPass error:").append(_ex).toString());
            }
        }
        if (hero == null) {
            return;
        }

        // Timer decrements
        escapeCount -= dt;
        // Shifting by one halves the rate; dt 33 subtracts 16.
        effectTimer -= dt >> 1;   // half rate
        deadlineTick -= dt;
        messageTimer -= dt;
        // Alternates the sign every frame, so a shake offset swings back and forth.
        quakeAmount *= -1;            // flip sign each tick

        showMapNameTip();
        checkSpecialTile();
        checkBumpTip();
        updateCameraTarget();

        // On expiry onMonsterKilled runs once and the timer is parked at -1, so it cannot fire
        // again; a new 2000 ms battle arms only while it is exactly 0.
        if (battleTimer > 0) {
            battleTimer -= dt;
            if (battleTimer <= 0) {
                winBattle();
                battleTimer = -1;
            }
        }

        if (chargeTime > 0) {
            chargeTime -= dt;
            if (chargeTime <= 0) {
                // A node pickup finishes 1000 ms after it started; bytes 3 and 4 of the node row
                // decide whether commitEvent2 runs and with which argument. Marking the node 127
                // in itemFlags and on hero stops it from being picked up again.
                if (flagBuffer[hero.nodeIndex * 6 + 3] == 1) {
                    if (flagBuffer[hero.nodeIndex * 6 + 4] == 1) {
                        commitEvent(false);
                    } else {
                        commitEvent(true);
                    }
                }
                setMode((byte) 4);
                itemFlags[stage * 6 + hero.nodeIndex] = 127;
                hero.nodeIndex = 127;
            }
        }

        // Expiry advances the day; reaching day 27 shows text 176 in mode 11.
        if (bossScore > 0) {
            bossScore -= dt;
            if (bossScore <= 0) {
                dayProgress++;
                if (dayProgress == 27) {
                    keyCode = 176;
                    keyLabels = null;
                    setMode((byte) 11);
                }
            }
        }
        if (pendingMap != -1) {
            keyCode = pendingMap;
            keyLabels = null;
            pendingMap = -1;
            setMode((byte) 4);
        }

        // Reset update flags
        for (int idx = 0; idx < enemyCount; idx++) {
            // Clears the updated flags of monsters and NPCs before this frame's advance calls.
            allies[idx].updated = false;
        }
        for (int idx = 0; idx < npcCount; idx++) {
            enemies[idx].updated = false;
        }
        hero.updated = false;

        // Hero update
        if (hero != null) {
            try {
                hero.advance(dt, mapData);
            } catch (Exception _ex) {
                System.out.println(new StringBuffer().append("hero engine erro ").append(_ex.getMessage()).toString());
            }
            // Friend positions are looked up only once the hero reaches its target.
            if (hero.isAtTarget()) {
                try {
                    recordFollowTrail();
                } catch (Exception _ex) {
                    System.out.println("get friend pos error ");
                }
            }
        }
        if (messageTimer > 0) {
            setSpeedLevel(messageTimer);
        }

        // Monster update
        try {
            for (int k = 0; k < enemyCount; k++) {
                allies[k].advance(dt, mapData);
            }
        } catch (Exception _ex) {
            System.out.println(new StringBuffer().append("game monsters engine error  ").append(_ex.getMessage()).toString());
        }

        // Mode 1 only: friends, bullets and timers
        if (debugMode == 1) {
            if (active) {
                updateSpawns(dt);
            }
            try {
                // Slots holding -1 have no friend; each live friend's flag is cleared right before
                // its own advance.
                for (int k = 0; k < hero.friendCount; k++) {
                    if (hero.friendIndex[k] != -1) {
                        bossAreaSprites[hero.friendIndex[k]].updated = false;
                        bossAreaSprites[hero.friendIndex[k]].advance(dt, mapData);
                    }
                }
            } catch (Exception _ex) {
                System.out.println(new StringBuffer().append("friend engine error:").append(_ex).toString());
            }
            try {
                SpriteSystem.update(dt);
                for (int k = 0; k < bulletCount; k++) {
                    bulletY[k] -= 2 * dt;
                }
            } catch (Exception _ex) {
                System.out.println(new StringBuffer().append("Bullet.engine error:").append(_ex).toString());
            }
            // Grows by comboRate * dt / 7 with integer division; comboRate 7 and dt 50 add 50.
            // With autoFight off it is reset to 0 each frame.
            comboCount += comboRate * dt / 7;
            if (autoFight == 0) {
                comboCount = 0;
            }
            // The alarm clears itself when its timer runs out, but only while it is active.
            if (alarmTimer > 0 && alarmActive) {
                alarmTimer -= dt;
                if (alarmTimer <= 0) {
                    alarmActive = false;
                    alarmTimer = 0;
                }
            }
        }

        try {
            // Sorting runs after every actor has moved, so the order reflects this frame's
            // positions.
            sortSpritesByY();
        } catch (Exception _ex) {
            System.out.println(new StringBuffer().append("sortGameObject error:").append(_ex).toString());
        }
        // Only one hero trigger is handled per frame, in this priority: stage change, exit, next
        // screen, item node, then pending action or NPC search.
        if (hero.stageChanged) {
            stage = hero.nextStage;
            escapeMode = 1;
            battleEnded = true;
            setMode((byte) 2);
            hero.stageChanged = false;
        } else if (hero.exitFlag) {
            keyCode = ResourceLoader.exitMessageId;
            keyLabels = null;
            setMode((byte) 4);
            hero.exitFlag = false;
        } else if (hero.nextScreen != -1) {
            keyCode = hero.nextScreen;
            // On stage 0, a screen id other than the first event's dialog id is remembered as
            // dialogIndex.
            if (stage == 0 && keyCode != eventData[1]) {
                dialogIndex = keyCode;
            }
            keyLabels = null;
            setMode((byte) 4);
            hero.nextScreen = -1;
        } else if (hero.nodeIndex != 127 && chargeTime <= 0) {
            portraitIndex = -1;
            otherPortraitIndex = -1;
            byte flag = flagBuffer[hero.nodeIndex * 6 + 2];

            keyLabels = null;
            int itemIndex = -1;
            int givePoints = 0;

        	// Each kind picks a message id and an achievement mark; kind 2 counts charges that are
        	// spent later through startWalk, 9 gives 10 gold, and 10 to 12 add items 154, 176 and
        	// 198. Other kinds leave keyCode at its previous value.
        	switch(flag){
        	case 0:
        		keyCode=76;
        		achievementCounts[0]=1;
        		break;
        	case 1:
        		keyCode=85;
        		achievementCounts[1]=1;
        		break;
        	case 2:
        		keyCode=77;
        		achievementCounts[2]++;
        			break;
        	case 3:
        		keyCode=78;
        		achievementCounts[3]=1;
        		break;
        	case 4:
        		achievementCounts[4]=1;
        		keyCode=79;
        		break;
        	case 5:
        		achievementCounts[5]=1;
        		keyCode=80;
        		break;
        	case 6:
        		achievementCounts[6]=1;
        		keyCode=81;
        		break;
        	case 9:
    			givePoints = 10;
    			break;
        	case 10:
        		keyCode=82;
        		itemIndex=154;
        			break;
        	case 11:
        		keyCode=83;
        		itemIndex=176;
        			break;
        	case 12:
        		keyCode=84;
        		itemIndex=198;
        			break;
        	default:
        		break;
        	}
        	// Add the item to the first free slot, or stack it onto its existing slot
        	if (itemIndex != -1) {
				// Scans for the first free slot or a slot already holding the item. Example: an
				// empty table gets 154 in slot 0 at level 1, and a second 154 stacks to level 2.
				// If a free slot comes before the existing one, indexOfKey jumps to that slot and
				// stacks there; a full table with no match drops the item.
				for (int j = 0; j < cooldownTable.length; j++) {
					if (cooldownTable[j] == (short) -1) {
						int k = -1;
						if (indexOfKey(itemIndex) != -1 ) {
							j = indexOfKey(itemIndex);
							k = 0;
						}
						cooldownTable[j] = (short) itemIndex;
						if (k == -1) {
							iconLevels[j] = 1;
							break;
						}
						iconLevels[j]++;
						break;
					} else if (cooldownTable[j] == (short) itemIndex) {
						iconLevels[j]++;
						break;
					}
				}
			}
			// The amount is passed as a one-element label array, used with the reward message id.
			if (givePoints > 0) {
				String[] temp = new String[1];
				temp[0] = (new StringBuffer()).append("").append(givePoints).toString();
				keyCode = ResourceLoader.TEXT_GET_GOLD;
				keyLabels = temp;
				gold += givePoints;
			}

			// Starts the 1000 ms pickup delay that the chargeTime block above finishes.
			chargeTime=1000;
            setSpeedLevel(1000);
        } else {
            if (hero.pendingAction != -1) {
                if (debugMode == 0) {
                    screenState = 8;
                } else if (!hero.isBusy()) {
                    if (!finished) {
                        // Each stored charge buys one walk over half of frameCount and restarts
                        // waitTimer.
                        if (achievementCounts[2] != 0) {
                            hero.startWalk(hero.frameCount >> 1);
                            achievementCounts[2]--;
                            hero.waitTimer = 0;
                        } else {
                            // The test is for equality, so flag 74 is set only on a frame where
                            // waitTimer is exactly 2000.
                            if (hero.waitTimer == 2000) {
	                             loader.playTrack(74,1);
                           }
                            if (hero.waitTimer <= 0) {
                                escapeBattle();
                            }
                        }
                    }
                } else if (autoFight == 0 && battleTimer == 0) {
                    active = false;
                    alarmTimer = 0;
                    alarmActive = false;
                    deadlineTick = 0;
                    battleTimer = 2000;
                    setSpeedLevel(2000);

                    loader.playTrack(71,1);
                }
            } else {
                int npcFound;
                if (eventPending && dialogCooldown <= 0 && debugMode != 2) {
                    this.checkDialogTriggers();
                }
                npcFound = 0; // check NPC interaction
                if (daySubState == 0) {
                    for (int k = 0; k < npcCount; k++) {
                        // Both axes must be within 1.5 tiles; with tileSize 16 the limit is
                        // 1048576 + 524288 = 1572864. The first NPC in range whose day window
                        // holds the current day is taken.
                        if (Math.abs(hero.centerX - enemies[k].centerX) <= (tileSize << 16) + (tileSize << 15) && Math.abs(hero.centerY - enemies[k].centerY) <= (tileSize << 16) + (tileSize << 15)) {
                            byte dialogType = npcRanges[k][0];
                            byte startDay  = npcRanges[k][1 + dialogType * 3];
                            byte endDay  = npcRanges[k][1 + dialogType * 3 + 1];
                            if (dayProgress >= startDay && dayProgress < endDay) {
                                talkTarget = k;
                                npcFound = 1;
                                break;
                            }
                        }
                    }
                }

                // -1 means no NPC is within reach on this frame.
                if (npcFound == 0) {
                    talkTarget = -1; // no NPC nearby
                }

            }
            try {
                // Out-of-map checks are skipped in mode 2; any exception is only logged.
                if (debugMode != 2) {
                    checkEscape();
                }
            } catch (Exception _ex) {
                System.out.println(new StringBuffer().append("heroOutOfMap():").append(_ex).toString());
            }
        }
    }

    /**
     * Day-pass sequence, one step per call. Step {@code 2} shows the day's
     * scene text or calls resetGlyph(176) late in the game; step {@code 3}
     * switches to the day's stage and places the hero; step {@code 4}
     * moves on to the next day row.
     */
    private void runDaySequence() {
        // Case 0 falls through to case 1 to clear the pending action and badge. Over consecutive
        // frames the steps run 0 to 2, scene text, stage switch (3 to 4), then the next row (back
        // to 0).
        switch (daySubState) {
            case 0:
                portraitIndex = -1;
                otherPortraitIndex = -1;
            case 1:
                daySubState = 2;
                screenState = 2;
                break;
            case 2:
                // Before day 23 the row's scene text opens in mode 4; from day 23 glyph 176 is
                // reset instead.
                if (dayProgress < 23) {
                    keyCode = dayScene[dayIndex];
                    keyLabels = null;
                    setMode((byte) 4);
                } else {
                    resetGlyph(176);
                }
                daySubState = 3;
                break;
            case 3:
                stage = dayScript[dayIndex * 4 + 1];
                battleEnded = false;
                setMode((byte) 2);
                // Only rows 0 to 4 move the escape point. For row 0 with tileSize 16: x = 18 * 16
                // + 8 = 296 and y = 25 * 16 + 16 = 416.
                if (dayPassed && dayIndex >= 0 && dayIndex <= 4) {
                    escapeX = dayScript[dayIndex * 4 + 2] * tileSize + 8;
                    escapeY = dayScript[dayIndex * 4 + 3] * tileSize + tileSize;
                }
                // Sets the target and then stops movement, so the hero is placed at the spawn tile
                // instead of walking there.
                hero.lastTick = hero.frameCount;
                hero.setTarget(dayScript[dayIndex * 4 + 2] * tileSize + 8, dayScript[dayIndex * 4 + 3] * tileSize + tileSize);
                hero.moveState = 1;
                hero.stopMoving();
                daySubState = 4;
                break;
            case 4:
                // Moves to the next row, so the threshold check in tick now reads the next day's
                // value.
                dayIndex++;
                MenuRenderer.snapStyleB = 1;
                daySubState = 0;
                break;
            default:
                break;
        }
    }

    /**
     * Scans the event list (three bytes per entry) for an entry whose trigger
     * matches the current state. Entries whose third byte is 1 compare against
     * {@code achievementCounters[stage]}; all others compare against
     * {@code dayProgress}. The first match opens its dialog.
     */
    private void checkDialogTriggers() {
        try {
            // Cleared before scanning, so even a failed scan leaves it false until something sets
            // it again.
            eventPending = false;
            // Trailing bytes that do not make a full triple are ignored.
            int eventCount = eventData.length / 3;
            int evtOffset = 0;
            for (int evtIdx = 0; evtIdx < eventCount; evtIdx++) {
                boolean isDayEvent = true;
                if (eventData[evtOffset + 2] == 1) {
                    isDayEvent = false;
                }
                // Because && binds tighter than ||, each kind compares only against its own
                // counter.
                if (isDayEvent && eventData[evtOffset + 0] == dayProgress ||
                        !isDayEvent && eventData[evtOffset + 0] == achievementCounters[stage]) {
                    if (isDayEvent) {
                        commitEvent(true);
                    } else {
                        commitEvent(false);
                    }
                    // Masking reads the byte as unsigned, so a stored -80 becomes dialog 176.
                    keyCode = eventData[evtOffset + 1] & 255;
                    if (keyCode != (eventData[1] & 255)) {
                        dialogIndex = keyCode;
                    }
                    keyLabels = null;
                    setMode((byte) 4);
                    return;
                }
                evtOffset += 3;
            }
        } catch (Exception _ex) {
            System.out.println(new StringBuffer().append("promptDialog()  ").append(_ex).toString());
            return;
        }
    }

    /**
     * Collects the hero's friends, the hero, the NPCs active on the current
     * day and the monsters into {@link #playerSprites};
     * {@link #lastSeenState} receives their count.
     */
    private static void collectSortedObjects() {
        // All 17 slots are cleared so that entries from earlier calls do not linger.
        for (int k = 0; k < 17; k++) {
            playerSprites[k] = null;
        }
        lastSeenState = 0;
        // In mode 2 neither the hero nor the friends are collected.
        if (debugMode != 2) {
            for (int k = 0; k < hero.friendCount; k++) {
                playerSprites[k] = bossAreaSprites[hero.friendIndex[k]];
            }
            // The hero follows its friends, so after this the count is friendCount + 1.
            playerSprites[hero.friendCount] = hero;
            lastSeenState = 1 + hero.friendCount;
        }
        for (int k = 0; k < npcCount; k++) {
            byte rangeIdx = npcRanges[k][0];
            byte minVal = npcRanges[k][1 + rangeIdx * 3 + 0];
            byte maxVal = npcRanges[k][1 + rangeIdx * 3 + 1];
            // Uses the same day window as the NPC proximity check in tick.
            if (dayProgress >= minVal && dayProgress < maxVal) {
                playerSprites[lastSeenState] = enemies[k];
                lastSeenState++;
            }
        }
        // Monsters are appended last, and the total must fit in playerSprites.
        for (int k = 0; k < enemyCount; k++) {
            playerSprites[lastSeenState] = allies[k];
            lastSeenState++;
        }
    }

    protected void resetGameScreen() {
        // Setting 9 at zero mutes: flag 73 is set to -1 and the loader is paused.
        boolean mute = false;
        if (SettingsStore.getSetting(9) == 0) {
            mute = true;
            loader.playTrack(73, -1);
        }
        loader.setEnabled(mute);
    }

    /**
     * Band 0 means within one tile on both axes, 1 within two tiles, and 2 farther. With tileSize
     * 16, x = 1200000 is over 1048576 but within 2097152, so the band is 1.
     */
    public static int getRangeBand(int x, int y) {
        int absX = Math.abs(x);
        int absY = Math.abs(y);
        if (absX <= tileSize << 16 && absY <= tileSize << 16) {
            return 0;
        }
        if (absX <= tileSize << 17 && absY <= tileSize << 17) {
            return 1;
        }
        return 2;
    }

    public void initGUI() {
        // Input bookkeeping restarts each time the GUI is shown.
        pendingCount = 0;
        keyReady = true;
        keyPending = false;
        releasePending = false;
        keysHeld = 0;
        canvas.setSoftKey(exitCommand, menuImage);
        try {
            SettingsStore.setDefault(15, 0);
        } catch (Exception _ex) {
            System.out.println(new StringBuffer().append("Wolfsoul.initGUI()").append(_ex).toString());
        }
        confirmed = true;
        // Setting 16 at zero starts a new game, which opens in mode 11 after the intro reset;
        // otherwise the saved menu snapshot is restored.
        if (SettingsStore.getSetting(16) == 0 ) {
            SettingsStore.setSetting(8, 1);
            deleteSaveRecord();
            fightBusy = false;
            for (int i = 0; i < 2; i++) {
                spriteUnlocked[i] = false;
            }
            resetIntro();

            setMode((byte) 11);
        } else {
            if (MenuRenderer.hasSnapshot) {
                dirty = true;
                MenuRenderer.showSelector(MenuRenderer.snapX, MenuRenderer.snapY, MenuRenderer.snapW, MenuRenderer.snapH, MenuRenderer.snapStyleA,
                        MenuRenderer.snapStyleB, MenuRenderer.snapColor);
                MenuRenderer.setText(MenuRenderer.snapText);
                // Replays listTop single-line scrolls so the restored text shows the same
                // position as before.
                for (int i = 0; i < listTop; i++) {
                    MenuRenderer.scroll(1);
                }
            }
            if (screenState == 11) {}
            // The stage is entered again only when no fight is in progress and the screen is not
            // 11.
            if (!fightBusy && screenState != 11) {
                enterStage();
            }
        }

        loader.stop();

        initialized2 = true;
        lastTouchY = -65535;
    }

    protected void drawScreen(Graphics graphics) {
        // When the difficulty setting is not 1, the whole screen is cleared to black before
        // drawing.
        if (SettingsStore.getDifficulty() != 1) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
        }
    }

    public void switchGUI() {
        // Value 1 goes to screen 1; value 2 first resets the hero, except in mode 2 or screen
        // states 1 and 11. The request is always cleared afterwards, so it acts only once.
        if (pendingCount == 1) {
            canvas.removeSoftKey(exitCommand);
            gameScreen.returnToMain(1);
        } else if (pendingCount == 2) {
            if (debugMode != 2 && hero != null  && screenState != 1&& screenState != 11) {
                hero.resetState();
            }
            loader.stop();
            canvas.removeSoftKey(exitCommand);
            gameScreen.returnToMain(2);
        }
        pendingCount = 0;

    }

    private void drawPanel(Graphics graphics) {
        // The inner area is inset 12 pixels on every side; a 200 by 150 panel at battleStep 20
        // gives an inner area at x 32 with size 176 by 126.
        int innerX = battleStep + 12;
		int innerY = panelY + 12;
		int innerW = panelWidth - 24;
		int innerH = panelHeight - 24;
        graphics.setClip(innerX, innerY, innerW, innerH);
        if (equipSlot == 0) {
			drawTypeAPanel(innerX, innerY, innerW, innerH, graphics);
		} else if (equipSlot == 1) {
            listSize = 7;
            try {
				drawItemGrid(innerX, innerY, innerW, innerH, graphics);

            } catch (Exception _ex) {
                System.out.println("draw equip eror ");
            }

        } else if (equipSlot == 2) {
            listSize = 3;
            try {
				drawIconGrid(innerX, innerY, innerW, innerH, graphics);
            } catch (Exception _ex) {
                System.out.println("draw goods error ");
            }

        } else if (equipSlot == 3) {
            listSize = 4;
			drawSmallGrid(innerX, innerY, innerW, innerH, graphics);
		} else if (equipSlot == 4) {
            listSize = 2;
            try {
				drawLargeGrid(innerX, innerY, innerW, innerH, graphics);

            } catch (Exception _ex) {
                System.out.println(new StringBuffer().append("draw friend error:").append(_ex).toString());

            }
		} else if (equipSlot == 5) {

			try {
				drawBoardGrid(innerX + innerW / 10, innerY + innerH / 10, innerW * 4 / 5, innerH * 4 / 5, true, graphics);
			} catch (Exception _ex) {
				System.out.println(new StringBuffer().append("drawMicroMap error:").append(_ex).toString());
			}
		}

        // Side ornaments, sliding with animTime
        int wingW = badgeImages[7].getWidth() / 2;
        int wingH = badgeImages[7].getHeight();
        int drawX = battleStep - wingW / 2 + 5;
        int drawY = panelY - wingH;
        // Gives 0 to 6 pixels of outward slide per 512-tick cycle; animTime 511 gives 511 * 13 =
        // 6643, and 6643 >> 10 = 6.
        int slide = (animTime & 511) * 13 >> 10;
        drawX -= slide;
        graphics.setClip(0, 0, screenWidth2, screenHeight2);
        graphics.clipRect(drawX, drawY, wingW, wingH);
        graphics.drawImage(badgeImages[7], drawX, drawY, 20);
        // Image 7 holds two halves side by side; the clip shows one half, and shifting the image
        // left by wingW shows the right half on the right side.
        drawX = battleStep + panelWidth - wingW + 5 + slide;
        graphics.setClip(0, 0, screenWidth2, screenHeight2);
        graphics.clipRect(drawX, drawY, wingW, wingH);
        graphics.drawImage(badgeImages[7], drawX - wingW, drawY, 20);

        // Tab of the selected page and its icon
        graphics.setClip(0, 0, screenWidth2, screenHeight2);
        int tabW = 35;
        int tabH = 22;

        // Subtraction binds before the shift, so the whole difference is halved to centre the tab
        // row. With width 240, 6 hearts and spacing 36: (240 - 215) >> 1 = 12, and slot 2 gives
        // 84.
        drawX = (screenWidth2 - ((hearts - 1) * heartSpacing + tabW) >> 1) + equipSlot * heartSpacing;
        drawY = panelY - tabH + 4;
        graphics.clipRect(drawX, drawY, tabW, tabH);
        graphics.drawImage(badgeImages[3], drawX, drawY, 20);
        drawX += 6;
        drawY += 8;
        // Image 9 is a strip of six icons; clipping to one icon width and shifting the image by
        // equipSlot frames shows that page's icon.
        int iconW = badgeImages[9].getWidth() / 6;
        graphics.setClip(drawX, drawY, iconW, badgeImages[9].getHeight());
        graphics.drawImage(badgeImages[9], drawX - equipSlot * iconW, drawY, 20);
    }


    private void loadText(short[] textIds, int index, int width, int height, Font font) {
        // A missing or failing string becomes empty text, so descriptionPages is still rebuilt.
        if (selectedIndex == -1) {
            return;
        }
        String text = null;

        try {
            text = ResourceLoader.getString(textIds[index]);
        } catch (Exception _ex) {
            text = "";
        }

        descriptionPages = MenuRenderer.wrapText(text, width, height, font);
    }

    private void drawFrameCorners(Graphics graphics, int x, int y, int width, int height) {
        // Blinking: shrink the frame by one pixel on alternate 128 ms periods
        if (!this.readingText) {
            // (now >> 7) changes every 128 ms, so the frame shrinks by one pixel on each side
            // during alternate periods.
            long now = System.currentTimeMillis();
            if ((now >> 7) % 2L == 0L) {
                ++x;
                ++y;
                width -= 2;
                height -= 2;
            }
        }

        graphics.setClip(0, 0, screenWidth2, screenHeight2);
        // Each corner is an L with 5-pixel arms: a black outer edge with a white edge one pixel
        // inside it.
        int arm = 5;
        int cornerX = x - 1;
        int cornerY = y - 1;
        graphics.setColor(0);
        graphics.fillRect(cornerX + 1, cornerY, arm, 1);
        graphics.fillRect(cornerX, cornerY + 1, 1, arm);
        graphics.setColor(16777215);
        graphics.fillRect(cornerX + 1, cornerY + 1, arm - 1, 1);
        graphics.fillRect(cornerX + 1, cornerY + 1, 1, arm - 1);
        cornerY = y + height;
        graphics.setColor(0);
        graphics.fillRect(cornerX, cornerY - arm, 1, arm);
        graphics.fillRect(cornerX + 1, cornerY, arm, 1);
        graphics.setColor(16777215);
        graphics.fillRect(cornerX + 1, cornerY - arm, 1, arm - 1);
        graphics.fillRect(cornerX + 1, cornerY - 1, arm - 1, 1);
        cornerX = x + width;
        cornerY = y - 1;
        graphics.setColor(0);
        graphics.fillRect(cornerX - arm, cornerY, arm, 1);
        graphics.fillRect(cornerX, cornerY + 1, 1, arm);
        graphics.setColor(16777215);
        graphics.fillRect(cornerX - arm, cornerY + 1, arm - 1, 1);
        graphics.fillRect(cornerX - 1, cornerY + 1, 1, arm - 1);
        cornerX = x + width;
        cornerY = y + height;
        graphics.setColor(0);
        graphics.fillRect(cornerX - arm, cornerY, arm, 1);
        graphics.fillRect(cornerX, cornerY - arm, 1, arm);
        graphics.setColor(16777215);
        graphics.fillRect(cornerX - arm, cornerY - 1, arm, 1);
        graphics.fillRect(cornerX - 1, cornerY - arm, 1, arm);
    }



	/*
	 * Draws the menu screens of a MIDP game. These are a table panel with two fixed header rows over a
	 * scrolling body and an animated strip window, three scrolling icon columns (22, 20 and 32 px
	 * cells) each beside a paged description pane, a 7x7 board with highlighted cells and a blinking
	 * marker, and a centred message box. All list views share one set of scroll fields (listTop,
	 * listEnd, visibleCount, atScrollEnd) and one set of text-paging fields (needsLayout,
	 * linesPerPage, descriptionLines, descriptionPage, hasMoreLines, descriptionPages). Each grid draw clamps its scroll
	 * window, draws the visible cells with the selected one framed, and lays out the selected entry's
	 * text only when needsLayout is set. It then prints the current page of that text.
     * True when the text has at least as many lines as a page holds, which shows the pane's down
     * arrow.
     */
    private boolean hasMoreLines;
    /**
     * Gates the two large-grid slots; a false entry leaves that cell empty and its pane blank.
     */
    public static boolean[] spriteUnlocked = new boolean[] {
        false, false
    };
    /**
     * Indexed by dayProgress; the entry is compared with each board cell index and a match is
     * filled with the highlight colour, so a value matching no index highlights nothing.
     */
    private static final byte[] specialCells = new byte[] {
        0, 0, 0, 0,
        2, 3, 4, 2, 
        6, 6, 2, 9, 
        11, 11, 2, 15, 
        15, 2, 19, 19, 
        0, 38, 38, 38, 
        38, 38, 38, 38, 
        -1, -2, -1, -1, 
        -1, -1, -1, -1, 
        -1, -1, -2, -1
    };
    /**
     * Draws the table panel: header rows 0 and 1, one animated frame of backgroundImage, then the
     * visible body rows starting at row 2.
     */
    private void drawTypeAPanel(int x, int y, int width, int maxHeight,
            Graphics graphics) {
        y += 6;
        // Font.getFont(0, 1, 8) is the MIDP system face, bold, small; every text routine here uses
        // the same font so measured widths agree.
        Font font = Font.getFont(0, 1, 8);
        int fontHeight = font.getHeight();
        // Two fifths of the font height; half of it offsets the first header row. Example:
        // fontHeight 15 gives 30 / 5 = 6, so the first row starts 3 px down.
        int lineGap = (fontHeight << 1) / 5;
        // Cell size for the 7x7 drawGrid call: the width left after the width of "abc", split six
        // ways, less 4.
        int gridUnit = ((width - font.stringWidth("abc")) / 6) - 4;
        drawGrid(graphics, x + marginX + 3, y - 4, gridUnit, 7, 7);
        int startY = y;
        graphics.setColor(-1);
        // Clip reset to full screen so header text is not cut by a clip left from drawGrid.
        graphics.setClip(0, 0, screenWidth2, screenHeight2);
        int textY = y + (lineGap >> 1);
        // Both header rows span the full panel width, starting 2 px left of x.
        for (int row = 0; row < 2; row++) {
            drawThreeLabels(
                nameTexts[row], 
                leftTexts[row], 
                itemNames[row], 
                graphics, 
                x - 2, 
                width, 
                textY
            );
            textY += fontHeight + 2;
        }
        int innerWidth = width - marginX;
        // Height left for the body after the headers and half a line. Example: maxHeight 120,
        // headers ending 34 px below y and fontHeight 14 give 120 - 34 - 7 = 79.
        int spare = maxHeight - (textY - y) - (fontHeight >> 1);
        int bodyY = textY;
        int bodyX = x + marginX;
        int frameY = bodyY + (fontHeight >> 1);
        byte[] frameOrder = new byte[] { 1, 0, 1, 2 };
        int zeroA = 0;
        int zeroB = 0;
        // animTime * 4 / 5 is wrapped to 0..511, divided by 120 and capped at 3 to give a phase;
        // frameOrder turns phases 0..3 into 1, 0, 1, 2 and subtracting 1 yields -1, 0, 1. Example:
        // animTime 200 gives 160, phase 1, frame -1.
        frameIndex2 = Math.min(((animTime * 4 / 5) & 0x1ff) / 120, 3);
        frameIndex2 = frameOrder[frameIndex2] - 1;
        // x position of the chosen frame relative to the strip's start; drawing the image shifted
        // left by it lines that frame up with x.
        int bgOffset = Actor.frameOffsets[0][frameIndex2 + 1 + 15] - Actor.frameOffsets[0][0];
        // Clip width runs to the next frame offset, so only one 34-px-tall frame of the strip
        // shows.
        graphics.setClip(
            x,
            frameY,
            Actor.frameOffsets[0][frameIndex2 + 2 + 15] - Actor.frameOffsets[0][frameIndex2 + 1 + 15],
            34
        );
        if (backgroundImage != null) {
            graphics.drawImage(backgroundImage, x - bgOffset, frameY, 20);
        }
        // The arrows read listTop and atScrollEnd as the previous draw left them; both are
        // recomputed just below.
        if (listTop > 0) {
            MenuRenderer.drawArrowUp(
                graphics, 
                bodyX + (innerWidth >> 1), 
                frameY - 6, 
                true
            );
        }
        if (!atScrollEnd) {
            MenuRenderer.drawArrowDown(
                graphics, 
                bodyX + (innerWidth >> 1), 
                frameY + spare - 2 - 6, 
                false
            ); // draw Scroll buttons
        }
        graphics.setClip(0, 0, screenWidth2, screenHeight2);
        // Example: spare 79 with fontHeight 14 gives 79 / 16 = 4 rows; with rowCount 4 the cap
        // lowers it to 2.
        visibleCount = spare / (fontHeight + 2); // set new visible items
        if (visibleCount > rowCount - 2) {
            visibleCount = rowCount - 2;
        }
        listEnd = listTop + visibleCount;
        atScrollEnd = false;
        // Example: rowCount 10, 4 visible and listTop 6 would end at 10, past the 8 body
        // rows, so listTop becomes 4, listEnd 8, and the end flag is set.
        if (listEnd >= rowCount - 2) {
            listTop = (rowCount - 2) - visibleCount;
            listEnd = rowCount - 2;
            atScrollEnd = true;
        }
        graphics.setColor(-1);
        int scratchY = frameY;
        // About 3.4% of screen width plus 4, as a 16-bit fixed-point product: a 240-px screen
        // gives (240 * 2234 >> 16) + 4 = 8 + 4 = 12. Body rows are indented by half of it and
        // narrowed by all of it.
        int labelWidth = (screenWidth2 * 2234 >> 16) + 4;
        int labelX = bodyX+ (labelWidth >> 1);
        int labelSpan = innerWidth - labelWidth;
        int labelY = frameY;
        // Body rows run from 2 + listTop up to 2 + listEnd - 1, skipping the two header
        // rows.
        for (int index = 2 + listTop; index < 2 + listEnd; index++) {
            drawThreeLabels(
                nameTexts[index], 
                leftTexts[index], 
                itemNames[index], 
                graphics, 
                labelX, 
                labelSpan, 
                labelY
            );
            labelY += fontHeight + 2;
        }
    }
    /**
     * Draws a scrolling column of 22-px icons from bannerImage beside a pane with the selected
     * entry's text, both shown only for entries with a nonzero achievementCounts value.
     */
    private void drawItemGrid(int x, int y, int width, int height,
            Graphics graphics) {
        int cellW = 22;
        int cellH = 22;
        // 22 >> 3 = 2, so rows step 24 px.
        int gap = cellW >> 3;
        // List arrows show only while readingText is clear and reflect the scroll state left by the
        // previous draw.
        if (!readingText) {
            if (listTop > 0) {
                MenuRenderer.drawArrowUp(
                    graphics, x + (cellW >> 2), y, true
                );
            }
            if (!atScrollEnd) {
                MenuRenderer.drawArrowDown(
                    graphics, 
                    x + (cellW >> 2), 
                    y + height - 2, 
                    false
                ); // draw Scroll buttons
            }
        }
        graphics.setClip(0, 0, screenWidth2, screenHeight2);
        // Visible rows rounded to nearest: height less the two 12-px margins, plus half a row
        // step, divided by the step. Example: height 100 gives (76 + 12) / 24 = 3.
        visibleCount = ((height - 24) + ((cellH + gap) >> 1))
            / (cellH + gap); // set new visible items
        if (visibleCount > listSize) {
            visibleCount = listSize;
        }
        listEnd = listTop + visibleCount;
        atScrollEnd = false;
        // Same clamp as the table panel but against listSize. Example: listSize 5, 3 visible,
        // listTop 4 gives listTop 2 and listEnd 5.
        if (listEnd >= listSize) {
            listTop = listSize - visibleCount;
            listEnd = listSize;
            atScrollEnd = true;
        }
        int firstX = x + (cellW >> 3);
        int rowY = y + 12;
        for (int slot = listTop; slot < listEnd; slot++) {
            graphics.setClip(0, 0, screenWidth2, screenHeight2);
            graphics.setColor(0);
            // Every cell is cleared to black first, so empty slots appear as black squares.
            graphics.fillRect(firstX, rowY, cellW, cellH);
            if (achievementCounts[slot] != 0) {
                if ((slot == selectedIndex) && readingText) {
                    graphics.setColor(0xfebb31);
                    graphics.setClip(0, 0, screenWidth2, screenHeight2);
                    graphics.fillRect(firstX, rowY, cellW, cellH);
                }
                // Intersected with the full-screen clip this leaves a 22x22 window; shifting the
                // strip left by slot * 22 shows the slot's own icon. Example: slot 3 draws the
                // strip at firstX - 66.
                graphics.clipRect(firstX, rowY, 22, 22);
                graphics.drawImage(bannerImage, firstX - slot * 22, rowY, 20);
                // Clip goes to the panel rectangle, then to an 8x10 box at the cell's lower right;
                // drawing badgeImages[2] shifted by count * 8 puts the matching tile in that box.
                graphics.setClip(x, y, width, height);
                graphics.clipRect(firstX + 15, rowY + 12, 8, 10); // Count
                if ((slot == 2) || (slot == 0)) {
                    graphics.drawImage(
                        badgeImages[2], 
                        firstX + 15 - achievementCounts[slot] * 8, 
                        rowY + 12, 
                        20
                    );
                }
            }
            if (slot == selectedIndex) {
                drawFrameCorners(graphics, firstX, rowY, cellW, cellH); // corners
            }
            rowY += cellH + gap;
        }
        // The pane starts a cell and a quarter (22 + 5 = 27 px) right of the icons.
        int textX = firstX + (cellW + (cellW >> 2));
        int textY = y + 12;
        int textW = (x + width) - textX;
        int textH = height - 24;
        graphics.setColor(0);
        graphics.setClip(0, 0, screenWidth2, screenHeight2);
        graphics.fillRect(textX, textY, textW, textH);
        // For a zero-count entry the pane stays black; its text is neither laid out nor drawn and
        // needsLayout stays set.
        if (achievementCounts[selectedIndex] != 0) {
            Font font = Font.getFont(0, 1, 8);
            int lineH = font.getHeight() + 4;
            int lineGap = (lineH << 1) / 5;
            if (readingText) {
                if (descriptionPage > 0) {
                    MenuRenderer.drawArrowUp(
                        graphics, 
                        textX + (textW >> 1), 
                        textY - 6, 
                        true
                    );
                }
                if (hasMoreLines) {
                    MenuRenderer.drawArrowDown(
                        graphics, 
                        textX + (textW >> 1), 
                        (textY + textH) - 6, 
                        false
                    );
                }
            }
            // Example: textH 76, lineH 18 and lineGap 7 give (76 - 14) / 18 = 3 lines per page.
            linesPerPage = (textH - ((lineGap << 1))) / lineH;
            if (needsLayout) {
                needsLayout = false;
                Object placeholder = null;
                String s;
                // A failing lookup falls back to empty text, which still goes through the line
                // count.
                try {
                    s = ResourceLoader.getString(mapIds[selectedIndex]);
                } catch (Exception exception) {
                    s = "";
                }
                descriptionLines = MenuRenderer.splitLines(s, textW, font).length;
                // Example: 3 lines per page and 2 lines of text shrink linesPerPage to 2 and drop the
                // down arrow; 3 per page and 3 lines keep hasMoreLines true.
                if (linesPerPage > descriptionLines) {
                    linesPerPage = descriptionLines;
                    hasMoreLines = false;
                } else {
                    hasMoreLines = true;
                }
                loadText(
                    mapIds, 
                    selectedIndex, 
                    linesPerPage, 
                    textW, 
                    font
                );
                // Every relayout starts again at the first page.
                descriptionPage = 0;
            }
            if (descriptionPages != null) { // draw text
                graphics.setFont(font);
                graphics.setColor(0xffffff);
                graphics.setClip(0, 0, screenWidth2, screenHeight2);
                // Lines are anchored top-left (20 = TOP | LEFT), one lineH apart, starting lineGap
                // below the pane top.
                for (int line = 0; line < descriptionPages[descriptionPage].length; line++) {
                    graphics.drawString(
                        descriptionPages[descriptionPage][line], 
                        textX, 
                        textY + lineGap, 
                        20
                    );
                    textY += lineH;
                }
            }
        }
    }
    /**
     * Same layout as drawItemGrid, but an icon comes from its cooldownTable offset, -1 marks an
     * empty slot, and a level badge appears when iconLevels exceeds 1.
     */
    private void drawIconGrid(int x, int y, int width, int height,
            Graphics graphics) {
        int cellW = 22;
        int cellH = 22;
        int gap = cellW >> 3;
        if (!readingText) {
            if (listTop > 0) {
                MenuRenderer.drawArrowUp(
                    graphics, x + (cellW >> 2), y, true
                );
            }
            if (!atScrollEnd) {
                MenuRenderer.drawArrowDown(
                    graphics, 
                    x + (cellW >> 2), 
                    y + height - 2, 
                    false
                ); // draw Scroll buttons
            }
        }
        graphics.setClip(0, 0, screenWidth2, screenHeight2);
        visibleCount = ((height - 24) + ((cellH + gap) >> 1))
            / (cellH + gap); // set new visible items
        if (visibleCount > listSize) {
            visibleCount = listSize;
        }
        listEnd = listTop + visibleCount;
        atScrollEnd = false;
        if (listEnd >= listSize) {
            listTop = listSize - visibleCount;
            listEnd = listSize;
            atScrollEnd = true;
        }
        int firstX = x + (cellW >> 3);
        int rowY = y + 12;
        for (int slot = listTop; slot < listEnd; slot++) {
            graphics.setClip(0, 0, screenWidth2, screenHeight2);
            graphics.setColor(0);
            graphics.fillRect(firstX, rowY, cellW, cellH);
            // The table holds a strip x offset, not a slot number, so any icon can sit in any
            // slot.
            if (cooldownTable[slot] != -1) {
                if ((slot == selectedIndex) && readingText) {
                    graphics.setColor(0xfebb31);
                    graphics.setClip(0, 0, screenWidth2, screenHeight2);
                    graphics.fillRect(
                        firstX, 
                        rowY, 
                        cellW, 
                        cellH
                    );
                }
                // Clip reset first so clipRect starts from the full screen rather than the
                // highlight's clip.
                graphics.setClip(0, 0, screenWidth2, screenHeight2);
                graphics.clipRect(firstX, rowY, 22, 22);
                graphics.drawImage(
                    bannerImage, 
                    firstX - cooldownTable[slot], 
                    rowY, 
                    20
                );
                // The level badge sits 14 px in, one pixel left of the item grid's badge, and
                // shows the tile at level * 8 of badgeImages[2].
                if (iconLevels[slot] > 1) {
                    graphics.setClip(0, 0, screenWidth2, screenHeight2);
                    graphics.clipRect(firstX + 14, rowY + 12, 8,
                            10);
                    graphics.drawImage(badgeImages[2], firstX + 14
                            - iconLevels[slot] * 8, rowY + 12, 20);
                }
            }
            if (slot == selectedIndex) {
                drawFrameCorners(graphics, firstX, rowY, cellW, cellH); // corners
            }
            rowY += cellH + gap;
        }
        int textX = firstX + (cellW + (cellW >> 2));
        int textY = y + 12;
        int textW = (x + width) - textX;
        int textH = height - 24;
        graphics.setColor(0);
        graphics.setClip(0, 0, screenWidth2, screenHeight2);
        graphics.fillRect(textX, textY, textW, textH);
        if (cooldownTable[selectedIndex] != -1) {
            // The icon's tile number in the strip, less 7, indexes the text id tables. Example:
            // offset 198 gives 198 / 22 - 7 = 2.
            int itemIndex = cooldownTable[selectedIndex] / 22 - 7;
            Font font = Font.getFont(0, 1, 8);
            int lineH = font.getHeight() + 4;
            int lineGap = (lineH << 1) / 5;
            if (readingText) {
                if (descriptionPage > 0) {
                    MenuRenderer.drawArrowUp(
                        graphics, 
                        textX + (textW >> 1), 
                        textY - 6, 
                        true
                    );
                }
                if (hasMoreLines) {
                    MenuRenderer.drawArrowDown(
                        graphics, 
                        textX + (textW >> 1), 
                        (textY + textH) - 6, 
                        false
                    );
                }
            }
            linesPerPage = (textH - ((lineGap << 1))) / lineH;
            if (needsLayout) {
                needsLayout = false;
                String s = null;

                try {
                    // The id table switches at dayProgress 25; the same test picks the table for
                    // loadText below, so the line count and the pages come from the same string.
                    if (SpriteKing.dayProgress < 25) {
                        s = ResourceLoader.getString(itemIds[itemIndex]);
                    } else {
                        s = ResourceLoader.getString(keyItemIds[itemIndex]);
                    }
                } catch (Exception exception) {
                    // On failure the message is printed and s stays null.
                    System.out.println("get str eror " + exception.getMessage());
                }
                descriptionLines = MenuRenderer.splitLines(s, textW, font).length;
                if (linesPerPage > descriptionLines) {
                    linesPerPage = descriptionLines;
                    hasMoreLines = false;
                } else {
                    hasMoreLines = true;
                }
                if (SpriteKing.dayProgress < 25) {
                    loadText(
                        itemIds, 
                        itemIndex, 
                        linesPerPage, 
                        textW, 
                        font
                    );
                } else {
                    loadText(
                        keyItemIds, 
                        itemIndex, 
                        linesPerPage, 
                        textW, 
                        font
                    );
                }
                descriptionPage = 0;
            }
            if (descriptionPages != null) { // draw text
                graphics.setFont(font);
                graphics.setColor(0xffffff);
                graphics.setClip(0, 0, screenWidth2, screenHeight2);
                for (int line = 0; line < descriptionPages[descriptionPage].length; line++) {
                    graphics.drawString(
                        descriptionPages[descriptionPage][line], 
                        textX, 
                        textY + lineGap, 
                        20
                    );
                    textY += lineH;
                }
            }
        }
    }
    /**
     * Same list-and-pane layout with 20-px cells taken from badgeImages[6]; slot visibility goes
     * through bonusFlags and the text comes from primaryIds.
     */
    private void drawSmallGrid(int x, int y, int width, int height,
            Graphics graphics) {
        int cellW = 20;
        int cellH = 20;
        // 20 >> 2 = 5, so rows step 25 px and the arrows sit 10 px in.
        int gap = cellW >> 2;
        if (!readingText) {
            if (listTop > 0) {
                MenuRenderer.drawArrowUp(
                    graphics, x + (cellW >> 1), y, true
                );
            }
            if (!atScrollEnd) {
                MenuRenderer.drawArrowDown(
                    graphics, 
                    x + (cellW >> 1), 
                    y + height - 2, 
                    false
                ); // draw Scroll buttons
            }
        }
        graphics.setClip(0, 0, screenWidth2, screenHeight2);
        visibleCount = ((height - 24) + ((cellH + gap) >> 1))
            / (cellH + gap); // set new visible items
        if (visibleCount > listSize) {
            visibleCount = listSize;
        }
        listEnd = listTop + visibleCount;
        atScrollEnd = false;
        if (listEnd >= listSize) {
            listTop = listSize - visibleCount;
            listEnd = listSize;
            atScrollEnd = true;
        }
        int firstX = x + (cellW >> 2);
        int rowY = y + 12;
        for (int slot = listTop; slot < listEnd; slot++) {
            graphics.setClip(0, 0, screenWidth2, screenHeight2);
            graphics.setColor(0);
            graphics.fillRect(firstX, rowY, cellW, cellH);
            // bonusFlags turns the slot into its achievementCounts index, so slot and
            // selectedIndex must stay below bonusFlags.length, which is 4.
            if (achievementCounts[bonusFlags[slot]] != 0) {
                if ((slot == selectedIndex) && readingText) {
                    graphics.setColor(0xfebb31);
                    graphics.setClip(0, 0, screenWidth2, screenHeight2);
                    graphics.fillRect(firstX, rowY, cellW, cellH);
                }
                // A 17x20 window 2 px in; the strip stride cellW - 2 = 18 selects the slot's tile.
                // Example: slot 2 draws at firstX + 2 - 36.
                graphics.clipRect(firstX + 2, rowY, 17, 20);
                graphics.drawImage(
                    badgeImages[6], 
                    firstX + 2 - slot * (cellW - 2), 
                    rowY, 
                    20
                );
            }
            if (slot == selectedIndex) {
                drawFrameCorners(graphics, firstX, rowY, cellW, cellH); // corners
            }
            rowY += cellH + gap;
        }
        // The pane starts 30 px (20 + 10) right of firstX.
        int textX = firstX + (cellW + (cellW >> 1));
        int textY = y + 12;
        int textW = (x + width) - textX;
        int textH = height - 24;
        graphics.setColor(0);
        graphics.setClip(0, 0, screenWidth2, screenHeight2);
        graphics.fillRect(textX, textY, textW, textH);
        if (achievementCounts[bonusFlags[selectedIndex]] != 0) {
            Font font = Font.getFont(0, 1, 8);
            int lineH = font.getHeight() + 4;
            int lineGap = (lineH << 1) / 5;
            if (readingText) {
                if (descriptionPage > 0) {
                    MenuRenderer.drawArrowUp(
                        graphics, 
                        textX + (textW >> 1), 
                        textY - 6, 
                        true
                    );
                }
                if (hasMoreLines) {
                    MenuRenderer.drawArrowDown(
                        graphics, 
                        textX + (textW >> 1), 
                        (textY + textH) - 6, 
                        false
                    );
                }
            }
            linesPerPage = (textH - ((lineGap << 1))) / lineH;
            if (needsLayout) {
                needsLayout = false;
                Object placeholder = null;
                String s;
                try {
                    s = ResourceLoader.getString(primaryIds[selectedIndex]);
                } catch (Exception exception) {
                    s = "";
                }
                descriptionLines = MenuRenderer.splitLines(s, textW, font).length;
                if (linesPerPage > descriptionLines) {
                    linesPerPage = descriptionLines;
                    hasMoreLines = false;
                } else {
                    hasMoreLines = true;
                }
                loadText(
                    primaryIds, 
                    selectedIndex, 
                    linesPerPage, 
                    textW, 
                    font
                );
                descriptionPage = 0;
            }
            if (descriptionPages != null) { // draw text
                graphics.setFont(font);
                graphics.setColor(0xffffff);
                graphics.setClip(0, 0, screenWidth2, screenHeight2);
                for (int line = 0; line < descriptionPages[descriptionPage].length; line++) {
                    graphics.drawString(
                        descriptionPages[descriptionPage][line], 
                        textX, 
                        textY + lineGap, 
                        20
                    );
                    textY += lineH;
                }
            }
        }
    }
    /**
     * Shows the two sprite slots in 32-px cells: an unlocked slot shows one frame of
     * spriteImages[1] or [2], animated while selected, and the pane shows infoIds text.
     */
    private void drawLargeGrid(int x, int y, int width, int height,
            Graphics graphics) {
        int cellW = 32;
        int cellH = 32;
        // 32 >> 4 = 2, so rows step 34 px and cells start 2 px in.
        int gap = cellW >> 4;
        if (!readingText) {
            if (listTop > 0) {
                MenuRenderer.drawArrowUp(
                    graphics, x + (cellW >> 2), y, true
                );
            }
            if (!atScrollEnd) {
                MenuRenderer.drawArrowDown(
                    graphics, 
                    x + (cellW >> 2), 
                    y + height - 2, 
                    false
                ); // draw Scroll buttons
            }
        }
        graphics.setClip(0, 0, screenWidth2, screenHeight2);
        visibleCount = ((height - 24) + ((cellH + gap) >> 1))
            / (cellH + gap); // set new visible items
        if (visibleCount > listSize) {
            visibleCount = listSize;
        }
        listEnd = listTop + visibleCount;
        atScrollEnd = false;
        if (listEnd >= listSize) {
            listTop = listSize - visibleCount;
            listEnd = listSize;
            atScrollEnd = true;
        }
        int firstX = x + (cellW >> 4);
        int rowY = y + 12;
        int padA = 0;
        int padB = 0;
        int padC = 0;
        for (int slot = listTop; slot < listEnd; slot++) {
            graphics.setClip(0, 0, screenWidth2, screenHeight2);
            graphics.setColor(0);
            graphics.fillRect(firstX, rowY, cellW, cellH);
            // Same ping-pong order as the table panel, giving frame steps -1, 0, 1.
            int[] frameOrder = new int[] { 1, 0, 1, 2 };
            // Unselected, slot 0 shows entry 8 of row 1 of Actor's tables: x offset and shift from
            // entry 8, width up to entry 9.
            if (slot == 0 && spriteUnlocked[0]) {
                int frameWidth = Actor.frameOffsets[1][8];
                byte frameShift = Actor.frameShifts[1][8];
                int frameSpan = Actor.frameOffsets[1][9] - Actor.frameOffsets[1][8];
                if ((slot == selectedIndex) && readingText) {
                    graphics.setColor(0xfebb31);
                    graphics.setClip(0, 0, screenWidth2, screenHeight2);
                    graphics.fillRect(firstX, rowY, cellW, cellH);
                }
                if (slot == selectedIndex) {
                    // Selected, the step picks entry 9, 10 or 11: its x offset measured from entry
                    // 0, its shift, and its width up to the next offset.
                    frameIndex2 = Math.min(((animTime * 4 / 5) & 0x1ff) / 120, 3);
                    frameIndex2 = frameOrder[frameIndex2] - 1;
                    frameWidth = Actor.frameOffsets[1][frameIndex2+1+9] - Actor.frameOffsets[1][0];
                    frameShift = Actor.frameShifts[1][frameIndex2+10];
                    frameSpan = Actor.frameOffsets[1][frameIndex2+1+10] - Actor.frameOffsets[1][frameIndex2+10];
                }
                // The clip starts at the cell middle (firstX + 16) moved left by the frame's shift
                // and is one frame wide, so the shifted strip shows just that frame; slot 0 is
                // drawn 2 px lower than slot 1.
                graphics.setClip(
                    firstX + 16 - frameShift, 
                    rowY + 2, 
                    frameSpan, 
                    cellH
                );
                graphics.drawImage(
                    spriteImages[1], 
                    firstX + 16 - frameShift - frameWidth, 
                    rowY + 2, 
                    20
                );
            }
            if (slot == 1 && spriteUnlocked[1]) {
                int frameWidth = Actor.frameOffsets[2][8];
                byte frameShift = Actor.frameShifts[2][8];
                int frameSpan = Actor.frameOffsets[2][9] - Actor.frameOffsets[2][8];
                if ((slot == selectedIndex) && readingText) {
                    graphics.setColor(0xfebb31);
                    graphics.setClip(0, 0, screenWidth2, screenHeight2);
                    graphics.fillRect(firstX, rowY, cellW, cellH);
                }
                if (slot == selectedIndex) {
                    frameIndex2 = Math.min(((animTime * 4 / 5) & 0x1ff) / 120, 3);
                    frameIndex2 = frameOrder[frameIndex2] - 1;
                    frameWidth = Actor.frameOffsets[2][frameIndex2+1+9] - Actor.frameOffsets[2][0];
                    frameShift = Actor.frameShifts[2][frameIndex2+10];
                    frameSpan = Actor.frameOffsets[2][frameIndex2+1+10] - Actor.frameOffsets[2][frameIndex2+10];
                }
                graphics.setClip(
                    firstX + 16 - frameShift, 
                    rowY, 
                    frameSpan, 
                    cellH
                );
                graphics.drawImage(
                    spriteImages[2], 
                    firstX + 16 - frameShift - frameWidth, 
                    rowY, 
                    20
                );
            }
            if (slot == selectedIndex) {
                drawFrameCorners(graphics, firstX, rowY, cellW, cellH); // corners
            }
            rowY += cellH + gap;
        }
        int textX = firstX + (cellW + (cellW >> 2));
        int textY = y + 12;
        int textW = (x + width) - textX;
        int textH = height - 24;
        graphics.setColor(0);
        graphics.setClip(0, 0, screenWidth2, screenHeight2);
        graphics.fillRect(textX, textY, textW, textH);
        // spriteUnlocked has two entries, so selectedIndex must be 0 or 1 here.
        if (spriteUnlocked[selectedIndex]) {
            Font font = Font.getFont(0, 1, 8);
            int lineH = font.getHeight() + 4;
            int lineGap = (lineH << 1) / 5;
            if (readingText) {
                if (descriptionPage > 0) {
                    MenuRenderer.drawArrowUp(
                        graphics, 
                        textX + (textW >> 1), 
                        textY - 6, 
                        true
                    );
                }
                if (hasMoreLines) {
                    MenuRenderer.drawArrowDown(
                        graphics, 
                        textX + (textW >> 1), 
                        (textY + textH) - 6, 
                        false
                    );
                }
            }
            linesPerPage = (textH - ((lineGap << 1))) / lineH;
            if (needsLayout) {
                needsLayout = false;
                Object placeholder = null;
                String s;
                try {
                    s = ResourceLoader.getString(infoIds[selectedIndex]);
                } catch (Exception exception) {
                    s = "";
                }

                descriptionLines = MenuRenderer.splitLines(s, textW, font).length;
                if (linesPerPage > descriptionLines) {
                    linesPerPage = descriptionLines;
                    hasMoreLines = false;
                } else {
                    hasMoreLines = true;
                }
                loadText(
                    infoIds, 
                    selectedIndex, 
                    linesPerPage, 
                    textW, 
                    font
                );
                descriptionPage = 0;
            }
            if (descriptionPages != null) { // draw text
                graphics.setFont(font);
                graphics.setColor(0xffffff);
                graphics.setClip(0, 0, screenWidth2, screenHeight2);
                for (int line = 0; line < descriptionPages[descriptionPage].length; line++) {
                    graphics.drawString(
                        descriptionPages[descriptionPage][line], 
                        textX, 
                        textY + lineGap, 
                        20
                    );
                    textY += lineH;
                }
            }
        }
    }
    /**
     * Draws a 7x7 board inset 5 px, optionally rescrolls it, fills special and flagged cells,
     * blinks a marker on eventOffset and returns the board's full height.
     */
    private int drawBoardGrid(int x, int y, int width, int height,
            boolean z, Graphics graphics) {
        x += 5;
        y += 5;
        boolean shortBoard = false;
        int boardW = width;
        int boardH = height;
        // Each cell gets a seventh of the size after a 4-px border. Example: width 150 gives 146 /
        // 7 = 20.
        int cellW = (boardW - 4) / 7;
        int cellH = (boardH - 4) / 7;
        // With too little height the cells are forced to 2 px and the board becomes scrollable.
        if (cellH < 2) {
            shortBoard = true;
            cellH = 2;
        }
        int gridH = cellH * 7 + 4;
        int gridW = cellW * 7 + 4;
        // One scroll step moves a third of the board height.
        int stepY = gridH / 3;
        if (z) { // recompute the scroll offset of the board
            atScrollEnd = false;
            // A board that fits is pinned at offset 0 and marked as at the end.
            if (!shortBoard) {
                atScrollEnd = true;
                listTop = 0;
            } else {
                int limitH = gridH;
                // If the part below the offset is shorter than the view, the offset is rebuilt
                // from the overflow. Example: height 10 gives cellH 2, gridH 18, stepY 6; at
                // offset 2 the rest is 6 < 10, so the offset becomes 8 / 6 = 1, and since 18 - 6 =
                // 12 >= 10 it goes back up to 2 with the end flag set.
                if (limitH - (listTop * stepY) < height) {
                    listTop = Math.abs(limitH - height);
                    listTop /= stepY;
                    if (limitH - (listTop * stepY) >= height) {
                        listTop++;
                    }
                    atScrollEnd = true;
                }
            }
        }
        graphics.setColor(0x8E8472);        
        // The board is drawn raised by the scroll offset; the outline is 2 px smaller than the
        // grid box.
        int top = y - (listTop * stepY);
        int left = x;
        graphics.drawRect(left, top, gridW - 2, gridH - 2);
        top+=2;
        left+=2;
        int startY = top;
        // Outer loop steps down by cellH, inner across by cellW, filling 49 cells one pixel short
        // of their pitch so a 1-px gap separates them.
        for (int column = 0; column < 7; column++) {
            int cellLeft = left;
            for (int row = 0; row < 7; row++) {
                graphics.setColor(0xC3B59F);
                graphics.fillRect(
                    cellLeft, 
                    top, 
                    cellW - 1, 
                    cellH - 1
                );
                cellLeft += cellW;
            }
            top += cellH;
        }
        // Half the smaller cell side, rounded up when odd. Example: 7 gives 3 + 1 = 4, 8 gives 4.
        int minSide = (cellH < cellW) ? cellH : cellW;
        int markSize;
        if ((minSide & 1) == 0) {
            markSize = (minSide >> 1);
        } else {
            markSize = (minSide >> 1);
            if (++markSize < 1) {
                markSize = 1;
            }
        }
        int count = cellColumns.length; // всего клеток
        int specialCount = specialCells.length;
        // the marker blinks: shown for half of every 512 ticks
        int blink = (((animTime & 0x1ff) < 256)) ? 1 : 0;
        for (int idx = 0; idx < count; idx++) {
            int cellTop = startY + (cellH * cellRows[idx]);
            int cellLeft = left + (cellW * cellColumns[idx]);
            // The bound check keeps the specialCells lookup inside the array, and the special fill
            // wins over the flag fill.
            if (dayProgress < specialCount && specialCells[dayProgress] == idx) {
                graphics.setColor(0xFFA200);
                graphics.fillRect(
                    cellLeft, 
                    cellTop, 
                    cellW - 1, 
                    cellH - 1
                );
            } else if (cellFlags[idx] == 1) {
                graphics.setColor(0x72A11C);
                graphics.fillRect(
                    cellLeft, 
                    cellTop, 
                    cellW - 1, 
                    cellH - 1
                );
            }
            // The marker is a centred square drawn only in the on half of the blink.
            if (eventOffset == idx) {
                if (blink != 0) {
                    graphics.setColor(0xFF0000);
                    graphics.fillRect(
                        cellLeft + ((cellW - markSize) >> 1), 
                        cellTop + ((cellH - markSize) >> 1), 
                        markSize, 
                        markSize
                    );
                }
            }
        }
        // Returns the unscrolled board height, not the visible part.
        return gridH;
    }
    /**
     * Puts s at x, right-aligns s2 to x + width and ends s1 where s2 begins; empty strings are
     * skipped, but none may be null because length() is read. Example: width 100 and s2 20 px wide
     * put s2 at x + 80.
     */
    private void drawThreeLabels(String s, String s1, String s2, Graphics graphics, int x, int width, int y) {
        Font font = Font.getFont(0, 1, 8);
        graphics.setFont(font);
        int rightX =x + width - font.stringWidth(s2);
        if (s.length() > 0)
            graphics.drawString(s, x, y , 0x14);
        if (s2.length() > 0)
            graphics.drawString(s2, rightX, y, 0x14);
        if (s1.length() > 0) {
            graphics.setFont(font);
            graphics.drawString(s1, rightX - font.stringWidth(s1), y, 0x14);
        }
    }
    /**
     * prepareScreen runs first, then a selector box 90% of panelWidth wide, centred on the screen,
     * three quarters of panelHeight tall and an eighth of panelHeight below panelY, and finally
     * the message is set. Example: panelWidth 200 on a 240-px screen gives a 180-px box at x 30;
     * panelHeight 160 gives height 120 at panelY + 20.
     */
    private void drawMessage(String message) { // используеться для показа каких-то сообщений.
        updateLayout();
        int boxW = (panelWidth * 9) / 10; // box Width
        int boxX = (screenWidth2 - boxW) >> 1;
        int boxH = panelHeight - (panelHeight >> 2);//box Height
        MenuRenderer.showSelector(
            boxX, panelY + (panelHeight >> 3), boxW, boxH, 0, 
            MenuRenderer.snapStyleB, -1
        );
        MenuRenderer.setText(message);
    }


	/*
	 * Renders every screen of the game into an off-screen buffer and then copies that buffer to the
	 * device. draw picks layers from screenState, fightBusy, debugMode and dayProgress. drawGameWorld
	 * scrolls the tile map and stacks sprites, bullets and effects on it. drawGameGui adds HUD cells
	 * cut from image strips. Text panels are built with TextTable and MessageBox and framed by
	 * drawTiledFrame. The dirty flag asks for a one-time repaint of message screens. The confirmed
	 * flag forces the world to redraw for one frame and is cleared at the end of each fightBusy frame.
	 */
    private static int lastOffsetX = 0;

    /**
     * dialogKind 0 fills TAG_6 with bonusScore and bonusAccum. Kind 1 builds a level text and
     * appends TAG_8 or TAG_9 when the next tier or cap rises. For example, heroLevel 1 compares
     * attackByLevel 2 with 2 (no TAG_8) and defenseByLevel 2 with 1 (adds TAG_9). Any other kind shows
     * TAG_11.
     */
    private void showStatusDialog() {
        String infoText;
        if (dialogKind == 0) {
            infoText = ResourceLoader.getFormattedString(ResourceLoader.TAG_6, new String[] { (new StringBuffer()).append("").append(bonusScore).toString(), "" + bonusAccum });
        } else if (dialogKind == 1) {
            infoText = ResourceLoader.getFormattedString(ResourceLoader.TAG_7, new String[] { "" + (heroLevel + 2) });
            if(attackByLevel[heroLevel + 1] > attackByLevel[heroLevel]) {
                infoText += ResourceLoader.getString(ResourceLoader.TAG_8);
            }
            if(defenseByLevel[heroLevel + 1] > defenseByLevel[heroLevel]) {
                infoText += ResourceLoader.getString(ResourceLoader.TAG_9);
            }
            infoText += ResourceLoader.getString(ResourceLoader.TAG_10);
        } else {
            infoText = ResourceLoader.getString(ResourceLoader.TAG_11);
        }
        MenuRenderer.snapStyleB = 1;
        drawMessage(infoText);
    }

    private void updateTextWidth() {
        // addInfoRow wraps text to this width, so this must run after panelWidth is set and before
        // fillInfoRows.
        wrapWidth = panelWidth - 24;
    }

    private void fillInfoRows() {
        // The five rows share these 18 slots, and a wrapped row takes several. Slots start as
        // empty strings so that unfilled slots hold text, not null.
        nameTexts = new String[18];
        itemNames = new String[18];
        leftTexts = new String[18];
        for(int index = 0; index < 18; index++) {
            nameTexts[index] = "";
            itemNames[index] = "";
            leftTexts[index] = "";
        }
        rowCount = 0;
        // Each call returns the next free slot, so rowCount threads through all five rows in
        // order.
        rowCount = addInfoRow(ResourceLoader.getString(ResourceLoader.TAG_3), "" + (heroLevel + 1), "", nameTexts, leftTexts, itemNames, rowCount);
        String bundleText = "";
        // The "/next" suffix is left off on the last entry, so experienceByLevel is never read at index
        // 30.
        if(heroLevel < experienceByLevel.length - 1) {
            bundleText = (new StringBuffer()).append("").append('/').append(experienceByLevel[heroLevel + 1]).toString();
        }
        rowCount = addInfoRow(ResourceLoader.getString(ResourceLoader.TAG_4), "" + experience, bundleText, nameTexts, leftTexts, itemNames, rowCount);
        // hero must be non-null here, because its hp, maxHp and attack are read directly.
        rowCount = addInfoRow(ResourceLoader.getString(ResourceLoader.TAG_1), "" + hero.hp, "" +  '/' + hero.maxHp, nameTexts, leftTexts, itemNames, rowCount);
        rowCount = addInfoRow(ResourceLoader.getString(ResourceLoader.TAG_0), "" + hero.attack, "" +  '/' + 10, nameTexts, leftTexts, itemNames, rowCount);
        rowCount = addInfoRow(ResourceLoader.getString(ResourceLoader.TAG_2), "" + defense, "" +  '/' + 7, nameTexts, leftTexts, itemNames, rowCount);
    }

    // Wraps the label into rows; value and suffix go on the last label row when they fit, else on the next row
    private int addInfoRow(String labelText, String valueText, String bundle, String[] labels, String[] values, String[] bundles, int index) {
        // Example: wrapWidth 120 and marginX 0 give fullWidth 120. A label wider than that
        // splits into several lines, and all but the last take a slot of their own.
        int fullWidth = wrapWidth - marginX;
        String[] textLines = MenuRenderer.splitLines(labelText, fullWidth, MenuRenderer.smallFont);
        int lineCount = textLines.length;
        for(int idx = 0; idx < lineCount - 1; idx++) {
            labels[index++] = textLines[idx];
        }

        // The trailing space acts as the gap between the label and the value.
        int lastLineWidth = MenuRenderer.smallFont.stringWidth(textLines[lineCount - 1] + " ");
        int valueWidth = MenuRenderer.smallFont.stringWidth(valueText);
        int bundleWidth = MenuRenderer.smallFont.stringWidth(bundle);
        labels[index] = textLines[lineCount - 1];
        // Example with fullWidth 120 and a last label line of 80 px: a 30-px value fits beside it.
        // A 20-px bundle then gives 130 and goes alone on the next row. A 50-px value would move
        // value and bundle together to the next row.
        if(lastLineWidth + valueWidth <= fullWidth) {
            values[index] = valueText;
            if(lastLineWidth + valueWidth + bundleWidth <= fullWidth) {
                bundles[index] = bundle;
            } else {
                bundles[++index] = bundle;
            }
        } else {
            values[++index] = valueText;
            bundles[index] = bundle;
        }
        // Moves past the last slot written, so the caller's next row starts on a fresh slot.
        index++;
        return index;
    }

    private void clearInfoRows() {
        nameTexts = null;
        itemNames = null;
        leftTexts = null;
    }

    /**
     * Draws a nine-part frame from an image laid out as a 3x3 grid of 14-px cells. The first row
     * and column use cell 0, middle ones use cell 1, and the last use cell 2. With emphasize in
     * screenState 3 it first draws a centred row of hearts above the panel.
     */
    public void drawTiledFrame(int x, int y, int width, int height, Image image, Graphics graphics, boolean emphasize) {
        int columnIndex;
        if (emphasize && screenState == 3) {
            columnIndex = 35;
            int rowIndex = 22;
            // The hearts span (hearts - 1) * heartSpacing + 35 px. For example, 3 hearts with
            // spacing 20 on a 240-px screen span 75 px and start at x 82.
            int offsetX = (screenWidth - ((hearts - 1) * heartSpacing + columnIndex)) >> 1;
            int offsetY = panelY - 10;
            for (int idx = 0; idx < hearts; idx++) {
                graphics.setClip(0, 0, screenWidth, screenHeight);
                // Each heart is clipped to 35x22 after a full-screen reset. They are placed from
                // right to left.
                graphics.clipRect(offsetX + (hearts - 1 - idx) * heartSpacing, offsetY, columnIndex, rowIndex);
                graphics.drawImage(badgeImages[3], offsetX + (hearts - 1 - idx) * heartSpacing, offsetY, Graphics.LEFT | Graphics.TOP);
            }
        }
        // Cleared here so the emphasized frame in screenState 3 does not count as a pending
        // message repaint.
        dirty = false;
        columnIndex = 0;
        int rowIndex = 0;
        int tileSize = 14;
        int cx = x;
        int cy = y;
        // Example: x 0 and width 50 put middle tiles at 0, 14 and 28 and the right edge at 36.
        // That edge is drawn after the tile at 28, so it covers the 6-px overlap.
        while (cy < (y + height) - tileSize) {
            columnIndex = cy == y ? 0 : 1;
            while (cx < (x + width) - tileSize) {
                rowIndex = cx == x ? 0 : 1;
                graphics.setClip(cx, cy, tileSize, tileSize);
                graphics.drawImage(image, cx - rowIndex * tileSize, cy - columnIndex * tileSize, Graphics.LEFT | Graphics.TOP);
                cx += tileSize;
            }
            // The image is shifted left by two cells so the clip shows cell 2 of the current row.
            graphics.setClip((x + width) - tileSize, cy, tileSize, tileSize);
            graphics.drawImage(image, ((x + width) - tileSize) - 2 * tileSize, cy - columnIndex * tileSize, Graphics.LEFT | Graphics.TOP);
            cy += tileSize;
            cx = x;
        }
        // The bottom row reuses the column choice and shifts the image up by two cells for cell
        // row 2.
        while (cx < (x + width) - tileSize) {
            rowIndex = cx == x ? 0 : 1;
            graphics.setClip(cx, (y + height) - tileSize, tileSize, tileSize);
            graphics.drawImage(image, cx - rowIndex * tileSize, ((y + height) - tileSize) - 2 * tileSize, Graphics.LEFT | Graphics.TOP);
            cx += tileSize;
        }
        graphics.setClip((x + width) - tileSize, (y + height) - tileSize, tileSize, tileSize);
        graphics.drawImage(image, ((x + width) - tileSize) - 2 * tileSize, ((y + height) - tileSize) - 2 * tileSize, Graphics.LEFT | Graphics.TOP);
    }

    /**
     * Draws a value as 9-px-spaced digit cells. With shift, a sign cell comes first: cell 10, or
     * cell 11 for negatives and for zero with marker not 0. Example: 237 without shift draws 2, 3
     * and 7 at x-4, x+5 and x+14.
     */
    private void drawNumber(int x, int y, int value, Graphics graphics, boolean shift, int marker) {
        int base = value;
        int absolute = Math.abs(value);
        if (shift) {
            int drawX = 4;
            if (absolute >= 10) {
                drawX = 9;
            }
            x -= drawX;
            if (base > 0 || (base == 0 && marker == 0)) {
                drawDigit(x, y, 10, marker, graphics);
            } else {
                drawDigit(x, y, 11, marker, graphics);
            }
            x += 9;
        }
        if (absolute >= 100) {
            if (!shift) {
                x -= 4;
            }
            // This assumes absolute is below 1000. Otherwise hundreds is 10 or more and selects a
            // cell beyond digit 9.
            int hundreds = absolute / 100;
            drawDigit(x, y, hundreds, marker, graphics);
            absolute -= hundreds * 100;
            x += 9;
            int tens = absolute / 10;
            drawDigit(x, y, tens, marker, graphics);
            absolute -= tens * 10;
            x += 9;
        } else if (absolute >= 10) {
            if (!shift) {
                x -= 4;
            }
            int tens = absolute / 10;
            drawDigit(x, y, tens, marker, graphics);
            absolute -= tens * 10;
            x += 9;
        }
        drawDigit(x, y, absolute, marker, graphics);
    }

    /**
     * Selects a digit by sliding badgeImages[2] left by digit * 8 under an 8x10 clip. Anchor 20 is
     * TOP | LEFT. Only marker 1 draws anything.
     */
    private void drawDigit(int x, int y, int digit, int marker, Graphics graphics) {
        if (isOnScreen(x, y, 8, 10)) {
            setClipRegion(graphics, x, y, 8, 10);
            if (marker == 1) {
                graphics.drawImage(badgeImages[2], x - digit * 8, y, 20);
            }
        }
    }

    /**
     * Draws four HUD parts in turn: the icon box, the two gauges, the two bonus slots and the gold
     * counter. Each is placed relative to iconX/iconY, firstIconX/firstIconY or the screen's right
     * edge. Clips are reset before each part because clipRect only narrows the current clip.
     */
    private void drawGameGui(Graphics graphics) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        int hudX = iconX;
        int hudY = iconY;
        graphics.clipRect(hudX, hudY, 34, 34);
        graphics.drawImage(badgeImages[4], hudX, hudY, Graphics.LEFT | Graphics.TOP);
        graphics.clipRect(hudX + 5, hudY + 5, 24, 24);
        // Shows icon cell 1 when comboCount reaches 8000 and the current bonus count is nonzero.
        // Cell 2 shows while hero is not ready, and cell 0 otherwise.
        if(comboCount >= 8000 && achievementCounts[bonusFlags[bonusIndex]] != 0) {
            graphics.drawImage(badgeImages[5], hudX + 5 - 24, hudY + 5, Graphics.LEFT | Graphics.TOP);
        } else if (hero != null && !hero.isReady()) {
            graphics.drawImage(badgeImages[5], hudX + 5 - 24 * 2, hudY + 5, Graphics.LEFT | Graphics.TOP);
        } else {
            graphics.drawImage(badgeImages[5], hudX + 5, hudY + 5, Graphics.LEFT | Graphics.TOP);
        }
        int gaugeX = this.iconX + 36;
        int gaugeY = iconY + 3;
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.clipRect(gaugeX, gaugeY, 42, 11);
        graphics.drawImage(badgeImages[1], gaugeX, gaugeY, Graphics.LEFT | Graphics.TOP);
        drawHealthBar(gaugeX + 5, gaugeY + 4, graphics);
        graphics.clipRect(gaugeX + 44, gaugeY, 13, 11);
        graphics.drawImage(badgeImages[0], gaugeX + 44, gaugeY, Graphics.LEFT | Graphics.TOP);
        gaugeX = this.iconX + 36;
        gaugeY = iconY + 18;
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.clipRect(gaugeX, gaugeY, 42, 11);
        graphics.drawImage(badgeImages[1], gaugeX, gaugeY, Graphics.LEFT | Graphics.TOP);
        // The second gauge's bar is drawn only while autoFight is positive and the current bonus
        // count is nonzero.
        if (autoFight > 0 && achievementCounts[bonusFlags[bonusIndex]] != 0) {
            drawTimerBar(gaugeX + 5, gaugeY + 4, graphics);
        }
        graphics.setClip(gaugeX + 44, gaugeY, 13, 11);
        graphics.drawImage(badgeImages[0], gaugeX + 31, gaugeY, Graphics.LEFT | Graphics.TOP);
        // The first slot shows the next bonus, (bonusIndex + 1) % 4. Its column is 17 px per slot
        // index.
        int slotX = firstIconX;
        int slotY = firstIconY;
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setClip(slotX, slotY, 19, 29);
        graphics.drawImage(badgeImages[8], slotX, slotY, Graphics.LEFT | Graphics.TOP);
        graphics.setClip(slotX + 2, slotY + 2, 17, 20);
        // A nonzero count shows the top cell row. A zero count lifts the strip 20 px to show the
        // second row.
        if(achievementCounts[bonusFlags[(bonusIndex + 1) % 4]] != 0) {
            graphics.drawImage(badgeImages[6], slotX - 17 * ((bonusIndex + 1) % 4), slotY + 2, Graphics.LEFT | Graphics.TOP);
        } else {
            graphics.drawImage(badgeImages[6], slotX - 17 * ((bonusIndex + 1) % 4), (slotY + 2) - 20, Graphics.LEFT | Graphics.TOP);
        }
        slotX = secondIconX;
        slotY = secondIconY;
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.setClip(slotX, slotY, 19, 29);
        graphics.drawImage(badgeImages[8], slotX, slotY, Graphics.LEFT | Graphics.TOP);
        graphics.setClip(slotX + 2, slotY + 2, 17, 20);
        // (bonusIndex + 4) % 4 equals bonusIndex, so this slot shows the current bonus.
        if(achievementCounts[bonusFlags[(bonusIndex + 4) % 4]] != 0) {
            graphics.drawImage(badgeImages[6], slotX - 17 * ((bonusIndex + 4) % 4), slotY + 2, Graphics.LEFT | Graphics.TOP);
        } else {
            graphics.drawImage(badgeImages[6], slotX - 17 * ((bonusIndex + 4) % 4), (slotY + 2) - 20, Graphics.LEFT | Graphics.TOP);
        }
        int goldWidth = 15;
        int lineHeight = 16;
        int baseY = iconY;
        // The gold icon sits 62 px left of the right screen edge, and the digits start 3 px after
        // it.
        int goldX = (screenWidth - 15 - 32) - goldWidth;
        graphics.setClip(goldX, baseY, goldWidth, lineHeight);
        graphics.drawImage(badgeImage, goldX - 233, baseY, Graphics.LEFT | Graphics.TOP);
        baseY += lineHeight - 10;
        int remaining = gold;
        int startX = goldX + goldWidth + 3;
        // step is the highest power of ten up to 1000 that is not above gold. For example, gold
        // 305 gives step 100 and digits 3, 0, 5. Gold 0 gives step 1 and a single 0.
        int step = 1;
        if(remaining >= 1000) {
            step = 1000;
        } else if(remaining >= 100) {
            step = 100;
        } else if(remaining >= 10) {
            step = 10;
        }
        while (step != 0) {
            int digit = remaining / step;
            drawNumber(startX, baseY, digit, graphics, false, 1);
            remaining -= digit * step;
            startX += 9;
            step /= 10;
        }
    }

    /**
     * Draws nothing. It clamps a copy of countdown to 0..700. With debugMode 0 it starts hero's
     * stage once the clamped value reaches 700. Otherwise it returns to screenState 2 when the
     * value is 0.
     */
    private void drawClearScreen(Graphics graphics) {
        int countdown = this.countdown;
        if(countdown > 700) {
            countdown = 700;
        } else if(countdown < 0) {
            countdown = 0;
        }
        if(debugMode == 0) {
            if(countdown == 700) {
                startFight(hero.stageIndex);
            }
        } else if(countdown == 0) {
            screenState = 2;
        }
    }

    /**
     * Most layers are built only while fightBusy is set. The loading bar and screenState 11 are
     * handled regardless. The buffer is always copied out at the end, so an idle frame shows the
     * previous image.
     */
    public void draw(Graphics graphics, boolean isPaused) {
        Graphics gfx = backBuffer.getGraphics();
        if (fightBusy) {
            if (dirty) {
                SettingsStore.vibration = true;
            }
            // The message screen paints on black only once per dirty request, then clears dirty
            // and confirmed.
            if (screenState == 9 && comboCount == 1) {
                try {
                    if (dirty) {
                        gfx.setColor(0);
                        gfx.setClip(0, 0, screenWidth, screenHeight);
                        gfx.fillRect(0, 0, screenWidth, screenHeight);
                        MenuRenderer.paint(gfx);
                        dirty = false;
                        confirmed = false;
                    }
                } catch (Exception e) {
                    System.out.println((new StringBuffer()).append("draw pass states error   ").append(e.getMessage()).toString());
                }
            } else if (screenState == 2 || confirmed) {
                try {
                    drawGameWorld(gfx);
                } catch (Exception e) {
                    System.out.println((new StringBuffer()).append("_drawGame error:").append(e).toString());
                }
            }
            // State 3 redraws the world every frame and then overlays the framed panel and its
            // hearts.
            if (screenState == 3) {
                drawGameWorld(gfx);
                drawTiledFrame(battleStep, panelY, panelWidth, panelHeight, frameImage, gfx, true);
                drawPanel(gfx);
            }
            // States 4 to 7 do not redraw the world unless confirmed is set. The portrait, frame
            // and message are painted over the buffer only when a repaint is pending.
            if (dirty && (screenState == 4 || screenState == 5 || screenState == 6 || screenState == 7)) {
                int cellW;
                int cellH;
                // This test is true whenever portraitIndex is not 0. Index 0 takes the else branch,
                // with the portrait at the panel's left. Indices 1..7 pick a cell of portraitImage
                // at the right edge. Anything else falls back to otherPortraitImage's cells 0..5.
                if (portraitIndex == -1 || portraitIndex != 0) {
                    if (portraitIndex != -1 && portraitIndex < 8) {
                        cellW = portraitImage.getWidth() / 8;
                        cellH = portraitImage.getHeight();
                        gfx.setClip(0, 0, screenWidth, screenHeight);
                        gfx.clipRect(battleStep + panelWidth - cellW, (panelY - cellH) + 5, cellW, cellH);
                        gfx.drawImage(portraitImage, (battleStep + panelWidth - cellW) - (portraitIndex * cellW), (panelY - cellH) + 5, Graphics.LEFT | Graphics.TOP);
                    } else {
                        if (otherPortraitIndex != -1 && otherPortraitIndex < 6) {
                            cellW = otherPortraitImage.getWidth() / 6;
                            cellH = otherPortraitImage.getHeight();
                            gfx.setClip(0, 0, screenWidth, screenHeight);
                            gfx.clipRect(battleStep + panelWidth - cellW, (panelY - cellH) + 5, cellW, cellH);
                            gfx.drawImage(otherPortraitImage, (battleStep + panelWidth - cellW) - (otherPortraitIndex * cellW), (panelY - cellH) + 5, Graphics.LEFT | Graphics.TOP);
                        }
                    }
                } else {
                    cellW = portraitImage.getWidth() / 8;
                    cellH = portraitImage.getHeight();
                    gfx.setClip(0, 0, screenWidth, screenHeight);
                    gfx.clipRect(battleStep, (panelY - cellH) + 5, cellW, cellH);
                    gfx.drawImage(portraitImage, battleStep, (panelY - cellH) + 5, Graphics.LEFT | Graphics.TOP);
                }
                drawTiledFrame(battleStep, panelY, panelWidth, panelHeight, frameImage, gfx, false);
                MenuRenderer.paint(gfx);
                // inputLocked acts as a latch here, so the sound plays only once while the
                // level-up dialog stays in state 5.
                if (screenState == 5 && dialogKind == 1 && !inputLocked) {
                    super.loader.playTrack(70, 1);
                    inputLocked = true;
                }
            }
            if (screenState == 10) {
                drawGameWorld(gfx);
                paintPause(gfx);
            }
            // The HUD is skipped in debugMode 2, in states 9 and 11, and in state 1 unless
            // confirmed is set. It is also hidden once dayProgress reaches the current dayScript
            // threshold or 26.
            if (debugMode != 2 && ((screenState != 1 || confirmed) && screenState != 9 && screenState != 11)) {
                if (dayProgress < dayScript[dayIndex * 4] && dayProgress < 26) {
                    try {
                        drawGameGui(gfx);
                    } catch (Exception e) {
                        System.out.println((new StringBuffer()).append("drawGameGUI error:").append(e).toString());
                    }
                }
            }
            if (screenState == 8) {
                try {
                    drawClearScreen(gfx);
                } catch (Exception e) {
                    System.out.println((new StringBuffer()).append("drawClearScreen error:").append(e).toString());
                }
            }
            // Cleared on every fightBusy frame, so a forced world redraw lasts a single frame.
            confirmed = false;
        }
        // The loading bar shows only when state 1 was entered from state 2 or 11.
        if (screenState == 1 && (lastState == 2 || lastState == 11)) {
            try {
                drawLoadingBar(gfx);
            } catch (Exception e) {
                System.out.println((new StringBuffer()).append("drawLoading error:").append(e).toString());
            }
        } else if (screenState == 11) {
            try {
                if (dirty) {
                    // With no dayProgress, the intro is painted instead of the message-on-black
                    // screen.
                    if (dayProgress <= 0) {
                        dirty = false;
                        confirmed = false;
                        SettingsStore.vibration = true;
                        drawIntro(gfx);
                    } else {
                        gfx.setColor(0);
                        gfx.setClip(0, 0, screenWidth, screenHeight);
                        gfx.fillRect(0, 0, screenWidth, screenHeight);
                        MenuRenderer.paint(gfx);
                        dirty = false;
                        confirmed = false;
                    }
                }
            } catch (Exception e) {
                System.out.println((new StringBuffer()).append("draw roll screen error  ").append(e.getMessage()).toString());
            }
        }
        // The copy uses GameMIDlet's own screen size, not this class's hidden statics.
        graphics.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
        graphics.drawImage(backBuffer, 0, 0, 20);
    }

    /**
     * Example on 240x320: the bar is 160 wide at x 40 and y 305, and 4 px high (7 - 3). frameTick
     * 17 fills it. frameTick 8 fills 75 - 2 = 73 px, and frameTick 0 gives a negative width, so no
     * fill is drawn.
     */
    private void drawLoadingBar(Graphics graphics) {
        int fullWidth = screenWidth * 2 / 3;
        int barHeight = screenHeight / 42;
        int barY = screenHeight - screenHeight / 21;
        int barX = (screenWidth - fullWidth) >> 1;
        int filledWidth = fullWidth * frameTick / 17;
        graphics.setClip(0, 0, screenWidth, screenHeight);
        barHeight -= 3;
        barHeight = barHeight < 1 ? 1 : barHeight;
        graphics.setColor(0x841010);
        graphics.fillRect(barX, barY, fullWidth, barHeight);
        graphics.setColor(0xff3030);
        graphics.fillRect(barX, barY, filledWidth - 2, barHeight);
    }

    private void drawGameWorld(Graphics graphics) {
        // The view is the screen, reduced to the map's size when the map is smaller. outsideX and
        // outsideY then centre the map.
        int viewWidth = screenWidth < mapCols * tileSize ? screenWidth : mapCols * tileSize;
        int viewHeight = screenHeight < mapRows * tileSize ? screenHeight : mapRows * tileSize;
        int outsideX = (screenWidth - viewWidth) >> 1;
        int outsideY = (screenHeight - viewHeight) >> 1;
        int lowerX = 0;
        int lowerY = 0;
        int spawnIndex = 0;
        int scrollX = 0;
        int scrollY = 0;

        if(debugMode == 2) {
            // In debugMode 2 the camera aims to centre the view on attackBonus and bossY.
            int targetX = attackBonus - (viewWidth >> 1);
            int targetY = bossY - (viewHeight >> 1);
            // Easing starts from the last frame's draw offset, which includes outsideX and any
            // quake shift. Example: from 0 toward 100 the midpoint gap of 50 is capped to 16. From
            // 90 it moves to 95.
            int startX = lastOffsetX;
            int startY = lastOffsetY;
            // Move the camera halfway toward the target, at most 16 pixels per frame
            if(((startX + targetX) >> 1) - startX > 16) {
                scrollX = startX + 16;
            } else if(((startX + targetX) >> 1) - startX < -16) {
                scrollX = startX - 16;
            } else {
                scrollX = (startX + targetX) >> 1;
            }
            if(((startY + targetY) >> 1) - startY > 16) {
                scrollY = startY + 16;
            } else if(((startY + targetY) >> 1) - startY < -16) {
                scrollY = startY - 16;
            } else {
                scrollY = (startY + targetY) >> 1;
            }
        } else {
            // Otherwise the view centres on hero. hero.height is added so the vertical centre
            // falls on the sprite's middle, not its top.
            scrollX = hero.posX - (viewWidth >> 1);
            scrollY = hero.posY - ((viewHeight + hero.height) >> 1);
        }
        // Example: 20 columns of 16 px make a 320-px map. A 240-px view then clamps scrollX to
        // 0..80.
        if(scrollX < 0) {
            scrollX = 0;
        } else if(scrollX + viewWidth > mapCols * tileSize) {
            scrollX = mapCols * tileSize - viewWidth;
        }
        if(scrollY < 0) {
            scrollY = 0;
        } else if(scrollY + viewHeight > mapRows * tileSize) {
            scrollY = mapRows * tileSize - viewHeight;
        }
        // Converts the map scroll into a screen offset. A world point is drawn at world minus
        // lowerX, and the subtraction adds the centring margin.
        lowerX = scrollX - outsideX;
        lowerY = scrollY - outsideY;
        graphics.setClip(0, 0, screenWidth, screenHeight);
        // While effectTimer runs, the world shakes by quakeAmount * (effectTimer >> 5) on both
        // axes. For example, timer 70 and amount 3 give a 6-px shift.
        if(effectTimer <= 0) {
            if(active) {
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
            } else {
                drawScrolledMap(graphics, outsideX, outsideY, viewWidth, viewHeight, lowerX, lowerY);
            }
        } else {
            if(active) {
                graphics.setColor(0);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
                // With active set the background is plain black, and only the vertical offset
                // shakes, using the stronger effectTimer >> 4.
                lowerY += quakeAmount * (effectTimer >> 4);
            } else {
                drawScrolledMap(graphics, quakeAmount * (effectTimer >> 5), quakeAmount * (effectTimer >> 5), screenWidth, screenHeight, lowerX, lowerY);
                drawScrolledMap(graphics, quakeAmount * (effectTimer >> 5) + outsideX, quakeAmount * (effectTimer >> 5) + outsideY, viewWidth, viewHeight, lowerX, lowerY);
                lowerX += quakeAmount * (effectTimer >> 5);
                lowerY += quakeAmount * (effectTimer >> 5);
            }
        }
        // Layers are painted back to front: items, animation, actors, bullets and particles,
        // spawns, five effect passes, then the top items, marker, orbit and flag.
        drawItems(lowerX, lowerY, graphics, true);
        try {
            drawItemIcon(graphics, lowerX, lowerY);
        } catch (Exception e) {
            System.out.println((new StringBuffer()).append("animation draw_friend1() ").append(e).toString());
        }
        try {
            for(spawnIndex = 0; spawnIndex < lastSeenState; spawnIndex++) {
                // Actors of type 4 and invisible actors are never drawn here.
                if(playerSprites[spawnIndex].type != 4 && playerSprites[spawnIndex].visible) {
                    drawRole(playerSprites[spawnIndex], lowerX, lowerY, graphics);
                }
            }
        } catch (Exception e) {
            System.out.println((new StringBuffer()).append("draw gameRole error  ").append(e).toString());
        }
        // Bullets are drawn from the last index down to 0. Particles are added only for indices 5
        // and above.
        spawnIndex = SpriteSystem.count;
        for(int idx = spawnIndex - 1; idx >= 0; idx--) {
            drawBulletSprite(idx, lowerX, lowerY, graphics);
            if(idx >= 5) {
                drawParticles(idx, lowerX, lowerY, graphics);
            }
        }
        paintSpawns(graphics);
        try {
            drawBadge(graphics, lowerX, lowerY);
            drawCounters(graphics, lowerX, lowerY);
            drawCountdownIcon(graphics, lowerX, lowerY);
            drawEventIcon(graphics, lowerX, lowerY);
            drawSparkles(graphics, lowerX, lowerY);
        } catch (Exception e) {
            System.out.println((new StringBuffer()).append("draw game animation error ").append(e).toString());
        }
        // The second items pass draws over the effects only while chargeTime is positive.
        if(chargeTime > 0) {
            drawItems(lowerX, lowerY, graphics, false);
        }
        drawMarker(graphics, lowerX, lowerY);
        if(deadlineTick > 0) {
            drawOrbit(lowerX, lowerY, graphics);
        }
        if(activeZone != -1) {
            drawFlag(lowerX, lowerY, graphics);
        }
        if(debugMode == 2 && stage == 37 && eventCounter == 5) {
            graphics.setColor(0);
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
        }
        // Past the day threshold the scene is blacked out once daySubState is positive or hasSaved
        // is set. Below it, hasSaved is reset for the next crossing.
        if(dayProgress >= dayScript[dayIndex * 4]) {
            if((!hasSaved && daySubState > 0) || hasSaved) {
                graphics.setColor(0);
                graphics.setClip(0, 0, screenWidth, screenHeight);
                graphics.fillRect(0, 0, screenWidth, screenHeight);
            }
        } else {
            hasSaved = false;
        }
        // Draws 30-px black bars at the top and bottom in debugMode 2 or once dayProgress reaches
        // 26.
        if(debugMode == 2 || dayProgress >= 26) {
            spawnIndex = 30;
            graphics.setColor(0);
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.fillRect(0, 0, screenWidth, spawnIndex);
            graphics.fillRect(0, screenHeight - spawnIndex, screenWidth, spawnIndex);
        }
        // Saved so the next debugMode 2 frame eases from this frame's final offset.
        lastOffsetX = lowerX;
        lastOffsetY = lowerY;
    }



	/*
	 * Runs the game screen of a MIDP midlet: it switches a byte screen state when a message or a role
	 * action starts, keeps a four-sprite set of hero slots made through SpriteSystem, runs a 25-slot
	 * spawn field, and draws items, bullets, arrows, particles, flags and actors. Most state sits in
	 * static arrays that the update and paint methods share. startSpawnPhase fills spawnPos.
	 * updateSpawns moves spawnState and ends the phase once messageTimer drops below zero. paintSpawns
	 * reads the same slots only while active is set. Every paint method clips to screenWidth2 by
	 * screenHeight2 and blits from bannerImage, badgeImage or aimImage, so these must be set before
	 * any drawing.
    * The selector box is set up before the text is handed to MenuRenderer; both calls use only the
    * static screen size.
    */
   private static void showMessage(String msg) {
      MenuRenderer.showSelector(-SpriteKing.screenWidth2, SpriteKing.screenHeight2 / 2 - 10, SpriteKing.screenWidth2, 50, 1, 1, 16777215);
      MenuRenderer.setText(msg);
   }
    // per slot: x and y in 16.16 fixed point, active time left, fade time left
    public static int[][] spawnState = new int[25][4];
   
/**
 * Index 0 to 3 all give the hero, 4 and 5 give the first two bossAreaSprites, and any other index
 * gives null.
 */
private Actor roleAt(int index) {
      Actor role = null;
      switch (index) {
         case 0:
         case 1:
         case 2:
         case 3:
            role = hero;
            break;
         case 4:
            role = SpriteKing.bossAreaSprites[0];
            break;
         case 5:
            role = SpriteKing.bossAreaSprites[1];
            break;
         default:
            break;
      }

      return role;
   }
   

   
	
   /**
    * Sets castTimer to 1200 and shows the text, then enters screen state 10 with the previous
    * state kept in nextMenuType.
    */
   public static void showTimedMessage(String message) {
		      castTimer = 1200;
		      showMessage(message);
		      nextMenuType = screenState;
		      screenState = 10;
		      lastState = screenState;
		   }

   /**
    * The switch to screen state 2 comes before the action, so it holds even when the action
    * throws; exceptions are printed, not rethrown. Role 0 runs the effect chosen by bonusIndex (0
    * to 3, anything else does nothing), and roles 1 and 2 pass their own role number to
    * commitStats.
    */
   public void runRoleAction(Actor role) {
      try {
         nextMenuType = screenState;
         screenState = 2;
         lastState = screenState;
         switch(role.role) {
            case 0:
               switch(bonusIndex) {
                  case 0:
                     activateTimer();
                     break;
                  case 1:
                     loadHeroItems();
                     break;
                  case 2:
                     resetCountdown();
                     break;
                  case 3:
                     startSpawnPhase();
                     break;
                  default:
                     break;
               }
               break;
            case 1:
            case 2:
               role.commitStats(role.role);
               break;
            default:
               break;
         }
      } catch (Exception e) {
         System.out.println("return from magic error  " + e.getMessage());
      }

   }

   /**
    * Replaces hero.slots with a fresh five-entry array and fills its first four entries through
    * allocateSlots. It must run before loadHeroItems, which reads hero.slots[0] to [3].
    */
   private void initSlots() {
      hero.slots = null;
      hero.slots = new int[5];
      this.allocateSlots();
   }

   /**
    * Kills the four sprites listed in hero.slots and marks them finished, then restarts saveSlot
    * at 0 and re-arms up to four slots in order through spawnNextSlot.
    */
   private void loadHeroItems() {
      int n = 0;
      for(n = 0; n < 4; ++n) {
         int i = hero.slots[n];
         SpriteSystem.kill(i);
         SpriteSystem.finished[i] = true;
      }

      this.saveSlot = 0;

      for(n = 0; n < 4; ++n) {
         this.spawnNextSlot();
      }

   }

   /**
    * Arms the sprite at index saveSlot: zero velocity, life 700 and state 1, with that life copied
    * into messageTimer. saveSlot wraps to 0 on reaching spawnCount, so with spawnCount 4, four
    * calls arm 0, 1, 2 and 3 and leave saveSlot at 0. With spawnCount 0 nothing happens. Arming
    * slot 0 also starts effectTimer at 300. Each sprite starts at the hero's centre.
    */
   private void spawnNextSlot() {
      if(this.saveSlot < spawnCount) {
         if(this.saveSlot == 0) {
            effectTimer = 300;
         }


         SpriteSystem.setPosition(hero.centerX, Actor.getCenterY(hero), this.saveSlot);
         SpriteSystem.velX[this.saveSlot] = 0;
         SpriteSystem.velY[this.saveSlot] = 0;
         SpriteSystem.finished[this.saveSlot] = false;
         SpriteSystem.life[this.saveSlot] = 700;
         SpriteSystem.state[this.saveSlot] = 1;
         messageTimer = SpriteSystem.life[this.saveSlot];
         ++this.saveSlot;
         if(this.saveSlot == spawnCount) {
            this.saveSlot = 0;
         }
      }

   }

   /**
    * Resets spawnCount, then creates four type-8 sprites, so hero.slots[0..3] hold their ids and
    * spawnCount ends at 4.
    */
   private void allocateSlots() {
      spawnCount = 0;

      int i;
      for(i = 0; i < 4; ++i) {
         hero.slots[spawnCount++] = SpriteSystem.create(8);
      }

      int n = 0;

      // travelled is staggered by 4096 per slot (0, 4096, 8192, 12288). hitType is twice the hero
      // level, so level 3 gives 6; from level 64 the byte cast wraps.
      for(i = 0; i < 4; ++i) {
         n = hero.slots[i];
         SpriteSystem.travelled[n] = 4096 * i;
         SpriteSystem.hitType[n] = (byte)(hero.level * 2);
      }

      this.saveSlot = 0;
   }

   private void resetDrift() {
      drift[0] = -8192;
      drift[1] = 16384;
   }

   /**
    * A slot that is still active is left alone. Otherwise it gets a new pixel position, which is
    * stored in 16.16 form, plus an active time of 500 and a fade time of 320.
    */
   private void respawnSpawn(int i, int dt) {
      if(spawnActive[i]) {
         return;
      }
      // For a 240-pixel width this is 192 + 120 - randomColor() % 240, so x is 312 minus the
      // random remainder.
      spawnPos[i][0] = 4 * screenWidth2 / 5 + (screenWidth2 / 2 - randomColor() % screenWidth2);
      spawnPos[i][1] = 2 * screenHeight2 / 3 - randomColor() % screenHeight2;
      spawnState[i][0] = spawnPos[i][0] << 16;
      spawnState[i][1] = spawnPos[i][1] << 16;
      spawnState[i][2] = 500;
      spawnState[i][3] = 320;
      spawnActive[i] = true;
   }

   /**
    * messageTimer 3000 is the length of the phase that updateSpawns watches, and active lets
    * paintSpawns draw. Slots are cleared and given new positions, but spawnState keeps its old
    * values, so each slot's old fade counter still decides when it first respawns.
    */
   private void startSpawnPhase() {
      this.resetDrift();
      messageTimer = 3000;
      this.active = true;
      for(int i = 0; i < 25; ++i) {
         spawnActive[i] = false;
         spawnPos[i][0] = 4 * screenWidth2 / 5 + (screenWidth2 / 2 - randomColor() % screenWidth2);
         spawnPos[i][1] = 2 * screenHeight2 / 3 - randomColor() % screenHeight2;
      }

   }

   /**
    * Steps all 25 slots by dt. An active slot counts down its active time while drifting. An
    * inactive slot counts down its fade time and, once that is negative, may respawn.
    */
   private void updateSpawns(int dt) {
      for(int i = 0; i < 25; ++i) {
         if(spawnActive[i]) {
            spawnState[i][2] -= dt;
            if(spawnState[i][2] <= 0) {
               // Active time is left at 1, not 0, and effectTimer is restarted at 150 only if it
               // is not already running.
               spawnState[i][2] = 1;
               spawnActive[i] = false;
               if(effectTimer <= 0) {
                  effectTimer = 150;
               }
            } else {
               // In 16.16, with dt 16 the x step is -8192 * 16 = -131072, which is 2 pixels left,
               // and y moves 4 pixels down.
               spawnState[i][0] += drift[0] * dt;
               spawnState[i][1] += drift[1] * dt;
            }
         } else {
            spawnState[i][3] -= dt;
            if(spawnState[i][3] < 0) {
               // Either branch calls respawnSpawn; a one-in-eight random hit skips the time check,
               // and only the timed branch stamps lastSpawnTime.
               if(randomColor() % 8 == 0) {
                  this.respawnSpawn(i, dt);
               } else if(System.currentTimeMillis() - this.lastSpawnTime > 0L) {
                  this.respawnSpawn(i, dt);
                  this.lastSpawnTime = System.currentTimeMillis();
               }
            }
         }
      }

      // Ends the phase. Every ally except kind 4 whose timer is at or below 0, or above 1000, gets
      // life 20 and status 0. allies must hold at least enemyCount entries. All slots go inactive
      // with zero fade time, so nothing is left to paint.
      if(messageTimer < 0) {
            for(int i = 0; i < enemyCount; ++i) {
               Actor role = allies[i];
               if(role.kind != 4 && (role.timer <= 0 || role.timer > 1000)) {
                  role.setLife(20);
                  role.setStatus(0);
               }
            }

            this.active = false;

            for(int i = 0; i < 25; ++i) {
               spawnActive[i] = false;
               spawnState[i][3] = 0;
            }
         }
   }

   private void paintSpawns(Graphics graphics) {
      if(!this.active) {
         return;
      } else {
         int iw = 50;
         int ih = 49;

         for(int i = 0; i < 25; ++i) {
            if(spawnActive[i]) {
               iw = 50;
               // x is the horizontal centre and y the bottom edge of the frame, so left and top
               // are derived from them.
               int x = spawnState[i][0] >> 16;
               int y = spawnState[i][1] >> 16;
               int left = x - (iw >> 1);
               int top = y - ih;
               // One frame per 125 units of active time. With 260 units left, (500 - 260) / 125 =
               // 1, so the sheet is shifted by 233 plus one frame width.
               int frame = (500 - spawnState[i][2]) / 125;
               graphics.setClip(0, 0, screenWidth2, screenHeight2);
               graphics.clipRect(left, top, iw, ih);
               graphics.drawImage(aimImage, left - 233 - frame * iw, top, 20);
            } else if(spawnState[i][3] > 0) {
               iw = 16;
               ih = 49;
               int x = spawnState[i][0] >> 16;
               int y = spawnState[i][1] >> 16;
               if(effectTimer > 0) {
                  y += this.quakeAmount * (effectTimer >> 4);
               }

               int left = x - (iw >> 1);
               int top = y - ih;
               int frame = (320 - spawnState[i][3]) / 80;
               if(frame > 3) {
                  frame = 3;
               }

               graphics.setClip(0, 0, screenWidth2, screenHeight2);
               graphics.clipRect(left, top, iw, ih);
               graphics.drawImage(aimImage, left - 433 - frame * iw, top, 20);
            }
         }

      }
   }

   /**
    * Fills a 50-pixel band across mid-screen first, so the menu body is drawn over it.
    */
   private void paintPause(Graphics graphics) {
      graphics.setClip(0, 0, screenWidth2, screenHeight2);
      graphics.setColor(0);
      graphics.fillRect(0, screenHeight2 / 2 - 25, screenWidth2, 50);
      MenuRenderer.drawBody(graphics, false, false);
   }

   /**
    * Draws three circles around the target's position relative to x and y, raised 12 pixels. The
    * outer diameter shrinks linearly from baseSize as time rises toward maxSize, and each inner
    * ring is 3/4 of the one outside it. A non-boss ring quarters its time: time 400 becomes 100,
    * giving diameters (300 - 100) * 62 / 300 = 41, then 30, then 22.
    */
   private void drawRing(int x, int y, int targetX, int targetY, int time, Graphics graphics, boolean isBoss) {
      int dx = targetX - x;
      int dy = targetY - y;
      graphics.setClip(0, 0, screenWidth2, screenHeight2);
      int maxSize = 300;
      int baseSize = 80;
      if(!isBoss) {
         maxSize = 300;
         baseSize = 62;
         time >>= 2;
      }

      int size = (maxSize - time) * baseSize / maxSize;
      graphics.setColor(-21672);
      graphics.drawArc(dx - (size >> 1), dy - (size >> 1) - 12, size, size, 0, 360);
      int size2 = size * 3 >> 2;
      graphics.setColor(-2329833);
      graphics.drawArc(dx - (size2 >> 1), dy - (size2 >> 1) - 12, size2, size2, 0, 360);
      int size3 = size2 * 3 >> 2;
      graphics.setColor(-9817600);
      graphics.drawArc(dx - (size3 >> 1), dy - (size3 >> 1) - 12, size3, size3, 0, 360);
   }

   private void drawItems(int camX, int camY, Graphics graphics, boolean onlyHeroItem) {//画道具
      int bw = 0;
      int bh = 0;

      for(int i = 0; i < itemCount; ++i) {
         // An item is drawn when its stage flag is 1 and its gate is met: gate type 0 compares
         // with dayProgress, gate type 1 with achievementCounters[stage]. With onlyHeroItem false,
         // only the hero's carried item passes.
         if(itemFlags[stage * ITEM_STRIDE + i] == 1 && (onlyHeroItem || i == hero.heroItem) && (flagBuffer[i * ITEM_STRIDE + 4] == 0 && flagBuffer[i * ITEM_STRIDE + 5] <= dayProgress || flagBuffer[i * ITEM_STRIDE + 4] == 1 && flagBuffer[i * ITEM_STRIDE + 5] <= achievementCounters[stage])) {
            int kind = flagBuffer[i * ITEM_STRIDE + 2];
            bw = 22;
            bh = 22;
            // The shift binds after the subtraction, so (16 - 22) >> 1 = -3 centres the 22-pixel
            // icon on a 16-pixel tile.
            int screenX = flagBuffer[i * ITEM_STRIDE + 0] * tileSize - camX + (tileSize - bw >> 1);
            int screenY = flagBuffer[i * ITEM_STRIDE + 1] * tileSize - camY + (tileSize - bh >> 1);
            int finalY;
            if(i == hero.heroItem) {
               screenX = hero.posX - camX - (bw >> 1);
               // The carried item floats above the hero's head and rises as chargeTime falls. At
               // chargeTime 0 it is lifted a further 1000 * 22 / 2000 = 11 pixels.
               finalY = hero.posY - camY - (bh >> 1) - hero.height - (1000 - chargeTime) * bh / 2000;
            } else {
               // Each index adds 1234 to the phase, so items bob out of step with one another.
               int phase = animTime + i * 1234;
               finalY = screenY + tileSize * sin(phase >> 3) / 229376;
            }

            if(this.isOnScreen(screenX, finalY, bw, bh)) {
               int srcX;
               if(kind == 9) {
                  setClipRegion(graphics, screenX, finalY, 15, 16);
                  if(flagBuffer[i * ITEM_STRIDE + 2] >= 6) {
                     graphics.drawImage(badgeImage, screenX - 233, finalY, 20);
                  }
               } else {
                  // Kinds 0 to 6 map to column kind * 22 and kinds 10 to 12 to columns 7 to 9, so
                  // kind 11 starts at pixel 176. Any other kind is used directly as the pixel
                  // offset.
                  if(kind >= 0 && kind <= 6) {
                     srcX = kind * bw;
                  } else if(kind >= 10 && kind <= 12) {
                     srcX = (kind - 3) * bw;
                  } else {
                     srcX = kind;
                  }

                  setClipRegion(graphics, screenX, finalY, bw, bh);
                  graphics.drawImage(bannerImage, screenX - srcX, finalY, 20);
               }
            }
         }
      }

   }

   /**
    * Chooses a badgeImage frame by sprite type and draws it centred on the sprite origin. Type 2
    * is drawn as a vector arrow and type 8 comes from aimImage. Sprites in state 2 are skipped,
    * and most types draw only in state 1.
    */
   private void drawBulletSprite(int i, int camX, int camY, Graphics graphics) {
      if(SpriteSystem.state[i] == 2) {
         return;
      }

      byte type = SpriteSystem.type[i];
      byte bw = SpriteSystem.state[i];
      int bx = SpriteSystem.originX[i] - camX;
      int by = SpriteSystem.originY[i] - camY;
      int srcX = 0;
      int bh = 0;
      int bw2 = 0;
      if(type == 0) {
         if(bw == 1) {
            bw2 = 12;
            bh = 12;
            srcX = 260;
            // animTime >> 5 & 3 moves to the next phase every 32 units; phases 0 and 2 both use
            // column 260.
            int phase = animTime >> 5 & 3;
            if(phase == 1) {
               srcX = 248;
            } else if(phase == 2) {
               srcX = 260;
            } else if(phase == 3) {
               srcX = 272;
            }
         }
      } else if(type == 3) {
         if(bw != 1) {
            return;
         }

         bw2 = 23;
         bh = 20;
         srcX = 284;
         // Math.abs keeps the phase in 0 to 3 when animTime is negative; the frame changes every
         // 83 units.
         int phase = Math.abs(animTime / 83) % 4;
         if(phase == 1) {
            srcX = 307;
         } else if(phase == 2) {
            srcX = 330;
         } else if(phase == 3) {
            srcX = 352;
         }
      } else if(type == 4) {
         if(bw != 1) {
            return;
         }

         bw2 = 17;
         bh = 19;
         srcX = 376;
         int phase = Math.abs(animTime / 83) % 4;
         if(phase != 1 && phase != 3) {
            if(phase == 2) {
               srcX = 410;
            }
         } else {
            srcX = 393;
         }
      } else if(type != 1 && type != 10 && type != 5) {
         if(type == 2) {
            if(bw != 1) {
               return;
            }

            drawArrow(i, bx, by, graphics);
         } else if(SpriteSystem.state[i] == 1 && type == 8) {
            if(bw == 1) {
               int size = 14;
               int size2 = 49;

               // A 14-pixel-wide frame is picked every 64 units of animTime and drawn from
               // aimImage at sheet x 117.
               short frame = (short)((short)(Math.abs(animTime >> 6) % 4) * size);
               int dx = bx - (size >> 1);
               int dy = by - (size2 >> 1);
               if(this.isOnScreen(dx, dy, size, size2)) {
                  setClipRegion(graphics, dx, dy, size, size2);
                  graphics.drawImage(aimImage, dx - 117 - frame, dy, 20);
               }

               return;
            }

            return;
         }
      } else {
         if(bw != 1) {
            return;
         }

         bw2 = 22;
         bh = 23;
         srcX = 427;
         int phase = Math.abs(animTime >> 6) % 3;
         if(phase == 1) {
            srcX = 449;
         } else if(phase == 2) {
            srcX = 471;
         }
      }

      int dx = bx - (bw2 >> 1);
      int dy = by - (bh >> 1);
      if(this.isOnScreen(dx, dy, bw2, bh)) {
         setClipRegion(graphics, dx, dy, bw2, bh);
         graphics.drawImage(badgeImage, dx - srcX, dy, 20);
      }
   }

   /**
    * Afterwards drawParticles draws nothing, since bulletCount is 0 and -1 fails its 1 to 999
    * range check. bulletY must already be allocated.
    */
   void clearEffects() {
      bulletCount = 0;

      for(int i = 0; i < bulletY.length; ++i) {
         bulletY[i] = -1;
      }

   }

   /**
    * The velocity divided by 96 gives a direction that the >> 7 shifts scale down. For velocity
    * (9600, 0), dx is 100 and the shaft runs 1100 >> 7 = 8 pixels behind the origin. The head's
    * back corners are the direction turned by plus and minus 45 degrees (the dx - dy and dx + dy
    * pairs), at 200 >> 7 = 1 pixel in each axis in this example.
    */
   private void drawArrow(int slot, int originX, int originY, Graphics graphics) {
      graphics.setClip(0, 0, screenWidth2, screenHeight2);
      int dx = SpriteSystem.velX[slot] / 96;
      int dy = SpriteSystem.velY[slot] / 96;
      int len = 11;
      int ax = len * dx - 0 * dy;
      int ay = 0 * dx + len * dy;
      int ux = ax >> 7;
      int uy = ay >> 7;
      graphics.setColor(-16777216);
      graphics.drawLine(originX, originY, originX - ux, originY - uy);
      int wing = 2;
      int[] px = new int[3];
      int[] py = new int[3];
      px[0] = originX;
      py[0] = originY;
      int bx = wing * dx - wing * dy;
      int by = wing * dx + wing * dy;
      int bux = bx >> 7;
      int buy = by >> 7;
      px[1] = originX - bux;
      py[1] = originY - buy;
      int cx = wing * dx - -wing * dy;
      int cy = -wing * dx + wing * dy;
      int cux = cx >> 7;
      int cuy = cy >> 7;
      px[2] = originX - cux;
      py[2] = originY - cuy;
      graphics.setColor(-8355712);
      graphics.fillTriangle(px[0], py[0], px[1], py[1], px[2], py[2]);
      graphics.setColor(-16777216);
      int sx = originX - ux;
      int sy = originY - uy;
      int steps = 4;
      // The strokes start at the tail and step a quarter of the shaft toward the head, so the two
      // strokes sit on the back half.
      int stepX = ux / steps;
      int stepY = uy / steps;

      // two feather strokes along the shaft
      for(int i = 0; i < 2; ++i) {
         graphics.drawLine(sx, sy, sx - bux, sy - buy);
         graphics.drawLine(sx, sy, sx - cux, sy - cuy);
         sx += stepX;
         sy += stepY;
      }

   }

   /**
    * Draws each live particle (bulletY between 1 and 999) as a rectangle 1/64 of the screen in
    * each axis. Its age t = 1000 - bulletY moves it along the slot sprite's velocity: x by ux * t
    * / 512, and y up for odd i and down for even i. effectX, durationTable and bulletY must hold
    * at least bulletCount entries.
    */
   private void drawParticles(int slot, int camX, int camY, Graphics graphics) {
      if(bulletCount <= 0) {
         return;
      }

      int[] cs = new int[]{16754990, 16765521, 16775796, 16578694};
      graphics.setClip(0, 0, screenWidth2, screenHeight2);
      int w = screenWidth2 >> 6;
      int h = screenHeight2 >> 6;
      int dx = SpriteSystem.velX[slot] / 96;
      int dy = SpriteSystem.velY[slot] / 96;
      int len = 11;
      int ss = 5;
      int ax = len * dx;
      int ay = ss * dy;
      int ux = ax >> 7;
      int uy = ay >> 7;
      int ox = camX + w / 2;
      int oy = camY + h / 2;

      for(int i = 0; i < bulletCount; ++i) {
         if(bulletY[i] > 0 && bulletY[i] < 1000) {
            int t = 1000 - bulletY[i];
            int px = effectX[i] - ox;
            int py = durationTable[i] - oy;
            px += ux * t >> 9;
            int mag = uy * t >> 9;
            if((i & 1) == 0) {
               py += mag;
            } else {
               py -= mag;
            }

            // i & 3 cycles the four colours, so neighbouring particles differ.
            int ci = i & 3;
            graphics.setColor(cs[ci]);
            graphics.fillRect(px, py, w, h);
         }
      }

   }

   private void drawFlag(int camX, int camY, Graphics graphics) {
      int x = statusX - 9 - camX;
      // The flag frame (15 by 19, sheet x 218) sits 9 left and 6 above the status point and bobs
      // with animTime.
      int y = statusY - 6 - camY + 18 * sin(animTime >> 3) / 229376;
      if(this.isOnScreen(x, y, 15, 19)) {
         setClipRegion(graphics, x, y, 15, 19);
         graphics.drawImage(badgeImage, x - 218, y, 20);
      }

   }

   /**
    * Draws one actor in this order: shadow, ring, body, overhead icons, health strip and floating
    * number. imgID is looked up in Actor.magicPower by faction and role, and faction 1 uses the
    * role number directly.
    */
   private void drawRole(Actor role, int camX, int camY, Graphics graphics) {
      if(role.isActive() && role.energy > 0) {
         drawMarker(role, camX, camY, graphics);
      }

      byte imgID = -1;
      if(role.faction == 0) {
          if (role.role == 0) {
              imgID = Actor.magicPower[12];
          } else if (role.role == 1) {
              imgID = Actor.magicPower[13];
          } else if (role.role == 2) {
              imgID = Actor.magicPower[14];
          }
      } else if(role.faction == 1) {
         imgID = Actor.magicPower[role.role];
      } else if(role.faction == 2) {
         if(role.role == 11) {
        	 imgID = Actor.magicPower[13];
         } else if(role.role == 12) {
            imgID = Actor.magicPower[14];
         } else if(role.role == 13) {
            imgID = Actor.magicPower[13];
         } else if(role.role == 14) {
                imgID = Actor.magicPower[11];
             } else {
            imgID = Actor.magicPower[15];
         }
      } else if(role.faction == 3) {
         if(role.role == 0) {
            imgID = Actor.magicPower[12];
         } else if(role.role == 1) {
            imgID = Actor.magicPower[13];
         } else if(role.role == 2) {
            imgID = Actor.magicPower[14];
         } else if(role.role == 11) {
            imgID = Actor.magicPower[11];
         }
      }

      // Faction 3 role 11 is not drawn once dayProgress is above 1 and eventCounter has reached 4.
      if(role.faction == 3 && role.role == 11 && dayProgress > 1 && eventCounter >= 4) {
         return;
      }

      int frame = role.getFrame();
      // bit 8 marks a frame counted from the end of the strip
      if((frame & 256) == 256) {
         // With 10 frames, frame value 256 + 2 becomes 10 - 2 - 1 = 7.
         frame = Actor.frameCounts[imgID] - (frame & 255) - 1;
      }

      int x = role.getFrameX(imgID, frame) - camX;
      int y = role.getY() - camY;
      // The frame width is the gap between this frame's offset and the next one in the strip.
      int w = Actor.frameOffsets[imgID][frame + 1] - Actor.frameOffsets[imgID][frame];
      int h = role.height;
      // An inactive actor's body is drawn only for faction 0. When the alarm and debugMode 1 apply
      // to that image, drawTarget replaces the body.
      if((role.isActive() || role.faction == 0) && this.isOnScreen(x, y, w, h)) {
         if(role.ringSize > 0) {
            this.drawRing(camX, camY, role.ringX, role.ringY, role.ringSize, graphics, false);
         }

         if(alarmActive && imgID == Actor.magicPower[12] && debugMode == 1) {
            this.drawTarget(graphics, camX, camY);
         } else {
            
            try {
               int flip = 0;
               short offsetX = Actor.frameOffsets[imgID][frame];
               setClipRegion(graphics, x, y, w, h);
               graphics.drawImage(role.sprite, x - offsetX, y, 20);
            } catch (Exception e) {
               System.out.println("drawGameRole error:" + e);
               System.out.println("imageID = " + imgID + ", imgFrame = " + frame);
            }
         }
      }

      if(role.isActive()) {
         if(role.badgeCount > 0) {
            this.drawSpark(role, camX, camY, graphics);
         }

         this.drawStatusIcon(role, camX, camY, graphics);
      } else if(role.faction == 0) {
         this.drawSpark(role, camX, camY, graphics);
      } else if(role.faction == 1) {
         drawBurst(role, camX, camY, graphics);
      }

      int fx = role.textOffset;
      // A textOffset above -500 means a number is showing. Offset 0 gives rx 500 and (750 - 500) *
      // 10 >> 9 = 4, so the number sits 19 pixels above the sprite top.
      if(fx > -500) {
         int rx = fx + 500;
         int duration = 750;
         if(role.faction == 1 && role.isActive()) {
            // The strip is 17 pixels at full HP and shrinks in proportion. It switches colour
            // above 11 pixels, so 8 of 12 HP gives 11 and keeps the first colour.
            int hw = 17 * role.curHp / role.maxHp;
            int hy = y - 17;
            int hx = role.posX - camX - 8;
            graphics.setClip(0, 0, screenWidth2, screenHeight2);
            int hc = -65536;
            if(hw > 11) {
               hc = -16711936;
            }

            graphics.setColor(hc);
            graphics.fillRect(hx, hy, hw, 2);
         }

         int fy = y - (15 + ((duration - rx) * 10 >> 9));
         int scale = -1;
         int type;
         // Type 0 is used only for a non-negative value on faction 0; every other case uses type
         // 1.
         if(role.aimAngle >= 0 && role.faction == 0) {
            type = 0;
         } else {
            type = 1;
         }

         drawNumber(role.posX - camX - 4, fy, role.aimAngle, graphics, true, type);
         if(fx > 0 && role.aimAngle < 0 && role.isActive()) {
            this.drawHealthBar(role, camX, camY, fx, graphics);
         }
      }

   }

   /**
    * Draws a 30 by 33 badge frame centred on the actor's middle. id picks the column: below 83
    * gives sheet x 158, below 166 gives 188 (so id 100 uses 188), and anything else gives 128.
    */
   private void drawHealthBar(Actor role, int camX, int camY, int id, Graphics graphics) {
      int x = role.posX - camX;
      int y = role.getY() + (role.height >> 1) - camY;
      x -= 16;
      y -= 16;
      if(this.isOnScreen(x, y, 30, 33)) {
         int offsetX = 128;
         int diva = 83;
         if(id < diva) {
            offsetX = 158;
         } else if(id < diva * 2) {
            offsetX = 188;
         }

         setClipRegion(graphics, x, y, 30, 33);
         graphics.drawImage(badgeImage, x - offsetX, y, 20);
      }

   }


	/*
	 * Game screen logic that draws per-actor effects relative to a camera and turns raw key events
	 * into game actions. keyPressed stores one mapped key and clears keyReady. processKey later
	 * dispatches that key by screenState, then re-arms keyReady, so at most one press waits at a
	 * time. Conversations read npcRanges rows keyed by dayProgress. closeMessage picks the menu that
	 * follows a message from nextMenuType and the scene or event state. Most game state (items,
	 * dayProgress, achievementCounters, debugMode, player, npcs) is static and shared by all of these methods.
	 */
  private Image burstImage;
  private Image iconSheet;
  /**
   * Set to 2 by commandAction when the exit command fires; no other value is written here.
   * Selects the branch processKey runs: 1 ignores keys, 2 is field play, 3 the tabbed menu, 4 and
   * 5 message and fight prompts, 6 and 7 the shops, 9 scrolling text, 11 the end prompt.
   * Menu type that closeMessage returns to once a message is dismissed.
   */
  private boolean fightPending;
  /**
   * Field keys in menu 2 are accepted only while this is zero or below; setInputLock sets it.
   * In menu 2, casting needs at least 8000 and resets it to 0; in menu 9, scrolling works only
   * when it equals 1.
   */
  private int switchTimer;
  /**
	 * Number of maps (initSlots): sizes the flag tables, and spriteIndex steps a day by it.
	 */
	private int slotCount;
  private int stepCounter;
  private static final int REPEAT_CYCLE = 60;
  /**
   * switchMagic changes the slot only while this is below 3000.
   */
  private int elapsed;
  /**
   * Fight prompt stage: the first confirm moves 0 to 1, and stage 4 leaves the fight.
   */
  private int fightStage;
  private boolean sceneActive;
  /**
   * Index into bonusFlags, which holds the items indices (3 to 6) whose counts show which
   * magic is owned.
   * Tab 4 entries, unlocked when menu 3 opens at dayProgress 6 and 12.
   * Index into skillNames, assigned only when the selected slot's item is owned.
   */
  public static boolean hasQuestItem = false;
  private boolean questDone;
  public static int progressValue = 0;
  /**
   * Indices used here: 0 upgrade level (max 4, next costs level times 100), 1 quest flag, 2
   * potions (max 5), 3 to 6 magic.
   */
  public static boolean keyDown = false;
  public static boolean keyHandled = false;
  private boolean keyPending;
  private int pressedKey;
  private int releasedKey;
  private boolean keyReady;
  private int keysHeld;
  private boolean restartRequested;
  private boolean scenePending;
  /**
   * Row in npcRanges and npcs for the pending conversation, or -1 for none; startTalk resets it
   * to -1.
   */
  private int talkTarget;
  public static int dialogType = -1;
  public static int dialogExtra = -1;
  /**
   * Per-NPC rows: entry count, then (story step, message, marked) triples sorted by step, then a
   * first and an end step.
   */
  private static int npcX = 0;
  private static int npcY = 0;
  private static int markedNpc = 0;
  private static byte blockSizeMultiplier = 16;
  public static final byte ITEMS_COUNT = 6;
  public static int levelIndex = 0;
  public static byte[] levelData = null;
  /**
   * An element of -1 marks an entry that tab 2 cannot open.
   */
  private static final int MENU_PADDING = 9;
  private static final int COLONKA = 3;
  /**
   * Free camera position in debugMode 2, moved 10 pixels per key.
   */
  private static int viewX = 0;
  private static int viewY = 0;
  static boolean exitRequested = false;

  // Expanding glow with rotating rays, then the animation frame chosen by the actor's effect time.
  private void drawBurst(Actor actor, int cameraX, int cameraY, Graphics graphics) {
    // Other draws shrink the clip to one sprite, so the full screen is restored before the glow
    // and rays.
    graphics.setClip(0, 0, screenWidth, screenHeight);
    int effectTime = actor.effectTime;
    // The image holds four frames side by side; each is a quarter of its width.
    int frameWidth = burstImage.getWidth() / 4;
    int height = burstImage.getHeight();
    int centerX = actor.x - cameraX;
    int centerY = actor.getTop() + (actor.height >> 1) - cameraY + actor.offsetY;
    if (effectTime < 100) {
      int growth = frameWidth / 6;
      // Grows over the first 100 time units; for a 48-pixel frame it starts at 64 and reaches 71
      // at time 99.
      int diameter = (frameWidth << 2) / 3 + effectTime * growth / 100;
      // Gray fades from 255 to 192 at time 99; the same value goes into red, green and blue.
      int shade = 255 - (effectTime << 6) / 100;
      graphics.setColor(shade | (shade << 16 | shade << 8));
      graphics.fillArc(centerX - (diameter >> 1), centerY - (diameter >> 1), diameter, diameter, 0, 360);
      int rayLength = (diameter << 2) / 3;
      int shift = 0;
      for (int ray = 1; ray <= 4; ray++) {
        // The >> 15 below treats cos and sin as fixed point with 15 fraction bits; with shift 0
        // each ray turns at ray times the tick rate, so the four rays rotate at different speeds.
        int angle = ray * 256 + animTime * (ray << shift);
        graphics.drawLine(centerX, centerY, centerX + (cos(angle) * rayLength >> 15), centerY + (sin(angle) * rayLength >> 15));
      }
    }
    int left = centerX - (frameWidth >> 1);
    int top = centerY - (height >> 1);
    if (isOnScreen(left, top, frameWidth, height)) {
      setClipRegion(graphics, left, top, frameWidth, height);
      // Shifts the strip left so the clip shows one frame: time 260 gives 1040 / 500 = 2, the
      // third frame.
      int imageX = left - effectTime * 4 / 500 * frameWidth;
      // Anchor 20 is Graphics.TOP | Graphics.LEFT.
      graphics.drawImage(burstImage, imageX, top, 20);
    }
  }

  // Small wobbling sprite floating above the actor's head.
  private void drawSpark(Actor actor, int cameraX, int cameraY, Graphics graphics) {
    int baseX = actor.x - cameraX - 2;
    // Starts 22 pixels above the actor's top, 2 pixels left of its center.
    int baseY = actor.y - cameraY - actor.height - 22;
    // Phase changes every 256 ticks; adding actor.phase keeps actors from wobbling in step.
    int phase = (animTime >> 8) + actor.phase;
    int wobbleX = baseX + (cos(phase * 1233) * 4 >> 15);
    int wobbleY = baseY + (sin(phase * 1293) * 4 >> 15);
    // Adds a circle of about 4 by 5 pixels on top of the plus-or-minus 4 pixel wobble.
    int left = wobbleX + (cos(animTime >> 3) * 9 >> 15 >> 1);
    int top = wobbleY + (sin(animTime >> 3) * 10 >> 15 >> 1);
    if (isOnScreen(left, top, 9, 24)) {
      setClipRegion(graphics, left, top, 9, 24);
      // The spark uses two 9-pixel cells at x 110 and 119 in the sheet, alternating with the phase
      // parity.
      left -= 110;
      if ((phase & 1) == 0) {
        left -= 9;
      }
      graphics.drawImage(iconSheet, left, top, 20);
    }
  }

  private void drawStatusIcon(Actor actor, int cameraX, int cameraY, Graphics graphics) {
    // Drawn only for team 1 actors with a running status timer in debugMode 1.
    if (actor.statusTime > 0 && actor.team == 1 && debugMode == 1) {
      int footX = actor.x - cameraX;
      int footY = actor.y - cameraY;
      int unusedX = 0;
      int unusedY = 0;
      int unusedFrame = 0;
      int iconWidth;
      int iconHeight;
      int sourceX;
      // Small actors use 22 by 24 cells at x 0 or 25; large ones use 27 by 27 cells at 50 or 78.
      // The second cell is used once statusTime drops below 100.
      if (actor.small) {
        iconWidth = 22;
        iconHeight = 24;
        sourceX = 0;
        if (actor.statusTime < 100) {
          iconWidth = 22;
          sourceX = 25;
        }
      } else {
        iconWidth = 27;
        iconHeight = 27;
        sourceX = 50;
        if (actor.statusTime < 100) {
          iconWidth = 27;
          sourceX = 78;
        }
      }
      // Bottom edge sits at the actor's feet, centered horizontally.
      int top = footY - iconHeight;
      int left = footX - (iconWidth >> 1);
      if (isOnScreen(left, top, iconWidth, iconHeight)) {
        setClipRegion(graphics, left, top, iconWidth, iconHeight);
        if (actor.facingRight) {
          graphics.drawImage(iconSheet, left - sourceX, top, 20);
        } else {
          // Uses the cell at the mirrored offset from the sheet's right edge: a 200-pixel sheet
          // with sourceX 50 and width 27 draws the cell starting at 123.
          drawMirrored(iconSheet, sourceX, iconWidth, left, top, graphics);
        }
      }
    }
  }

  private void drawMarker(Actor actor, int cameraX, int cameraY, Graphics graphics) {
    int width = shadowImage.getWidth();
    int height = shadowImage.getHeight();
    // Centered on the actor's x and y, not on its top.
    int left = actor.x - (width >> 1) - cameraX;
    int top = actor.y - (height >> 1) - cameraY;
    if (isOnScreen(left, top, width, height)) {
      setClipRegion(graphics, left, top, width, height);
      graphics.drawImage(shadowImage, left, top, 20);
    }
  }

  // Cycles to the next owned magic and swaps the two slot positions.
  private void switchMagic() {
    // Starts the swap animation even when elapsed has passed 3000 and the slot stays unchanged.
    switchTimer = 300;
    cameraMoving = true;
    if (elapsed < 3000) {
      // Advances at most once per slot and stops at the first owned one; slot 0 with item 4 empty
      // and item 5 owned ends at 2. With nothing owned, four steps return to the start slot.
      int remaining = bonusFlags.length;
      do {
        bonusIndex = (bonusIndex + 1) % bonusFlags.length;
      } while (--remaining > 0 && achievementCounts[bonusFlags[bonusIndex]] == 0);
      // Exchanges the two icon positions so the ease toward the targets animates the swap.
      int swapX = this.secondIconX;
      int swapY = this.secondIconY;
      this.secondIconX = firstIconX;
      this.secondIconY = firstIconY;
      firstIconX = swapX;
      firstIconY = swapY;
    }
  }

  // Halves the distance to the targets; true once all are within one pixel.
  private boolean easeToTargets() {
    if (Math.abs(firstIconX - firstTargetX) < 2 && Math.abs(firstIconY - firstTargetY) < 2 && Math.abs(secondIconX - secondTargetX) < 2 && Math.abs(secondIconY - secondTargetY) < 2) {
      return true;
    }
    // Averaging moves 0 toward 40 through 20, 30, 35, 37, 38, 39; 39 then counts as arrived.
    firstIconX += firstTargetX;
    firstIconX >>= 1;
    firstIconY += firstTargetY;
    firstIconY >>= 1;
    secondIconX += secondTargetX;
    secondIconX >>= 1;
    secondIconY += secondTargetY;
    secondIconY >>= 1;
    return false;
  }

  private boolean slideIconsBy(int step) {
    // Returns false only when both Y values equal their targets exactly; X is never moved.
    if (firstIconY == firstTargetY && secondIconY == secondTargetY) {
      return false;
    }
    // Moves by a fixed step while far away, then halves the rest: from 10 toward 0 with step 4 it
    // goes 6, 2, 1, 0.
    if (Math.abs(firstIconY - firstTargetY) > step) {
      firstIconY += firstIconY < firstTargetY ? step : -step;
    } else {
      firstIconY += firstTargetY;
      firstIconY >>= 1;
    }
    if (Math.abs(secondIconY - secondTargetY) > step) {
      secondIconY += secondIconY < secondTargetY ? step : -step;
    } else {
      secondIconY += secondTargetY;
      secondIconY >>= 1;
    }
    return true;
  }

  private void closeMessage() {
    if (debugMode == 2) {
      // Scene 37 at event step 6 and scene 41 at step 8 end the scene: story advances and play
      // returns to debugMode 1.
      if (stage == 37 && eventCounter == 6 || stage == 41 && eventCounter == 8) {
        if (stage == 37) {
          dayProgress++;
          debugMode = 1;
          eventCounter = 0;
          scenePending = false;
          sceneActive = false;
        } else {
          achievementCounters[41]++;
          dayProgress++;
          debugMode = 1;
          stepCounter = 0;
          eventCounter = 0;
          scenePending = false;
          sceneActive = false;
        }
      } else {
        if (stage == 41 && eventCounter == 2) {
          // Reaching step 2 of scene 41 starts the timer that drawCounters animates.
          bonusTimer = 1799;
        }
        screenState = nextMenuType;
      }
    } else if (nextMenuType == 6) {
      // Shop types reopen the shop prompt instead of returning directly.
      keyCode = ResourceLoader.TAG_93;
      keyLabels = null;
      setMode((byte) 6);
    } else if (nextMenuType == 7) {
      // At upgrade level 4 there is nothing to sell, so play returns to the field menu.
      if (achievementCounts[0] == 4) {
        screenState = 2;
      } else {
        // Price shown as text, for example level 2 gives 200.
        int price = achievementCounts[0] * 100;
        String[] args = {new StringBuffer().append("").append(price).toString()};
        keyCode = ResourceLoader.TAG_92;
        keyLabels = args;
        setMode((byte) 7);
      }
    } else {
      // Quest state thresholds promote the player once per rank, then refresh NPCs and state to
      // match.
      if (achievementCounters[3] == 5 && hero.rank == 0) {
        if (0 == 0) {
          hero.promote(0);
        }
        findMarkedNpc();
        collectSortedObjects();
      }
      if (achievementCounters[10] == 14 && hero.rank == 1) {
        if (0 == 0) {
          hero.promote(1);
        }
        findMarkedNpc();
        collectSortedObjects();
      }
      screenState = nextMenuType;
    }
  }

  public void keyPressed(int keyCode, int gameAction) {
    // Set for every press, even one that is then ignored.
    keyDown = true;
    keyHandled = false;
    int key = mapKey(keyCode, gameAction);
    // Accepted only outside menu 1, after the previous key was processed, and for keys that map to
    // something.
    if (screenState != 1 && keyReady && key != -1) {
      // Releases of ignored presses also decrement the count, so it can drop below zero.
      if (keysHeld < 0) {
        keysHeld = 0;
      }
      keysHeld++;
      keyReady = false;
      pressedKey = key;
      keyPending = true;
      // Clears held input so the player acts on this key alone.
      hero.clearInput();
    }
  }

  public void processKey() {
    int key = this.pressedKey;
    if (screenState == 11) {
      // Keys 2 and 4 confirm. At story step 27 progress resets and text menu 9 opens; at any other
      // step the game asks to exit.
      if (key == 2 || key == 4) {
        if (dayProgress == 27) {
          for (int index = 0; index < 2; index++) {
            spriteUnlocked[index] = false;
          }
          restartRequested = true;
          dayProgress = 0;
          stepCounter = 0;
          debugMode = 0;
          stage = 0;
          eventCounter = 0;
          progressValue = 0;
          setMode((byte) 9);
        } else {
          exitRequested = true;
        }
      }
      // Returns early, so the player's input is not cleared in this menu.
      keyPending = false;
      keyReady = true;
      return;
    }
    if (hero != null) {
      hero.clearInput();
    }
    if (screenState != 1) {
      // Key 8 switches magic in every menu outside 1 and 11 unless a conversation is pending.
      if (key == 8 && talkTarget == -1) {
        switchMagic();
      } else if (screenState == 9) {
        // listTop counts lines scrolled, and downward scrolling stops once the scroller reports
        // the end.
        if (this.comboCount == 1) {
          if (key == 0 && listTop > 0) {
            MenuRenderer.scroll(-1);
            needsRedraw = true;
            listTop--;
          } else if (!MenuRenderer.isLastPage() && (key == 2 || key == 4)) {
            MenuRenderer.scroll(1);
            needsRedraw = true;
            listTop++;
          }
        }
      } else if (screenState == 2) {
        if (debugMode == 2) {
          // Free camera scrolling over the map
          if (key == 0) {
            viewY = viewY > 0 ? viewY - 10 : viewY;
          }
          if (key == 3) {
            viewX = viewX > 0 ? viewX - 10 : viewX;
          }
          if (key == 1) {
            // Grows by 10 until it reaches the map width; with 20 columns of 16 pixels it clamps
            // at 320.
            viewX = viewX < mapCols * tileSize ? viewX + 10 : mapCols * tileSize;
          }
          if (key == 2) {
            viewY = viewY < mapRows * tileSize ? viewY + 10 : mapRows * tileSize;
          }
        } else if (dayProgress < 26 && messageTimer <= 0) {
          if (key == 5) {
            if (debugMode == 0 && screenState != 4) {
              // Key 5 reopens the last conversation message, only in debugMode 0.
              keyCode = dialogIndex;
              setMode((byte) 4);
            }
          } else if (key == 7) {
            if (dayProgress >= 6) {
              spriteUnlocked[0] = true;
            }
            if (dayProgress >= 12) {
              spriteUnlocked[1] = true;
            }
            setMode((byte) 3);
          } else if (hero.canAct()) {
            // The skill's readiness is taken before key 4's own strike starts the cooldown.
            boolean castReady = hero.cooldown <= 0;
            if (key < 9) {
              hero.handleKey(key);
            }
            // Key 11 drinks a potion only when one is owned and HP is not full, healing to full.
            if (key == 11 && achievementCounts[2] != 0 && hero.maxHp != hero.hp) {
              hero.heal(hero.maxHp - hero.hp);
              achievementCounts[2]--;
            }
            if (key == 4) {
              // Casting needs an expired cooldown, at least 8000 charge and debugMode 1. Charge is
              // reset to 0 even when the slot's magic is not owned.
              if (castReady && this.comboCount >= 8000 && debugMode == 1) {
                if (bonusIndex == 0 && achievementCounts[3] != 0) {
                  castMagic = 0;
                } else if (bonusIndex == 1 && achievementCounts[4] != 0) {
                  castMagic = 1;
                } else if (bonusIndex == 2 && achievementCounts[5] != 0) {
                  castMagic = 2;
                } else if (bonusIndex == 3 && achievementCounts[6] != 0) {
                  castMagic = 3;
                }
                try {
                  if (castMagic >= 0 && castMagic < skillNames.length) {
                    showTimedMessage(skillNames[castMagic]);
                  }
                } catch (Exception ex) {
                  System.out.println(new StringBuffer().append("initMagic error:").append(ex)
                          .toString());
                }
                this.comboCount = 0;
              }
              // The same key also starts a pending conversation.
              checkTalk();
            }
          }
        }
      } else if (screenState == 6) {
        if (key == 0 && listTop > 0) {
          MenuRenderer.scroll(-1);
          needsRedraw = true;
          listTop--;
        } else if (key != 2 && key != 4) {
          if (key == 6) {
            keyLabels = null;
            // A potion costs 80 gold, with at most 5 held.
            if (gold >= 80 && achievementCounts[2] < 5) {
              gold -= 80;
              achievementCounts[2]++;
              keyCode = ResourceLoader.TAG_94;
              setMode((byte) 4);
            } else {
              keyCode = ResourceLoader.TAG_99;
              setMode((byte) 4);
              // Only a refusal sets the next menu to the field, so closing it leaves the shop.
              nextMenuType = 2;
            }
          }
        } else if (MenuRenderer.isLastPage()) {
          nextMenuType = 2;
          closeMessage();
        } else {
          MenuRenderer.scroll(1);
          listTop++;
          needsRedraw = true;
        }
      } else if (screenState == 7) {
        if (key == 0 && listTop > 0) {
          MenuRenderer.scroll(-1);
          needsRedraw = true;
          listTop--;
        } else if (key != 2 && key != 4) {
          if (key == 6) {
            // Cost is the current level times 100: level 3 costs 300 and becomes 4.
            int price = achievementCounts[0] * 100;
            keyLabels = null;
            if (gold < price) {
              keyCode = ResourceLoader.TAG_97;
              setMode((byte) 4);
              nextMenuType = 2;
            } else {
              gold -= price;
              achievementCounts[0]++;
              keyCode = ResourceLoader.TAG_98;
              setMode((byte) 4);
            }
          }
        } else if (MenuRenderer.isLastPage()) {
          nextMenuType = 2;
          closeMessage();
        } else {
          MenuRenderer.scroll(1);
          listTop++;
          needsRedraw = true;
        }
      } else if (screenState != 4 && screenState != 5) {
        if (screenState == 3) {
          if (key == 4) {
            // Key 4 toggles the detail view only for entries isSelectable accepts; tab 0 never
            // opens one.
            if (isSelectable(equipSlot)) {
              readingText = !readingText;
            }
          } else if (key == 6) {
            // Keys 6 and 9 cycle tabs with wraparound and reset scrolling, cursor and detail
            // state.
            equipSlot--;
            if (equipSlot < 0) {
              equipSlot = hearts - 1;
            }
            listTop = 0;
            this.selectedIndex = 0;
            readingText = false;
            needsLayout = true;
          } else if (key == 9) {
            equipSlot++;
            if (equipSlot > hearts - 1) {
              equipSlot = 0;
            }
            listTop = 0;
            this.selectedIndex = 0;
            readingText = false;
            needsLayout = true;
          } else if (key == 7) {
            // Key 7 leaves the menu, and closeMessage then picks the next menu.
            clearInfoRows();
            closeMessage();
          } else if (key == 0) {
            if (equipSlot == 0) {
              if (listTop > 0) {
                listTop--;
              }
            } else if (readingText) {
              descriptionPage--;
              descriptionPage = Math.max(0, descriptionPage);
              if (descriptionPages != null) {
                // hasMoreLines is false only on the last detail page.
                hasMoreLines = descriptionPage != descriptionPages.length - 1;
              }
            } else {
              int previousCursor = this.selectedIndex;
              this.selectedIndex--;
              // Moving above listTop scrolls the window up, or at the top keeps the cursor at 0.
              if (this.selectedIndex < listTop) {
                if (listTop > 0) {
                  listTop--;
                } else {
                  this.selectedIndex = 0;
                }
              }
              needsLayout = previousCursor != this.selectedIndex;
            }
            needsRedraw = true;
          } else if (key == 2) {
            if (equipSlot == 0) {
              if (visibleCount < rowCount - 2) {
                listTop++;
              }
            } else if (readingText) {
              descriptionPage++;
              if (descriptionPages != null) {
                descriptionPage = Math.min(descriptionPages.length - 1, descriptionPage);
                hasMoreLines = descriptionPage != descriptionPages.length - 1;
              }
            } else {
              int previousCursor = this.selectedIndex;
              this.selectedIndex++;
              // Passing the window's last row scrolls down while more rows exist below it;
              // otherwise the cursor stays on the last visible row.
              if (this.selectedIndex >= listTop + visibleCount) {
                if (listTop + visibleCount < listSize) {
                  listTop++;
                } else {
                  this.selectedIndex = listTop + visibleCount - 1;
                }
              }
              needsLayout = previousCursor != this.selectedIndex;
            }
            needsRedraw = true;
          }
        }
      } else {
        try {
          // Confirm is key 5 in menu 4, or key 2 or 4 once the text reaches its end.
          if (key == 5 && screenState == 4 || MenuRenderer.isLastPage() && (key == 2 || key == 4)) {
            if (screenState == 4) {
              // In debugMode 2 the message closes only at the end with key 2 or 4, and key 5 does
              // nothing.
              if (debugMode == 2) {
                if (MenuRenderer.isLastPage() && (key == 2 || key == 4)) {
                  closeMessage();
                } else if (key == 0) {
                  MenuRenderer.scroll(-1);
                  needsRedraw = true;
                } else if (key == 2 || key == 4) {
                  MenuRenderer.scroll(1);
                  needsRedraw = true;
                }
              } else {
                // Dismissing a message turns a held quest item into a completed quest.
                if (hasQuestItem) {
                  hasQuestItem = false;
                  questDone = true;
                }
                closeMessage();
              }
            } else {
              try {
                // The first confirm only moves to stage 1; later confirms collect one reward each.
                // With no rewards left at stage 1 the fight finishes, and stage 4 leaves the
                // fight.
                if (fightStage == 0) {
                  fightStage = 1;
                  dialogKind = fightStage;
                } else if (canAdvance()) {
                  levelUp();
                }
                if (!canAdvance() && fightStage == 1) {
                  finishBattle();
                } else if (fightStage == 4) {
                  fightPending = false;
                  heroEscape();
                } else {
                  setMode((byte) 5);
                }
              } catch (Exception ex) {
                System.out.println(new StringBuffer().append("fight over keyAction error  ").append(ex)
                        .toString());
              }
            }
          } else if (key == 0 && listTop > 0) {
            MenuRenderer.scroll(-1);
            needsRedraw = true;
            listTop--;
          } else if (key == 2 || key == 4) {
            MenuRenderer.scroll(1);
            needsRedraw = true;
            listTop++;
          }
        } catch (Exception ex) {
          System.out.println(new StringBuffer().append("prompt keyAction error  ").append(ex).toString());
        }
      }
    }
    // Re-arms input so keyPressed accepts the next key.
    keyPending = false;
    keyReady = true;
  }

  // Whether the entry under the cursor on the given tab can be opened.
  private boolean isSelectable(int tab) {
    // Clamps the cursor into the chosen tab's list and writes it back: cursor 9 on tab 3 becomes
    // 3.
    boolean selectable = false;
    switch (tab) {
      case 1:
        selectedIndex = Math.max(selectedIndex, 0);
        selectedIndex = Math.min(selectedIndex, achievementCounts.length - 1);
        selectable = achievementCounts[selectedIndex] != 0;
        break;
      case 2:
        selectedIndex = Math.max(selectedIndex, 0);
        selectedIndex = Math.min(selectedIndex, cooldownTable.length - 1);
        selectable = cooldownTable[selectedIndex] != -1;
        break;
      case 3:
        selectedIndex = Math.max(selectedIndex, 0);
        selectedIndex = Math.min(selectedIndex, bonusFlags.length - 1);
        selectable = achievementCounts[bonusFlags[selectedIndex]] != 0;
        break;
      case 4:
        selectedIndex = Math.max(selectedIndex, 0);
        selectedIndex = Math.min(selectedIndex, spriteUnlocked.length - 1);
        selectable = spriteUnlocked[selectedIndex];
        break;
      default:
        break;
    }
    return selectable;
  }

  private void checkTalk() {
    // A conversation starts only after the cooldown ends and when a target is pending.
    if (hero.cooldown <= 0 && talkTarget != -1) {
      startTalk();
    }
  }

  private void setSpeedLevel(int timer) {
    messageTimer = timer;
    hero.clearInput();
  }

  // Each contact table row: entry count, then entries of (story step, message, marked), then the step range.
  private void startTalk() {
    dialogType = -1;
    dialogExtra = -1;
    int reply = -1;
    byte entryCount = npcRanges[talkTarget][0];
    int offset = 1;
    int entry = 0;
    // Keeps the message of the last entry whose step is at or below dayProgress. Entries (0,10,0),
    // (5,20,1), (9,30,0) give 20 at step 7, and at step 5 the marked entry stops the walk.
    while (entry < entryCount && dayProgress >= npcRanges[talkTarget][offset + 0]) {
      // Masking reads messages 128 to 255 as unsigned.
      reply = npcRanges[talkTarget][offset + 1] & 0xff;
      if (dayProgress != npcRanges[talkTarget][offset + 0] || npcRanges[talkTarget][offset + 2] != 1) {
        offset += 3;
        entry++;
        continue;
      }
      if (keyCode != eventData[1]) {
        dialogIndex = reply;
      }
      commitEvent(true);
      break;
    }
    keyLabels = null;
    // With no matching entry, the NPC role picks the exchange: 2 potion shop, 1 upgrade, 3 quest
    // item handover, 4 a fixed message.
    if (reply == -1) {
      if (enemies[talkTarget].role == 2) {
        dialogType = 5;
        keyCode = ResourceLoader.TAG_93;
        setMode((byte) 6);
      } else if (enemies[talkTarget].role == 1) {
        dialogType = 4;
        if (achievementCounts[0] == 4) {
          keyCode = ResourceLoader.CODE_95;
          setMode((byte) 4);
        } else {
          int price = achievementCounts[0] * 100;
          String[] args = {new StringBuffer().append("").append(price).toString()};
          keyCode = ResourceLoader.TAG_92;
          keyLabels = args;
          setMode((byte) 7);
        }
      } else if (enemies[talkTarget].role == 3) {
        dialogType = 6;
        hasQuestItem = indexOfKey(154) != -1;
        if (hasQuestItem) {
          keyCode = 101;
          achievementCounts[1] = 1;
          resetGlyph(154);
          collectSortedObjects();
        } else {
          keyCode = ResourceLoader.CODE_96;
        }
        setMode((byte) 4);
      } else if (enemies[talkTarget].role == 4) {
        dialogType = 7;
        keyCode = 75;
        setMode((byte) 4);
      }
    } else {
      // Scripted replies take the NPC role as the dialog type.
      dialogType = enemies[talkTarget].role;
      keyCode = reply;
      setMode((byte) 4);
    }
    // Cleared so the next key 4 does not restart the conversation.
    talkTarget = -1;
  }

  // Finds the NPC that has a marked entry for the current story step.
  private static void findMarkedNpc() {
    // Values of -100 keep the marker off screen when no NPC is marked.
    markedNpc = -1;
    npcX = -100;
    npcY = -100;
    for (int npc = 0; npc < npcCount; npc++) {
      byte entryCount = npcRanges[npc][0];
      // The step range follows the triples: with 2 entries it sits at indices 7 and 8, and
      // dayProgress must fall in [first, end).
      byte firstStep = npcRanges[npc][1 + entryCount * 3 + 0];
      byte lastStep = npcRanges[npc][1 + entryCount * 3 + 1];
      if (dayProgress >= firstStep && dayProgress < lastStep) {
        int offset = 1;
        for (int entry = 0; entry < entryCount; entry++) {
          if (dayProgress == npcRanges[npc][offset + 0] && npcRanges[npc][offset + 2] == 1) {
            markedNpc = npc;
            npcX = enemies[npc].x;
            // The marker is placed 17 pixels above the NPC's top; only the first matching NPC is
            // used.
            npcY = enemies[npc].getTop() - 17;
            return;
          }
          offset += 3;
        }
      }
    }
  }

  public void keyRepeated(int keyCode, int gameAction) {}

  public void keyReleased(int keyCode, int gameAction) {
    releasedKey = mapKey(keyCode, gameAction);
    if (releasedKey != -1) {
      // Only mapped keys count, matching the mapping done in keyPressed.
      keysHeld--;
    }
    releasePending = true;
  }

  public void processRelease() {
    try {
      // A release is handled only when no press awaits processKey; otherwise it stays pending.
      if (keyReady) {
        if (hero != null) {
          hero.clearInput();
        }
        releasePending = false;
      }
    } catch (Exception ex) {
      System.out.println(new StringBuffer().append("releaseKeyAction() error  ").append(ex).toString());
    }
  }

  public void commandAction(Command command) {
    if (command == exitCommand) {
      pendingCount = 2;
    }
  }

  private void drawMirrored(Image image, int sourceX, int width, int x, int y, Graphics graphics) {
    graphics.drawImage(image, x - (image.getWidth() - sourceX - width), y, 20);
  }

  private void setClipRegion(Graphics graphics, int x, int y, int width, int height) {
    if (y < 0) {
      // Trims the part above the screen: y -5 with height 20 becomes y 0 with height 15.
      height += y;
      y = 0;
    }
    // Trims the part below the screen: y 310 with height 20 on a 320 screen becomes height 10.
    // Width is not trimmed.
    if (y + height >= screenHeight) {
      height = screenHeight - y;
    }
    graphics.setClip(x, y, width, height);
  }

  private boolean isOnScreen(int x, int y, int width, int height) {
    // True when the rectangle overlaps the screen by at least one pixel.
    return x + width > 0 && x < screenWidth && y + height > 0 && y < screenHeight;
  }

  private void initSlots(int slotCount) {
    this.slotCount = slotCount;
    // Tables are allocated only on the first call; later calls only update slotCount.
    if (defeatFlags == null) {
      // For example, 10 slots give 10 * 8 * 7 = 560 flag bytes.
      int flagLength = slotCount * 8 * maxDayState;
      defeatFlags = new byte[flagLength];
      for (int index = 0; index < flagLength; index++) {
        defeatFlags[index] = 0;
      }
      int entryLength = slotCount * 6;
      itemFlags = new byte[entryLength];
      for (int index = 0; index < entryLength; index++) {
        // Every entry state starts at 1, six per slot.
        itemFlags[index] = 1;
      }
      achievementCounters = new byte[slotCount];
      for (int index = 0; index < slotCount; index++) {
        achievementCounters[index] = 0;
      }
    }
  }


	/*
	 * Loads a numbered map resource into shared static tables and spawns the actors it describes, then
	 * keeps the books when a map battle is set up, won, fled or committed. loadMap reads the tile-set
	 * list, the tile grid and a stream of tagged event records. It draws the needed tile sheets into
	 * one composite image, then creates monsters and NPCs, skipping monsters whose defeat flag is set
	 * for the current map and day. createMapMonster, createMonsters and createMonster append actors to
	 * allies, with enemyCount as the fill count. winBattle and commitBattleResult write the defeat
	 * flags that later loads read through spriteIndex, and commitEvent advances dayProgress and
	 * achievementCounters before refreshing flags, triggers and map events.
	 */
    private int stepCount;
    private int timer;
    private int entryFlag;
    private int previousStage;
    private int defeatedCount;
    private int battleResult;
    private boolean battlePending;
    private int goldReward;
    private int[] enemyHp;
    private int positionSetIndex;
    /**
     * Two-slot ring of recently loaded map indices, written alternately through mapHistoryIndex.
     */
    private int[] mapHistory;
    private int mapHistoryIndex;
    /**
     * Rows of four bytes, one row per magicPower value. Byte 0 replaces monster ids on special
     * maps, bytes 1 and 2 give the stage and hero entry point used when escaping, and byte 3
     * replaces the third cave byte.
     */
    private static final byte[] specialMapTable = {16, 0, 0, 0, 19, 6, 0, 0, 23, 11, 0, 0, 24, 15, 0, 0, 25, 19, 0, 0, 26, 38, 0, 0};
    private static int waitTicks = 0;
    private int pageIndex;
    public static int rewardLevel = 0;
    public static int[] statCounters = null;
    private boolean paused;
    private int lastNormalMap;
    private boolean escaped;
    private int selection;
    private Image[] slotImages;
    private int tileSetCount;
    private static boolean eventsDirty = false;
    private static byte[][] regionTable = (byte[][]) null;
    private static int impassableCount = 0;
    /**
	 * Records of 6 bytes; bytes 0 and 1 are the door's tile position and byte 3 the door id
	 * matched against hero.doorId.
	 */
	public static byte[] caveData = null;
    private static final int bossCols = 9;
    public static byte[] animationData = null;
    public static int animationCount = 0;
    public static boolean debugFlag = false;
    static int recordCount = 0;

    public void loadMap(int mapIndex) throws IOException {
        // remember the last two maps
        mapHistory[mapHistoryIndex] = mapIndex;
        // Addition binds tighter than &, so this toggles the slot between 0 and 1: (1 + 1) & 1
        // gives 0 and (0 + 1) & 1 gives 1.
        mapHistoryIndex = mapHistoryIndex + 1 & 1;
        // Sized by defaultTile (16), which caps the tile sets a map file may list.
        byte[] tileIds = new byte[SpriteKing.defaultTile];
        // Three bytes per entry (column, row, id), so up to eight monsters and eight NPCs per map.
        byte[] monsterInfo = new byte[24];
        byte[] npcInfo = new byte[24];
        npcRanges = (byte[][]) null;
        animationScripts = (byte[][]) null;
        eventData = null;
        animationData = null;
        animationCount = 0;
        animationData = new byte[32];
        npcRanges = new byte[8][];
        animationScripts = new byte[7][];
        mapData = null;
        int scriptCount = 0;
        int monsterCount = 0;
        exitCount = 0;
        caveCount = 0;
        npcCount = 0;
        itemCount = 0;
        lastEventIndex = 0;
        impassableCount = 0;
        enemyCount = 0;
        Object null1 = null;

        int null2 = 0;
        // eventData was nulled above, so this always allocates a fresh 180-byte buffer. The fill
        // below marks every unused triple with -1.
        if (this.eventData == null) {
            this.eventData = new byte[180];
        }
        for (int i = 0; i < this.eventData.length; i++) {
            this.eventData[i] = -1;
        }
        int promptIndex = 0;
        // Holds two 10-byte script records; a third would overflow and be caught and logged in the
        // tag-5 branch.
        scriptData = new byte[20];
        initSlots(44);
        // Remembers the last stage that is not special and has a positive keyMap entry.
        if (!isSpecialMap(stage) && keyMap[stage] > 0) {
            this.lastNormalMap = stage;
        }

        // An out-of-range mapIndex leaves positionSetIndex at its previous value.
        if (mapIndex >= 0 && mapIndex < tileSetLookup.length) {
            positionSetIndex = tileSetLookup[mapIndex];
        }
        if (positionSetIndex >= 0 && positionSetIndex < positionSets.length) {
            int index = 0;
            // positions are packed as (x << 16) | y
            for (int i = 0; i < positionSets[positionSetIndex].length; i += 2) {
                // Example: x 6 and y 15 pack to 6 << 16 | 15 = 393231. createMonsters unpacks the
                // pair with >> 16 and & 0xffff when debugMode is 1.
                enemyHp[index] = positionSets[positionSetIndex][i] << 16;
                enemyHp[index] |= (positionSets[positionSetIndex][i + 1]);
                index++;
            }
        }
        // The resource name is "map" followed by the index, such as "map3" for mapIndex 3.
        DataInputStream stream = ResourceLoader.openResource(new StringBuffer()
            .append("map")
            .append(mapIndex)
            .toString()
        );
        tileSetCount = stream.read();
        for (int i = 0; i < tileSetCount; i++) {
            tileIds[i] = (byte) stream.read();
        }
        // Replaces each tile id with its slot in levelTable, so id 5 becomes slot 4. An id with no
        // match keeps its raw value.
        for (int i = 0; i < tileSetCount; i++) {
            for (byte tileType = 0; tileType < levelTable.length; tileType++) {
                if (tileIds[i] == levelTable[tileType]) {
                    tileIds[i] = tileType;
                    break;
                }
            }
        }
        // The file stores width and height in tiles, then two bytes that are read and discarded,
        // then mapCols * mapRows tile bytes.
        mapCols = stream.read();
        mapRows = stream.read();
        int mapArea = mapCols * mapRows;
        mapData = new byte[mapArea];
        stream.read();
        stream.read();
        for (int m = 0; m < mapArea; m++) {
            mapData[m] = stream.readByte();
        }
        // Each event starts with a tag byte and a fixed-size payload. A record that throws is
        // logged and its count is not advanced, even though some of its bytes may already have
        // been consumed.
        int eventCount = stream.read();
        for (int ev = 0; ev < eventCount; ev++) {
            switch ((int) stream.readByte()) {
                case 1:
                    try {
                        // Exit records are five bytes each, stored back to back in exitData.
                        int slot = exitCount * 5;
                        exitData[slot++] = stream.readByte();
                        exitData[slot++] = stream.readByte();
                        exitData[slot++] = stream.readByte();
                        exitData[slot++] = stream.readByte();
                        exitData[slot] = stream.readByte();

                        exitCount++;
                    } catch (Exception ex) {
                        System.out.println(new StringBuffer().append("read exit error  ").append(ex.getMessage()).toString());
                    }
                    break;
                case 2:
                    try {
                        int slot = caveCount * 6;
                        // On special maps a cave record still consumes six bytes from the file,
                        // but its third byte comes from specialMapTable and its fifth is forced to
                        // 0.
                        if (isSpecialMap(stage)) {
                            caveData[slot++] = stream.readByte();
                            caveData[slot++] = stream.readByte();
                            stream.readByte();
                            caveData[slot++] = specialMapTable[magicPower * 4 + 3];
                            caveData[slot++] = stream.readByte();
                            stream.readByte();
                            caveData[slot++] = 0;
                            caveData[slot] = stream.readByte();

                        } else {
                            caveData[slot++] = stream.readByte();
                            caveData[slot++] = stream.readByte();
                            caveData[slot++] = stream.readByte();
                            caveData[slot++] = stream.readByte();
                            caveData[slot++] = stream.readByte();
                            caveData[slot] = stream.readByte();
                        }
                        caveCount++;
                    } catch (Exception ex) {
                        System.out.println(new StringBuffer().append("read cave error  ").append(ex.getMessage()).toString());
                    }
                    break;
                case 3:
                    try {
                        int slot = impassableCount * 7;
                        for (int n = 0; n < 7; n++) {
                            impassableData[slot] = stream.readByte();
                            slot++;
                        }
                        impassableCount++;
                    } catch (Exception ex) {
                        System.out.println(new StringBuffer().append("read impassible error  ").append(ex.getMessage()).toString());
                    }
                    break;
                case 4:
                    try {
                        // Prompts keep no count of their own; promptIndex advances three bytes per
                        // record, and the slots that remain -1 mark the end.
                        this.eventData[promptIndex++] = stream.readByte();
                        this.eventData[promptIndex++] = stream.readByte();
                        this.eventData[promptIndex++] = stream.readByte();
                    } catch (Exception ex) {
                        System.out.println(new StringBuffer().append("read prompt error  ").append(ex.getMessage()).toString());
                    }
                    break;
                case 5:
                    try {
                        int slot = scriptCount * 10;
                        scriptData[slot++] = stream.readByte();
                        scriptData[slot++] = stream.readByte();
                        scriptData[slot++] = stream.readByte();
                        scriptData[slot++] = stream.readByte();
                        scriptData[slot++] = stream.readByte();
                        scriptData[slot++] = stream.readByte();
                        scriptData[slot++] = stream.readByte();
                        scriptData[slot++] = stream.readByte();
                        scriptData[slot++] = stream.readByte();
                        scriptData[slot] = stream.readByte();

                        scriptCount++;
                    } catch (Exception ex) {
                        System.out.println(new StringBuffer().append("read mapScript error  ").append(ex.getMessage()).toString());
                    }
                    break;
                case 6:
                    try {
                        int slot = npcCount * 3;
                        npcInfo[slot++] = ((byte) stream.read());
                        npcInfo[slot++] = ((byte) stream.read());
                        npcInfo[slot] = ((byte) stream.read());
                        // scriptRef is 1-based into npcScripts, and 0 means the NPC has no script.
                        int scriptRef = stream.read();
                        int pos;
                        if (scriptRef > 0) {
                            int refLength = npcScripts[scriptRef - 1].length;
                            // Layout: [number of 3-byte script entries][copied script bytes][two
                            // bytes from the file]. For example, a 6-byte script gives a 9-byte
                            // array with element 0 equal to 2.
                            npcRanges[npcCount] = new byte[1 + refLength + 2];
                            npcRanges[npcCount][0] = ((byte) (refLength / 3));
                            pos = 1;
                            for (int k = 0; k < refLength; k++) {
                                npcRanges[npcCount][(pos++)] = npcScripts[scriptRef - 1][k];
                            }
                        } else {
                            npcRanges[npcCount] = new byte[3];
                            npcRanges[npcCount][0] = 0;
                            pos = 1;
                        }
                        npcRanges[npcCount][(pos++)] = stream.readByte();
                        npcRanges[npcCount][pos] = stream.readByte();

                        npcCount++;
                    } catch (Exception ex) {
                        System.out.println(new StringBuffer().append("read NPC info error  ").append(ex.getMessage()).toString());
                    }
                    break;
                case 7:
                    try {
                        int monsterCol = stream.read();
                        int monsterRow = stream.read();
                        int monsterId = stream.read();
                        // On special maps every monster takes the id from the current
                        // specialMapTable row, whatever the file says.
                        if (isSpecialMap(stage)) {
                            monsterId = specialMapTable[magicPower * 4];
                        }
                        int slot = monsterCount * 3;
                        monsterInfo[slot++] = ((byte) monsterCol);
                        monsterInfo[slot++] = ((byte) monsterRow);
                        monsterInfo[slot] = ((byte) monsterId);
                        int dataSlot = monsterCount * 3;
                        // Three flag bytes per monster, read later by commitBattleResult at offset
                        // currentIndex * 3.
                        monsterData[dataSlot++] = stream.readByte();
                        monsterData[dataSlot++] = stream.readByte();
                        monsterData[dataSlot] = stream.readByte();
                        monsterCount++;
                    } catch (Exception ex) {
                        System.out.println(new StringBuffer().append("read monster error  ").append(ex.getMessage()).toString());
                    }
                    break;
                case 8:
                    try {
                        // Treasure records use ITEM_STRIDE-sized (6-byte) slots in flagBuffer.
                        int slot = itemCount * 6;
                        for (int n = 0; n < 6; n++) {
                            flagBuffer[slot++] = stream.readByte();
                        }
                        itemCount++;
                    } catch (Exception ex) {
                        System.out.println(new StringBuffer().append("read treasure error  ").append(ex.getMessage()).toString());
                    }
                    break;
                case 9:
                    try {
                        int slot = lastEventIndex * 9;
                        for (int n = 0; n < 9; n++) {
                            // Trigger bytes are read unsigned with read(), unlike the signed
                            // readByte() used for the other records.
                            triggerData[slot++] = stream.read();
                        }
                        lastEventIndex++;
                    } catch (Exception ex) {
                        System.out.println(new StringBuffer().append("read trigger error  ").append(ex.toString()).toString());
                    }
                    break;
                case 10:
                    try {
                        // animationData is 32 bytes, so it holds four 8-byte records.
                        int slot = animationCount * 8;
                        for (int n = 0; n < 8; n++) {
                            animationData[(slot++)] = stream.readByte();
                        }
                        animationCount++;
                    } catch (Exception ex) {
                        System.out.println(new StringBuffer().append("read animationScript error ").append(ex).toString());
                    }
                    break;
                // Unknown tags consume no payload, so the next byte in the stream is read as the
                // following tag.
                default:
                    break;
            }
        }
        stream.close();
        // Packs the map's tile sheets vertically into cursorImage, one band per tile set, and
        // records each sheet's height in tiles (slotBuffer) and total tile count (slotTimers).
        Graphics graphics = cursorImage.getGraphics();
        short[] spanTiles = new short[256];
        short[] spanStarts = new short[SpriteKing.defaultTile];
        short spanIndex = 0;
        int tileRow = 0;
        for (int row = 0; row < tileSetCount; row++) {
            byte tileType = tileIds[row];
            // slotState remembers which set was drawn at each row. If the same set is already at
            // this row from an earlier load, no image is loaded or drawn, and the cached
            // slotBuffer and slotTimers are reused.
            if (slotState[tileRow] != tileType) {
                slotState[tileRow] = tileType;
                if (slotImages[tileType] == null) {
                    this.slotImages[tileType] = ResourceLoader.loadImage(levelTable[tileType]);
                }
                // Example with tileSize 16: a 32x48 sheet gives h = 3 and a tile count of 3 * (32
                // / 16) = 6.
                int h = slotImages[tileType].getHeight() / tileSize;
                this.slotBuffer[tileType] = (byte) h;
                this.slotTimers[tileType] = (byte) (h * (slotImages[tileType].getWidth() / tileSize));
                // Anchor 20 is Graphics.TOP | Graphics.LEFT, so each sheet's top-left corner lands
                // at y = tileRow * tileSize.
                graphics.drawImage(slotImages[tileType], 0, tileRow * tileSize, 20);
                // The per-set image reference is dropped once it has been copied into the
                // composite; the System.gc call below can then reclaim it.
                slotImages[tileType] = null;
            }
            // spanStarts records where each set's tiles begin in the flat spanTiles run built just
            // below.
            spanStarts[tileType] = spanIndex;
            for (int n = 0; n < slotTimers[tileType]; n++) {
                spanTiles[spanIndex] = ((short) tileType);
                spanIndex = (short) (spanIndex + 1);
            }
            for (int n = 1; n < slotBuffer[tileType]; n++) {
                // Rows covered by a multi-row sheet are marked 127, which no set slot (0 to 15)
                // equals, so a set starting there on a later load is always redrawn.
                slotState[tileRow + n] = 127;
            }
            tileRow += slotBuffer[tileType];
        }
        Object null4 = null;
        Object null5 = null;
        Object null6 = null;
        System.gc();
        this.processRelease();
        if (!isSpecialMap(stage)) {
            try {
                if (dayIndex < allDayMonsterIds.length) {
                    // Clears the row-0 defeat flag on the map listed for today, so that monster
                    // spawns again; days past the table's six entries are skipped.
                    defeatFlags[spriteIndex(0, allDayMonsterIds[dayIndex], dayIndex)] = 0;
                }
            } catch (Exception ex) {
                System.out.println(new StringBuffer().append("allDayMonstersState error:").append(ex).toString());
            }
        }
        int infoIndex = 0;
        for (int i = 0; i < monsterCount; i++) {
            try {
                byte monsterCol = monsterInfo[infoIndex++];
                byte monsterRow = monsterInfo[infoIndex++];
                byte monsterId = monsterInfo[infoIndex++];
                // A monster spawns only while its flag for (slot, stage, dayIndex) is 0. winBattle
                // and commitBattleResult set the flag to 1.
                if (defeatFlags[spriteIndex(i, stage, dayIndex)] == 0) {
                    createMapMonster(monsterId, i, monsterCol, monsterRow);
                }
            } catch (Exception ex) {
                System.out.println(new StringBuffer().append("create monster error ").append(ex).toString());
            }
        }
        Object null7 = null;
        if (npcCount > 0) {
            int infoPos = 0;
            for (int i = 0; i < npcCount; i++) {
                byte npcCol = npcInfo[infoPos++];
                byte npcRow = npcInfo[infoPos++];
                byte npcType = npcInfo[infoPos++];
                byte imageIndex = 0;
                // Types below 100 are plain NPCs (actor kind 2) that keep their own type. Their
                // image comes from Actor.imageIndex: types 11 and 13 use entry 13, 12 uses 14, 14
                // uses 11, and all others use 15.
                if (npcType < 100) {
                    byte imageRef;
                    if (npcType == 11) {
                        imageRef = Actor.imageIndex[13];
                    } else if (npcType == 12) {
                        imageRef = Actor.imageIndex[14];
                    } else if (npcType == 13) {
                        imageRef = Actor.imageIndex[13];
                    } else if (npcType == 14) {
                        imageRef = Actor.imageIndex[11];
                    } else {
                        imageRef = Actor.imageIndex[15];
                    }
                    loadImageObject(imageRef);
                    enemies[i] = new Actor(2, npcType, spriteImages[imageRef]);
                    // Positions are the horizontal middle and bottom edge of the tile: column 3,
                    // row 2 gives (56, 48) with tileSize 16.
                    enemies[i].setPosition(npcCol * tileSize + 8, npcRow * tileSize + tileSize);
                } else {
                    int kind = 0;
                    // Types of 100 and up become kind-3 actors grouped by type. A type not listed
                    // here keeps kind 0 and image slot 0.
                    if (npcType == 100 || npcType == 102 || npcType == 108) {
                        kind = 0;
                        imageIndex = Actor.imageIndex[12];
                        // currentBoss is cleared first, so it ends up pointing at the last
                        // boss-type NPC on the map, or at null if none is found later.
                        currentBoss = null;
                    } else {
                        if (npcType == 101 || npcType == 103 || npcType == 107) {
                            kind = 1;
                            imageIndex = Actor.imageIndex[13];
                        } else {
                            if (npcType == 104 || npcType == 109) {
                                kind = 2;
                                imageIndex = Actor.imageIndex[14];
                            } else {
                                if (npcType == 105 || npcType == 106) {
                                    kind = 11;
                                    imageIndex = Actor.imageIndex[11];
                                }
                            }
                        }
                    }
                    loadImageObject(imageIndex);
                    enemies[i] = new Actor(3, kind, spriteImages[imageIndex]);
                    enemies[i].setPosition(npcCol * tileSize + 8, npcRow * tileSize + tileSize);
                    if (npcType == 100 || npcType == 102 || npcType == 108) {
                        currentBoss = enemies[i];
                        // The boss's starting coordinates are kept in attackBonus and bossY.
                        attackBonus = currentBoss.x;
                        bossY = currentBoss.y;
                    }
                }
            }
        }

        Object null8 = null;
        try {
            // When a battle is still pending (except when dayProgress is 20), the monster slot
            // found through currentIndex is moved to the saved gap position.
            if (this.battlePending && SpriteKing.dayProgress != 20) {
                int levelIndex = findLevelNode(this.currentIndex);
                allies[levelIndex].placeAt(spawnX, flashTimer);
            }
        } catch (Exception ex) {
            System.out.println(new StringBuffer().append("excep getMonsterID ").append(ex).toString());
        }
        // Leaving a special map for a normal one advances magicPower, which selects the next
        // specialMapTable row and eventArgs entry.
        if (isSpecialMap(this.previousStage) && !isSpecialMap(stage)) {
            magicPower++;
        }
        // Updated last, so the check above compares against the stage of the previous load.
        this.previousStage = stage;
    }

    /**
     * Each map has eight monster slots, and each day spans slotCount maps. Example: slot 2, map 3,
     * day 1 with slotCount 42 gives 2 + 24 + 336 = 362.
     */
    private int spriteIndex(int row, int col, int dayIdx) {
        if (dayIdx > dayScript.length - 1) {
            dayIdx = dayScript.length - 1;
        }
        return row + 8 * col + dayIdx * 8 * this.slotCount;
    }

    /**
     * The encounter row holds a count at index 1, then two-byte pairs whose first byte is a bonus.
     * The highest bonus, never below 0, becomes the stats record passed to createMonsters.
     * Example: count 2 with bonuses 3 and 5 selects record 5.
     */
    private void createMapMonster(int monsterType, int index, int col, int row) {
        try {
            byte maxBonus = 0;
            int pos = 1;
            for (int count = this.encounterTable[monsterType][pos++]; count > 0; --count) {
                byte bonus = this.encounterTable[monsterType][pos];
                pos += 2;
                if (bonus > maxBonus) {
                    maxBonus = bonus;
                }
            }
            // Arguments shift here: monsterType is passed as the group and maxBonus as the stats
            // record.
            this.createMonsters(index, monsterType, maxBonus, 1);
            // Re-initialises the newly added actor with the map slot, type and tile position, in
            // place of the values createMonster used.
            allies[enemyCount - 1].init(index, monsterType, col, row);
        } catch (Exception ex) {
            System.out.println(new StringBuffer().append("create map monster error  ").append(ex).toString());
        }
    }

    /**
     * Reads one 17-byte stats record and creates count actors that share it, adding the record's
     * power byte to bonusScore once per actor.
     */
    private void createMonsters(int startIndex, int groupType, int monsterType, int count) {
        try {
            int idx = monsterType;
            // each monster type has a 17-byte stats record
            int baseOff = idx * 17;
            byte sx = this.monsterStats[baseOff++];
            byte sy = this.monsterStats[baseOff++];
            int hp = this.monsterStats[baseOff++] & 0xFF;

            if (isSpecialMap(stage) && idx > 6) {
                // On special maps, records past 6 take their hit points from eventArgs[magicPower]
                // instead of the table.
                hp = this.eventArgs[magicPower];
            }
            int power = this.monsterStats[baseOff++] & 0xFF;
            byte level = this.monsterStats[baseOff++];
            // gain and reach are stored as tenths and scaled by 10; cooldown is scaled by 1000
            // from a signed byte.
            int gain = (this.monsterStats[baseOff++] & 0xFF) * 10;

            byte attack = this.monsterStats[baseOff++];
            byte defense = this.monsterStats[baseOff++];
            byte speed = this.monsterStats[baseOff++];
            int cooldown = this.monsterStats[baseOff++] * 1000;
            int reach = this.monsterStats[baseOff++] * 10;
            byte attackType = this.monsterStats[baseOff++];
            byte moveType = this.monsterStats[baseOff++];
            byte aiType = this.monsterStats[baseOff++];
            byte dropItem = this.monsterStats[baseOff++];
            byte dropRate = this.monsterStats[baseOff++];
            byte element = this.monsterStats[baseOff];
            for (int n = 0; n < count; n++) {
                if (SpriteKing.debugMode == 1) {
                    // With debugMode 1, each new actor takes the packed position stored for its
                    // enemyCount slot; otherwise it starts at (0, 0).
                    this.createMonster(startIndex, groupType, monsterType, this.enemyHp[enemyCount] >> 16, this.enemyHp[enemyCount] & 0xffff);
                } else {
                    this.createMonster(startIndex, groupType, monsterType, 0, 0);
                }
                startIndex++;
                // enemyCount was just advanced by createMonster, so index enemyCount - 1 is the
                // actor created on this pass.
                allies[enemyCount - 1].setStats(sx, sy, hp, level, gain, attack, defense, speed, cooldown, reach, attackType, moveType, aiType, dropItem, dropRate, element);
                this.bonusScore += power;
            }
        } catch (Exception ex) {
            System.out.println(new StringBuffer().append("create monsters error &&  ").append(ex.getMessage()).toString());
        }
    }

    /**
     * Appends one kind-1 actor at allies[enemyCount] and advances the count. The caller must keep
     * enemyCount below the length of allies.
     */
    private void createMonster(int row, int col, int type, int x, int y) {
        byte imageRef = Actor.imageIndex[type];
        loadImageObject(imageRef);
        allies[enemyCount] = new Actor(1, type, spriteImages[imageRef]);

        allies[enemyCount].init(row, col, x, y);
        enemyCount++;
    }

    /**
     * Loads a sprite image the first time its slot is requested and reuses it afterwards. If
     * loading fails, the error is logged and the slot stays null.
     */
    public static void loadImageObject(int index) {
        try {
            if (spriteImages[index] == null) {
                spriteImages[index] = ResourceLoader.loadImage(Actor.imageIds[index]);
            }
        } catch (Exception ex) {
            System.out.println(new StringBuffer().append("createImgObject error  ").append(index).toString());
        }
    }

    private void setupBossArena() {
        // Saves the hero's position, facing and state into escapeX, escapeY, chestCount and
        // escapeCol before moving the hero.
        this.escapeX = hero.x;
        this.escapeY = hero.y;
        this.chestCount = hero.facing;
        this.escapeCol = hero.getState();
        // Places the hero at tile (9, 15), which is pixel (152, 240) with tileSize 16, facing
        // direction 1.
        hero.setPosition(9 * tileSize + 8, 15 * tileSize);
        hero.facing = 1;
        for (int i = 0; i < hero.partyCount; i++) {
            // Party member i uses layout pair i: with bossAreaSize 2, member 0 goes to tile (6,
            // 15) and member 1 to (12, 15).
            bossAreaSprites[hero.partyMembers[i]].setPosition(bossAreaLayout[bossAreaSize - 1][2 * i + 0] * tileSize + 8, bossAreaLayout[bossAreaSize - 1][2 * i + 1] * tileSize);
            bossAreaSprites[hero.partyMembers[i]].facing = 1;
        }
        this.setSpeedLevel(300);
    }

    private void finishBattle() {
        // Results are committed before clearBattle runs, and only then is the pending flag
        // dropped.
        commitBattleResult();
        heroEscape();
        battlePending = false;
    }

    private void winBattle() {
        // Marks this map slot as defeated for today only, so the monster returns on a later day
        // unless commitBattleResult also sets the flags for later days.
        defeatFlags[spriteIndex(currentIndex, stage, dayIndex)] = 1;
        frameSpeed += enemyCount;
        battleResult = 0;
        fightStage = dialogKind = battleResult;
        setMode((byte) 5);
    }

    private void escapeBattle() {
        // Result code 4 marks an escape, against 0 for a win.
        battleResult = 4;
        fightStage = dialogKind = battleResult;
        setMode((byte) 5);
        escaped = true;
        if (isSpecialMap(stage)) {
            // On special maps, escaping sends the hero to the stage and entry point stored in the
            // current specialMapTable row.
            stage = specialMapTable[magicPower * 4 + 1];
            hero.entryPoint = specialMapTable[magicPower * 4 + 2];
            entryFlag = 1;
        }
        returnToMap();
    }

    /**
     * Reads the defeated monster's three flag bytes. Byte 0 equal to 1 commits an event, with byte
     * 1 choosing commitEvent(false) when it is 1 and commitEvent(true) otherwise. Byte 2 equal to
     * 1 keeps the monster gone on later days.
     */
    private void commitBattleResult() {
        try {
            int offset = currentIndex * 3;
            if (monsterData[offset + 0] == 1) {
                if (monsterData[offset + 1] == 1) {
                    commitEvent(false);
                } else {
                    commitEvent(true);
                }
            }
            if (monsterData[offset + 2] == 1) {
                // Example: dayIndex 3 with maxDayState 7 sets the flags for days 3 through 6.
                for (int day = SpriteKing.dayIndex; day < maxDayState; day++) {
                    defeatFlags[spriteIndex(currentIndex, stage, day)] = 1;
                }
            }
            // Rewards are added even when no flag byte is set, and an exception above skips them.
            experience += bonusScore;
            gold += bonusAccum;
        } catch (Exception ex) {
            System.out.println(new StringBuffer().append("commint error ").append(ex).toString());
        }
    }

    /**
     * With true, achievementCounters[stage] is bumped only at the listed dayProgress values (and
     * achievementCounters[9] too at 11), then dayProgress always advances by one. With false, progress
     * depends on the counters instead.
     */
    public static void commitEvent(boolean z) {
        try {
            if (z) {
                if (dayProgress == 2 || dayProgress == 4 || dayProgress == 5 || dayProgress == 7 || dayProgress == 10
                        || dayProgress == 11 || dayProgress == 14 || dayProgress == 17 || dayProgress == 20
                        || dayProgress == 21 || dayProgress == 25) {
                    achievementCounters[stage]++;
                }
                if (dayProgress == 11) {
                    achievementCounters[9]++;
                }
                dayProgress++;
            } else {
                // These checks run before achievementCounters[stage] is incremented below, so they see
                // the counts as they stood before this event.
                if (achievementCounters[1] == 7 || achievementCounters[4] == 9) {
                    dayProgress++;
                }
                if (achievementCounters[3] == 2) {
                    statCounters[2]++;
                }
                if (achievementCounters[41] == 10) {
                    // When achievementCounters[41] is 10, rewardLevel becomes 150, the boss timer
                    // (bossScore) starts at 4000, and all ten sparkle slots are freed.
                    rewardLevel = 150;
                    bossScore = 4000;
                    for (int i = 9; i >= 0; i--) {
                        achievementGrid[i][0] = 0;
                        achievementGrid[i][1] = 0;
                        achievementGrid[i][2] = 0;
                        achievementGrid[i][3] = 0;
                    }
                }
                achievementCounters[stage]++;
            }
            // eventPending makes tick scan the map's events again, so an event that this commit
            // unlocks follows at once; the three refresh calls run in this fixed order after every commit.
            eventPending = true;
            collectSortedObjects();
            findMarkedNpc();
            把可走的位置标出来();
        } catch (Exception ex) {
            System.out.println(new StringBuffer().append("commitEvent() ").append(ex).toString());
        }
    }


	/*
	 * Runs the game's map and screen flow on top of GameMIDlet. It keeps a tile map in mapData, blocks
	 * or restores rectangular regions of it according to dayProgress or a per-stage counter, and draws
	 * the visible part. Tiles are drawn through screenGraphics at positions wrapped to
	 * backgroundTile's size, and backgroundTile is then copied to the screen. checkEscape notices the
	 * hero crossing a map edge, picks the exit record on that edge and changes stage; aimHero later
	 * places the hero on the opposite exit or at a cave door. Splash and intro screens are timed state
	 * machines: the update calls advance them and the paired draw calls show them.
	 */

	private static Image backgroundTile = null;

	/**
	 * One backup per impassable record, holding the rectangle's original tiles row by row.
	 */
	private static byte[][] animationScripts = null;

	static int fadeCountdown = 0;

	private int[] lightMap;

	private Image offscreenImage;

	// 备份每个区域原有的地图块
	private void 搜索()
	{
		// Steps through the records 7 bytes apart. For example, left 2, top 3, width 2 and height
		// 1 copies mapData[3 * mapCols + 2] and the tile after it into a 2-byte array.
		int i = 0;
		for (int j = 0; j < impassableCount; j++)
		{
			int k = impassableData[i + 0];
			int m = impassableData[i + 1];
			int n = impassableData[i + 2];
			int i1 = impassableData[i + 3];

			animationScripts[j] = new byte[n * i1];
			int i2 = n + k;
			int i3 = i1 + m;
			int i4 = 0;
			while (m < i3)
			{
				// The column start is re-read on every row, because the inner loop has advanced k.
				k = impassableData[i + 0];
				for (int i5 = k; i5 < i2; i5++)
				{
					animationScripts[j][i4] = mapData[mapCols * m + i5];

					i4++;
				}

				m++;
			}
			i += 7;


		}

		return;
	}

	// 把当前进度下生效的区域填成地图块 5
	private void 标记出不允许走动的坐标()
	{
		// The backup must be taken before active regions are overwritten with tile 5, or the later
		// restore would have nothing to bring back.
		搜索();
		int i = 0;
		for (int j = 0; j < impassableCount; j++)
		{


			int k = dayProgress;
			if (impassableData[i + 6] == 1)
				k = achievementCounters[stage];
			// The range is inclusive. With bytes 4 and 5 set to 2 and 4, counter values 2, 3 and 4
			// block the region.
			if ((k >= impassableData[i + 4]) && (k <= impassableData[i + 5]))
			{
				byte left = impassableData[i + 0];
				int l = impassableData[i + 1];
				byte width = impassableData[i + 2];
				byte height = impassableData[i + 3];
				int i1 = width + left;
				int j1 = height + l;
				while (l < j1)
				{
					for (int k1 = impassableData[i + 0]; k1 < i1; k1++)
					{
						// Writes mapData directly, so the cached screen tiles are not redrawn
						// here.
						mapData[l * mapCols + k1] = 5;
					}

					l++;
				}
			}
			i += 7;


		}

		return;
	}

	// 恢复刚刚失效的区域原有的地图块
	private static void 把可走的位置标出来()
	{
		int i = 0;
		for (int j = 0; j < impassableCount; j++)
		{


			int k = dayProgress;
			if (impassableData[i + 6] == 1)
				k = achievementCounters[stage];
			// Restores only regions whose last active value is exactly one below the counter,
			// meaning they expired on the latest step. For example, a last value of 4 is restored
			// when the counter reaches 5.
			if (k - 1 == impassableData[i + 5])
			{
				byte left = impassableData[i + 0];
				int l = impassableData[i + 1];
				int i1 = left + impassableData[i + 2];
				int j1 = l + impassableData[i + 3];
				int k1 = 0;
				while (l < j1)
				{
					for (int l1 = left; l1 < i1; l1++)
					{
						// Goes through setMapTile so that restored tiles already on screen are
						// redrawn.
						setMapTile(l1, l, animationScripts[j][k1]);

						k1++;
					}

					l++;
				}
			}
			i += 7;


		}

		return;
	}

	/**
	 * i is the column and j the row. The cell is redrawn only when it lies inside the cached
	 * window, and the window is addressed modulo its size.
	 */
	public static void setMapTile(int i, int j, byte tile)
	{
		mapData[i + j * mapCols] = tile;
		if ((i >= cellX) && (i < cellX + windowCols) && (j >= cellY) && (j < cellY + windowRows))
		{
			int k = (i % windowCols) * tileSize;
			int l = (j % windowRows) * tileSize;
			screenGraphics.setClip(k, l, tileSize, tileSize);
			// The tile sheet is read as one long strip folded at the image width. With a
			// 64-pixel-wide sheet and 16-pixel tiles, tile 5 has offset 80, which gives x 16 in
			// sheet row 1; the image is shifted by those amounts so the clip shows just that tile.
			// Anchor 20 is TOP|LEFT.
			int i1 = (tile & 255) * tileSize;
			k -= i1 % cursorImage.getWidth();
			l -= (i1 / cursorImage.getWidth()) * tileSize;
			screenGraphics.drawImage(cursorImage, k, l, 20);

		}
		return;
	}

	public void checkEscape()
	{
		int i = 0;
		int k = 0;
		int l = hero.x;
		int i1 = hero.y;
		// Edge codes: 0 left, 1 top, 2 bottom, 3 right. The checks run in that order, so a corner
		// counts as left or top.
		if (l < 0)
		{
			i = 0;
			k = 1;
		}
		else if (i1 < 0)
		{
			i = 1;
			k = 1;
		}
		else if (i1 >= mapRows * tileSize)
		{
			i = 2;
			k = 1;
		}
		else if (l >= mapCols * tileSize)
		{
			i = 3;
			k = 1;
		}
		if (k != 0)
		{
			if (debugMode == 0)
			{
				escapeMode = 0;
				exitSide = i;
				k = 0;
				for (int j1 = 0; j1 < exitCount; j1++)
				{
					byte exitX = exitData[k + 0];
					byte exitY = exitData[k + 1];
					int k1 = exitX + exitData[k + 2];
					int l1 = exitY + exitData[k + 3];
					// An exit matches when its rectangle touches the edge that was crossed.
					if (((exitSide == 3) && (k1 == mapCols)) || ((exitSide == 0) && (exitX == 0)) || ((exitSide == 1) && (exitY == 0)) || ((exitSide == 2) && (l1 == mapRows)))
					{
						// Stores the hero's pixel offset from the exit's origin for aimHero.
						// bounceY is capped at -8. The method stops at the first match; with no
						// match, nothing changes.
						bounceY = exitX * tileSize - l;
						bounceState = exitY * tileSize - i1;
						if (bounceY > -8)
							bounceY = -8;
						stage = exitData[k + 4];
						battleEnded = true;
						setMode((byte) 2);
						return;
					}

					k += 5;
				}

			}
			else
			{
				heroEscape();
			}
		}
	}

	/**
	 * When either achievement counter holds the tested value the stage ends; otherwise the hero
	 * respawns at the saved escape point and direction.
	 */
	private void heroEscape()
	{
		try
		{
			cancelPending = true;
			if (achievementCounters[37] == 5 || achievementCounters[41] == 8)
			{
				if (achievementCounters[37] == 5)
					endTime = 1799;
				finishStage(true);
			}
			else
			{
				debugMode = 0;
				hero.reset();
				hero.setPosition(escapeX, escapeY);
				hero.direction = chestCount;
				setupCells(escapeX, escapeY, escapeCol, chestCount);
				setMode((byte) 2);
			}
		}
		catch (Exception exception)
		{
			System.out.println(new StringBuffer().append("hero escape() ").append(exception).toString());
		}
	}

	private void aimHero()
	{

		int i = (mapCols * tileSize);
		int j = (mapRows * tileSize);
		// Mode 0 checks every exit and places the hero on the opposite edge, keeping the stored
		// offset. The loop does not break, so the last matching exit wins.
		if (escapeMode == 0)
		{
			int l = 0;
			for (int k1 = 0; k1 < exitCount; k1++)
			{
				int j1 = exitData[l + 0] * tileSize;
				int l1 = exitData[l + 1] * tileSize;
				int i2 = (exitData[l + 2] * tileSize + j1);
				int j2 = (exitData[l + 3] * tileSize + l1);

				if (exitSide == 3 && j1 == 0)
				{
					hero.setPosition(tileSize / 2, (l1 - bounceState));
					l += 5;
					continue;
				}
				if (exitSide == 0 && i2 == i)
					hero.setPosition((i - tileSize / 2), (l1 - bounceState));
				else
				{
					i2 = (j1 - bounceY);
					if (exitSide == 2 && l1 == 0)
						hero.setPosition(i2, 8);
					else if (exitSide == 1 && j2 == j)
						hero.setPosition(i2, (j - 1));
				}
				l += 5;
			}

			return;
		}
		// Mode 1 puts the hero half a tile right of and 1.5 tiles below the matching door tile.
		// With tileSize 16, a door at (3,4) gives (56,88).
		if (escapeMode == 1)
		{
			int k = 0;
			for (int i1 = 0; i1 < caveCount; i1++)
			{
				if (caveData[k + 3] == hero.doorId)
				{
					int i3 = caveData[k + 0] * tileSize;
					int k2 = caveData[k + 1] * tileSize;
					hero.setPosition(i3 + tileSize / 2, k2 + tileSize * 3 / 2);
					hero.direction = 2;
					if (isSpecialMap(stage))
						hero.direction = 1;
					return;
				}

				k += 6;
			}

		}
		return;
	}

	public static int randomColor()
	{
		// Keeps only the low 24 bits, so the alpha byte is always 0.
		return random.nextInt() & 0xffffff;
	}

	/**
	 * maxHp grows by 3 per level; at heroLevel 2 it is 21. Call this only after canAdvance returns
	 * true, so the tables are not read past their end.
	 */
	private void levelUp()
	{
		heroLevel++;
		hero.maxHp = 15 + (heroLevel * 3);
		hero.attack = attackByLevel[heroLevel];
		defense = defenseByLevel[heroLevel];
		hero.hp = hero.maxHp;
	}

	/**
	 * From heroLevel 0, experience + bonusScore must reach 17.
	 */
	private boolean canAdvance()
	{
		if (heroLevel < experienceByLevel.length - 1)
		{
			int i = experienceByLevel[heroLevel + 1];
			if (experience + bonusScore >= i)
				return true;
		}
		return false;
	}

	/**
	 * The raw key code i is tested first. The second argument j is compared against the Canvas
	 * game-action values only when no key code matched; anything else gives -1.
	 */
	public static final int mapKey(int i, int j)
	{
		if (i == 50)
			return 0;
		if (i == 56)
			return 2;
		if (i == 52)
			return 3;
		if (i == 54)
			return 1;
		if (i == 53)
			return 4;
		if (i == 49)
			return 6;
		if (i == 51)
			return 9;
		if (i == 55)
			return 10;
		if (i == 57)
			return 11;
		if (i == 42)
			return 8;
		if (i == 35)
			return 5;
		if (i == 48)
			return 7;
		if (i == -1)
			return 0;
		if (i == -2)
			return 2;
		if (i == -3)
			return 3;
		if (i == -4)
			return 1;
		if (i == -5)
			return 4;
		if (j == 1)
			return 0;
		if (j == 6)
			return 2;
		if (j == 2)
			return 3;
		if (j == 5)
			return 1;
		if (j == 8)
			return 4;
		else
			return -1;
	}

	// 距离计算
	public static int approxDistance(int i, int j)
	{
		// Approximates Euclidean length as max + min/2. For (3,4) this gives 4 + 1 = 5, the exact
		// value.
		int k = Math.abs(i);
		int l = Math.abs(j);
		return Math.max(k, l) + (Math.min(k, l) >> 1);
	}

	/**
	 * (i,j) is the screen origin, (k,l) the viewport size and (i1,j1) the camera's pixel position,
	 * which is first clamped to the map.
	 */
	public void drawScrolledMap(Graphics graphics, int i, int j, int k, int l, int i1, int j1)
	{
		int colEdge = -1;
		int rowEdge = -1;
		int k2;
		if (i1 < 0)
		{
			i1 = 0;
		}
		else
		{
			k2 = (mapCols * tileSize) - k;
			if (i1 > k2)
				i1 = k2;
		}
		if (j1 < 0)
		{
			j1 = 0;
		}
		else
		{
			k2 = (mapRows * tileSize) - l;
			if (j1 > k2)
				j1 = k2;
		}
		k2 = i1 / tileSize;
		int i2 = j1 / tileSize;
		int j2 = i1 - k2 * tileSize;
		int k3 = j1 - i2 * tileSize;
		int l3 = k2 - cellX;
		int i4 = i2 - cellY;

		// If the view moved by at most one tile on each axis from the cached one, only the new
		// edge column and row are drawn into the buffer; otherwise the whole window is redrawn.
		if (cellX != -1 && l3 <= 1 && l3 >= -1 && i4 <= 1 && i4 >= -1)
		{
			if (l3 != 0 || i4 != 0)
			{
				Graphics graphics1 = screenGraphics;
				if (k2 < cellX)
					colEdge = 0;
				else if (k2 > cellX)
					colEdge = windowCols - 1;
				if (i2 < cellY)
					rowEdge = 0;
				else if (i2 > cellY)
					rowEdge = windowRows - 1;
				if (colEdge != -1)
				{
					// The edge column is converted to a world pixel x and then to a buffer x by
					// taking it modulo the buffer width.
					int l4 = (k2 + colEdge) % mapCols;
					int j5 = i1 - j2 + colEdge * tileSize;
					int i6 = j1 - k3;
					int l6 = j5 % backgroundTile.getWidth();
					int i7 = i6 % backgroundTile.getHeight();
					i6 = l4 + i2 * mapCols;
					int j7 = windowRows;
					if (i2 + j7 > mapRows)
						j7 = mapRows - i2;
					for (int k7 = 0; k7 < windowRows; k7++)
					{
						graphics1.setClip(l6, i7, tileSize, tileSize);
						if (i6 < mapData.length)
						{
							int k8 = (mapData[i6] & 0xff) * tileSize;
							int i9 = k8 / cursorImage.getWidth();
							int j9 = l6 - k8 + i9 * cursorImage.getWidth();
							int k9 = i7 - i9 * tileSize;
							graphics1.drawImage(cursorImage, j9, k9, 20);
						}
						else
						{
							graphics1.setColor(0);
							graphics1.fillRect(l6, i7, tileSize, tileSize);
						}
						i6 += mapCols;
						if ((i7 += tileSize) >= backgroundTile.getHeight())
							i7 = 0;
						// After the last row that fits in the map, the index wraps back to the top
						// row.
						if (k7 == j7 - 1)
							i6 %= mapCols;
					}

				}
				if (rowEdge != -1)
				{
					int i5 = (i2 + rowEdge) % mapRows;
					int k5 = i1 - j2;
					int j6 = j1 - k3 + rowEdge * tileSize;
					int l7 = k5 % backgroundTile.getWidth();
					int j8 = j6 % backgroundTile.getHeight();
					int tileIndex = k2 + i5 * mapCols;
					int cols = windowCols;

					if (k2 + cols > mapCols)
						cols = mapCols - k2;
					for (int i11 = 0; i11 < windowCols; i11++)
					{


						if (tileIndex < mapData.length)
						{
							int j11 = (mapData[tileIndex] & 0xff) * tileSize;
							graphics1.setClip(l7, j8, tileSize, tileSize);
							int l11 = j11 / cursorImage.getWidth();
							int i12 = l7 - j11 + l11 * cursorImage.getWidth();
							int k12 = j8 - l11 * tileSize;
							graphics1.drawImage(cursorImage, i12, k12, 20);
						}
						else
						{
							graphics1.setClip(l7, j8, tileSize, tileSize);
							graphics1.setColor(0);
							graphics1.fillRect(l7, j8, tileSize, tileSize);
						}
						tileIndex++;
						if ((l7 += tileSize) >= backgroundTile.getWidth())
							l7 = 0;
						// After the last column that fits, the index returns to column 0 of the
						// same row.
						if (i11 == cols - 1)
							tileIndex -= mapCols;
					}

				}
			}
		}
		else
		{
			Graphics graphics2 = screenGraphics;
			int j4 = i1 - j2;
			int k4 = j1 - k3;
			int j5 = j4 % backgroundTile.getWidth();
			int k5 = k4 % backgroundTile.getHeight();
			// l5 and i6 are where the top-left tile falls in the wrapped window. The window is
			// split into four rectangles around that seam. With windowCols 10 and k2 13, 7 columns
			// go right of the seam and 3 to its left.
			int l5 = k2 % windowCols;
			int i6 = i2 % windowRows;
			int j6 = windowCols - l5;
			int k6 = windowRows - i6;
			drawTiles(graphics2, j5, k5, k2, i2, j6, k6);
			drawTiles(graphics2, j5, k5 - i6 * tileSize, k2, i2 + k6, j6, i6);
			drawTiles(graphics2, j5 - l5 * tileSize, k5, k2 + j6, i2, l5, k6);
			drawTiles(graphics2, j5 - l5 * tileSize, k5 - i6 * tileSize, k2 + j6, i2 + k6, l5, i6);

		}
		// Remembers the view so the next call can take the single-edge path.
		cellX = k2;
		cellY = i2;
		k2 = i1 - j2;
		i2 = j1 - k3;
		int l4 = k2 % backgroundTile.getWidth();
		int i5 = i2 % backgroundTile.getHeight();
		// backgroundTile is drawn 2×2, shifted by the sub-tile offset and the wrap position, so
		// any wrapped offset still covers the viewport.
		l3 = i - j2 - l4;
		i4 = j - k3 - i5;
		graphics.setClip(0, 0, screenWidth2, screenHeight2);
		graphics.setColor(0);
		graphics.fillRect(0, 0, screenWidth2, screenHeight2);
		graphics.setClip(i, j, k, l);
		graphics.drawImage(backgroundTile, l3, i4, 20);
		graphics.drawImage(backgroundTile, l3, i4 + backgroundTile.getHeight(), 20);
		l3 += backgroundTile.getWidth();
		graphics.drawImage(backgroundTile, l3, i4, 20);
		graphics.drawImage(backgroundTile, l3, i4 + backgroundTile.getHeight(), 20);
	}

	/**
	 * Draws an i1 × j1 block of tiles starting at map tile (k,l) at buffer pixel (i,j). The count
	 * drops by one where the block runs past the map, and indices beyond mapData are filled black.
	 */
	private void drawTiles(Graphics graphics, int i, int j, int k, int l, int i1, int j1)
	{
		if (k + i1 > mapCols)
			i1--;
		if (l + j1 > mapRows)
			j1--;
		int k2 = j;
		int l2 = k + l * mapCols;
		for (int i3 = 0; i3 < j1; i3++)
		{
			int k1 = i;
			int l1 = l2;
			for (int i2 = 0; i2 < i1; i2++)
			{
				if (l1 < mapData.length)
				{
					int j3 = (mapData[l1] & 0xff) * tileSize;
					int k3 = j3 / cursorImage.getWidth();
					graphics.setClip(k1, k2, tileSize, tileSize);
					int l3 = k1 - (j3 - k3 * cursorImage.getWidth());
					int i4 = k2 - k3 * tileSize;
					graphics.drawImage(cursorImage, l3, i4, 20);
				}
				else
				{
					graphics.setClip(k1, k2, tileSize, tileSize);
					graphics.setColor(0);
					graphics.fillRect(k1, k2, tileSize, tileSize);
				}
				k1 += tileSize;
				l1++;
			}

			k2 += tileSize;
			l2 += mapCols;
		}

	}

	protected void loadAssets()
	{
		if (fadeInImage == null)
			fadeInImage = ResourceLoader.loadImage(77);
		if (fadeOutImage == null)
			fadeOutImage = ResourceLoader.loadImage(78);
	}

	// 每张启动画面显示 3 秒，按键可跳过
	protected boolean processKey(int i, int time)
	{
		// fadeState -1 arms the timer, 0 shows the first image and 1 shows the second. Each image
		// lasts 3000 ms or until a key is pressed. A key on the second image sets exitRequested.
		boolean running = true;
		if (fadeState == -1)
		{
			fadeTimer = time + 3000;
			fadeState = 0;
		}
		else if (fadeState == 0 && (fadeTimer < time || inputPending))
		{
			fadeTimer = time + 3000;
			fadeState = 1;
			inputPending = false;
			fadeInImage = null;
		}
		else if (fadeState == 1 && (fadeTimer < time || inputPending))
		{
			if (inputPending)
				exitRequested = true;
			fadeState = -1;
			running = false;
			inputPending = false;
			if (SettingsStore.getSetting(9) == 0)
				super.loader.playTrack(73, -1);
			fadeOutImage = null;
			// Both images are dropped and collected, since the splash is not shown again.
			System.gc();
		}
		return running;
	}

	protected void drawGameState(Graphics graphics)
	{
		if (fadeState == 0)
		{
			graphics.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
			// -1 sets white; anchor 3 centers the image.
			graphics.setColor(-1);
			graphics.fillRect(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
			if (fadeInImage != null)
				graphics.drawImage(fadeInImage, GameMIDlet.screenWidth >> 1, GameMIDlet.screenHeight >> 1, 3);
		}
		if (fadeState == 1)
		{
			graphics.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
			graphics.setColor(-1);
			graphics.fillRect(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
			if (fadeOutImage != null)
				graphics.drawImage(fadeOutImage, GameMIDlet.screenWidth >> 1, GameMIDlet.screenHeight >> 1, 3);
		}
	}

	void resetIntro()
	{
		phaseFlags = 1;
		fadeCountdown = 1000;
		textTimer = 50;
		// achievementIndex holds the ground image's y, starting at the screen bottom.
		achievementIndex = GameMIDlet.screenHeight;
	}

	protected void loadIntroImages()
	{
		if (introImage == null)
			introImage = ResourceLoader.loadImage(75);
		if (groundImage == null)
			groundImage = ResourceLoader.loadImage(76);
	}

	protected boolean updateIntro(int i, int frame)
	{
		boolean running = true;
		SpriteKing.frameCounter = frame;
		if ((phaseFlags & 8) == 0 && !exitRequested)
		{
			// gameOver skips straight to the waiting phase (bits 1 to 8 set) with the ground image
			// already centered. exitRequested only blocks this shortcut.
			if (gameOver)
			{
				textTimer = 50;
				achievementIndex = GameMIDlet.screenHeight - groundImage.getHeight() >> 1;
				phaseFlags = 15;
				gameOver = false;
			}
		}
		else if ((phaseFlags & 0x10) != 0)
		{
			running = false;
			// Bit 0x10 is set by drawIntro once the wait has run out.
			finishStage(false);
		}
		return running;
	}

	// phaseFlags 各位：1 淡入，2 显示主图，4 下方图片上移，8 等待，0x10 结束
	protected void drawIntro(Graphics graphics)
	{
		// Fixed sizes of the intro image (225×295) and the ground image (145×174), used to center
		// them.
		int i = 225;
		int j = 295;
		int k = 145;
		int l = 174;
		int i1 = GameMIDlet.screenWidth - i >> 1;
		int j1 = GameMIDlet.screenHeight - j >> 1;
		int k1 = GameMIDlet.screenWidth - k >> 1;
		int l1 = GameMIDlet.screenHeight - l >> 1;
		graphics.setColor(0);
		graphics.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
		graphics.fillRect(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
		if ((phaseFlags & 1) != 0)
		{
			if (lightMap == null)
			{
				lightMap = new int[i * j];
				offscreenImage = Image.createImage(i, j);
			}
			// The countdown drops by 30 per frame from 1000, and the blend weight is the countdown
			// >> 3, starting at 125. It reaches zero on the 34th frame, after which bit 2 is set.
			fadeCountdown -= 30;
			if (phaseFlags == 1)
			{
				Graphics graphics1 = offscreenImage.getGraphics();
				graphics1.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
				graphics1.setColor(0);
				graphics1.fillRect(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
				graphics1.drawImage(introImage, i1 - 7, j1 - 12, 20);
				if (fadeCountdown > 0)
				{
					int i2 = fadeCountdown >> 3;
					Object o = null;
					Image image = Image.createRGBImage(fadePixels(offscreenImage, i2, -16777216), i, j, false);
					graphics.setClip(i1, j1, i, j);
					graphics.drawImage(image, i1, j1, 20);
				}
				else
				{
					phaseFlags |= 2;
				}
			}
		}
		if ((phaseFlags & 2) != 0)
		{
			graphics.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
			graphics.drawImage(introImage, i1, j1, 20);
			phaseFlags |= 4;
		}
		if ((phaseFlags & 4) != 0)
		{
			// Slides up one pixel per frame until centered, then sets the wait bit.
			if (achievementIndex > l1)
				achievementIndex--;
			else
				phaseFlags |= 8;
			graphics.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight - 15);
			graphics.drawImage(groundImage, k1, achievementIndex, 20);
		}
		if ((phaseFlags & 8) != 0)
		{
			// Starting from 50, textTimer drops by 4 every even frame, so the wait lasts about 26
			// frames.
			if (textTimer > 0)
			{
				if (frameCounter % 2 == 0)
					textTimer -= 4;
			}
			else
			{
				phaseFlags |= 0x10;
			}
		}
	}

	// 把图片像素按比例与指定颜色混合，透明像素变为黑色
	private int[] fadePixels(Image image, int i, int j)
	{
		// Blends weight i/256 of colour j into each pixel. Fully transparent pixels become opaque
		// black. The result is the shared lightMap, which must hold width × height ints, and null
		// is returned when i <= 0.
		int width = image.getWidth();
		int height = image.getHeight();
		if (i > 0)
		{
			if (i > 255)
				i = 255;
			image.getRGB(lightMap, 0, width, 0, 0, width, height);
			int k = i;
			int l = 255 - i;
			int i1 = (j & ~0xffff) * k >> 8 & ~0xffff;
			int j1 = (j & ~0xff00ff) * k >> 8 & ~0xff00ff;
			int k1 = (j & ~0xffff00) * k >> 8 & ~0xffff00;
			int l1 = width * height;
			for (int i2 = 0; i2 < l1; i2++)
			{
				int j2 = lightMap[i2];
				if ((j2 & ~0xffffff) != 0)
					lightMap[i2] = ((j2 & ~0xffff) * l >> 8 & ~0xffff) + i1 | ((j2 & ~0xff00ff) * l >> 8 & ~0xff00ff) + j1
							| ((j2 & ~0xffff00) * l >> 8 & ~0xffff00) + k1;
				else
					lightMap[i2] = -16777216;
			}
			return lightMap;
		}
		return null;
	}

	int indexOfKey(int i)
	{
		int j = -1;
		// Linear search returning the first matching index, or -1.
		for (int k = 0; k < cooldownTable.length; k++)
		{
			if (cooldownTable[k] == i)
			{
				j = k;
				break;
			}
		}
		return j;
	}





	static
	{
		tileSize = 16;
		defaultTile = 16;

		exitRequested = false;
		inputPending = false;
		skillNames = (new String[]
		{
				"精灵旋风", "炼魔火狱", "地精守护", "圣光破", "狱闪瞬杀", "旋烈暴炎"
		});
		// The three progression tables each have 30 entries, indexed by heroLevel.
		experienceByLevel = new int[]
		{
			0, 17, 46, 87, 140, 205, 282, 371, 472, 585, 710, 847, 996, 1157, 1330, 1515, 
			1712, 1921, 2142, 2375, 2620, 2877, 3146, 3427, 3720, 4025, 4342, 4671, 5012, 5365
		};
		attackByLevel = (new int[]
		{
			1, 2, 2, 3, 3, 4, 4, 4, 5, 5, 
			5, 6, 6, 6, 6, 7, 7, 7, 7, 8, 
			8, 8, 8, 8, 9, 9, 9, 9, 9, 10
		});
		defenseByLevel = (new int[]
		{
			1, 1, 2, 2, 2, 2, 3, 3, 3, 3, 
			3, 4, 4, 4, 4, 4, 5, 5, 5, 5, 
			5, 5, 6, 6, 6, 6, 6, 6, 7, 7
		});
	}


	/*
	 * Holds the shared state of a MIDP game and a set of helpers that run between frames: resetState
	 * builds every table, buffer and layout bound, and the other methods read and change that state.
	 * One path runs activateTimer, then updateCameraTarget, then drawTarget, and all three are gated
	 * on debugMode and alarmActive. A second path starts with resetCountdown and is drawn by drawOrbit
	 * from deadlineTick and scoreDelta. checkSpecialTile sets the static onSpecialTile flag that
	 * drawBadge and checkBumpTip read, so it must run before them in a frame. Many arrays start null,
	 * so resetState has to run before any helper touches them.
	 */
	private int bottomEdge;
	private boolean stateFlag;
	private int maxTicks;
	private static Image cursorImage2 = null;
	private static int offset = 0;

	/**
	 * Looks up the slot for key and, if one exists, zeroes its level. Because the level is then
	 * always below 1, the matching cooldownTable entry is always set to -1. An unknown key (-1
	 * index) changes nothing.
	 */
	void resetGlyph(int key)
	  {
		 int i = indexOfKey(key);
	    if (i != -1) {
	      iconLevels[i] = 0;
	      if (iconLevels[i] < 1)
	        cooldownTable[i] = -1;
	    }
	  }

	/**
	 * Each cell takes cell+1 pixels of pitch, so a one-pixel line fits in each gap. For example,
	 * with cell 10 and cols 3, the cells start at x, x+11 and x+22, and the vertical lines fall at
	 * x-1, x+10, x+21 and x+32, which makes the grid 34 pixels wide.
	 */
	void drawGrid(Graphics g, int x, int y, int cell, int cols, int rows)
	  {
	    g.setColor(11513087);
	    // Resets the clip to the full screen so that an earlier narrow clip cannot cut off the
	    // grid.
	    g.setClip(0, 0, screenWidth2, screenHeight2);
	    for (int r = rows; r > 0; r--)
	      for (int c = cols; c > 0; c--)
	        g.fillRect(x + (c - 1) * (cell + 1), y + (r - 1) * (cell + 1), cell, cell);
	    g.setColor(8224196);
	    // Uses <= so that there are cols+1 vertical lines, which closes both outer edges. The row
	    // loop below does the same for rows.
	    for (int c = cols; c >= 0; c--)
	      g.fillRect(x - 1 + c * (cell + 1), y - 1, 1, rows * (cell + 1) + 1);
	    for (int r = rows; r >= 0; r--)
	      g.fillRect(x - 1, y - 1 + r * (cell + 1), cols * (cell + 1) + 1, 1);
	  }

	/**
	 * Starts the alarm only in debugMode 1 and only from an idle state, so repeated calls never
	 * restart a timer that is already running.
	 */
	void activateTimer() {
		if (alarmTimer == 0 && alarmActive == false && debugMode == 1)
		{
			alarmActive = true;
			alarmTimer = 4000;
		}
	}

	void updateCameraTarget() {
		if (!alarmActive || debugMode == 0)
			return;

		// Places the target window 10 pixels left of the hero's x and at the hero's y.
		alarmX = hero.posX - 10;
		alarmY = hero.getY();
	}

	void drawTarget(Graphics g, int cameraX, int cameraY) {
		if (alarmActive == false || debugMode == 0)
			return;

		// The clip exposes one 39-pixel-wide frame. Shifting the image left by (alarmTimer % 3) *
		// 39 selects frame 0, 1 or 2 from a horizontal strip, and the anchor 20 is TOP|LEFT.
		g.setClip(alarmX - cameraX, alarmY - cameraY, 39, 49);
		g.drawImage(aimImage, alarmX - cameraX - alarmTimer % 3 * 39,
				alarmY - cameraY, 20);
	}

	void resetCountdown() {
		// Also sets lastKey to 3, which is above 2, so drawOrbit draws both orbs after this call.
		deadlineTick = 15000;
		lastKey = 3;
	}

	private void drawOrbit(int cameraX, int cameraY, Graphics g) {
		g.setClip(0, 0, screenWidth2, screenHeight2);
		int radius = 30;
		// Subtraction binds before the shift, so this is (15000 - deadlineTick) / 4. For example,
		// deadlineTick 14000 gives 250.
		int elapsed = 15000 - deadlineTick >> 2;
		int left = hero.posX - cameraX - (radius >> 1);
		int top = (Actor.getFixedY(hero) >> 16) - cameraY - (radius >> 1);
		// Scales elapsed by 93206/65536. For example, 250 * 93206 >> 16 = 355, which is the angle
		// argument passed to cos and sin.
		int degree = elapsed * 93206 >> 16;
		int cx = hero.posX - cameraX;
		int cy = (Actor.getFixedY(hero) >> 16) - cameraY;
		g.setColor(-1);
		// The >> 16 treats the cos and sin results as 16.16 fixed point, which places the orb
		// radius pixels from the hero's centre.
		int ex = cx + (cos(degree) * radius >> 16);
		int ey = cy + (sin(degree) * radius >> 16);
		int orbW = 15;
		int orbH = 15;
		// Advances one 15-pixel animation frame every 128 units of scoreDelta and cycles through 4
		// frames.
		int frameX = (scoreDelta >> 7) % 4 * orbW;
		int sx = ex - (orbW >> 1);
		int sy = ey - (orbH >> 1);
		g.setClip(0, 0, screenWidth2, screenHeight2);
		g.clipRect(sx, sy, orbW, orbH);
		// The orb frames sit 173 pixels into aimImage, so the image is shifted left by that amount
		// plus the frame offset before the clip cuts out one 15x15 orb.
		g.drawImage(aimImage, sx - 173 - frameX, sy, 20);
		// second orb, a fixed phase further along the circle
		if (lastKey > 2) {
			// Uses the same angle as the first orb. The +250 below keeps the two orbs a fixed
			// angle apart as they circle.
			int degree2 = elapsed * 93206 >> 16;
			int ex2 = cx + (cos(degree2 + 250) * radius >> 16);
			int ey2 = cy + (sin(degree2 + 250) * radius >> 16);
			int sx2 = ex2 - (orbW >> 1);
			int sy2 = ey2 - (orbH >> 1);
			g.setClip(0, 0, screenWidth2, screenHeight2);
			g.clipRect(sx2, sy2, orbW, orbH);
			g.drawImage(aimImage, sx2 - 173 - frameX, sy2, 20);
		}
	}

	/**
	 * onSpecialTile becomes true only when key 0x9a has a slot and its level is exactly 9. With no
	 * slot, tile stays 0 and the flag is false.
	 */
	void checkSpecialTile() {
		byte tile = 0;
		int count = -1;
		int index = indexOfKey(0x9a);
		if (index != -1)
			tile = iconLevels[index];
		onSpecialTile = (tile == 9);
	}
/*DUPMETHOD SpriteKing.11.java*/

	void drawMarker(Graphics g, int cameraX, int cameraY) {
		if (stage == 3 && onSpecialTile) {
			int targetX = 0;
			int targetY = 0;
			// Takes the first enemy whose kind is 3. If none matches, the target stays at (0,0).
			for (int i = 0; i < enemyCount; i++) {
				if (onSpecialTile && enemies[i].kind == 3) {
					targetX = enemies[i].posX;
					targetY = enemies[i].getY() - 15;
					break;
				}
			}
			int x = targetX - 9 - cameraX;
			// Dividing by 229376, which is 3.5 * 65536, bobs the badge vertically. If sin peaks at
			// 65536, the swing is about 5 pixels each way.
			int y = targetY - 6 - cameraY + 18 * sin(scoreDelta >> 3) / 229376;
			// Skips both the panel and the badge when the 15x19 box is off screen. The badge frame
			// sits 218 pixels into badgeImage.
			if (isOnScreen(x, y, 15, 19)) {
				setClipRegion(g, x, y, 15, 19);
				g.drawImage(badgeImage, x - 218, y, 20);
			}
		}
	}

	void checkBumpTip() {
		if (bumpQueued && !onSpecialTile && stage == 3) {
			// Sets keyCode to 100 so that showTip shows that entry rather than a map name.
			keyCode = 100;
			setMode((byte) 4);
			bumpQueued = false;
		}
	}

	void showMapNameTip() {
		try {
			// Shows the tip only when the stage has an event id, achievementCounters for the stage has
			// reached it, and eventData[1] lies in 58..75 inclusive. A null eventData or a stage
			// outside the arrays throws, and the catch below turns that into a printed message.
			if (needsRedraw || debugMode == 1 || eventIds[stage] == -1 || achievementCounters[stage] < eventIds[stage]
					|| eventData[1] > 75 || eventData[1] < 58) {
				return;
			}
			if (hasSpecialPoints()) {
				return;
			}
			// The latch is set before showing, so a second call returns at once.
			needsRedraw = true;
			keyCode = eventData[1];
			setMode((byte) 4);
		} catch (Exception e) {
			System.out.println("mapNameTip error " + e);
		}
	}

	/**
	 * Checks mapHistory[1] and then mapHistory[0], and returns true if either of the last two maps
	 * lies in 20..35 inclusive.
	 */
	boolean hasSpecialPoints() {
		boolean isSpecial = false;
		for (int i = 1; i >= 0; i--) {
			if (mapHistory[i] >= 20 && mapHistory[i] <= 35) {
				isSpecial = true;
				break;
			}
		}
		return isSpecial;
	}

	public void resetState() {
		// initialize() runs first, and every field after it is reassigned, so anything
		// initialize() left in these fields is overwritten.
		initialize();
		backBuffer = null;
		bannerImage = null;
		auraImage = null;
		badgeImage = null;
		shadowImage = null;
		pendingCount = 0;
		frameTick = 0;
		fightBusy = false;
		hasSaved = false;
		cooldownRate = 0;
		this.comboCount = 0;
		comboRate = 7;
		delayFrames = 0;
		countdown = 0;
		keyCode = 0;
		keyLabels = null;
		slotCount = 0;
		exitSide = 0;
		escapeMode = 0;
		flagBuffer = null;
		cursorX = 0;
		gold = 0;
		experience = 0;
		defense = 0;
		heroLevel = 0;
		frameSpeed = 0;
		keyGroupA = new short[]{18, 19, 24, 26, 28, 33, 35, 37, 41, 43, 45, 50, 55, 105, 107, 109, 110, 112, 114, 116, 118,
				123, 126, 128, 130, 133, 139, 141, 144, 148, 152, 154, 156, 160, 162, 164, 167, 171, 174, 184, 186, 189,
				191, 193, 195};
		blockedTiles = new short[]{23, 25, 27, 29, 32, 34, 36, 38, 44, 46, 48, 104, 106, 121, 125, 135, 138, 151, 155, 157, 159,
				194};
		doorTiles = new short[]{39, 42, 47, 49, 51, 54, 108, 115, 119, 122, 127, 131, 136, 140, 143, 146, 169, 172, 188, 190};
		keyGroupD = new short[]{111, 113, 120, 124, 129, 132, 137, 142, 147, 153, 158, 165, 177};
		keyGroupE = new short[]{149, 150, 161, 163, 166, 168, 175};
		initialized2 = true;
		inputLocked = false;
		panelWidth = 0;
		panelHeight = 0;
		battleStep = 0;
		panelY = 0;
		dirty = false;
		firstIconX = 0;
		firstIconY = 0;
		secondIconX = 0;
		secondIconY = 0;
		firstTargetX = 0;
		firstTargetY = 0;
		secondTargetX = 0;
		secondTargetY = 0;
		savedFirstTargetY = 0;
		savedSecondTargetY = 0;
		cameraMoving = false;
		canWalk = true;
		canTalk = true;
		canSave = false;
		cycleCounter = 0;
		listTop = 0;
		listEnd = 0;
		listSize = 0;
		atScrollEnd = false;
		dialogKind = 0;
		hearts = 6;
		heartSpacing = 12;
		wrapWidth = 0;
		visibleCount = 0;
		rowCount = 0;
		animTime = 0;
		descriptionPages = null;
		selectedIndex = -1;
		stateFlag = false;
		readingText = false;
		descriptionPage = 0;
		hasMoreLines = false;
		linesPerPage = 0;
		descriptionLines = 0;
		nameTexts = null;
		itemNames = null;
		leftTexts = null;
		equipSlot = 0;
		escapeX = 0;
		escapeY = 0;
		escapeCol = 0;
		chestCount = 0;
		cancelPending = false;
		currentIndex = 0;
		this.spawnX = 0;
		flashTimer = 0;
		bonusScore = 0;
		bonusAccum = 0;
		enemyHp = null;
		enemyTurn = 0;
		needsRedraw = false;
		eventIds = new short[]{3, 8, 1, 1, 1, 4, 1, 1, -1, 6, 14, 1, 1, 4, 5, 1, 1, 4, 7, 1, -1, -1, -1, -1, -1, -1, -1, -1,
				-1, -1, -1, -1, -1, -1, -1, 1, 1, 1, 1, 1, 1, -1};
		eventArgs = new int[] {20, 20, 20, 20, 20, 20};
		eventIndex2 = 0;
		encounterTable = new byte[][]{{4, 1, 0, 2}, {6, 1, 0, 3}, {8, 1, 1, 2}, {11, 1, 1, 3}, {15, 2, 1, 2, 2, 2}, {21, 1, 1, 6},
				{11, 1, 2, 4}, {18, 3, 1, 2, 2, 2, 3, 2}, {15, 1, 3, 4}, {17, 1, 4, 4}, {22, 3, 1, 2, 2, 2, 4, 2},
				{26, 3, 2, 2, 3, 2, 4, 2}, {24, 2, 3, 3, 4, 3}, {20, 1, 5, 4}, {27, 2, 3, 3, 5, 3}, {28, 2, 4, 3, 5, 3},
				{25, 2, 6, 1, 1, 1}, {32, 3, 4, 2, 5, 2, 6, 2}, {29, 2, 3, 3, 6, 3}, {31, 3, 7, 1, 1, 2, 2, 2},
				{36, 3, 3, 2, 6, 2, 7, 2}, {40, 3, 8, 1, 0, 2, 1, 2}, {50, 1, 3, 6}, {60, 3, 8, 1, 2, 2, 3, 2},
				{70, 3, 9, 1, 2, 2, 3, 2}, {80, 3, 10, 1, 3, 2, 4, 2}, {90, 3, 11, 1, 3, 2, 5, 2},
				{100, 3, 12, 1, 4, 2, 5, 2}};
		levelTable2 = new int[]{45, 55, 65, 75, 100, 200, 1};
		primaryIds = new short[]{86, 87, 88, 89};
		mapIds = new short[]{76, 85, 77, 78, 79, 80, 81};
		itemIds = new short[]{82, 83, 84};
		keyItemIds = new short[]{82, 83, 57};
		infoIds = new short[]{90, 91};
		this.frameIndex2 = 0;
		this.aimImage = null;
		bumpQueued = false;
		saveSlot = 0;
		lastSpawnTime = 0L;
		maxTicks = 500;
		pauseTicks = 320;
		active = false;
		quakeAmount = 1;
		daySubState = 0;
		dayPassed = false;
		fadeInImage = null;
		fadeOutImage = null;
		fadeTimer = 0;
		fadeState = 0;
		keyPending = false;
		cursorFrame = 0;
		blinkTimer = 0;
		keyReady = false;
		releasePending = false;
		keysHeld = 0;
		bounceY = 0;
		bounceState = 0;
		eventOffset = 0;
		finished = false;
		confirmed = false;
		battleEnded = false;
		talkTarget = 0;
		npcScripts = null;
		dialogIndex = 0;
		monsterData = null;
		frameImages = null;
		slotBuffer = null;
		slotTimers = null;
		tileSetCount = 0;
		slotState = null;
		eventData = null;
		exitData = null;
		exitCount = 0;
		cellFlags = null;
		cellColumns = null;
		cellRows = null;
		eventIndex = 0;
		marginX = 21;
		introImage = null;
		groundImage = null;
		lightMap = null;
		offscreenImage = null;

		// Overrides the zeroes set a few lines above, so after a reset both fade fields start at
		// -1.
		fadeState = -1;
		fadeTimer = -1;
		inputPending = false;
		exitRequested = false;

		screenWidth2 = GameMIDlet.screenWidth;
		screenHeight2 = GameMIDlet.screenHeight;
		// backBuffer was nulled above, so this always allocates a fresh buffer at the current
		// screen size.
		if (backBuffer == null)
			backBuffer = Image.createImage(screenWidth2, screenHeight2);

		fadeInImage = null;
		fadeOutImage = null;
		spriteImages = null;
		bannerImage = null;
		shadowImage = null;
		flagBuffer = null;
		pendingCount = 0;
		eventData = null;

		// Equals -1000 << 16, which is -1000 in 16.16 fixed point.
		bounceY = -65536000;
		bounceState = -65536000;

		// Type 2 is Command.BACK, with an empty label and priority 1.
		exitCommand = new Command("", 2, 1);

		menuImage = ResourceLoader.loadImage(47);

		tileBits = new byte['Ā'];
		exitData = new byte[20];
		caveData = new byte[30];
		impassableData = new byte[49];
		enemies = new Actor[8];
		flags = new boolean[36];
		triggerData = new int[24];
		playerSprites = new Actor[17];
		allies = new Actor[8];
		flagBuffer = new byte[24];

		spriteImages = new Image[Actor.imageNames.length];

		slotBuffer = new byte[defaultTile];
		slotTimers = new byte[defaultTile];
		frameImages = new Image[defaultTile];
		slotImages = new Image[defaultTile];

		slotState = new byte[itemSlots];
		for (int i = 0; i < slotState.length; i++)
			slotState[i] = 127;

		effectX = new int[32];
		durationTable = new int[32];
		bulletY = new int[32];

		initSinTable();
		achievementCounts = new int[7];
		cooldownTable = new short[3];
		iconLevels = new byte[3];
		spriteUnlocked = new boolean[2];
		fightBusy = false;
		// Setting 8 ends as 1 only when hasRecordStore() is true. Otherwise setting 15 gets a
		// default of 1 and setting 8 is set back to 0.
		SettingsStore.setSetting(8, 1);
		if (!hasSaveRecord()) {
			try {
				SettingsStore.setDefault(15, 1);
			} catch (Exception e) {
				System.out.println("delete 'continue game' error:" + e);
			}
			SettingsStore.setSetting(8, 0);
		}
		midiPlayer = loader;
		// Sends states 69 through 74 inclusive, six calls in all, to the loader in ascending
		// order.
		for (int i = 69; i <= 74; i++) {
			loader.onStateChange(i);
		}

		enemyHp = new int[6];
		mapHistory = new int[2];

		int keyMapSize = keyMap.length;
		cellColumns = new byte[keyMapSize];
		cellRows = new byte[keyMapSize];
		cellFlags = new byte[keyMapSize];

		// Entries of -1 are skipped and keep 0 in both the row and column arrays. For example,
		// entry 43 gives row 4 and column 3. cellFlags stays all zeros here.
		for (int i = 0; i < keyMapSize; i++) {
			if (keyMap[i] < 0)
				continue;
			int b = keyMap[i] & 0xFF;
			cellRows[i] = (byte) (b / 10);
			cellColumns[i] = (byte) (b - cellRows[i] * 10);
		}

		monsterStats = ResourceLoader.readByteGrid("monsters");
		monsterData = new byte[24];
		npcScripts = ResourceLoader.readColorTable("dialog.g");

		iconX = 3;
		iconY = 3;
		// Trims 1/32 of the height. For example, with a height of 320 this gives 310, so
		// firstTargetY becomes 286, secondTargetX 11 and secondTargetY 296.
		bottomEdge = screenHeight2 - (screenHeight2 >> 5);
		firstTargetX = iconX;
		firstTargetY = bottomEdge - 24;
		secondTargetX = iconX + 8;
		secondTargetY = screenHeight2 - 24;
		// The two icons start at their targets.
		firstIconX = firstTargetX;
		firstIconY = firstTargetY;
		secondIconX = secondTargetX;
		secondIconY = secondTargetY;
	}

	// Set by GameMIDlet.commandAction when the soft key is pressed with no screen current, and
	// cleared when the built-in menu loads its assets.
	public static boolean commandReceived = false;
	public static boolean commandLocked = false;
	// Skill effects that SpriteSystem honours: 1 creates kind 10 sprites dead; a positive
	// freezeTimer holds kinds 0 and 1; reflectTimer with reflectCharges bounces sprites back;
	// playerShielded keeps sprites from hitting the hero.
	public static int detailLevel = 0;
	public static int freezeTimer = 0;
	public static int reflectTimer = 0;
	public static int reflectCharges = 0;
	public static boolean playerShielded = false;

	// Marks the lost fight: tick stops offering revives and escapes, and the save made on the next load stores half of maxHp as hp.
	private void returnToMap() {
		finished = true;
	}

	// The hero's box as it stands after a fight (load step 13), kept as the actor bounds.
	private int actorBoundsX, actorBoundsY, actorBoundsW, actorBoundsH;

	private void setActorBounds(int x, int y, int width, int height) {
		actorBoundsX = x;
		actorBoundsY = y;
		actorBoundsW = width;
		actorBoundsH = height;
	}
}
