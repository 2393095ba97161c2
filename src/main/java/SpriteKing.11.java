/*
 * Holds the shared state of a MIDP game and a set of helpers that run between frames: resetState
 * builds every table, buffer and layout bound, and the other methods read and change that state.
 * One path runs activateTimer, then updateCameraTarget, then drawTarget, and all three are gated
 * on debugMode and alarmActive. A second path starts with resetCountdown and is drawn by drawOrbit
 * from deadlineTick and scoreDelta. checkSpecialTile sets the static onSpecialTile flag that
 * drawBadge and checkBumpTip read, so it must run before them in a frame. Many arrays start null,
 * so resetState has to run before any helper touches them.
 */
import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SpriteKing extends GameMIDlet implements GameListener {

	private static int screenWidth2 = 0;
	private static int screenHeight2 = 0;
	Image backBuffer;
	private static Random random = new Random();
	public static Image[] spriteImages = null;
	private Image bannerImage;
	private Image auraImage;
	private Image badgeImage;
	private Image shadowImage;
	public static Image menuImage = null;
	public static Command exitCommand = null;
	private int pendingCount;
	private static Actor[] playerSprites = null;
	private int frameTick;
	private boolean fightBusy;
	private boolean hasSaved;
	private int cooldownRate;
	private int comboCount;
	private int delayFrames;
	private int countdown;
	public static int scoreDelta = 0;
	private int keyCode;
	private String[] keyLabels;
	private int mapStride;
	private int exitSide;
	private int escapeMode;
	public static int enemyCount = 0;
	private byte[] keyBuffer;
	private byte[] flagBuffer;
	public static int debugMode = 0;
	private int cursorX;
	public static int stage = 0;
	public int gold;
	private int level;
	public int playerX;
	public int playerY;
	private int frameSpeed;
	private short[] keyGroupA;
	private short[] blockedTiles;
	private short[] doorTiles;
	private short[] keyGroupD;
	private short[] keyGroupE;
	public static MidiPlayer navigator = null;
	private boolean initialized2;
	private boolean inputLocked;
	private int panelWidth;
	private int panelHeight;
	private int battleStep;
	private int panelY;
	private boolean dirty;
	private int iconX;
	private int iconY;
	private int bottomEdge;
	private int prevCamX;
	private int prevCamY;
	private int camX;
	private int camY;
	private int boundsTop;
	private int boundsBottom;
	private int boundsLeft;
	private int boundsRight;
	private int touchX;
	private int touchY;
	private boolean cameraMoving;
	private boolean canWalk;
	private boolean canTalk;
	private boolean canSave;
	private int cycleCounter;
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
	private boolean stateFlag;
	private boolean blinkOn;
	private int choiceIndex;
	private boolean hasMoreLines;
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
	private int spawnX;
	private int flashTimer;
	private int bonusScore;
	private int bonusAccum;
	private int[] enemyHp;
	private int enemyTurn;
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
	private short[] primaryIds;
	private short[] mapIds;
	private short[] itemIds;
	private short[] keyItemIds;
	private short[] infoIds;
	private int frameIndex2;
	private Image aimImage;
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
	private int saveSlot;
	/**
	 * resetCountdown sets this to 15000, and drawOrbit measures elapsed time as the distance below
	 * that start value.
	 */
	public static int deadlineTick = 0;
	public static int lastKey = 0;
	private long lastSpawnTime;
	private int maxTicks;
	private int pauseTicks;
	private boolean active;
	private int quakeAmount;
	public static int[] achievementCounts = null;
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
	private int bounceY;
	private int bounceState;
	private int eventOffset;
	private boolean finished;
	private boolean confirmed;
	private boolean battleEnded;
	public static Actor[] enemies = null;
	private int activeNpcIndex;
	private byte[][] dialogTable;
	private int dialogIndex;
	public static Actor[] allies = null;
	private byte[] monsterData;
	/**
	 * Sizes slotBuffer, slotTimers and frameImages, so those three arrays always stay parallel.
	 */
	private static byte defaultTile = 16;
	/**
	 * Sizes slotState, which resetState fills with 127 in every entry.
	 */
	private static byte slotCount = 13;
	private Image[] frameImages;
	private byte[] slotBuffer;
	private byte[] slotTimers;
	private int scriptLength;
	private byte[] slotState;
	public static byte[] tileBits = null;
	private static Image cursorImage2 = null;
	private byte[] eventData;
	private static byte[] impassableData = null;
	public static byte[] flags = null;
	public static int[] triggerData = null;
	private byte[] exitData;
	private int exitCount;
	public static byte[] caveData = null;
	public static byte[] stageCounts = null;
	private static short[] cooldownTable = null;
	private static byte[] iconLevels = null;
	private byte[] cellFlags;
	private byte[] cellColumns;
	private byte[] cellRows;
	// Each non-negative entry packs a row (tens digit) and a column (units digit).
	private static final byte[] keyMap = {
	        33, -1, 33, 43, 44, 32, 31, -1, -1, 23,
	        -1, 13, -1, -1, 53, 63, -1, -1, 34, 35,
	        -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
	        -1, -1, -1, -1, -1, -1, -1, -1, 54, -1, -1
	    };
	private int eventIndex;
	public static boolean[] stateFlags = null;
	public static int[] effectX = null;
	public static int[] durationTable = null;
	public static int[] bulletY = null;
	private static int offset = 0;
	private int marginX;
	Image introImage;
	Image groundImage;
	private int[] lightMap;
	private Image offscreenImage;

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

	void drawBadge(Graphics g, int cameraX, int cameraY) {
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
				drawPanel(g, x, y, 15, 19);
				g.drawImage(badgeImage, x - 218, y, 20);
			}
		}
	}

	void checkBumpTip() {
		if (bumpQueued && !onSpecialTile && stage == 3) {
			// Sets keyCode to 100 so that showTip shows that entry rather than a map name.
			keyCode = 100;
			showTip((byte) 4);
			bumpQueued = false;
		}
	}

	void showMapNameTip() {
		try {
			// Shows the tip only when the stage has an event id, stageCounts for the stage has
			// reached it, and eventData[1] lies in 58..75 inclusive. A null eventData or a stage
			// outside the arrays throws, and the catch below turns that into a printed message.
			if (needsRedraw || debugMode == 1 || eventIds[stage] == -1 || stageCounts[stage] < eventIds[stage]
					|| eventData[1] > 75 || eventData[1] < 58) {
				return;
			}
			if (hasSpecialPoints()) {
				return;
			}
			// The latch is set before showing, so a second call returns at once.
			needsRedraw = true;
			keyCode = eventData[1];
			showTip((byte) 4);
		} catch (Exception e) {
			System.out.println("mapNameTip error " + e);
		}
	}

	/**
	 * Checks eventArgs[1] and then eventArgs[0], and returns true if either lies in 20..35
	 * inclusive.
	 */
	boolean hasSpecialPoints() {
		boolean isSpecial = false;
		for (int i = 1; i >= 0; i--) {
			if (eventArgs[i] >= 20 && eventArgs[i] <= 35) {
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
		delayFrames = 0;
		countdown = 0;
		keyCode = 0;
		keyLabels = null;
		mapStride = 0;
		exitSide = 0;
		escapeMode = 0;
		keyBuffer = null;
		flagBuffer = null;
		cursorX = 0;
		gold = 0;
		level = 0;
		playerX = 0;
		playerY = 0;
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
		prevCamX = 0;
		prevCamY = 0;
		camX = 0;
		camY = 0;
		boundsTop = 0;
		boundsBottom = 0;
		boundsLeft = 0;
		boundsRight = 0;
		touchX = 0;
		touchY = 0;
		cameraMoving = false;
		canWalk = true;
		canTalk = true;
		canSave = false;
		cycleCounter = 0;
		frameCounter2 = 0;
		itemCount2 = 0;
		drawIndex = 0;
		atScrollEnd = false;
		dialogKind = 0;
		hearts = 6;
		heartSpacing = 12;
		encounterRate = 0;
		encounterCount = 0;
		rowCount = 0;
		animTick = 0;
		subMenuItems = null;
		selectedIndex = -1;
		stateFlag = false;
		blinkOn = false;
		choiceIndex = 0;
		hasMoreLines = false;
		boxWidth = 0;
		boxHeight = 0;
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
		eventArgs = new int[2];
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
		lastCommandShown = false;
		cursorFrame = 0;
		blinkTimer = 0;
		acceptingInput = false;
		releasePending = false;
		pressCount = 0;
		bounceY = 0;
		bounceState = 0;
		eventOffset = 0;
		finished = false;
		confirmed = false;
		battleEnded = false;
		activeNpcIndex = 0;
		dialogTable = null;
		dialogIndex = 0;
		monsterData = null;
		frameImages = null;
		slotBuffer = null;
		slotTimers = null;
		scriptLength = 0;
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
		exitRequested2 = false;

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
		keyBuffer = null;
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
		flags = new byte[36];
		triggerData = new int[24];
		playerSprites = new Actor[17];
		allies = new Actor[8];
		keyBuffer = new byte[24];

		spriteImages = new Image[Actor.imageNames.length];

		slotBuffer = new byte[defaultTile];
		slotTimers = new byte[defaultTile];
		frameImages = new Image[defaultTile];

		slotState = new byte[slotCount];
		for (int i = 0; i < slotState.length; i++)
			slotState[i] = 127;

		effectX = new int[32];
		durationTable = new int[32];
		bulletY = new int[32];

		buildSineTable();
		achievementCounts = new int[7];
		cooldownTable = new short[3];
		iconLevels = new byte[3];
		stateFlags = new boolean[2];
		fightBusy = false;
		// Setting 8 ends as 1 only when hasRecordStore() is true. Otherwise setting 15 gets a
		// default of 1 and setting 8 is set back to 0.
		SettingsStore.setSetting(8, 1);
		if (!hasRecordStore()) {
			try {
				SettingsStore.setDefault(15, 1);
			} catch (Exception e) {
				System.out.println("delete 'continue game' error:" + e);
			}
			SettingsStore.setSetting(8, 0);
		}
		navigator = loader;
		// Sends states 69 through 74 inclusive, six calls in all, to the loader in ascending
		// order.
		for (int i = 69; i <= 74; i++) {
			loader.onStateChange(i);
		}

		enemyHp = new int[6];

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

		monsterData = ResourceLoader.readByteGrid("monsters");
		dialogTable = ResourceLoader.readColorTable("dialog.g");

		iconX = 3;
		iconY = 3;
		// Trims 1/32 of the height. For example, with a height of 320 this gives 310, so
		// boundsBottom becomes 286, boundsLeft 11 and boundsRight 296.
		bottomEdge = screenHeight2 - (screenHeight2 >> 5);
		boundsTop = iconX;
		boundsBottom = bottomEdge - 24;
		boundsLeft = iconX + 8;
		boundsRight = screenHeight2 - 24;
		// The four camera fields start as copies of the four bounds.
		prevCamX = boundsTop;
		prevCamY = boundsBottom;
		camX = boundsLeft;
		camY = boundsRight;
	}

	/**
	 * Calls resume() when the game is destroyed.
	 */
	public void onDestroy() {
		resume();
	}
}
