import java.io.File;

import javax.microedition.lcdui.Canvas;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/**
 * Test helper: starts the real SpriteKing MIDlet under MicroEmulator's headless device (record
 * stores on disk in a temporary home, so a restart finds them) and presses keys on the phone the
 * way the device does, through the current Displayable, the GameCanvas.
 */
final class Phone {
	static final int SOFT_LEFT = -6, SOFT_RIGHT = -7;

	private Phone() {
	}

	/** Boots the MIDlet through startApp and waits until its main loop runs. */
	static SpriteKing start() {
		if (System.getProperty("spriteking.home") == null) {
			File home = new File(System.getProperty("java.io.tmpdir"), "spriteking-" + System.nanoTime());
			home.mkdirs();
			System.setProperty("spriteking.home", home.getPath());
			System.setProperty("user.home", home.getPath());
		}
		GameMIDlet.startCount = 0;
		org.microemu.app.Headless.main(new String[] {"--rms", "file", "--appclassloader", "system", "SpriteKing"});
		waitFor("the MIDlet starts", new Condition() {
			public boolean holds() {
				return GameMIDlet.getInstance() != null && GameMIDlet.getInstance().started;
			}
		}, 10000);
		return (SpriteKing) GameMIDlet.getInstance();
	}

	static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	/** Presses and releases one key, then gives the main loop time to handle it. */
	static void press(int keyCode) {
		display().keyPressed(keyCode);
		display().keyReleased(keyCode);
		sleep(150);
	}

	static void press(char key) {
		press((int) key);
	}

	static int fire() {
		return ((Canvas) display().getCurrent()).getKeyCode(Canvas.FIRE);
	}

	interface Condition {
		boolean holds();
	}

	static void waitFor(String what, Condition condition, long millis) {
		long end = System.currentTimeMillis() + millis;
		while (!condition.holds()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting until " + what);
			}
			sleep(20);
		}
	}

	static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}
}
