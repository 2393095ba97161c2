/*
 * Checks 开始游戏 with and without a "SpriteKing" record store. Without one, the game opens at once.
 * With one, 继续游戏 is added first and 开始游戏 opens a notice (menu state 6): 返回 goes back to the menu
 * and keeps the store, while 确定 starts the game and the store is gone. saved() probes the list of
 * record stores.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;

/** 开始游戏: at once without a save; with a save only after the notice, which 返回 leaves. */
public class NewGameTest {
	@After
	public void stop() throws Exception {
		Phone.stop();
	}

	static boolean saved() {
		String[] names = RecordStore.listRecordStores();
		// listRecordStores returns null when no store exists, hence the null check.
		for (int i = 0; names != null && i < names.length; i++) {
			if (names[i].equals("SpriteKing")) {
				return true;
			}
		}
		return false;
	}

	@Test
	public void newGameStartsAtOnceOrAfterTheNotice() throws Exception {
		SpriteKing game = Phone.start();
		Phone.skipSplash(game);
		assertEquals("开始游戏", Phone.item(0));
		Phone.press('5');
		Phone.waitForGame(game);
		// State 5 is the running game, and a new game leaves setting 16 at 0.
		assertEquals(5, SettingsStore.soundLevel);
		assertEquals(0, SettingsStore.getSetting(16));
		// Stands in for the game's own save point (record 1 of "SpriteKing").
		RecordStore store = RecordStore.openRecordStore("SpriteKing", true);
		store.addRecord(new byte[] {0}, 0, 1);
		store.closeRecordStore();

		// Restarts so the menu is built again with the store present.
		Phone.stop();
		game = Phone.start();
		Phone.skipSplash(game);
		assertEquals("继续游戏", Phone.item(0));
		assertEquals("开始游戏", Phone.item(1));
		// Moves the cursor from 继续游戏 to 开始游戏.
		Phone.press('6');
		Phone.press('5');
		assertEquals(6, SettingsStore.soundLevel);
		String[][] notice = (String[][]) Phone.field(MenuRenderer.class, "pages");
		assertTrue(notice[0][0].startsWith("新游戏将删除原来的游戏记录"));
		Phone.press(Phone.SOFT_RIGHT);
		Phone.waitForMainMenu(game);
		// 返回 keeps the existing game screen and the saved store.
		assertSame(game.gameScreen, game.currentScreen);
		assertTrue(saved());
		Phone.press('5');
		assertEquals(6, SettingsStore.soundLevel);
		// 确定 starts the game, which deletes the store.
		Phone.press(Phone.SOFT_LEFT);
		Phone.waitForGame(game);
		assertEquals(0, SettingsStore.getSetting(16));
		assertFalse(saved());
	}
}
