import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;

/** In-game job 10: the day-18 monster map (37) opens its scene (map 66) as the story reaches it. */
public class SceneTest {
	@After
	public void stop() throws Exception {
		Phone.stop();
	}

	static int mode() {
		return StoryTest.mode();
	}

	@Test
	public void theDay18MapOpensItsScene() throws Exception {
		SpriteKing game = StoryTest.game = InGameTest.newGameToMap0();
		// Day 18: map 2's way left to map 37 is open. Its fights raise its counter to 5 (a short cut
		// sets 4), and the last one opens the scene on map 66 on the next day.
		StoryTest.toMap2(18, 4);
		MapsTest.walk('2', 13);
		MapsTest.walk('4', 19);
		MapsTest.waitForMap(37);
		((byte[]) Phone.field(SpriteKing.class, "achievementCounters"))[37] = 4;
		MapsTest.walk('4', 11);
		StoryTest.play("the day-18 scene", new Phone.Condition() {
			public boolean holds() {
				return SpriteKing.debugMode == 2 && mode() == 4;
			}
		});
		assertEquals(104, ((Integer) Phone.field(game, "keyCode")).intValue());
		assertEquals(37, SpriteKing.stage);
		assertEquals(19, SpriteKing.dayProgress);
		// The scene ends on day 20, and that day's row brings the hero back to map 2.
		StoryTest.play("map 2 on day 20", new Phone.Condition() {
			public boolean holds() {
				return SpriteKing.stage == 2 && SpriteKing.debugMode == 0 && mode() == 2;
			}
		});
		assertEquals(20, SpriteKing.dayProgress);
	}
}
