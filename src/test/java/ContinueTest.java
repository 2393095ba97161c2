import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** 继续游戏: back in the menu after a game was started, it opens that game where it was left. */
public class ContinueTest {
	@After
	public void stop() throws Exception {
		Phone.stop();
	}

	@Test
	public void continueOpensTheGameWhereItWas() throws Exception {
		SpriteKing game = Phone.start();
		Phone.skipSplash(game);
		Phone.press('5');
		Phone.waitForGame(game);
		Phone.sleep(1000);
		// Leave the game through the pause screen and '*'.
		Phone.hideAndShow(game);
		int fade = ((Integer) Phone.field(game, "fadeCountdown")).intValue();
		Object screen = Phone.field(game, "screenState");
		assertTrue(fade < 1000);
		Phone.press('*');
		Phone.waitForMainMenu(game);
		assertEquals("继续游戏", Phone.item(0));
		assertEquals(0, SettingsStore.speedLevel);
		Phone.press('5');
		Phone.waitForGame(game);
		assertEquals(1, SettingsStore.getSetting(16));
		assertEquals(screen, Phone.field(game, "screenState"));
		assertTrue(((Integer) Phone.field(game, "fadeCountdown")).intValue() <= fade);
	}
}
