import java.io.File;
import java.lang.reflect.Field;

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
		// A restart in the same JVM: the statics the start reads are set back as a new VM has them.
		GameMIDlet.startCount = 0;
		SettingsStore.setDifficulty(0);
		try {
			SettingsStore.setDefault(15, 0);
		} catch (Exception e) {
			throw new IllegalStateException(e.toString());
		}
		final GameMIDlet before = GameMIDlet.getInstance();
		org.microemu.app.Headless.main(new String[] {"--rms", "file", "--appclassloader", "system", "--resizableDevice", "240", "320", "SpriteKing"});
		waitFor("the MIDlet starts", new Condition() {
			public boolean holds() {
				return GameMIDlet.getInstance() != before && GameMIDlet.getInstance().started;
			}
		}, 10000);
		return (SpriteKing) GameMIDlet.getInstance();
	}

	/** Ends the running MIDlet the way the platform does: destroyApp(true), then its display goes. */
	static void stop() throws Exception {
		// A MIDlet that has ended already has no context left.
		if (MIDletBridge.getMIDletContext(GameMIDlet.getInstance()) != null) {
			MIDletBridge.getMIDletAccess(GameMIDlet.getInstance()).destroyApp(true);
		}
	}

	/** Reads a field of the game that the test has no other way to see (owner: object or class). */
	static Object field(Object owner, String name) throws Exception {
		Class c = owner instanceof Class ? (Class) owner : owner.getClass();
		while (true) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f.get(owner instanceof Class ? null : owner);
			} catch (NoSuchFieldException e) {
				c = c.getSuperclass();
				if (c == null) {
					throw e;
				}
			}
		}
	}

	/** Label of item i in the list MenuRenderer shows. */
	static String item(int i) throws Exception {
		return ((String[][]) field(MenuRenderer.class, "itemLines"))[i][0];
	}

	/** The MIDI track the game's player has started, -1 when none plays. */
	static int track(GameMIDlet game) throws Exception {
		return ((Integer) field(game.loader, "currentTrack")).intValue();
	}

	/** Waits until the game itself is the current screen. */
	static void waitForGame(final SpriteKing game) {
		waitFor("the game is the current screen", new Condition() {
			public boolean holds() {
				return game.currentScreen == game;
			}
		}, 10000);
	}

	/** Hides the canvas behind another screen, as a call does, and shows it again. */
	static void hideAndShow(final SpriteKing game) throws Exception {
		final Thread loop = game.gameThread;
		display().setCurrent(new javax.microedition.lcdui.Form("call"));
		waitFor("pauseApp ends the main loop", new Condition() {
			public boolean holds() {
				return !loop.isAlive();
			}
		}, 3000);
		display().setCurrent(game.canvas);
		waitFor("the pause screen is current", new Condition() {
			public boolean holds() {
				return game.currentScreen instanceof MenuScreen;
			}
		}, 3000);
	}

	/** Skips both splash images with a key the main menu ignores, then waits for the menu. */
	static void skipSplash(SpriteKing game) {
		press('0');
		sleep(200);
		press('0');
		waitForMainMenu(game);
	}

	/** Waits until the main menu is the current screen and shows its list (menu state 1). */
	static void waitForMainMenu(final SpriteKing game) {
		waitFor("the main menu shows its list", new Condition() {
			public boolean holds() {
				try {
					// Keys count once the list is built and the title images have been drawn.
					return game.currentScreen == game.gameScreen && SettingsStore.soundLevel == 1
							&& field(MainMenuScreen.class, "needsRebuild").equals(Boolean.FALSE)
							&& (((Integer) field(game.gameScreen, "drawPhase")).intValue() & 8) != 0;
				} catch (Exception e) {
					throw new IllegalStateException(e.toString());
				}
			}
		}, 15000);
		sleep(150);
	}

	static DisplayAccess display() {
		return MIDletBridge.getMIDletAccess().getDisplayAccess();
	}

	/** Presses and releases one key, then gives the main loop time to handle it. */
	static void press(int keyCode) {
		display().keyPressed(keyCode);
		display().keyReleased(keyCode);
		settle();
	}

	/** Waits until the device has handed the key events to the canvas and two frames have run. */
	static void settle() {
		final boolean[] handled = {false};
		display().getDisplay().callSerially(new Runnable() {
			public void run() {
				handled[0] = true;
			}
		});
		waitFor("the device handles the key", new Condition() {
			public boolean holds() {
				return handled[0];
			}
		}, 10000);
		// Three frame starts: the frame that takes the key and the one after it have both ended.
		for (int i = 0; i < 3; i++) {
			final Object time = loopTime();
			long end = System.currentTimeMillis() + 1000;
			while (time.equals(loopTime()) && System.currentTimeMillis() < end) {
				sleep(2);
			}
		}
	}

	/** The main loop's clock, which every frame advances. */
	private static Object loopTime() {
		try {
			return field(GameMIDlet.getInstance(), "accumulatedTime");
		} catch (Exception e) {
			throw new IllegalStateException(e.toString());
		}
	}

	static void press(char key) {
		press((int) key);
	}

	static int fire() {
		return ((Canvas) display().getCurrent()).getKeyCode(Canvas.FIRE);
	}

	/** Presses key once game takes keys again, and waits until game has handled it (each wait up to millis). */
	static void key(final SpriteKing game, char key, long millis) {
		waitFor("the game takes keys", new Condition() {
			public boolean holds() {
				return flag(game, "keyReady");
			}
		}, millis);
		press(key);
		waitFor("the key is handled", new Condition() {
			public boolean holds() {
				return !flag(game, "keyPending");
			}
		}, millis);
	}

	private static boolean flag(SpriteKing game, String name) {
		try {
			return ((Boolean) field(game, name)).booleanValue();
		} catch (Exception e) {
			throw new IllegalStateException(e.toString());
		}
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

	private static StringBuffer printed;

	/** All that the game has printed to System.out since the first call (which tees the stream). */
	static synchronized StringBuffer printed() {
		if (printed == null) {
			printed = new StringBuffer();
			final java.io.PrintStream out = System.out;
			System.setOut(new java.io.PrintStream(new java.io.OutputStream() {
				public void write(int b) {
					out.write(b);
					printed.append((char) b);
				}
			}, true));
		}
		return printed;
	}

	/** Colour (0xRRGGBB) of pixel (x, y) of the phone's screen as it was last painted. */
	static int pixel(int x, int y) {
		java.awt.image.BufferedImage screen = (java.awt.image.BufferedImage) ((org.microemu.device.j2se.J2SEMutableImage) org.microemu.device.DeviceFactory
				.getDevice().getDeviceDisplay().getDisplayImage()).getImage();
		return screen.getRGB(x, y) & 0xffffff;
	}
}
