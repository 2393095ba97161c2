import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * In-game job 10: the day-18 monster map (37) opens its scene as the story reaches it; after it, a
 * fight lost on map 41 escapes to the next special-map row's map, and map 41 has its monsters again
 * on that row; its eight fights open the boss area's scene, whose timers lead on to the ending. The
 * tests share one game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SceneTest {
	@AfterClass
	public static void stop() throws Exception {
		Phone.stop();
	}

	static int mode() {
		return StoryTest.mode();
	}

	@Test
	public void a_theDay18MapOpensItsScene() throws Exception {
		SpriteKing game = StoryTest.game = InGameTest.newGameToMap0();
		// Day 18: map 2's way left to map 37 is open. Its fights raise its counter to 5 (a short cut
		// sets 4), and the last one opens the scene on map 66 on the next day.
		StoryTest.toMap2(18, 4);
		MapsTest.walk('2', 13);
		MapsTest.walk('4', 19);
		MapsTest.waitForMap(37);
		((byte[]) Phone.field(SpriteKing.class, "achievementCounters"))[37] = 4;
		MapsTest.walk('4', 11);
		int from = Phone.printed().length();
		StoryTest.play("the day-18 scene", new Phone.Condition() {
			public boolean holds() {
				return SpriteKing.debugMode == 2 && mode() == 4;
			}
		});
		assertEquals(104, ((Integer) Phone.field(game, "keyCode")).intValue());
		assertEquals(37, SpriteKing.stage);
		assertEquals(19, SpriteKing.dayProgress);
		// The scene draws its figure from image slot 11 (placeholder colour) by tile (13, 6).
		StoryTest.play("the scene's figure", new Phone.Condition() {
			public boolean holds() {
				return StoryTest.shows(213, 97 + 12, 0x0080FF);
			}
		});
		// The scene ends on day 20, and that day's row brings the hero back to map 2.
		StoryTest.play("map 2 on day 20", new Phone.Condition() {
			public boolean holds() {
				return SpriteKing.stage == 2 && SpriteKing.debugMode == 0 && mode() == 2;
			}
		});
		assertEquals(20, SpriteKing.dayProgress);
		// The scene waited for its timers: endTime raised counter 37 to 6, and lifeTimer ran out.
		assertEquals(6, ((byte[]) Phone.field(SpriteKing.class, "achievementCounters"))[37]);
		assertTrue("lifeTimer " + SpriteKing.lifeTimer, SpriteKing.lifeTimer <= 0);
		assertEquals("no scene frame prints an error", "", StoryTest.errors(from));
	}

	/** Waits for map stage and closes the texts its arrival shows. */
	static void arrive(int stage) {
		MapsTest.waitForMap(stage);
		Phone.sleep(500);
		MapsTest.closeTexts();
	}

	/** Walks toward tile (col, row) until a monster is met, and waits until the fight is on. */
	static void meet(int col, int row) {
		FightTest.walkTo(col, row);
		FightTest.until("the fight", new Phone.Condition() {
			public boolean holds() {
				return SpriteKing.debugMode == 1 && mode() == 2;
			}
		});
	}

	/** Steps with key until the hero has left map stage, four steps at the most. */
	static void leave(int stage, char key) {
		for (int i = 0; i < 4 && SpriteKing.stage == stage; i++) {
			MapsTest.walk(key, 1);
		}
	}

	@Test
	public void b_aFightLostOnMap41AfterMap37EscapesToMap6() throws Exception {
		SpriteKing game = StoryTest.game;
		// Day 22: up to map 4 and back, so that map 2 loads with its way down to map 41 open (the
		// way keeps three tiles from map 2's monster at (10, 10), which comes to a hero within two).
		SpriteKing.dayProgress = 22;
		MapsTest.walk('4', 2);
		MapsTest.walk('2', 24);
		MapsTest.walk('4', 6);
		leave(2, '2');
		arrive(4);
		MapsTest.walk('8', 1);
		arrive(2);
		MapsTest.walk('8', 1);
		MapsTest.walk('6', 6);
		MapsTest.walk('8', 24);
		MapsTest.walk('4', 6);
		leave(2, '8');
		arrive(41);
		MapsTest.walk('8', 3);
		FightTest.game = game;
		meet(15, 3);
		// The hero falls (a short cut): map 37 was left once, so specialMapTable's row 1 sends him to
		// map 6, and its exit on the right leads back to map 2.
		SpriteKing.hero.setLife(0);
		FightTest.until("the defeat text", new Phone.Condition() {
			public boolean holds() {
				return mode() == 5;
			}
		});
		assertEquals(4, FightTest.num("dialogKind"));
		Phone.key(game, '5', 60000);
		MapsTest.waitForMap(6);
		assertEquals(0, SpriteKing.debugMode);
		FightTest.walkTo(18, 12);
		leave(6, '6');
		// Back down to map 41 on the next special-map row (2): its eight day-22 monsters stand there
		// again, each with the life eventArgs gives that row.
		int from = Phone.printed().length();
		arrive(2);
		MapsTest.walk('6', 9 - SpriteKing.hero.x / 16);
		MapsTest.walk('8', 25 - (SpriteKing.hero.y - 1) / 16);
		leave(2, '8');
		arrive(41);
		assertEquals(2, ((Integer) Phone.field(SpriteKing.class, "magicPower")).intValue());
		assertEquals(8, SpriteKing.enemyCount);
		for (int i = 0; i < 8; i++) {
			assertTrue(SpriteKing.allies[i].hp > 0);
		}
		assertEquals("", StoryTest.errors(from));
	}

	@Test
	public void c_map41sFightsLeadToTheBossAreasSceneAndTheEnding() throws Exception {
		SpriteKing game = StoryTest.game;
		// The eight fights on map 41, each met by walking into a monster and won by a short cut; the
		// last opens the boss area's scene (map 67) on day 23, with the timers that scene 37 left.
		MapsTest.walk('8', 3);
		while (SpriteKing.debugMode == 0) {
			Actor monster = SpriteKing.allies[0];
			meet(monster.x >> 4, (monster.y - 1) >> 4);
			StoryTest.play("the fight won", new Phone.Condition() {
				public boolean holds() {
					return SpriteKing.debugMode == 0 && mode() == 2 || SpriteKing.debugMode == 2 && mode() == 4;
				}
			});
		}
		assertEquals(121, FightTest.num("keyCode"));
		assertEquals(41, SpriteKing.stage);
		assertEquals(23, SpriteKing.dayProgress);
		int from = Phone.printed().length();
		// The scene draws its figure from image slot 13 (placeholder colour) at tile (11, 7).
		StoryTest.play("the scene's figure", new Phone.Condition() {
			public boolean holds() {
				return StoryTest.shows(11 * 16 + 8, 7 * 16 + 12, 0xA0FFA0);
			}
		});
		// The scene waits for its timer after its second text (day 24) and ends on day 25, and no
		// scene frame prints an error.
		StoryTest.play("the scene's end", new Phone.Condition() {
			public boolean holds() {
				return SpriteKing.dayProgress == 25;
			}
		});
		assertEquals("", StoryTest.errors(from));
		// Back on map 41, the map's last events start the boss timer.
		StoryTest.play("map 41's last event", new Phone.Condition() {
			public boolean holds() {
				return SpriteKing.stage == 41 && mode() == 4 && SpriteKing.bossScore > 0;
			}
		});
		assertEquals(25, SpriteKing.dayProgress);
		assertEquals(174, FightTest.num("keyCode"));
		StoryTest.play("the ending", new Phone.Condition() {
			public boolean holds() {
				return mode() == 11;
			}
		});
		assertEquals(27, SpriteKing.dayProgress);
		assertEquals(176, FightTest.num("keyCode"));
		Phone.press('5');
		Phone.waitFor("the score text", new Phone.Condition() {
			public boolean holds() {
				return mode() == 9;
			}
		}, 10000);
		assertEquals(0, SpriteKing.dayProgress);
		// The score is the count of the monsters beaten in the fights won since the new game.
		String score = java.util.Arrays.deepToString((String[][]) Phone.field(MenuRenderer.class, "pages"));
		assertEquals(score, "" + StoryTest.beaten, score.replaceAll(".*积分：(\\d+).*", "$1"));
		// The right soft key leads to the main menu, and a new game (confirmed with the left soft
		// key) starts on special-map row 0 again, as the first one did.
		Phone.press(Phone.SOFT_RIGHT);
		Phone.waitForMainMenu(game);
		Phone.press('6');
		assertEquals("the cursor is on 开始游戏", 1, MainMenuScreen.visibleMenu[SettingsStore.speedLevel]);
		Phone.press('5');
		Phone.sleep(500);
		Phone.press(Phone.SOFT_LEFT);
		InGameTest.playOpening();
		assertEquals(0, SpriteKing.stage);
		assertEquals(0, ((Integer) Phone.field(SpriteKing.class, "magicPower")).intValue());
	}
}
