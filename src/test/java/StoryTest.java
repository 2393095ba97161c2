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

	/** Sets the day and closes the texts of dayScript's rows until the hero is on map 2 with row `row` next. */
	static void toMap2(int day, final int row) {
		SpriteKing.dayProgress = day;
		play("map 2 before row " + row, new Phone.Condition() {
			public boolean holds() {
				try {
					return SpriteKing.stage == 2 && mode() == 2 && ((Integer) Phone.field(SpriteKing.class, "dayIndex")).intValue() == row;
				} catch (Exception e) {
					throw new IllegalStateException(e.toString());
				}
			}
		});
		Phone.sleep(1000);
	}

	/** Whether the map's point (x, y) shows colour (0xRRGGBB) on the screen now. */
	static boolean shows(int x, int y, int colour) {
		try {
			x -= ((Integer) Phone.field(SpriteKing.class, "lastOffsetX")).intValue();
			y -= ((Integer) Phone.field(SpriteKing.class, "lastOffsetY")).intValue();
		} catch (Exception e) {
			throw new IllegalStateException(e.toString());
		}
		return x >= 0 && x < 240 && y >= 0 && y < 320 && Phone.pixel(x, y) == colour;
	}

	/** The lines with "error" that the game printed after index from of Phone.printed(). */
	static String errors(int from) {
		String[] lines = Phone.printed().substring(from).split("\n");
		StringBuffer errors = new StringBuffer();
		for (int i = 0; i < lines.length; i++) {
			if (lines[i].indexOf("error") >= 0) {
				errors.append(lines[i]).append('\n');
			}
		}
		return errors.toString();
	}

	/** The monsters that play has struck down since the test class began. */
	static int beaten;

	/** Closes texts with 5 and strikes down the monsters of a fight (a short cut) until done holds. */
	static void play(String what, final Phone.Condition done) {
		Phone.waitFor(what, new Phone.Condition() {
			public boolean holds() {
				if (done.holds()) {
					return true;
				}
				if (mode() == 4 || mode() == 5) {
					Phone.press('5');
				} else if (SpriteKing.debugMode == 1 && mode() == 2) {
					for (int i = 0; i < SpriteKing.enemyCount; i++) {
						beaten += SpriteKing.allies[i].hp > 0 ? 1 : 0;
						SpriteKing.allies[i].setLife(0);
					}
				}
				Phone.sleep(200);
				return false;
			}
		}, 120000);
	}

	/** Talks to the villager the hero stands below: his line text, closed with 5, leaves the story on day. */
	static void talk(final int text, int day) throws Exception {
		MapsTest.pressUntil("the villager's line: hero at " + SpriteKing.hero.x + "," + SpriteKing.hero.y, '5', new Phone.Condition() {
			public boolean holds() {
				return mode() == 4;
			}
		}, 4);
		assertEquals(text, ((Integer) Phone.field(game, "keyCode")).intValue());
		assertEquals(day, SpriteKing.dayProgress);
		// 5 closes the line (a day's text may open next).
		MapsTest.pressUntil("the villager's line closes", '5', new Phone.Condition() {
			public boolean holds() {
				return mode() != 4 || MapsTest.field("keyCode") != text;
			}
		}, 4);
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
		InGameTest.playOpening();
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
	public void theDaysRunByPlay() throws Exception {
		game = Phone.start();
		Phone.skipSplash(game);
		Phone.press('5');
		InGameTest.playOpening();
		// Days 0 to 3 by keys: the villager at (18,3), map 4, the cave, the villager again.
		MapsTest.game = game;
		// Below the villager, (18,4): from above the villager's row down first, else left first.
		Actor h = SpriteKing.hero;
		if ((h.y >> 4) - 1 < 4) {
			MapsTest.walk('8', 4 - ((h.y >> 4) - 1));
		}
		MapsTest.walk('4', (h.x >> 4) - 18);
		MapsTest.walk('2', (h.y >> 4) - 1 - 4);
		talk(102, 1);
		MapsTest.walk('8', 2);
		MapsTest.walk('6', 12);
		MapsTest.waitForMap(4);
		MapsTest.popup(200);
		assertEquals(2, SpriteKing.dayProgress);
		MapsTest.walk('4', 25);
		MapsTest.walk('2', 5);
		MapsTest.waitForMap(5);
		MapsTest.popup(41);
		assertEquals(3, SpriteKing.dayProgress);
		MapsTest.walk('2', 1);
		MapsTest.waitForMap(0);
		MapsTest.walk('8', 2);
		MapsTest.walk('6', 13);
		// Day 4 is the first row of dayScript: the day's scene text (31) opens, then the hero is on
		// map 2 at tile (18, 25) and the next row is read.
		talk(46, 4);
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
		// Map 2's way down to map 41 is shut before day 22: going left along row 25 stops at column 11.
		MapsTest.walk('4', 8);
		assertEquals(11 * 16 + 8, SpriteKing.hero.x);
	}
}
