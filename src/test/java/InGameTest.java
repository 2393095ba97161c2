import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * In-game jobs played through the real MIDlet: 开始游戏 on the main menu starts a new game (intro,
 * opening scene, first map), and the direction keys walk the hero over the map. Both tests share
 * one game (one JVM per test class); walking goes on from where the new game puts the hero.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class InGameTest {
	static SpriteKing game;

	/** The game's screen mode (SpriteKing.screenState): 11 intro, 1 loading, 2 map, 4 text popup. */
	static int mode() {
		try {
			return ((Byte) Phone.field(SpriteKing.class, "screenState")).intValue();
		} catch (Exception e) {
			throw new IllegalStateException(e.toString());
		}
	}

	static int field(String name) {
		try {
			return ((Integer) Phone.field(game, name)).intValue();
		} catch (Exception e) {
			throw new IllegalStateException(e.toString());
		}
	}

	/** Boots the phone, picks 开始游戏 (no save yet) and waits until the intro runs. */
	static void startNewGame() {
		game = Phone.start();
		Phone.skipSplash(game);
		assertEquals("the cursor is on 开始游戏", 1, MainMenuScreen.visibleMenu[SettingsStore.speedLevel]);
		Phone.press('5');
		Phone.waitFor("the intro runs", new Phone.Condition() {
			public boolean holds() {
				return game.currentScreen == game && mode() == 11;
			}
		}, 10000);
	}

	/**
	 * The intro ends by itself and the opening scene shows its texts one by one; each is closed with
	 * 5 until the first map is on. Returns the number of texts closed.
	 */
	static int playOpening() {
		int texts = 0;
		while (true) {
			Phone.waitFor("a scene text or the first map", new Phone.Condition() {
				public boolean holds() {
					return mode() == 4 || mode() == 2 && SpriteKing.debugMode == 0;
				}
			}, 180000);
			if (mode() == 2) {
				return texts;
			}
			assertEquals("the opening scene plays before the first map", 2, SpriteKing.debugMode);
			texts++;
			// 5 closes the text; a press that the game lost is pressed again.
			for (int tries = 0; mode() == 4; tries++) {
				assertTrue("the text closes", tries < 4);
				Phone.press('5');
				long end = System.currentTimeMillis() + 5000;
				while (mode() == 4 && System.currentTimeMillis() < end) {
					Phone.sleep(20);
				}
			}
		}
	}

	/** A new game on map 0: startNewGame, then playOpening. */
	static SpriteKing newGameToMap0() {
		startNewGame();
		playOpening();
		return game;
	}

	@Test
	public void newGameRunsTheIntroAndTheOpeningThenShowsTheFirstMap() throws Exception {
		startNewGame();
		assertEquals(0, SpriteKing.dayProgress);
		assertEquals(17, playOpening());

		// Map 0 (30 x 14 tiles) with the hero on tile (27, 2), facing down.
		assertEquals(0, SpriteKing.stage);
		assertEquals(30, SpriteKing.mapCols);
		Actor hero = SpriteKing.hero;
		assertNotNull(hero);
		assertEquals(432, hero.x);
		assertEquals(48, hero.y);
		assertEquals(2, hero.direction);
		assertTrue(hero.visible);
		assertSame(game, game.currentScreen);

		// The HUD: the red life bar in the top-left gauge.
		Phone.waitFor("the life bar shows", new Phone.Condition() {
			public boolean holds() {
				return Phone.pixel(44, 10) == 0xFC4141;
			}
		}, 3000);
		// The soft key: the menu icon at the right of the bottom bar.
		Image icon = SpriteKing.menuImage;
		int[] argb = new int[1];
		int cx = icon.getWidth() / 2, cy = icon.getHeight() / 2;
		icon.getRGB(argb, 0, 1, cx, cy, 1, 1);
		assertEquals("an opaque pixel of the icon", 0xff, argb[0] >>> 24);
		final int iconPixel = argb[0] & 0xffffff;
		final int x = GameMIDlet.screenWidth - 2 - icon.getWidth() + cx;
		final int y = GameMIDlet.screenHeight - 18 + ((18 - icon.getHeight()) >> 1) + cy;
		Phone.waitFor("the soft key shows", new Phone.Condition() {
			public boolean holds() {
				return Phone.pixel(x, y) == iconPixel;
			}
		}, 3000);
	}

	/** Presses one key and follows the hero until it stands still; returns the frames it showed. */
	static Vector step(char key) {
		Actor hero = SpriteKing.hero;
		Vector frames = new Vector();
		Phone.display().keyPressed(key);
		Phone.display().keyReleased(key);
		long end = System.currentTimeMillis() + 600;
		while (System.currentTimeMillis() < end) {
			Integer frame = new Integer(hero.frame);
			if (!frames.contains(frame)) {
				frames.addElement(frame);
			}
			Phone.sleep(2);
		}
		return frames;
	}

	@Test
	public void walkMovesTheHeroTileByTileAndWallsStopIt() throws Exception {
		if (game == null) {
			newGameToMap0();
		}
		Actor hero = SpriteKing.hero;
		assertEquals(432, hero.x);
		assertEquals(48, hero.y);
		// At the right end of the map the view stops at the map edge: 480 - 240.
		assertEquals(240, field("lastOffsetX"));

		// Six steps left, one tile each, with the walking animation; from x 360 the view follows.
		for (int i = 1; i <= 6; i++) {
			Vector frames = step('4');
			assertEquals(432 - 16 * i, hero.x);
			assertEquals(48, hero.y);
			assertEquals(0, hero.direction);
			assertTrue("walking frames " + frames, frames.size() > 1);
		}
		Phone.sleep(100);
		assertEquals(336 - 120, field("lastOffsetX"));

		// Down and right with the game actions' keys too.
		step('8');
		assertEquals(64, hero.y);
		assertEquals(2, hero.direction);
		step('6');
		assertEquals(352, hero.x);
		assertEquals(3, hero.direction);

		// Up twice: the first step reaches row 1, the wall of row 0 stops the second.
		step('2');
		step('2');
		assertEquals(32, hero.y);
		step('2');
		assertEquals(352, hero.x);
		assertEquals(32, hero.y);
		assertEquals(1, hero.direction);

		// Map 0 is 14 rows high, less than the screen, so it is drawn 48 px down: the hero is painted
		// (his placeholder colour) where he stands, and the map's bottom wall row on the same offset.
		Phone.sleep(100);
		assertEquals(-48, field("lastOffsetY"));
		assertEquals(0xFF4040, Phone.pixel(352 - field("lastOffsetX"), 32 - 16 + 48));
		assertEquals(0x4A4A4A, Phone.pixel(120, 13 * 16 + 8 + 48));
	}
}
