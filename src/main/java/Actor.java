import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Image;

/**
 * One role of the game (the hero, the two party members, NPCs and monsters), the sprite tables
 * of all roles, and the small clock, input and file helpers shared by the other classes.
 *
 * Positions: x, y (and posX, posY) are pixels of the role's foot point, the middle of the bottom
 * edge of its tile when it stands on the grid (column c, row r gives c * tileSize + tileSize / 2,
 * r * tileSize + tileSize). The same point is kept in 16.16 fixed point, and centerX, centerY,
 * left and right give the body box in 16.16 too. Directions are 0 left, 1 up, 2 down, 3 right,
 * the same codes as the map edges and the knockback of SpriteSystem.
 *
 * mode and kind both hold the role's state: 0 stand, 1 walk, 2 strike, 3 hurt, 4 down. type is
 * not the state: a fallen role is drawn (a beaten monster as its burst) while it is visible.
 * faction and team hold the kind the role was built with (0 hero and party, 1 monster, 2 NPC,
 * 3 boss-area NPC), and role and phaseFlag its type.
 */
public class Actor {

	// Sprite image slots: 0 hero, 1 and 2 the party members, 3 and 4 the NPCs, 5 to 15 monster
	// types 0 to 10. imageNames sizes SpriteKing.spriteImages.
	public static final String[] imageNames = {"hero", "friend1", "friend2", "elder", "villager",
			"monster0", "monster1", "monster2", "monster3", "monster4", "monster5", "monster6",
			"monster7", "monster8", "monster9", "monster10"};
	// PNG resource id of each slot: slot 3 is loaded from "/83.png". The scenes' decorations take
	// entries 10, 11 and 13 as slot numbers, so those slots load their own number's PNG.
	public static final int[] imageIds = {80, 81, 82, 83, 84, 85, 86, 87, 88, 89, 10, 11, 92, 13, 94, 95};
	// Image slot of each role: monster types 0 to 10, then 11 elder, 12 hero, 13 and 14 the party
	// members and 15 villager.
	public static final byte[] magicPower = {5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 3, 0, 1, 2, 4};
	public static final byte[] imageIndex = magicPower;
	// Number of party members kept in SpriteKing.bossAreaSprites.
	public static final int partySize = 2;

	// Every strip holds 18 frames of FRAME_W pixels: four per direction (stand, two steps,
	// strike), then hurt (16) and down (17).
	private static final int FRAME_W = 24;
	private static final int FRAMES = 18;
	private static final byte[] slotHeights = {32, 32, 32, 32, 32, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24, 24};
	// frameOffsets[slot][f] is the x of frame f in the strip (one more entry closes the last
	// frame); frameShifts and frameAnchors give the foot point's x inside the frame.
	public static final short[][] frameOffsets = new short[imageIds.length][FRAMES + 1];
	public static final byte[][] frameShifts = new byte[imageIds.length][FRAMES];
	public static final byte[][] frameAnchors = new byte[imageIds.length][FRAMES];
	public static final byte[] frameCounts = new byte[imageIds.length];

	static {
		for (int s = 0; s < imageIds.length; s++) {
			for (int f = 0; f <= FRAMES; f++) {
				frameOffsets[s][f] = (short) (f * FRAME_W);
			}
			for (int f = 0; f < FRAMES; f++) {
				frameShifts[s][f] = FRAME_W / 2;
				frameAnchors[s][f] = FRAME_W / 2;
			}
			frameCounts[s] = FRAMES;
		}
	}

	// States: 0 stand, 1 walk, 2 strike, 3 hurt, 4 down. Status 1 poison, 2 stun.
	private static final int STAND = 0, WALK = 1, STRIKE = 2, HURT = 3, DOWN = 4;
	private static final int STATUS_POISON = 1, STATUS_STUN = 2;

	private static final int STEP_TIME = 150; // ms per walking frame
	private static final int STRIKE_TIME = 250; // ms a strike is shown
	private static final int HIT_TIME = 400; // ms a hit role cannot be hit again
	private static final int STAGGER_TIME = 150; // first part of HIT_TIME, spent hurt
	private static final int STATUS_TIME = 5000;
	private static final int DOWN_WAIT = 3000; // waitTimer after the hero falls
	private static final int BURST_TIME = 500; // effectTime run of a fallen role
	private static final int KNOCK = 8; // pixels

