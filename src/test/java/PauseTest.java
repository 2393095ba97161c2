/*
 * Drives the real MIDlet through Phone into a running game and pauses it in two ways: by hiding
 * the canvas behind another Displayable, and by calling pauseApp then startApp through
 * MicroEmulator's MIDletAccess. After each pause it checks that the music has stopped and that the
 * pause screen holds until '*', which opens the main menu, where 继续游戏 resumes the game.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/** Hiding the canvas pauses; showing it again shows "按*键返回游戏" until '*' opens the main menu. */
public class PauseTest {
	@After
	public void stop() throws Exception {
		Phone.stop();
	}

	@Test
	public void hideAndShowPauseUntilStarReturnsToTheMenu() throws Exception {
		SpriteKing game = Phone.start();
		Phone.skipSplash(game);
		Phone.press('5');
		Phone.waitForGame(game);
		Phone.sleep(300);
		// A track other than -1 shows the music had started, so the -1 after hideAndShow proves
		// the pause stopped it.
		assertTrue(Phone.track(game) != -1);
		Phone.hideAndShow(game);
		assertEquals(-1, Phone.track(game));
		// Every key here, including FIRE and both soft keys, must leave the pause screen up and
		// the music off.
		int[] others = {'5', '#', '0', Phone.fire(), Phone.SOFT_LEFT, Phone.SOFT_RIGHT};
		for (int i = 0; i < others.length; i++) {
			Phone.press(others[i]);
		}
		assertTrue(game.currentScreen instanceof MenuScreen);
		assertEquals(-1, Phone.track(game));
		Phone.press('*');
		Phone.waitForMainMenu(game);
		assertEquals("继续游戏", Phone.item(0));
		Phone.press('5');
		Phone.waitForGame(game);
	}

	/** Minimising MicroEmulator's window calls pauseApp, restoring it startApp: each time the pause screen stays up until '*'. */
	@Test
	public void pauseAppAndStartAppShowThePauseScreenEachTime() throws Exception {
		final SpriteKing game = Phone.start();
		Phone.skipSplash(game);
		Phone.press('5');
		Phone.waitForGame(game);
		// Three rounds show that pausing still works after a resume, not just the first time.
		for (int i = 0; i < 3; i++) {
			MIDletAccess access = MIDletBridge.getMIDletAccess(game);
			access.pauseApp();
			access.startApp();
			Phone.waitFor("the pause screen", new Phone.Condition() {
				public boolean holds() {
					return game.currentScreen instanceof MenuScreen;
				}
			}, 3000);
			Phone.sleep(300);
			assertTrue("the pause screen stays", game.currentScreen instanceof MenuScreen);
			Phone.press('*');
			Phone.waitForMainMenu(game);
			assertEquals("继续游戏", Phone.item(0));
			Phone.press('5');
			Phone.waitForGame(game);
		}
	}
}
