import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Talking and trading on the first map of a new game (map 0): the villager at (18,3) moves the story
 * on, the upgrade smith at (14,3) and the potion seller at (10,3) sell for gold, and the quest giver on
 * map 4 takes the cave's item. The tests share one game; the hero walks on from where the previous
 * test left it.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TalkTradeTest {
	static SpriteKing game;

	static int text() {
		try {
			return ((Integer) Phone.field(game, "keyCode")).intValue();
		} catch (Exception e) {
			throw new IllegalStateException(e.toString());
		}
	}

	/** Presses a key and waits until the game shows the given screen mode. */
	static void press(char key, final int mode) {
		Phone.press(key);
		Phone.waitFor("screen mode " + mode, new Phone.Condition() {
			public boolean holds() {
				return InGameTest.mode() == mode;
			}
		}, 5000);
	}

	/**
	 * Walks n tiles with one direction key, waiting for each step to end on the next tile. A press
	 * the busy phone handled together with its release moves nothing; it is pressed again.
	 */
	static void walk(char key, int n, int dx, int dy) {
		for (int i = 0; i < n; i++) {
			Actor hero = SpriteKing.hero;
			int x = hero.x + dx, y = hero.y + dy;
			long end = System.currentTimeMillis() + 10000;
			while (hero.x != x || hero.y != y) {
				if (hero.x == x - dx && hero.y == y - dy && moveState(hero) == 0) {
					Phone.press(key);
				}
				Phone.sleep(300);
				if (System.currentTimeMillis() > end) {
					throw new AssertionError("no step to " + x + "," + y + " at " + hero.x + " ms " + moveState(hero) + " mode " + InGameTest.mode() + " tx " + hero.targetX + " dm " + SpriteKing.debugMode + " stage " + SpriteKing.stage);
				}
			}
			Phone.sleep(100);
		}
	}

	static int moveState(Actor hero) {
		try {
			return ((Integer) Phone.field(hero, "moveState")).intValue();
		} catch (Exception e) {
			throw new IllegalStateException(e.toString());
		}
	}

	static void newGameOnMap0() {
		if (game == null) {
			game = InGameTest.newGameToMap0();
		}
	}

	@Test
	public void a_talkToTheVillagerShowsItsTextAndMovesTheStoryOn() {
		newGameOnMap0();
		// From (27,2) to (18,4), just below the villager.
		walk('8', 2, 0, 16);
		walk('4', 9, -16, 0);
		assertEquals(288, SpriteKing.hero.x);
		assertEquals(80, SpriteKing.hero.y);
		assertEquals(0, SpriteKing.dayProgress);

		// Step 0 is the marked entry: text 102, which also becomes the quest text, and step 1 follows.
		press('5', 4);
		assertEquals(102, text());
		assertEquals(1, SpriteKing.dayProgress);
		press('8', 2);

		// From step 1 on the villager says 207, and the story stays where it is.
		press('5', 4);
		assertEquals(207, text());
		press('5', 2);
		assertEquals(1, SpriteKing.dayProgress);

		// # shows the quest text again.
		press('#', 4);
		assertEquals(102, text());
		press('5', 2);
	}

	@Test
	public void b_tradeBuysAnUpgradeAndPotionsForGold() {
		newGameOnMap0();
		// The smith at (14,3): level 1 costs 100 gold, so 99 is refused and nothing changes.
		walk('4', 4, -16, 0);
		assertEquals(224, SpriteKing.hero.x);
		assertEquals(1, SpriteKing.achievementCounts[0]);
		game.gold = 99;
		press('5', 7);
		assertEquals(92, text());
		press('1', 4);
		assertEquals(97, text());
		assertEquals(99, game.gold);
		assertEquals(1, SpriteKing.achievementCounts[0]);
		press('5', 2);

		game.gold = 150;
		press('5', 7);
		press('1', 4);
		assertEquals(98, text());
		assertEquals(50, game.gold);
		assertEquals(2, SpriteKing.achievementCounts[0]);
		// Closing the message goes back to the smith, now asking 200; 8 leaves.
		press('5', 7);
		press('8', 2);

		// The potion seller at (10,3): 80 gold a potion, at most 5 held.
		walk('4', 4, -16, 0);
		assertEquals(0, SpriteKing.achievementCounts[2]);
		press('5', 6);
		assertEquals(93, text());
		press('1', 4);
		assertEquals(99, text());
		assertEquals(50, game.gold);
		assertEquals(0, SpriteKing.achievementCounts[2]);
		press('5', 2);

		game.gold = 500;
		press('5', 6);
		for (int i = 1; i <= 5; i++) {
			press('1', 4);
			assertEquals(94, text());
			assertEquals(500 - 80 * i, game.gold);
			assertEquals(i, SpriteKing.achievementCounts[2]);
			press('5', 6);
		}
		press('1', 4);
		assertEquals(99, text());
		assertEquals(100, game.gold);
		assertEquals(5, SpriteKing.achievementCounts[2]);
		press('5', 2);
	}

	@Test
	public void c_theQuestGiverTakesTheCaveItemAndGivesItsReward() {
		newGameOnMap0();
		// From below the potion seller (10,4) up through the door (5,1) to the cave, below its door.
		MapsTest.game = game;
		MapsTest.walk('4', 5);
		MapsTest.walk('2', 3);
		MapsTest.waitForMap(5);
		// Down and left onto the treasure at (3,7): item 154 (text 82).
		MapsTest.walk('8', 5);
		MapsTest.walk('4', 3);
		MapsTest.popup(82);
		assertTrue(game.indexOfKey(154) != -1);
		// Back out, east to map 4 and below the quest giver at (4,3): he takes the item (101) and the
		// reward, achievement 1, is owned.
		MapsTest.walk('6', 3);
		MapsTest.walk('2', 6);
		MapsTest.waitForMap(0);
		MapsTest.walk('8', 4);
		MapsTest.walk('6', 25);
		MapsTest.waitForMap(4);
		MapsTest.walk('6', 4);
		MapsTest.walk('2', 2);
		assertEquals(0, SpriteKing.achievementCounts[1]);
		press('5', 4);
		assertEquals(101, text());
		assertEquals(-1, game.indexOfKey(154));
		assertEquals(1, SpriteKing.achievementCounts[1]);
		press('5', 2);
	}
}