	// Steps per direction, and the direction of each key (0 up, 1 right, 2 down, 3 left).
	private static final int[] DX = {-1, 0, 0, 1};
	private static final int[] DY = {0, -1, 1, 0};
	private static final int[] KEY_DIR = {1, 3, 2, 0};

	private static boolean suspended = false;
	private static boolean inputLocked = false;
	private static boolean busy = false;
	private static final Random random = new Random();

	private GameMIDlet midlet;

	// Identity: the kind and the type the role was built with, under two names each.
	public int faction, team;
	public int role, phaseFlag;
	public int spriteType, frameSet; // image slot
	public int id = -1; // map slot of a monster
	public int flags;
	public Image sprite;
	public boolean visible = true;
	public boolean small;
	public int mode, kind; // state, in two names
	public int type; // a role of type 4 is left out of drawGameWorld; no role is given it

	// Position: the foot point in 16.16 (fx, fy) and in pixels; body box in 16.16 and pixels.
	private int fx, fy;
	public int x, y, posX, posY;
	public int centerX, centerY, left, right;
	public int boundsX, boundsY, boundsH;
	private int boxW = 16; // body width in pixels
	public int height;
	public int nodeX, nodeY; // where a standing role is, in pixels
	public int targetX, targetY, moveState;
	private int speed = 64; // pixels per second

	// Facing in four names; lastDir tells which one was written from outside.
	public int direction = 2, facing = 2, side = 2;
	public boolean facingRight;
	private int lastDir = 2;
	private int heldDir = -1;

	// Animation: frameCount is the role's clock in ms, lastTick when its walk cycle began.
	public int frame = 8;
	public int frameCount, lastTick;
	public int phase;
	public int alpha = 127;
	public int offsetY;

	// Life and fighting
	public int hp = 15, curHp = 15, maxHp = 15, energy = 15;
	public int level = 1, attack = 1;
	private int strikeTime = 400; // ms between strikes
	private int reach;
	private int moveType = 1;
	public int rank, rankLimit = 1;
	public int timer, cooldown, waitTimer;
	private int strikeLeft;
	public int status, statusTime, badgeCount;
	public int effectTime, textOffset = -500, aimAngle;
	public int ringX, ringY, ringSize;
	public int[] slots;
	public boolean updated;

	// Party: the four lists are one array, and the four counts follow followerCount.
	public int[] followerIds, memberIds, partyMembers, friendIndex;
	public int followerCount, memberCount, partyCount, friendCount;

	// What the hero ran into on its last step; SpriteKing.tick reads and clears these.
	public boolean stageChanged, exitFlag;
	public int nextStage;
	public int doorId = -1, entryPoint = -1;
	public int nextScreen = -1;
	public int nodeIndex = 127, heroItem = -1;
	public int pendingAction = -1, stageIndex, encounterIndex;
	private int group;
	private int lastTrigger = -1;

	/**
	 * Builds a role: kind 0 hero and party, 1 monster, 2 NPC, 3 boss-area NPC; type is the role
	 * number that picks its image in magicPower.
	 */
	public Actor(int kind, int type, Image img) {
		faction = kind;
		team = kind;
		role = type;
		phaseFlag = type;
		sprite = img;
		int slot = slotOf(kind, type);
		spriteType = slot;
		frameSet = slot;
		height = slotHeights[slot];
		small = height < 32;
		boundsH = height * 3 / 4;
		phase = random.nextInt() & 255;
		followerIds = new int[SpriteKing.bossAreaSize];
		for (int i = 0; i < followerIds.length; i++) {
			followerIds[i] = -1;
		}
		memberIds = followerIds;
		partyMembers = followerIds;
		friendIndex = followerIds;
		if (kind != 0) {
			hp = maxHp = 1;
		}
		setState(STAND);
		sync();
	}

	/**
	 * The launcher that GameMIDlet.startApp builds on the first launch; the three numbers are the
	 * kind, the type and the flags of the role.
	 */
	public Actor(GameMIDlet midlet, int kind, int type, int flags) {
		this(kind, type, null);
		this.midlet = midlet;
		this.flags = flags;
	}

