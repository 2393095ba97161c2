/*
 * Drives the MIDlet through Phone key presses and reads private fields by reflection to check the
 * front end: the splash's two images and their timing, the main menu's labels and cursor, the help
 * and about pages, and exit by menu item or soft key. Each test starts its own game and the @After
 * method stops it. In these checks SettingsStore.speedLevel acts as the menu cursor and
 * SettingsStore.soundLevel as the open menu state.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletBridge;

/** Front-end jobs that keep no game: splash, main menu, help and about, exit. */
public class FrontEndTest {
	SpriteKing game;

	/**
	 * Runs after every test, so each test's Phone.start begins from a stopped phone.
	 */
	@After
	public void stop() throws Exception {
		Phone.stop();
	}

	/** Waits until the splash shows image 0 (77) or 1 (78): SpriteKing's fadeState. */
	static void waitForSplash(final SpriteKing game, final int image, long millis) {
		// Polls the private fadeState; a reflection failure is rethrown unchecked because holds()
		// cannot throw a checked exception.
		Phone.waitFor("splash image " + image + " shows", new Phone.Condition() {
			public boolean holds() {
				try {
					return ((Integer) Phone.field(game, "fadeState")).intValue() == image;
				} catch (Exception e) {
					throw new IllegalStateException(e.toString());
				}
			}
		}, millis);
	}

	@Test
	public void splashShowsTwoImagesThenTheMainMenu() throws Exception {
		game = Phone.start();
		final SpriteKing g = game;
		waitForSplash(game, 0, 3000);
		// The first image's time is measured from the moment it was first seen, not from
		// Phone.start.
		long first = System.currentTimeMillis();
		assertTrue(g.menuActive);
		assertNotNull(Phone.field(game, "fadeInImage"));
		waitForSplash(game, 1, 6000);
		long shown = System.currentTimeMillis() - first;
		// The first image must last between 2.5 and 6 s; the bounds leave slack for polling delay.
		assertTrue("first image for " + shown + " ms", shown > 2500 && shown < 6000);
		assertNotNull(Phone.field(game, "fadeOutImage"));
		// While the splash runs there is no current screen.
		assertNull(game.currentScreen);
		// A key ends the second image at once instead of after its 3 s.
		Phone.press('5');
		Phone.waitFor("the key ends the splash", new Phone.Condition() {
			public boolean holds() {
				return !g.menuActive;
			}
		}, 1500);
		Phone.waitForMainMenu(game);
		assertNotNull(MainMenuScreen.icons[0]);
		assertNotNull(MainMenuScreen.icons[2]);
		// With no save there are five labels, and 开始游戏 comes first.
		String[] labels = {"开始游戏", "设  置", "帮  助", "关  于", "退  出"};
		for (int i = 0; i < labels.length; i++) {
			assertEquals(labels[i], Phone.item(i));
		}
	}

	@Test
	public void mainMenuMovesTheCursorAndSelects() throws Exception {
		game = Phone.start();
		Phone.skipSplash(game);
		// No save: 继续游戏 is left out, so 5 items and 开始游戏 first.
		assertEquals(5, MainMenuScreen.visibleMenu.length);
		assertEquals(0, SettingsStore.speedLevel);
		// '4' on item 0 leaves the cursor at 0, so it does not wrap. Then '6' and RIGHT each move
		// it one place (0 to 1 to 2), and LEFT moves it back to 1.
		Phone.press('4');
		assertEquals(0, SettingsStore.speedLevel);
		Canvas canvas = (Canvas) Phone.display().getCurrent();
		Phone.press('6');
		Phone.press(canvas.getKeyCode(Canvas.RIGHT));
		assertEquals(2, SettingsStore.speedLevel);
		Phone.press(canvas.getKeyCode(Canvas.LEFT));
		assertEquals(1, SettingsStore.speedLevel);
		// Item 1 is 设置 (menu state 4); 5, fire and 确定 each open it, 返回 comes back.
		int[] selects = {'5', Phone.fire(), Phone.SOFT_LEFT};
		for (int i = 0; i < selects.length; i++) {
			Phone.press(selects[i]);
			// Menu state 4 is the settings page.
			assertEquals(4, SettingsStore.soundLevel);
			Phone.press(Phone.SOFT_RIGHT);
			Phone.waitForMainMenu(game);
			// Coming back keeps the cursor on item 1.
			assertEquals(1, SettingsStore.speedLevel);
		}
	}

	@Test
	public void helpAndAboutPagesScrollAndGoBack() throws Exception {
		game = Phone.start();
		Phone.skipSplash(game);
		// 帮助 is item 2 (menu state 2), 关于 item 3 (menu state 3).
		Phone.press('6');
		for (int page = 2; page <= 3; page++) {
			Phone.press('6');
			Phone.press('5');
			assertEquals(page, SettingsStore.soundLevel);
			int pages = ((String[][]) Phone.field(MenuRenderer.class, "pages")).length;
			assertTrue(pages > 0);
			Phone.press('8');
			// '8' only turns the page when there is more than one page; '2' then returns to page
			// 0.
			assertEquals(pages > 1 ? 1 : 0, ((Integer) Phone.field(MenuRenderer.class, "pageIndex")).intValue());
			Phone.press('2');
			assertEquals(0, ((Integer) Phone.field(MenuRenderer.class, "pageIndex")).intValue());
			assertEquals(page, SettingsStore.soundLevel);
			Phone.press(Phone.SOFT_RIGHT);
			Phone.waitForMainMenu(game);
			// Back on the main menu, the cursor stays on the item that was left.
			assertEquals(page, SettingsStore.speedLevel);
		}
	}

	@Test
	public void exitEndsTheMidletFromTheMenuItemAndTheSoftKey() throws Exception {
		for (int way = 0; way < 2; way++) {
			game = Phone.start();
			Phone.skipSplash(game);
			// Keeps the thread before exiting so the test can join it afterwards.
			Thread loop = game.gameThread;
			if (way == 0) {
				// Four presses from item 0 reach item 4, 退出.
				for (int i = 0; i < 4; i++) {
					Phone.press('6');
				}
				assertEquals("退  出", Phone.item(SettingsStore.speedLevel));
				Phone.press('5');
			} else {
				Phone.press(Phone.SOFT_RIGHT);
			}
			// Waits up to 3 s, then the loop must have ended and the bridge must no longer report
			// this MIDlet as current.
			loop.join(3000);
			assertFalse(loop.isAlive());
			assertNotSame(game, MIDletBridge.getCurrentMIDlet());
		}
		// destroyApp from the platform stops the music and frees the resources, once.
		game = Phone.start();
		Phone.skipSplash(game);
		Phone.stop();
		// After stop there is no track, initialized stays true, and the thread reference is
		// cleared.
		assertEquals(-1, Phone.track(game));
		assertEquals(Boolean.TRUE, Phone.field(game, "initialized"));
		assertNull(game.gameThread);
		// A second destroyApp after the stop must return without throwing.
		game.destroyApp(true);
	}
}
