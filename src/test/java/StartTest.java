import static org.junit.Assert.assertSame;

import org.junit.Test;

/** The start: startApp builds the game, the splash runs, then the main menu is the current screen. */
public class StartTest {
	@Test
	public void startAppShowsSplashThenMainMenu() {
		final SpriteKing game = Phone.start();
		Phone.waitFor("the main menu is current", new Phone.Condition() {
			public boolean holds() {
				return game.currentScreen == game.gameScreen;
			}
		}, 15000);
		assertSame(game.gameScreen, game.currentScreen);
	}
}