	/**
	 * Builds SpriteKing's state (which runs GameMIDlet.initialize) while painting and input are
	 * held off, then lets GameMIDlet.resume show the canvas and start the main loop.
	 */
	public void start() {
		suspended = true;
		inputLocked = true;
		((SpriteKing) midlet).resetState();
		suspended = false;
		inputLocked = false;
		midlet.resume();
	}

	// ---- clock, input and files ----

	public static long currentTime() {
		return System.currentTimeMillis();
	}

	/** True while the start builds the game; nothing is painted then. */
	public static boolean isSuspended() {
		return suspended;
	}

	/** True while the start builds the game; key presses and commands are dropped then. */
	public static boolean isInputLocked() {
		return inputLocked;
	}

	/** True while the hero is in a fight and still standing. */
	public static boolean isBusy() {
		return busy;
	}

	public static InputStream openResource(Class owner, String name) {
		return owner.getResourceAsStream(name);
	}

	/** Whether the 16.16 box (bx, by, bw, bh) overlaps the body box of a. */
	public static boolean intersects(int bx, int by, int bw, int bh, Actor a) {
		int top = a.fy - (a.boundsH << 16);
		return bx < a.right && bx + bw > a.left && by < a.fy && by + bh > top;
	}

	/** The foot y of a in 16.16. */
	public static int getFixedY(Actor a) {
		return a.fy;
	}

	/** The middle of the body of a, in 16.16. */
	public static int getCenterY(Actor a) {
		return a.centerY;
	}

	// ---- position ----

	/** Puts the foot point at pixel (px, py) and stops there. */
	public void setPosition(int px, int py) {
		fx = px << 16;
		fy = py << 16;
		targetX = px;
		targetY = py;
		moveState = 0;
		sync();
	}

	/** Puts the role on the grid, on the tile that holds pixel (px, py). */
	public void placeAt(int px, int py) {
		int t = SpriteKing.tileSize;
		setPosition(px / t * t + (t >> 1), (py - 1) / t * t + t);
	}

	/** Map slot id, encounter group and tile of a monster read from a map or an encounter row. */
	public void init(int id, int group, int col, int row) {
		this.id = id;
		this.group = group;
		int t = SpriteKing.tileSize;
		setPosition(col * t + (t >> 1), row * t + t);
	}

	/** Walks to pixel (px, py) in a straight line. */
	public void setTarget(int px, int py) {
		targetX = px;
		targetY = py;
		moveState = isAtTarget() ? 0 : 1;
	}

	public boolean isAtTarget() {
		return fx == targetX << 16 && fy == targetY << 16;
	}

	/** Ends the walk: a role that was walking lands on its target at once. */
	public void stopMoving() {
		if (moveState == 1) {
			fx = targetX << 16;
			fy = targetY << 16;
		}
		moveState = 0;
		heldDir = -1;
		if (mode == WALK) {
			setState(STAND);
		}
		sync();
	}

	/**
	 * Gets a fallen role back on its feet with half its life and its walk cycle timed from tick.
	 */
	public void startWalk(int tick) {
		if (mode == DOWN) {
			hp = Math.max(1, maxHp >> 1);
			timer = HIT_TIME;
			effectTime = 0;
			visible = true;
			setState(STAND);
		}
		lastTick = tick;
		sync();
	}

	public int getY() {
		return y - height;
	}

	public int getTop() {
		return y - height;
	}

	/** Left edge of the frame's strip cell when the foot point stands at x. */
	public int getFrameX(byte img, int f) {
		return x - frameAnchors[img][f];
	}

	public int boundsW() {
		return boxW;
	}

	public boolean containsPoint(int px, int py) {
		return px >= left && px < right && py >= fy - (boundsH << 16) && py < fy;
	}

	/** Whether the hero's foot point lies within getRangeBand band of this role's. */
	public boolean inRange(int band) {
		Actor h = SpriteKing.hero;
		return SpriteKing.getRangeBand(h.fx - fx, h.fy - fy) <= band;
	}

	// ---- animation ----

	public int getFrame() {
		return frame;
	}

	/**
	 * The frame as an action code: direction row times 7 plus the column, the layout that
	 * SpriteKing.toCellIndex turns back into a frame.
	 */
	public int getAction() {
		return frame / 4 * 7 + frame % 4;
	}

	public int getState() {
		return getAction();
	}

	public int getScreenX() {
		return getAction();
	}

