import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Arrays;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Fights on map 0 of a new game, played with keys: monster A at (20, 9) is beaten, then monster
 * B at (8, 10) is met for the skill and potion keys and beats the hero. The tests share one game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FightTest {
	static SpriteKing game;

	static Object field(String name) {
		try {
			return Phone.field(game, name);
		} catch (Exception e) {
			throw new IllegalStateException(e.toString());
		}
	}

	static int num(String name) {
		Object v = field(name);
		return v instanceof Byte ? ((Byte) v).intValue() : ((Integer) v).intValue();
	}

	static void until(String what, Phone.Condition c) {
		Phone.waitFor(what, c, 60000);
	}

	/** Walks to tile (col, row), first across then down, one key at a time, until there or a fight is met. */
	static void walkTo(int col, int row) {
		Actor h = SpriteKing.hero;
		long end = System.currentTimeMillis() + 60000;
		while (h.pendingAction == -1 && (h.x >> 4 != col || (h.y >> 4) - 1 != row)) {
			assertTrue("walking to " + col + "," + row + ": hero at " + h.x + "," + h.y + " screen " + num("screenState") + " debugMode "
					+ SpriteKing.debugMode + " stage " + SpriteKing.stage, System.currentTimeMillis() < end);
			if (h.moveState == 0) {
				key(h.x >> 4 > col ? '4' : h.x >> 4 < col ? '6' : (h.y >> 4) - 1 < row ? '8' : '2');
			}
			Phone.sleep(60);
		}
	}

	static void key(char k) {
		Phone.display().keyPressed(k);
		Phone.display().keyReleased(k);
		Phone.sleep(40);
	}

	static void take(char k) {
		Phone.key(game, k, 60000);
	}

	/** Waits for the fight to be on (fight map 20 loaded, its countdown over). */
	static void fightStarts(int monsters) {
		until("the fight starts", new Phone.Condition() {
			public boolean holds() {
				return SpriteKing.debugMode == 1 && num("screenState") == 2;
			}
		});
		assertEquals(20, num("fightMapIndex"));
		// Encounter rows 0 and 1 hold one pair each (stats record 0, two or three monsters).
		assertEquals(monsters, SpriteKing.enemyCount);
		assertEquals(monsters, SpriteKing.autoFight);
		// The two skill icons sit at the screen's bottom left corner.
		assertEquals(286, num("firstIconY"));
		assertEquals(296, num("secondIconY"));
	}

	@Test
	public void a_winningGivesRewardsAndTheMonsterStaysGone() {
		game = InGameTest.newGameToMap0();
		walkTo(20, 8);
		fightStarts(2);
		final Actor hero = SpriteKing.hero;
		assertEquals(6, SpriteKing.allies[0].hp);
		int from = Phone.printed().length();
		boolean burst = false;
		// The hero turns to a monster once it stands next to him (its tile blocks the step) and strikes.
		while (num("screenState") == 2) {
			Actor m = SpriteKing.allies[SpriteKing.allies[0].mode == 4 ? 1 : 0];
			// A beaten monster is drawn as its burst (placeholder colour) until the burst is over.
			for (int i = 0; i < 2; i++) {
				Actor f = SpriteKing.allies[i];
				burst |= f.mode == 4 && f.visible && StoryTest.shows(f.x, f.getTop() + (f.height >> 1), 0x20E0C0);
			}
			int dx = m.x - hero.x, dy = m.y - hero.y;
			if (m.mode != 4 && Math.abs(dx) + Math.abs(dy) == 16 && hero.moveState == 0) {
				int dir = dirTo(m);
				key(hero.direction != dir ? "4286".charAt(dir) : '5');
			} else if (Math.abs(dx) == 16 && Math.abs(dy) == 16 && m.moveState == 0) {
				key(dy < 0 ? '2' : '8'); // a diagonal neighbour strikes too: step beside it
			}
			Phone.sleep(30);
		}
		assertEquals("hero " + hero.hp + ", screen " + num("screenState"), 0, SpriteKing.allies[0].hp);
		assertEquals(0, SpriteKing.allies[1].hp);
		assertEquals(0, SpriteKing.autoFight);
		assertTrue("the burst showed", burst);
		assertEquals("", StoryTest.errors(from));
		assertTrue("the hero was struck: " + hero.hp, hero.hp < hero.maxHp);
		until("the victory text", new Phone.Condition() {
			public boolean holds() {
				return num("screenState") == 5;
			}
		});
		assertEquals(0, num("dialogKind"));
		int exp = num("bonusScore"), gold = num("bonusAccum");
		assertEquals(6, exp); // record 0's power, twice
		assertEquals(4, gold); // encounter row 0
		while (SpriteKing.debugMode != 0) {
			Phone.press('5');
			Phone.sleep(300);
		}
		until("map 0 again", new Phone.Condition() {
			public boolean holds() {
				return num("screenState") == 2;
			}
		});
		assertEquals(0, SpriteKing.stage);
		assertEquals(gold, num("gold"));
		assertEquals(exp, num("experience"));
		// Only monster B is left on the map.
		assertEquals(1, SpriteKing.enemyCount);
		assertEquals(8 * 16 + 8, SpriteKing.allies[0].x);
	}

	@Test
	public void b_skillKeysAndPotion() {
		final Actor hero = SpriteKing.hero;
		walkTo(hero.x >> 4, 10);
		walkTo(9, 10);
		fightStarts(3);
		int[] counts = (int[]) field("achievementCounts");
		counts[3] = 1; // two skills, as treasures of kinds 3 and 4 give them
		counts[4] = 1;
		counts[2] = 1; // one potion, as the potion seller sells it

		assertEquals(0, num("bonusIndex"));
		take('*');
		assertEquals(1, num("bonusIndex"));
		take('*');
		assertEquals(0, num("bonusIndex"));

		// Life full: 9 keeps the potion. Life down: 9 drinks it and life is full again.
		hero.setLife(hero.maxHp);
		take('9');
		assertEquals(1, counts[2]);
		hero.setLife(3);
		until("the potion is drunk", new Phone.Condition() {
			public boolean holds() {
				Phone.press('9');
				return hero.hp == hero.maxHp;
			}
		});
		assertEquals(0, counts[2]);

		// The charge fills in the fight; 5 then casts skill 0 (the alarm) and empties the charge.
		assertFalse((Boolean) field("alarmActive"));
		until("the charge is full", new Phone.Condition() {
			public boolean holds() {
				return num("comboCount") >= 8000;
			}
		});
		cast(0);
		until("the skill works", new Phone.Condition() {
			public boolean holds() {
				return ((Boolean) field("alarmActive")).booleanValue();
			}
		});
		// The cast's timer is its own: the special-map row (magicPower) stays as it was.
		assertEquals(0, num("magicPower"));

		// Skill 1 (炼魔火狱): its four fires start at the hero and strike a monster beside him.
		until("the alarm is over", new Phone.Condition() {
			public boolean holds() {
				return !((Boolean) field("alarmActive")).booleanValue();
			}
		});
		take('*');
		assertEquals(1, num("bonusIndex"));
		for (int i = 0; i < 3; i++) {
			SpriteKing.allies[i].setLife(60); // the monsters last the fight
		}
		until("the charge is full and a monster stands beside the hero", new Phone.Condition() {
			public boolean holds() {
				hero.setLife(hero.maxHp);
				return num("comboCount") >= 8000 && beside() != null;
			}
		});
		final Actor m = beside();
		int from = Phone.printed().length();
		cast(1);
		until("the fires burn out", new Phone.Condition() {
			public boolean holds() {
				return num("screenState") == 2 && SpriteSystem.state[hero.slots[0]] == 2 && SpriteSystem.state[hero.slots[3]] == 2;
			}
		});
		assertTrue("life " + m.hp, m.hp < 60);

		// Skill 3: each falling light is drawn whole (50 px wide), also after a fading one.
		counts[6] = 1;
		take('*');
		assertEquals(3, num("bonusIndex"));
		until("the charge is full", new Phone.Condition() {
			public boolean holds() {
				hero.setLife(hero.maxHp);
				return num("comboCount") >= 8000;
			}
		});
		cast(3);
		final int[] checked = {0};
		until("lights after fading ones are checked", new Phone.Condition() {
			public boolean holds() {
				checked[0] += lightsWhole() ? 1 : 0;
				return checked[0] >= 5;
			}
		});
		take('*');
		assertEquals(0, num("bonusIndex"));
		assertEquals("", StoryTest.errors(from));
	}

	/**
	 * Paints skill 3's lights as the game does into an image and checks a point of each falling one
	 * 20 px right of its centre; true when one came after a fading light (a sample taken while the
	 * game moved them is skipped).
	 */
	static boolean lightsWhole() {
		int[][] s = SpriteKing.spawnState;
		boolean[] on = SpriteKing.spawnActive;
		String before = Arrays.deepToString(s) + Arrays.toString(on);
		Image image = Image.createImage(240, 320);
		try {
			Method paint = SpriteKing.class.getDeclaredMethod("paintSpawns", new Class[] {Graphics.class});
			paint.setAccessible(true);
			paint.invoke(game, new Object[] {image.getGraphics()});
		} catch (Exception e) {
			throw new IllegalStateException(e.toString());
		}
		if (!before.equals(Arrays.deepToString(s) + Arrays.toString(on))) {
			return false;
		}
		boolean fading = false, afterFading = false;
		int[] rgb = new int[1];
		for (int i = 0; i < 25; i++) {
			int x = (s[i][0] >> 16) + 20, y = (s[i][1] >> 16) - 24;
			if (!on[i]) {
				fading |= s[i][3] > 0;
			} else if (x >= 0 && x < 240 && y >= 0 && y < 320) {
				image.getRGB(rgb, 0, 1, x, y, 1, 1);
				assertEquals("light " + i + " at " + x + "," + y, 0xC04040, rgb[0] & 0xffffff);
				afterFading |= fading;
			}
		}
		return afterFading;
	}

	/** The direction from the hero toward role m on his row or column (0 left, 1 up, 2 down, 3 right). */
	static int dirTo(Actor m) {
		int dx = m.x - SpriteKing.hero.x, dy = m.y - SpriteKing.hero.y;
		return dx < 0 ? 0 : dx > 0 ? 3 : dy < 0 ? 1 : 2;
	}

	/** Presses 5 until skill is cast, which uses up the charge. */
	static void cast(final int skill) {
		until("skill " + skill + " is cast", new Phone.Condition() {
			public boolean holds() {
				Phone.press('5');
				return num("comboCount") < 8000 && num("castMagic") == skill;
			}
		});
	}

	/** A standing monster on a tile next to the hero's, but not the one he faces (5 strikes that one), or null. */
	static Actor beside() {
		Actor h = SpriteKing.hero;
		for (int i = 0; i < SpriteKing.enemyCount; i++) {
			Actor m = SpriteKing.allies[i];
			if (m.mode != 4 && Math.abs(m.x - h.x) + Math.abs(m.y - h.y) == 16 && h.direction != dirTo(m)) {
				return m;
			}
		}
		return null;
	}

	@Test
	public void c_aLostFightEndsAndTheHeroCanWalkAwayBeforeTheNext() {
		final Actor hero = SpriteKing.hero;
		hero.setLife(1);
		until("the hero falls", new Phone.Condition() {
			public boolean holds() {
				return hero.mode == 4;
			}
		});
		until("the defeat text", new Phone.Condition() {
			public boolean holds() {
				return num("screenState") == 5;
			}
		});
		assertEquals(4, num("dialogKind"));
		int gold = num("gold");
		// 5 closes the defeat text (fight stage 4): the hero is back on the map he fought on, at the
		// place he met monster B, with the 1 life hero.reset leaves a fallen hero.
		take('5');
		assertEquals(0, SpriteKing.debugMode);
		assertEquals(1, hero.hp);
		until("map 0 is loaded", new Phone.Condition() {
			public boolean holds() {
				return num("screenState") != 1;
			}
		});
		// Monster B was not beaten and stands next to the hero, but a meeting needs a step of the
		// hero's: he stays on the map, walks away, and walking into B again starts a fight.
		Phone.sleep(1500);
		assertEquals(2, num("screenState"));
		assertEquals(0, SpriteKing.debugMode);
		assertEquals(0, SpriteKing.stage);
		assertEquals(1, hero.hp);
		assertEquals(gold, num("gold"));
		assertEquals("monster B was not beaten", 1, SpriteKing.enemyCount);
		Actor b = SpriteKing.allies[0];
		assertEquals("the hero stands on the tile right of B", 1, (hero.x >> 4) - (b.x >> 4));
		MapsTest.walk('6', 1);
		Phone.sleep(1000);
		assertEquals(2, num("screenState"));
		assertEquals(2, (hero.x >> 4) - (b.x >> 4));
		MapsTest.walk('4', 1);
		until("the next fight", new Phone.Condition() {
			public boolean holds() {
				return SpriteKing.debugMode == 1;
			}
		});
	}
}
