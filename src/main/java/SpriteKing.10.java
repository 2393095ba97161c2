/*
 * Runs the game's map and screen flow on top of GameMIDlet. It keeps a tile map in mapData, blocks
 * or restores rectangular regions of it according to dayProgress or a per-stage counter, and draws
 * the visible part. Tiles are drawn through screenGraphics at positions wrapped to
 * backgroundTile's size, and backgroundTile is then copied to the screen. checkEscape notices the
 * hero crossing a map edge, picks the exit record on that edge and changes stage; aimHero later
 * places the hero on the opposite exit or at a cave door. Splash and intro screens are timed state
 * machines: the update calls advance them and the paired draw calls show them.
 */
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SpriteKing extends GameMIDlet implements GameListener
{

	/**
	 * Size of the full-screen clear done in drawScrolledMap before the viewport is drawn.
	 */
	private static int screenWidth2 = 0;

	private static int screenHeight2 = 0;

	public static int escapeCount = 0;

	private static Random random = new Random();

	private int comboCount;

	private int exitSide;

	private int escapeMode;

	public static int debugMode = 0;

	public static int stage = 0;

	/**
	 * Top-left map tile of the last drawn view; drawScrolledMap treats -1 as nothing cached and
	 * then redraws fully.
	 */
	private static int cellX = 0;

	private static int cellY = 0;

	private int level;

	public int playerX;

	public int playerY;

	/**
	 * Cumulative score needed for each level. canAdvance reads index playerY + 1, so all three
	 * tables must stay 30 entries long.
	 */
	private static final int[] stageScores;

	/**
	 * Hero attack for each playerY, read by nextStage.
	 */
	private static final int[] levelTiers;

	/**
	 * Value copied into playerX for each playerY.
	 */
	private static final int[] levelCaps;

	private int escapeX;

	private int escapeY;

	private int escapeCol;

	private int chestCount;

	private boolean cancelPending;

	private int bonusScore;

	private int bonusAccum;

	private short[] mapIds;

	public static String[] skillNames;

	private Image aimImage;

	private Image fadeInImage;

	private Image fadeOutImage;

	public static boolean inputPending;

	public static boolean exitRequested;

	private int fadeTimer;

	private int fadeState;

	public static Actor hero = null;

	private int bounceY;

	private int bounceState;

	private boolean battleEnded;

	private static byte defaultTile;

	public static int tileSize;

	private static Image backgroundTile = null;

	private static Graphics screenGraphics = null;

	private static int windowCols = 0;

	private static int windowRows = 0;

	private static Image cursorImage = null;

	public static byte[] mapData = null;

	public static int mapCols = 0;

	public static int mapRows = 0;

	/**
	 * Records of 7 bytes: left, top, width, height, first and last active counter value, and the
	 * counter source (1 means the per-stage achievement counter).
	 */
	private static byte[] impassableData = null;

	/**
	 * One backup per impassable record, holding the rectangle's original tiles row by row.
	 */
	private static byte[][] animationScripts = null;

	private static int impassableCount = 0;

	public static final byte ITEM_STRIDE = 6;

	/**
	 * Records of 5 bytes: tile x, tile y, width, height and target stage.
	 */
	private byte[] exitData;

	private int exitCount;

	/**
	 * Records of 6 bytes; bytes 0 and 1 are the door's tile position and byte 3 the door id
	 * matched against hero.doorId.
	 */
	public static byte[] caveData = null;

	public static int caveCount = 0;

	public static int dayProgress = 0;

	public static byte[] achievementCounters = null;

	private static short[] cooldownTable = null;

	public static boolean[] flags = null;

	public static int endTime = 0;

	Image introImage, groundImage;

	static int fadeCountdown = 0;

	static int textTimer = 0;

	static int frameCounter = 0;

	static int phaseFlags = 1;

	static int achievementIndex = 0;

	static boolean gameOver = false;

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
				recordEscape(escapeX, escapeY, escapeCol, chestCount);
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
					hero.setPosition(1, (l1 - bounceState));
					l += 5;
					continue;
				}
				if (exitSide == 0 && i2 == i)
					hero.setPosition((i - 1), (l1 - bounceState));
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
					if (isBossStage(stage))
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
	 * maxHp grows by 3 per level; at playerY 2 it is 21. Call this only after canAdvance returns
	 * true, so the tables are not read past their end.
	 */
	private void nextStage()
	{
		playerY++;
		hero.maxHp = 15 + (playerY * 3);
		hero.attack = levelTiers[playerY];
		playerX = levelCaps[playerY];
		hero.hp = hero.maxHp;
	}

	/**
	 * From playerY 0, level + bonusScore must reach 17.
	 */
	private boolean canAdvance()
	{
		if (playerY < stageScores.length - 1)
		{
			int i = stageScores[playerY + 1];
			if (level + bonusScore >= i)
				return true;
		}
		return false;
	}

	/**
	 * The raw key code i is tested first. The second argument j is compared against the Canvas
	 * game-action values only when no key code matched; anything else gives -1.
	 */
	public static final int mapKeyCode(int i, int j)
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

	protected void loadSplashImages()
	{
		if (fadeInImage == null)
			fadeInImage = ImageLoader.load(77);
		if (fadeOutImage == null)
			fadeOutImage = ImageLoader.load(78);
	}

	// 每张启动画面显示 3 秒，按键可跳过
	protected boolean updateSplash(int i, int time)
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
			if (Settings.get(9) == 0)
				super.sound.play(73, -1);
			fadeOutImage = null;
			// Both images are dropped and collected, since the splash is not shown again.
			System.gc();
		}
		return running;
	}

	protected void drawSplash(Graphics graphics)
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
			introImage = ImageLoader.load(75);
		if (groundImage == null)
			groundImage = ImageLoader.load(76);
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

	int findCooldownIndex(int i)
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
		// The three progression tables each have 30 entries, indexed by playerY.
		stageScores = new int[]
		{
			0, 17, 46, 87, 140, 205, 282, 371, 472, 585, 710, 847, 996, 1157, 1330, 1515, 
			1712, 1921, 2142, 2375, 2620, 2877, 3146, 3427, 3720, 4025, 4342, 4671, 5012, 5365
		};
		levelTiers = (new int[]
		{
			1, 2, 2, 3, 3, 4, 4, 4, 5, 5, 
			5, 6, 6, 6, 6, 7, 7, 7, 7, 8, 
			8, 8, 8, 8, 9, 9, 9, 9, 9, 10
		});
		levelCaps = (new int[]
		{
			1, 1, 2, 2, 2, 2, 3, 3, 3, 3, 
			3, 4, 4, 4, 4, 4, 5, 5, 5, 5, 
			5, 5, 6, 6, 6, 6, 6, 6, 7, 7
		});
	}
}