	/**
	 * Party member `member` joins the hero for the day; it wears frame set `day` and stands facing
	 * down.
	 */
	public void setFrame(int member, int day) {
		frameSet = day;
		Actor h = SpriteKing.hero;
		direction = 2;
		sync();
		frame = 8;
		for (int i = 0; i < h.followerCount; i++) {
			if (h.followerIds[i] == member) {
				return;
			}
		}
		if (h.followerCount < h.followerIds.length) {
			h.followerIds[h.followerCount++] = member;
			h.sync();
		}
	}

	// ---- life ----

	public boolean isActive() {
		return mode != DOWN;
	}

	public boolean isInvulnerable() {
		return mode == DOWN || timer > 0 && timer <= 1000;
	}

	/** Sets life to n (raising maxHp to it if needed); life 0 or less fells the role. */
	public void setLife(int n) {
		hp = n;
		if (hp > maxHp) {
			maxHp = hp;
		}
		if (hp <= 0) {
			fall();
		} else if (mode == DOWN) {
			setState(STAND);
		}
		sync();
	}

	/**
	 * Lowers life by the attacker's strength. Returns true when the role took the hit and is
	 * still standing, so the caller may knock it back.
	 */
	public boolean takeDamage(int amount) {
		if (isInvulnerable()) {
			return false;
		}
		hp -= amount;
		aimAngle = -amount;
		textOffset = 250;
		timer = HIT_TIME;
		if (hp <= 0) {
			hp = 0;
			fall();
			sync();
			return false;
		}
		strikeLeft = 0;
		setState(HURT);
		sync();
		return true;
	}

	public void heal(int amount) {
		hp = Math.min(maxHp, hp + amount);
		aimAngle = amount;
		textOffset = 250;
		sync();
	}

	/** Pushes the role KNOCK pixels in direction dir unless a blocked tile is there. */
	public void knockBack(int dir) {
		if (mode == DOWN) {
			return;
		}
		// Slides back onto the middle of the tile it stood on when hit.
		int t = SpriteKing.tileSize;
		int tx = floorDiv(x, t) * t + (t >> 1);
		int ty = floorDiv(y - 1, t) * t + t;
		int px = x + DX[dir] * KNOCK;
		int py = y + DY[dir] * KNOCK;
		if (!blocked(SpriteKing.mapData, px, py)) {
			fx = px << 16;
			fy = py << 16;
			sync();
		}
		setTarget(tx, ty);
	}

	/** 0 clears; 1 poison takes one life a second; 2 stun stops the role acting. */
	public void setStatus(int s) {
		status = s;
		statusTime = s == 0 ? 0 : STATUS_TIME;
		badgeCount = s == 0 ? 0 : 1;
	}

	/** Raises the rank from r to r + 1, which lets the role's skills reach one rank higher. */
	public void promote(int r) {
		if (rank == r) {
			rank = r + 1;
			rankLimit = rank + 1;
		}
	}

	/**
	 * Stats of a monster from its 17-byte record: life, level, strength, walking speed in tiles a
	 * second (0 stands still), ms between strikes, reach in pixels, and move type (0 keeps a map
	 * monster in place). The size bytes, gain, defense, the attack and AI kinds, drops and element
	 * are not used by the role; its body box follows its sprite.
	 */
	public void setStats(byte sx, byte sy, int hp, byte level, int gain, byte attack, byte defense,
			byte speed, int cooldown, int reach, byte attackType, byte moveType, byte aiType,
			byte dropItem, byte dropRate, byte element) {
		this.hp = this.maxHp = hp;
		this.level = level;
		this.attack = attack;
		this.speed = speed * 16;
		if (cooldown > 0) {
			strikeTime = cooldown;
		}
		this.reach = reach;
		this.moveType = moveType;
		sync();
	}

	// ---- input ----

	public boolean canAct() {
		return mode != DOWN && mode != HURT && status != STATUS_STUN;
	}

	public boolean isReady() {
		return cooldown <= 0 && mode != DOWN;
	}

	/** Keys of SpriteKing.mapKeyCode: 0 to 3 walk up, right, down, left; 4 strikes in a fight. */
	public void handleKey(int key) {
		if (key >= 0 && key <= 3) {
			heldDir = KEY_DIR[key];
			if (moveState == 0) {
				turn(heldDir);
			}
		} else if (key == 4 && SpriteKing.debugMode == 1 && cooldown <= 0) {
			strikeFrom(SpriteKing.allies, SpriteKing.enemyCount);
		}
	}

