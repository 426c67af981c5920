package game;

import static org.junit.Assert.*;

import java.util.function.BooleanSupplier;

import javax.microedition.midlet.MIDlet;

import org.junit.BeforeClass;
import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Runs game.game_2 headless in MicroEmulator once per test JVM and drives it with keys. */
abstract class HostedGame {
	/**
	 * Arrows, fire and the soft keys use negative codes; digits and '*' are sent as their
	 * characters.
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, OK = -5, SOFT1 = -6, SOFT2 = -7;
	static game_2 midlet;
	static DisplayAccess display;
	static GameScreen gs;

	@BeforeClass
	public static void startGame() throws Exception {
		// All test classes in this JVM share one emulator and one game, so later classes skip the
		// start.
		if (gs != null) return;
		// Record stores are kept in memory, not on disk.
		Headless.main(new String[] {"--usesystemclassloader", "--rms", "memory", "game.game_2"});
		// gs is set only once the GameScreen is the current displayable.
		poll("the GameScreen is shown", 20000, () -> {
			MIDlet m = MIDletBridge.getCurrentMIDlet();
			MIDletAccess access = m == null ? null : MIDletBridge.getMIDletAccess(m);
			display = access == null ? null : access.getDisplayAccess();
			if (display != null && display.getCurrent() instanceof GameScreen) {
				midlet = (game_2) m;
				gs = (GameScreen) display.getCurrent();
			}
			return gs != null;
		});
		waitFor("the main menu", 20000, () -> gs._mainState == GameScreen.S_MENU);
	}

	static void toMainMenu() throws InterruptedException {
		waitFor("the menu", 5000, () -> gs._mainState == GameScreen.S_MENU);
		// This sets the menu state directly instead of replaying keys, then lets two frames draw
		// it.
		gs._menuState = GameScreen.M_MAIN;
		gs._curs = 0;
		frames(2);
	}

	/** Play, step right to the level, OK: its images load and its intro starts. */
	static void startLevel(int level) throws InterruptedException {
		press(OK);
		for (int i = 0; i < level; i++) press(RIGHT);
		press(OK);
		waitFor("the intro", 5000, () -> gs._mainState == GameScreen.S_GAME && gs._gameState == GameScreen.G_INTRO);
		assertEquals(level, gs._level);
	}

	static void playThroughIntro(int pages) throws InterruptedException {
		// The first page turns with OK and later pages with '5'; SOFT1 on the last page starts
		// play.
		for (int page = 1; page < pages; page++) {
			assertEquals(GameScreen.G_INTRO, gs._gameState);
			press(page == 1 ? OK : '5');
			assertEquals(page, gs._intro);
		}
		press(SOFT1);
		assertEquals(GameScreen.G_PLAYING, gs._gameState);
	}

	/** Waits for the condition, then for the frame that made it true to end. */
	static void waitFor(String what, long millis, BooleanSupplier done) throws InterruptedException {
		poll(what, millis, done);
		// The extra frame lets the frame that changed the state finish before the test goes on.
		frames(1);
	}

	static void poll(String what, long millis, BooleanSupplier done) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (!done.getAsBoolean()) {
			assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
			Thread.sleep(10);
		}
	}

	/** The MIDlet is destroyed and the game's loop paints no more frames. */
	static void assertGameEnded() throws InterruptedException {
		poll("the MIDlet to end", 5000, () -> midlet._destroyed);
		// _cptMain counts frames; if it has not moved in 500 ms, the loop has stopped.
		int frame = gs._cptMain;
		Thread.sleep(500);
		assertEquals("the loop has ended", frame, gs._cptMain);
	}

	/** Holds a key for two frames, then releases it and lets two more frames pass. */
	static void press(int code) throws InterruptedException {
		// The key is held for two frames, then released for two, so the loop sees each state in a
		// whole frame.
		display.keyPressed(code);
		frames(2);
		display.keyReleased(code);
		frames(2);
	}

	static void frames(int n) throws InterruptedException {
		// The target is taken before waiting, so frames drawn earlier do not count.
		int end = gs._cptMain + n;
		poll(n + " frames", 5000, () -> gs._cptMain >= end);
	}
}
