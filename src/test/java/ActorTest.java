import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/**
 * Roles driven the way SpriteKing.tick drives them: a one-row map of 16-pixel tiles whose tile 5
 * is blocked (tileBits as loadMap fills it), the hero in SpriteKing.hero, the fight's monsters in
 * allies / enemyCount, and every frame clears updated and calls advance(dt, mapData).
 */
public class ActorTest {
	private static final int DT = 33;
	private Actor hero;

	@Before
	public void setUp() {
		SpriteKing.tileSize = 16;
		SpriteKing.mapCols = 6;
		SpriteKing.mapRows = 1;
		SpriteKing.mapData = new byte[] {0, 0, 0, 5, 0, 0};
		SpriteKing.tileBits = new byte[256];
		SpriteKing.tileBits[5] = 1;
		SpriteKing.allies = new Actor[8];
		SpriteKing.enemyCount = 0;
		SpriteKing.debugMode = 0;
		SpriteKing.autoFight = 0;
		SpriteKing.playerShielded = false;
		hero = new Actor(0, 0, null);
		SpriteKing.hero = hero;
		hero.init(-1, 0, 0, 0);
	}

	/** A monster at tile col of the fight, as createMonster and setStats build it. */
	private Actor monster(int col, int hp, int attack, int speed, int cooldownMs, int reach) {
		Actor m = new Actor(1, 0, null);
		m.init(SpriteKing.enemyCount, 0, col, 0);
		m.setStats((byte) 1, (byte) 1, hp, (byte) 1, 0, (byte) attack, (byte) 0, (byte) speed, cooldownMs,
				reach, (byte) 0, (byte) 1, (byte) 0, (byte) 0, (byte) 0, (byte) 0);
		SpriteKing.allies[SpriteKing.enemyCount++] = m;
		SpriteKing.debugMode = 1;
		SpriteKing.autoFight = SpriteKing.enemyCount;
		return m;
	}

	/** ms of play, one tick's worth of advance calls per frame. */
	private void play(int ms) {
		for (int t = 0; t < ms; t += DT) {
			for (int i = 0; i < SpriteKing.enemyCount; i++) {
				SpriteKing.allies[i].updated = false;
			}
			hero.updated = false;
			hero.advance(DT, SpriteKing.mapData);
			for (int i = 0; i < SpriteKing.enemyCount; i++) {
				SpriteKing.allies[i].advance(DT, SpriteKing.mapData);
			}
		}
	}

	@Test
	public void heroWalksRightAndStopsBeforeBlockedTile() {
		hero.handleKey(1); // right
		play(150);
		assertTrue("the hero set off", hero.x > 8 && hero.x < 24);
		assertEquals("walking", 1, hero.mode);
		play(2000);
		assertEquals("stands on tile 2, next to the blocked tile 3", 2 * 16 + 8, hero.x);
		assertEquals(16, hero.y);
		assertEquals(3, hero.direction);
		assertEquals("stopped", 0, hero.mode);
		hero.clearInput();
		hero.handleKey(3); // left, away from the wall
		play(300);
		assertTrue("walks again the other way", hero.x < 40);
	}

	@Test
	public void monsterWalksUpAndHitsHeroOncePerCooldown() {
		Actor m = monster(2, 5, 3, 4, 1000, 10); // two tiles right of the hero, walks 4 tiles/s
		assertEquals(15, hero.hp);
		play(700);
		assertEquals("the monster walked up next to the hero", 16 + 8, m.x);
		assertEquals("one strike so far", 12, hero.hp);
		play(1000);
		assertEquals("a second strike after the cooldown", 9, hero.hp);
	}

	@Test
	public void monsterStrikesOnlyWithinItsReach() {
		SpriteKing.mapData[3] = 0;
		hero.init(-1, 0, 2, 0);
		monster(0, 5, 5, 0, 3000, 10); // two tiles left, reach one tile: stands still, no strike
		monster(4, 5, 2, 0, 3000, 20); // two tiles right, reach beyond a tile: strikes
		play(2000);
		assertEquals(13, hero.hp);
	}

	@Test
	public void hitRoleCannotBeHitAgainAtOnce() {
		SpriteKing.debugMode = 1;
		assertTrue(hero.takeDamage(4));
		assertFalse(hero.takeDamage(4));
		assertEquals(11, hero.hp);
		play(500);
		hero.takeDamage(4);
		assertEquals(7, hero.hp);
	}

	@Test
	public void monsterFallsUnderHeroStrikesAndLeavesTheFight() {
		Actor m = monster(1, 2, 1, 1, 1000, 10);
		SpriteKing.playerShielded = true; // the monster cannot strike back
		hero.handleKey(1); // right, toward the monster: it holds its tile in a fight
		play(100);
		assertEquals(8, hero.x);
		hero.clearInput();
		hero.handleKey(4);
		assertEquals(1, m.hp);
		assertEquals(1, SpriteKing.autoFight);
		play(600);
		assertEquals("pushed, then slid back onto its own tile", 24, m.x);
		hero.handleKey(4);
		assertEquals(0, m.hp);
		assertEquals("down", 4, m.mode);
		assertEquals(0, SpriteKing.autoFight);
		assertFalse(m.takeDamage(1));
		play(700);
		assertFalse("a fallen monster vanishes", m.visible);
		assertEquals(4, m.mode);
	}
}