	public void clearInput() {
		heldDir = -1;
	}

	// ---- update step ----

	/** Brings a role back standing and still: input, timers, triggers and the party are cleared. */
	public void reset() {
		moveState = 0;
		heldDir = -1;
		timer = 0;
		cooldown = 0;
		strikeLeft = 0;
		waitTimer = 0;
		statusTime = 0;
		effectTime = 0;
		textOffset = -500;
		ringSize = 0;
		if (hp <= 0) {
			hp = 1;
		}
		visible = true;
		setState(STAND);
		clearTriggers();
		pendingAction = -1;
		for (int i = 0; i < followerIds.length; i++) {
			followerIds[i] = -1;
		}
		followerCount = 0;
		sync();
	}

	/** reset with full life and no status, when play leaves for the main menu. */
	public void resetState() {
		reset();
		hp = maxHp;
		setStatus(0);
		busy = false;
		inputLocked = false;
		sync();
	}

	/** Readies the role for a newly loaded map. */
	public void refresh() {
		clearTriggers();
		moveState = 0;
		heldDir = -1;
		updated = false;
		visible = true;
		if (entryPoint >= 0) {
			doorId = entryPoint;
			entryPoint = -1;
		}
		if (status != 0) {
			setStatus(status);
		}
		sync();
	}

	/** Settles the role where it is: facing, frame and body box follow its current state. */
	public void update() {
		sync();
		animate();
	}

	public void release() {
		sprite = null;
		visible = false;
	}

	/**
	 * The skill of party member r once its spell has run: member 1 gives the hero back all its
	 * life, member 2 strikes every standing monster of the fight with its strength.
	 */
	public void commitStats(int r) {
		Actor h = SpriteKing.hero;
		if (r == 1) {
			h.heal(h.maxHp - h.hp);
		} else if (r == 2) {
			for (int i = 0; i < SpriteKing.enemyCount; i++) {
				Actor a = SpriteKing.allies[i];
				if (a != null && a.mode != DOWN) {
					a.takeDamage(attack);
				}
			}
		}
	}

	/**
	 * One frame of dt milliseconds on the map `map`: timers, status, the hero's walk from its held
	 * key, the monsters' and party's chase and strikes, movement and animation. Runs once per
	 * frame; SpriteKing clears updated before the calls.
	 */
	public void advance(int dt, byte[] map) {
		if (updated) {
			return;
		}
		updated = true;
		sync();
		boolean isHero = this == SpriteKing.hero;
		boolean fight = SpriteKing.debugMode == 1;
		frameCount += dt;
		if (cooldown > 0) {
			cooldown -= dt;
		}
		if (timer > 0) {
			timer -= dt;
		}
		if (textOffset > -500) {
			textOffset = Math.max(-500, textOffset - dt);
		}
		if (ringSize > 0) {
			ringSize--;
		}
		if (isHero) {
			busy = fight && mode != DOWN;
			if (fight) {
				pendingAction = 0;
			} else if (SpriteKing.debugMode == 2) {
				// A scene shows no hero, so no fight is met or pending in it.
				pendingAction = -1;
			}
		}
		if (mode == DOWN) {
			if (effectTime < BURST_TIME) {
				effectTime += dt;
			} else if (faction == 1) {
				visible = false;
			}
			// Stops once at exactly 2000, where SpriteKing starts the fallen-hero music.
			if (waitTimer > 2000 && waitTimer - dt < 2000) {
				waitTimer = 2000;
			} else if (waitTimer > 0) {
				waitTimer -= dt;
			}
			animate();
			sync();
			return;
		}
		if (status != 0) {
			int before = statusTime;
			statusTime -= dt;
			if (status == STATUS_POISON && before / 1000 != Math.max(0, statusTime) / 1000 && hp > 1) {
				hp--;
			}
			if (statusTime <= 0) {
				setStatus(0);
			}
		}
		if (mode == HURT && timer <= HIT_TIME - STAGGER_TIME) {
			setState(STAND);
		}
		if (strikeLeft > 0) {
			strikeLeft -= dt;
			if (strikeLeft <= 0) {
				setState(STAND);
			}
		}
		if (canAct() && strikeLeft <= 0) {
			if (isHero) {
				if (moveState == 0 && heldDir >= 0) {
					stepTo(map, heldDir);
				}
			} else if (faction == 1) {
				if (fight) {
					chase(map, SpriteKing.hero, true);
				} else if (SpriteKing.debugMode == 0) {
					meetHero(map);
				}
			} else if (faction == 0 && fight) {
				chase(map, nearestMonster(), false);
			}
		}
		move(map, dt);
		animate();
		sync();
	}

