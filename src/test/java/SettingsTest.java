/*
 * Opens 设置 from the main menu, toggles the sound item, and reads the stored value straight from
 * the record store after each press. It then restarts the MIDlet in the same JVM to check that the
 * stored choice keeps the music off in the menu and in the game.
 */
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;

/** 设置: the sound item toggles, is stored in "Sprite_settings" and still holds after a restart. */
public class SettingsTest {
	@After
	public void stop() throws Exception {
		Phone.stop();
	}

	/** Setting 9 (sound, 0 = on) as stored: the third int of record 1. */
	static int storedSound() throws Exception {
		RecordStore store = RecordStore.openRecordStore("Sprite_settings", false);
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
		store.closeRecordStore();
		in.readInt();
		in.readInt();
		return in.readInt();
	}

	@Test
	public void soundToggleIsStoredAndKeepsTheMusicOffAfterARestart() throws Exception {
		SpriteKing game = Phone.start();
		Phone.skipSplash(game);
		Phone.press('6');
		Phone.press('5');
		// soundLevel acts as the menu state here: 4 once 设置 is open, and 1 on the main menu, which
		// waitForMainMenu waits for.
		assertEquals(4, SettingsStore.soundLevel);
		assertEquals("声音 开", Phone.item(0));
		String[] labels = {"声音 关", "声音 开", "声音 关"};
		for (int i = 0; i < labels.length; i++) {
			Phone.press('5');
			assertEquals(labels[i], Phone.item(0));
			// The stored value follows the label: i=0 gives 1 (off), i=1 gives 0 (on), i=2 gives 1
			// again.
			assertEquals(1 - i % 2, storedSound());
		}
		Phone.press(Phone.SOFT_RIGHT);
		Phone.waitForMainMenu(game);
		assertEquals(-1, Phone.track(game));

		Phone.stop();
		game = Phone.start();
		// This is checked right after the restart and before any key, so the 1 is the value the
		// last toggle wrote to disk.
		assertEquals(1, storedSound());
		Phone.skipSplash(game);
		assertEquals(-1, Phone.track(game));
		Phone.press('6');
		Phone.press('5');
		assertEquals("声音 关", Phone.item(0));
		Phone.press(Phone.SOFT_RIGHT);
		Phone.waitForMainMenu(game);
		Phone.press('4');
		Phone.press('5');
		Phone.waitForGame(game);
		Phone.sleep(500);
		assertEquals(-1, Phone.track(game));
	}
}
