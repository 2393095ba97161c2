import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Map jobs played from a new game (one game shared by the tests, in name order): a treasure
 * gives its item once, # shows the quest text again, exits and the cave door change the map and
 * place the hero at the matching entry, and a map's name tip shows.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MapsTest {
	static SpriteKing game;

	static int mode() {
		return InGameTest.mode();
	}

	static int field(String name) {
		try {
			return ((Integer) Phone.field(game, name)).intValue();
		} catch (Exception e) {
			throw new IllegalStateException(e.toString());
		}
	}

	/** A new game on map 0: the intro, then the opening texts closed with 5 (slow on a busy machine). */
	static void newGameToMap0() {
		if (game == null) {
			game = InGameTest.newGameToMap0();
		}
	}

	/** Presses key until done holds, again when the game lost a press: tries presses at the most, 1.5 s each. */
	static void pressUntil(String what, char key, Phone.Condition done, int tries) {
		for (int i = 0; !done.holds(); i++) {
			assertTrue(what, i < tries);
			Phone.press(key);
			long end = System.currentTimeMillis() + 1500;
			while (!done.holds() && System.currentTimeMillis() < end) {
				Phone.sleep(10);
			}
		}
	}

	/** Closes with 5 the texts that are open (a map's tip or story line). */
	static void closeTexts() {
		pressUntil("the text closes", '5', new Phone.Condition() {
			public boolean holds() {
				return mode() != 4;
			}
		}, 20);
	}

	/**
	 * One step per press: presses key (again if the press was lost) until the hero has moved; a
	 * map that is loading is waited for, and a text that is open or opens before the hero moves is
	 * closed first.
	 */
	static void walk(char key, int steps) {
		for (int i = 0; i < steps; i++) {
			final Actor hero = SpriteKing.hero;
			while (mode() == 1) {
				Phone.sleep(10);
			}
			closeTexts();
			final int x = hero.x, y = hero.y, stage = SpriteKing.stage;
			for (int tries = 0; tries < 4; tries++) {
				Phone.display().keyPressed(key);
				Phone.display().keyReleased(key);
				long end = System.currentTimeMillis() + 1500;
				while (System.currentTimeMillis() < end && hero.x == x && hero.y == y && SpriteKing.stage == stage && mode() == 2) {
					Phone.sleep(10);
				}
				if (hero.x == x && hero.y == y && SpriteKing.stage == stage && mode() == 4) {
					closeTexts();
				} else if (hero.x != x || hero.y != y || SpriteKing.stage != stage || mode() != 2) {
					break;
				}
			}
			while (mode() == 2 && !hero.isAtTarget()) {
				Phone.sleep(10);
			}
			Phone.sleep(100);
		}
	}

	/** Waits for map `stage` to be on screen (a load runs through mode 1). */
	static void waitForMap(final int stage) {
		Phone.waitFor("map " + stage, new Phone.Condition() {
			public boolean holds() {
				return SpriteKing.stage == stage && mode() != 1 && SpriteKing.mapCols > 0;
			}
		}, 20000);
		Phone.sleep(300);
	}

	/** Waits for a popup, checks its text id and closes it with 5. */
	static void popup(final int text) {
		Phone.waitFor("text " + text, new Phone.Condition() {
			public boolean holds() {
				return mode() == 4;
			}
		}, 5000);
		assertEquals(text, field("keyCode"));
		Phone.press('5');
		Phone.waitFor("the text closes", new Phone.Condition() {
			public boolean holds() {
				return mode() == 2;
			}
		}, 5000);
	}

	@Test
	public void a_treasureGivesItsGoldOnce() {
		newGameToMap0();
		// Left 3 to (24, 2), down 8 onto the treasure at (24, 10): 10 gold.
		walk('4', 3);
		walk('8', 8);
		assertEquals(176, SpriteKing.hero.y);
		popup(198);
		assertEquals(10, game.gold);
		// Off it and back on: nothing more.
		walk('8', 1);
		walk('2', 1);
		Phone.sleep(1500);
		assertEquals(2, mode());
		assertEquals(10, game.gold);
	}

	@Test
	public void b_hashShowsTheQuestTextAgain() {
		newGameToMap0();
		// The opening scene's last text is the current quest text.
		assertEquals(38, field("dialogIndex"));
		Phone.press('#');
		popup(38);
	}

	@Test
	public void c_exitsAndTheCaveDoorLeadToTheMatchingEntry() {
		newGameToMap0();
		Actor hero = SpriteKing.hero;
		// To the east gap (29, 6) and off the edge: map 4, on its west gap (0, 6), a tile centre.
		walk('2', hero.y / 16 - 7);
		walk('6', 29 - hero.x / 16);
		assertEquals(112, hero.y);
		walk('6', 1);
		waitForMap(4);
		assertEquals(8, hero.x);
		assertEquals(112, hero.y);
		walk('6', 1);
		assertEquals(24, hero.x);
		// Back west: map 0 at (29, 6).
		walk('4', 2);
		waitForMap(0);
		assertEquals(472, hero.x);
		assertEquals(112, hero.y);
		// Left 24 to (5, 6), up 4 to (5, 2), up onto the door (5, 1): the cave, below its door (6, 1).
		walk('4', 24);
		walk('2', 4);
		assertEquals(88, hero.x);
		walk('2', 1);
		waitForMap(5);
		assertEquals(104, hero.x);
		assertEquals(2, (hero.y - 1) / 16);
		// Up onto the cave's door: map 0 again, below its door.
		walk('2', 1);
		waitForMap(0);
		assertEquals(88, hero.x);
		assertEquals(2, (hero.y - 1) / 16);
	}

	@Test
	public void d_theMapNameTipShows() {
		newGameToMap0();
		Actor hero = SpriteKing.hero;
		// From the cave door to the east exit, then down to map 4's south gap (9, 13).
		walk('8', 4);
		walk('6', 24);
		walk('6', 1);
		waitForMap(4);
		walk('6', 9);
		// Down to the gap and off the bottom edge (the cave door left the hero 8 px above the
		// tile foot, so this may take one step more).
		for (int i = 0; i < 9 && SpriteKing.stage == 4; i++) {
			walk('8', 1);
		}
		waitForMap(2);
		assertEquals(152, hero.x);
		// First arrival in map 2: its story line, which raises the map's counter.
		popup(139);
		// Back to map 4 and down again: now map 2 shows its name (text 61).
		walk('2', 1);
		waitForMap(4);
		assertEquals(152, hero.x);
		walk('8', 1);
		waitForMap(2);
		popup(61);
	}
}