	// ---- private helpers ----

	private static int slotOf(int kind, int type) {
		if (kind == 0) {
			return magicPower[12 + Math.min(type, 2)];
		}
		if (kind == 1) {
			return magicPower[type];
		}
		if (kind == 2) {
			return type == 11 || type == 13 ? magicPower[13] : type == 12 ? magicPower[14] : type == 14 ? magicPower[11] : magicPower[15];
		}
		return type == 11 ? magicPower[11] : magicPower[12 + Math.min(type, 2)];
	}

	private static int floorDiv(int a, int b) {
		return a >= 0 ? a / b : -((-a + b - 1) / b);
	}

	private void setState(int s) {
		mode = s;
		kind = s;
	}

	private void turn(int dir) {
		direction = dir;
		sync();
	}

	/**
	 * Copies a facing written from outside into the other names, and recomputes the pixel,
	 * 16.16 and party values from the fixed-point foot point.
	 */
	private void sync() {
		int d = lastDir;
		if (direction != lastDir) {
			d = direction;
		} else if (facing != lastDir) {
			d = facing;
		} else if (side != lastDir) {
			d = side;
		}
		direction = facing = side = lastDir = d;
		facingRight = d == 3;
		x = posX = fx >> 16;
		y = posY = fy >> 16;
		left = fx - (boxW << 15);
		right = fx + (boxW << 15);
		centerX = fx;
		centerY = fy - (boundsH << 15);
		boundsX = x - (boxW >> 1);
		boundsY = y - boundsH;
		if (mode != DOWN) {
			nodeX = x;
			nodeY = y;
		}
		curHp = hp;
		energy = hp;
		memberCount = partyCount = friendCount = followerCount;
		offsetY = mode == HURT ? -2 : 0;
	}

	/** Picks the strip frame for the current state and facing. */
	private void animate() {
		int row = 4 * direction;
		if (mode == DOWN) {
			frame = 17;
		} else if (mode == HURT) {
			frame = 16;
		} else if (mode == STRIKE) {
			frame = row + 3;
		} else if (mode == WALK) {
			frame = row + 1 + ((frameCount - lastTick) / STEP_TIME & 1);
		} else {
			frame = row;
		}
	}

	/**
	 * Whether the foot point (px, py) lies on a blocked tile: one whose tileBits entry (the bit
	 * its tile sheet's mask gives it) is set, such as the tile 5 that SpriteKing fills closed
	 * regions with. Off the map only the hero may walk, so that it can leave by an edge.
	 */
	private boolean blocked(byte[] map, int px, int py) {
		int t = SpriteKing.tileSize;
		int col = floorDiv(px, t);
		int row = floorDiv(py - 1, t);
		if (col < 0 || row < 0 || col >= SpriteKing.mapCols || row >= SpriteKing.mapRows) {
			return this != SpriteKing.hero;
		}
		if (SpriteKing.tileBits[map[row * SpriteKing.mapCols + col] & 0xff] != 0) {
			return true;
		}
		// In a fight, a standing hero or monster holds its tile.
		if (SpriteKing.debugMode == 1) {
			for (int i = -1; i < SpriteKing.enemyCount; i++) {
				Actor a = i < 0 ? SpriteKing.hero : SpriteKing.allies[i];
				if (a != this && a != null && a.mode != DOWN && floorDiv(a.x, t) == col && floorDiv(a.y - 1, t) == row) {
					return true;
				}
			}
		}
		return false;
	}

	/** Faces dir and starts a one-tile step there unless the next tile is blocked. */
	private boolean stepTo(byte[] map, int dir) {
		turn(dir);
		if (speed <= 0) {
			return false;
		}
		int t = SpriteKing.tileSize;
		int px = x + DX[dir] * t;
		int py = y + DY[dir] * t;
		if (blocked(map, px, py)) {
			return false;
		}
		if (mode != WALK) {
			lastTick = frameCount;
		}
		setTarget(px, py);
		setState(WALK);
		return true;
	}

