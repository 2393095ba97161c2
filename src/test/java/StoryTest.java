import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;

/**
 * In-game jobs 10 and 12 played from a new game: the music each scene asks the player for (the
 * headless machine has no audio line, so only the track the player loaded is checked) and the
 * days of the story.
 */
public class StoryTest {
	static SpriteKing game;

	@After
	public void stop() throws Exception {
		Phone.stop();
	}

	static int mode() {
		try {
			return ((Byte) Phone.field(SpriteKing.class, "screenState")).intValue();
		} catch (Exception e) {
			throw new IllegalStateException(e.toString());
		}
	}

	static void waitTrack(final int track) {
		Phone.waitFor("track " + track, new Phone.Condition() {
			public boolean holds() {
				try {
					return Phone.track(game) == track;
				} catch (Exception e) {
					throw new IllegalStateException(e.toString());
				}
			}
		}, 20000);
	}

	/** Closes the opening texts of game with 5 until map 0 is on. */
	static void playOpening(final SpriteKing game) {
		while (true) {
			Phone.waitFor("a scene text or the first map", new Phone.Condition() {
				public boolean holds() {
					return game.currentScreen == game && (mode() == 4 || mode() == 2 && SpriteKing.debugMode == 0);
				}
			}, 120000);
			if (mode() == 2) {
				return;
			}
			Phone.press('5');
			Phone.waitFor("the text closes", new Phone.Condition() {
				public boolean holds() {
					return mode() != 4;
				}
			}, 5000);
		}
	}

	@Test
	public void eachSceneAsksForItsTrack() throws Exception {
		game = Phone.start();
		Phone.skipSplash(game);
		// Sound is on: the main menu plays 73, the intro and the opening scene 69.
		waitTrack(73);
		Phone.press('5');
		Phone.waitFor("the intro runs", new Phone.Condition() {
			public boolean holds() {
				return game.currentScreen == game && mode() == 11;
			}
		}, 10000);
		waitTrack(69);
		playOpening(game);
		// Map 0: 69.
		waitTrack(69);
		// A call hides the game: the pause screen stops the music; '*' opens the main menu (73)
		// and 继续游戏 goes back to the map (69).
		Phone.hideAndShow(game);
		waitTrack(-1);
		Phone.press('*');
		Phone.waitForMainMenu(game);
		waitTrack(73);
		Phone.press('5');
		Phone.waitForGame(game);
		waitTrack(69);
	}

	@Test
	public void theDaysRunAndTheEndingAsksToPlayAgain() throws Exception {
		game = Phone.start();
		Phone.skipSplash(game);
		Phone.press('5');
		playOpening(game);
		// The story reaches day 4, the first row of dayScript: the day's scene text (31) opens,
		// then the hero is on map 2 at tile (18, 25) and the next row is read.
		SpriteKing.dayProgress = 4;
		Phone.waitFor("the day's text", new Phone.Condition() {
			public boolean holds() {
				return mode() == 4;
			}
		}, 10000);
		assertEquals(31, ((Integer) Phone.field(game, "keyCode")).intValue());
		Phone.press('5');
		// A first arrival on map 2 is greeted with its line (139); 5 closes it.
		Phone.waitFor("map 2's greeting", new Phone.Condition() {
			public boolean holds() {
				return SpriteKing.stage == 2 && mode() == 4;
			}
		}, 20000);
		assertEquals(139, ((Integer) Phone.field(game, "keyCode")).intValue());
		Phone.press('5');
		Phone.waitFor("map 2", new Phone.Condition() {
			public boolean holds() {
				return SpriteKing.stage == 2 && mode() == 2;
			}
		}, 20000);
		Phone.sleep(500);
		assertEquals(18 * 16 + 8, SpriteKing.hero.x);
		assertEquals(25 * 16 + 16, SpriteKing.hero.y);
		assertEquals(1, ((Integer) Phone.field(SpriteKing.class, "dayIndex")).intValue());
		// The last day on map 41: with its counter at 10, the map's last event (text 174) starts
		// the boss timer; when it runs out the day reaches 27 and the ending text (176) asks; 5
		// starts again from day 0 with the score text.
		((byte[]) Phone.field(SpriteKing.class, "achievementCounters"))[41] = 10;
		SpriteKing.dayProgress = 26;
		Phone.waitFor("map 41's last event", new Phone.Condition() {
			public boolean holds() {
				if (mode() == 4 && SpriteKing.stage != 41) {
					Phone.press('5');
				}
				return SpriteKing.stage == 41 && mode() == 4 && SpriteKing.bossScore > 0;
			}
		}, 30000);
		assertEquals(174, ((Integer) Phone.field(game, "keyCode")).intValue());
		Phone.waitFor("the ending", new Phone.Condition() {
			public boolean holds() {
				if (mode() == 4) {
					Phone.press('5');
				}
				return mode() == 11;
			}
		}, 30000);
		assertEquals(27, SpriteKing.dayProgress);
		assertEquals(176, ((Integer) Phone.field(game, "keyCode")).intValue());
		Phone.press('5');
		Phone.waitFor("the score text", new Phone.Condition() {
			public boolean holds() {
				return mode() == 9;
			}
		}, 10000);
		assertEquals(0, SpriteKing.dayProgress);
	}
}
