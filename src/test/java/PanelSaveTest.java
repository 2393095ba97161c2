import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/**
 * In-game jobs 7 and 11 played from a new game: the status panel (0, 1/3, 2/8, 5) and 继续游戏
 * after a restart of the MIDlet.
 */
public class PanelSaveTest {
	static SpriteKing game;

	@After
	public void stop() throws Exception {
		Phone.stop();
	}

	static int mode() {
		return ((Byte) get(SpriteKing.class, "screenState")).intValue();
	}

	static Object get(Object owner, String name) {
		try {
			return Phone.field(owner, name);
		} catch (Exception e) {
			throw new IllegalStateException(e.toString());
		}
	}

	static int num(String name) {
		return ((Integer) get(game, name)).intValue();
	}

	static void waitMode(final int mode) {
		Phone.waitFor("screen mode " + mode, new Phone.Condition() {
			public boolean holds() {
				return mode() == mode;
			}
		}, 10000);
	}

	/** Boots the phone, starts a new game and closes the opening texts until map 0 is on. */
	static void newGameToMap0() {
		game = Phone.start();
		Phone.skipSplash(game);
		Phone.press('5');
		InGameTest.playOpening();
	}

	/** Presses a key once the game takes keys again, and waits until the game has handled it. */
	static void key(char key) {
		Phone.key(game, key, 5000);
		Phone.sleep(100);
	}

	@Test
	public void statusPanelOpensSwitchesTabsMovesAndCloses() throws Exception {
		newGameToMap0();
		game.gold = 130;
		SpriteKing.achievementCounts[2] = 3;
		SpriteKing.hero.hp = SpriteKing.hero.maxHp - 1;
		key('0');
		waitMode(3);
		// Tab 0: level 1, then life and attack as they are now.
		String[] values = (String[]) get(game, "leftTexts");
		assertEquals("1", values[0]);
		assertEquals("" + SpriteKing.hero.hp, values[2]);
		assertEquals("/" + SpriteKing.hero.maxHp, ((String[]) get(game, "itemNames"))[2]);
		assertEquals("" + SpriteKing.hero.attack, values[3]);
		// 3 steps through the six tabs and back to 0; 1 steps back and wraps to the last.
		for (int tab = 1; tab <= 6; tab++) {
			key('3');
			assertEquals(tab % 6, num("equipSlot"));
		}
		key('1');
		assertEquals(5, num("equipSlot"));
		key('1');
		key('1');
		key('1');
		key('1');
		assertEquals(1, num("equipSlot"));
		// Items: 8 moves the cursor down; past the last visible row the list scrolls.
		key('8');
		key('8');
		assertEquals(2, num("selectedIndex"));
		int visible = num("visibleCount");
		for (int i = 2; i < visible; i++) {
			key('8');
		}
		assertEquals(1, num("listTop"));
		// Past the last entry the cursor stays on it, and the list scrolls no further.
		key('8');
		key('8');
		assertEquals(num("listSize") - 1, num("selectedIndex"));
		assertEquals(1, num("listTop"));
		key('2');
		assertEquals(visible - 1, num("selectedIndex"));
		while (num("selectedIndex") != 2) {
			key('2');
		}
		// 5 opens the potions' details (3 held) and closes them again.
		key('5');
		assertTrue(((Boolean) get(game, "readingText")).booleanValue());
		key('5');
		assertTrue(!((Boolean) get(game, "readingText")).booleanValue());
		key('0');
		waitMode(2);
		assertEquals(130, game.gold);
	}

	/** Sets the statics a restarted MIDlet reads back to what a new VM has. */
	static void freshStatics() throws Exception {
		String[] names = {"screenState", "lastState", "nextMenuType"};
		for (int i = 0; i < names.length; i++) {
			set(names[i], new Byte((byte) 0));
		}
		SpriteKing.hero = null;
		SpriteKing.stage = 0;
		SpriteKing.dayProgress = 0;
		SpriteKing.debugMode = 0;
		set("dayIndex", new Integer(0));
	}

	static void set(String name, Object value) throws Exception {
		java.lang.reflect.Field f = SpriteKing.class.getDeclaredField(name);
		f.setAccessible(true);
		f.set(null, value);
	}

	@Test
	public void continueAfterARestartRestoresTheSavedGame() throws Exception {
		newGameToMap0();
		game.gold = 230;
		SpriteKing.achievementCounts[2] = 2;
		SpriteKing.achievementCounts[1] = 1;
		SpriteKing.hero.hp = SpriteKing.hero.maxHp - 3;
		int hp = SpriteKing.hero.hp;
		java.lang.reflect.Field quest = SpriteKing.class.getDeclaredField("dialogIndex");
		quest.setAccessible(true);
		quest.setInt(game, 102);
		// Down 4 to (27, 6), right 2 to the gap, and once more off the edge: map 4 loads and saves.
		MapsTest.walk('8', 4);
		MapsTest.walk('6', 3);
		Phone.waitFor("map 4", new Phone.Condition() {
			public boolean holds() {
				return SpriteKing.stage == 4 && mode() == 2;
			}
		}, 20000);
		int x = SpriteKing.hero.x, y = SpriteKing.hero.y;

		Phone.stop();
		freshStatics();
		game = Phone.start();
		Phone.skipSplash(game);
		assertEquals("继续游戏", Phone.item(0));
		Phone.press('5');
		Phone.waitFor("the saved map", new Phone.Condition() {
			public boolean holds() {
				return game.currentScreen == game && mode() == 2 && SpriteKing.hero != null;
			}
		}, 30000);
		assertEquals(4, SpriteKing.stage);
		assertEquals(x, SpriteKing.hero.x);
		assertEquals(y, SpriteKing.hero.y);
		assertEquals(hp, SpriteKing.hero.hp);
		assertEquals(230, game.gold);
		assertEquals(2, SpriteKing.achievementCounts[2]);
		assertEquals(1, SpriteKing.achievementCounts[1]);
		assertEquals(1, SpriteKing.achievementCounts[0]);
		assertEquals(102, quest.getInt(game));
	}
}