	/** Moves toward the target at speed; on arrival the hero checks the tile it reached. */
	private void move(byte[] map, int dt) {
		if (moveState == 0) {
			if (mode == WALK) {
				setState(STAND);
			}
			return;
		}
		int step = (speed << 16) / 1000 * dt;
		fx = approach(fx, targetX << 16, step);
		fy = approach(fy, targetY << 16, step);
		sync();
		if (isAtTarget()) {
			moveState = 0;
			if (this == SpriteKing.hero && SpriteKing.debugMode == 0) {
				arrive();
			}
			if (mode == WALK && (heldDir < 0 || this != SpriteKing.hero)) {
				setState(STAND);
			}
		}
	}

	private static int approach(int from, int to, int step) {
		if (from < to) {
			return Math.min(to, from + step);
		}
		return Math.max(to, from - step);
	}

	/**
	 * The hero reached a tile: a cave door (caveData: column, row, stage, door id, gate kind, gate
	 * value) changes the stage or, while its gate is shut, raises exitFlag; a treasure
	 * (flagBuffer) starts its pickup; a trigger (triggerData) opens its text.
	 */
	private void arrive() {
		int t = SpriteKing.tileSize;
		int col = floorDiv(x, t);
		int row = floorDiv(y - 1, t);
		int stage = SpriteKing.stage;
		byte[] cave = SpriteKing.caveData;
		for (int k = 0; k < SpriteKing.caveCount; k++) {
			int c = k * 6;
			if (cave[c] == col && cave[c + 1] == row) {
				if (gateOpen(cave[c + 4], cave[c + 5])) {
					stageChanged = true;
					nextStage = cave[c + 2];
					doorId = cave[c + 3];
				} else {
					exitFlag = true;
				}
				return;
			}
		}
		byte[] item = SpriteKing.flagBuffer;
		for (int i = 0; i < SpriteKing.itemCount; i++) {
			int c = i * SpriteKing.ITEM_STRIDE;
			if (item[c] == col && item[c + 1] == row && nodeIndex == 127
					&& SpriteKing.itemFlags[stage * SpriteKing.ITEM_STRIDE + i] == 1
					&& gateOpen(item[c + 4], item[c + 5])) {
				nodeIndex = i;
				heroItem = i;
				return;
			}
		}
		// Trigger records: left, top, width, height, first and last counter value, counter kind
		// (1 the stage's achievement counter, else dayProgress), text id, and one spare byte. A
		// trigger fires when the hero walks into it, not again while it stays inside.
		int[] trig = SpriteKing.triggerData;
		int inside = -1;
		for (int k = 0; k < SpriteKing.lastEventIndex; k++) {
			int c = k * 9;
			if (col >= trig[c] && col < trig[c] + trig[c + 2] && row >= trig[c + 1] && row < trig[c + 1] + trig[c + 3]) {
				int v = trig[c + 6] == 1 ? SpriteKing.achievementCounters[stage] : SpriteKing.dayProgress;
				if (v >= trig[c + 4] && v <= trig[c + 5]) {
					inside = k;
					if (k != lastTrigger) {
						nextScreen = trig[c + 7];
					}
					break;
				}
			}
		}
		lastTrigger = inside;
	}

	/** Gate kind 0 opens once dayProgress reaches value, kind 1 once the stage's counter does. */
	private static boolean gateOpen(int gateKind, int value) {
		if (gateKind == 1) {
			return SpriteKing.achievementCounters[SpriteKing.stage] >= value;
		}
		return SpriteKing.dayProgress >= value;
	}

	private void clearTriggers() {
		stageChanged = false;
		exitFlag = false;
		nextScreen = -1;
		nodeIndex = 127;
		heroItem = -1;
		lastTrigger = -1;
	}

	/**
	 * A map monster walks up to a hero within two tiles; the fight is met when a step of the hero's
	 * brings him within one tile, as a trigger fires when he walks into it, not while he stays inside.
	 */
	private void meetHero(byte[] map) {
		Actor h = SpriteKing.hero;
		if (h.pendingAction != -1) {
			return;
		}
		int t = SpriteKing.tileSize;
		if (h.moveState != 0 && near(h.targetX, h.targetY) && !near(h.targetX - DX[h.direction] * t, h.targetY - DY[h.direction] * t)) {
			h.pendingAction = id;
			h.stageIndex = id;
			h.encounterIndex = group;
			h.stopMoving();
		} else if (moveType != 0 && inRange(1) && moveState == 0) {
			stepToward(map, h);
		}
	}

	/** Whether foot point (px, py) lies within one tile of this role's. */
	private boolean near(int px, int py) {
		return SpriteKing.getRangeBand((px << 16) - fx, (py << 16) - fy) == 0;
	}

	/**
	 * Walks toward target and strikes it once within reach (one tile, or two for reaches longer
	 * than a tile); monsters strike the hero, party members strike monsters.
	 */
	private void chase(byte[] map, Actor target, boolean atHero) {
		if (target == null || target.mode == DOWN || moveState != 0) {
			return;
		}
		int band = reach > SpriteKing.tileSize ? 1 : 0;
		int dx = target.fx - fx;
		int dy = target.fy - fy;
		if (SpriteKing.getRangeBand(dx, dy) <= band) {
			turn(dirOf(dx, dy));
			if (cooldown <= 0 && !(atHero && SpriteKing.playerShielded)) {
				strike(target);
			}
		} else {
			stepToward(map, target);
		}
	}

	private void stepToward(byte[] map, Actor target) {
		int dx = target.x - x;
		int dy = target.y - y;
		boolean across = Math.abs(dx) > Math.abs(dy);
		if (!stepTo(map, dirOf(dx, dy))) {
			// Tries the other axis when the first is blocked.
			int rest = across ? dy : dx;
			if (rest != 0) {
				stepTo(map, across ? (rest < 0 ? 1 : 2) : (rest < 0 ? 0 : 3));
			}
		}
	}

	private static int dirOf(int dx, int dy) {
		if (Math.abs(dx) > Math.abs(dy)) {
			return dx < 0 ? 0 : 3;
		}
		return dy < 0 ? 1 : 2;
	}

	/** The hero's strike: every standing monster on the tile in front of it is hit. */
	private void strikeFrom(Actor[] foes, int count) {
		int t = SpriteKing.tileSize;
		int px = x + DX[direction] * t;
		int py = y + DY[direction] * t;
		swing(px, py);
		for (int i = 0; i < count; i++) {
			Actor a = foes[i];
			if (a != null && a.mode != DOWN && Math.abs(a.x - px) < t && Math.abs(a.y - py) < t) {
				hit(a);
			}
		}
	}

	private void strike(Actor target) {
		swing(target.x, target.y);
		hit(target);
	}

	/** Shows a strike at foot point (px, py) and starts the wait for the next one. */
	private void swing(int px, int py) {
		setState(STRIKE);
		strikeLeft = STRIKE_TIME;
		cooldown = strikeTime;
		ringX = px;
		ringY = py - (boundsH >> 1);
		ringSize = 12;
	}

	/** A hit lowers the target's life by this role's strength and pushes it away. */
	private void hit(Actor target) {
		if (target.takeDamage(attack)) {
			target.knockBack(direction);
		}
	}

	private static Actor nearestMonster() {
		Actor h = SpriteKing.hero;
		Actor best = null;
		int bestD = Integer.MAX_VALUE;
		for (int i = 0; i < SpriteKing.enemyCount; i++) {
			Actor a = SpriteKing.allies[i];
			if (a != null && a.mode != DOWN) {
				int d = Math.abs(a.x - h.x) + Math.abs(a.y - h.y);
				if (d < bestD) {
					bestD = d;
					best = a;
				}
			}
		}
		return best;
	}

	/** The role falls: it stays down, a fallen monster leaves the fight's count. */
	private void fall() {
		setState(DOWN);
		moveState = 0;
		heldDir = -1;
		strikeLeft = 0;
		effectTime = 0;
		if (faction == 1 && SpriteKing.debugMode == 1 && SpriteKing.autoFight > 0) {
			SpriteKing.autoFight--;
		}
		if (this == SpriteKing.hero) {
			waitTimer = DOWN_WAIT;
			busy = false;
		}
	}
}
