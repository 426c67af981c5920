/*
 * Plays each level through the hosted GameScreen, starting from the main menu and passing its
 * intro, then steering it with keys and by writing its fields. Fields are written directly when a
 * wait follows, or through setUp, which pauses the level around the change. Any level a test
 * leaves running is forced lost and left with OK.
 */
package game;

import static org.junit.Assert.*;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

public class LevelsTest extends HostedGame {
	@Before
	public void inTheMenu() throws Exception {
		toMainMenu();
	}

	@After
	public void leaveTheLevel() throws Exception {
		// Tests that already went back to the menu need nothing here.
		if (gs._mainState != GameScreen.S_GAME) return;
		gs._gameState = GameScreen.G_LOOSE;
		press(OK);
	}

	/** Ends the round or game on the next second. */
	static void lastSecond() {
		gs._time = 1;
	}

	/** Holds the level still (pause), sets it up, then resumes it. */
	static void setUp(Runnable setting) throws InterruptedException {
		// Fields are written only while the level is paused, so no frame runs on half-set values.
		press(SOFT1);
		assertEquals(GameScreen.G_PAUSE, gs._gameState);
		setting.run();
		press(OK);
		assertEquals(GameScreen.G_PLAYING, gs._gameState);
	}

	static void endsWithOk() throws InterruptedException {
		press(OK);
		waitFor("the menu", 5000, () -> gs._mainState == GameScreen.S_MENU);
	}

	@Test
	public void histoireMovesScoresMissesGoesFasterAndEndsWithNoLives() throws Exception {
		startLevel(GameScreen.HISTOIRE);
		playThroughIntro(3);
		// RIGHT and '6' both step the target spot right and '4' steps it left; after three steps
		// right the spot is 4.
		press(RIGHT);
		press('6');
		press(RIGHT);
		assertEquals(4, gs._destPos);
		press('4');
		assertEquals(3, gs._destPos);
		lastSecond();
		waitFor("round 2", 3000, () -> gs._subLevel == 2);
		// Round 2 must reset the clock to 20, the countdown to 4 and the projectile frequency to
		// 15.
		assertEquals(20, gs._time);
		assertEquals(4, gs._countDown);
		assertEquals(15, gs._projFreq);
		// With one life left, the first hit ends the game; each dodge scores 25, so the score
		// stays a multiple of 25.
		gs._life = 1;
		waitFor("the last life lost", 60000, () -> gs._gameState == GameScreen.G_LOOSE);
		assertEquals(0, gs._life);
		assertEquals(0, gs._score % 25);
		endsWithOk();
	}

	@Test
	public void histoireHitsItsSpotAndTheSharedOneOtherwiseScores() throws Exception {
		startLevel(GameScreen.HISTOIRE);
		playThroughIntro(3);
		// Each case is lane, target spot, and 1 if the projectile hits: a hit costs a life and
		// scores nothing, a miss scores 25, so {2, 2, 1} must leave life 2 and score 0, and {1, 0,
		// 0} life 3 and score 25.
		int[][] laneSpotHit = {{2, 2, 1}, {0, 1, 1}, {1, 0, 0}, {4, 3, 1}, {3, 4, 0}, {2, 3, 0}};
		for (int[] c : laneSpotHit) {
			// obj[0] is reused for every case and read before setUp, so the wait watches that same
			// object.
			Object projectile = gs._obj[0];
			setUp(() -> {
				// All objects die and the launch counter is pushed far back, so this projectile is
				// the only one that can change life or score.
				gs._cptProj = -100000;
				for (Object o : gs._obj) o._state = GameScreen.O_DEAD;
				gs._destPos = c[1];
				gs._life = 3;
				gs._score = 0;
				gs._cptSplash = 0;
				projectile._type = GameScreen.O_PROJ;
				projectile._raw = (byte) c[0];
				projectile._visible = true;
				projectile._cptVisible = 3;
				projectile._state = GameScreen.O_MOVE;
			});
			waitFor("the projectile", 3000, () -> projectile._state == GameScreen.O_DEAD);
			assertEquals("lane " + c[0] + " spot " + c[1], 3 - c[2], gs._life);
			assertEquals(25 * (1 - c[2]), gs._score);
		}
	}

	@Test
	public void anglaisSlapsCheatersNeverBelowZeroRoundsAndCountsTimes25() throws Exception {
		startLevel(GameScreen.ANGLAIS);
		playThroughIntro(2);
		waitFor("a cheater", 10000, () -> gs._cptCheat > 0);
		int cheater = gs._cheater;
		// '1' + (cheater + 1) % 9 is another student's key among '1' to '9', a wrong slap made at
		// score 0.
		press('1' + (cheater + 1) % 9);
		assertEquals("a wrong slap does not go below 0", 0, gs._score);
		waitFor("the slap to end", 2000, () -> gs._cptBaffe == 0);
		// The cheater is made to cheat again, so the right key, '1' + cheater, must score exactly
		// 1.
		setUp(() -> {
			gs._students[cheater] = GameScreen.CHEAT;
			gs._cptCheat = 1;
		});
		press('1' + cheater);
		assertEquals(1, gs._score);
		// Round 2 must follow within three seconds and bring a cheat frequency of 45.
		gs._time = 31;
		waitFor("round 2", 3000, () -> gs._subLevel == 2);
		assertEquals(45, gs._cheatFreq);
		lastSecond();
		waitFor("time up", 5000, () -> gs._gameState == GameScreen.G_LOOSE);
		endsWithOk();
		// The one right slap reads as 25 once the game is over.
		assertEquals(25, gs._score);
	}

	@Test
	public void cafeCorrectsAtTheDeskAndEmptiesTheMachineInTime() throws Exception {
		startLevel(GameScreen.CAFE);
		playThroughIntro(3);
		// '5' starts correcting at the desk; the score rises in fives.
		press('5');
		assertTrue(gs._correct);
		waitFor("two seconds of correcting", 5000, () -> gs._score >= 10);
		assertEquals(0, gs._score % 5);
		// A high coffee counter lights the machine; walking left to x 60 must empty it, stop the
		// correcting and cost no overflow.
		gs._cptCafe = 1000;
		waitFor("the light", 1000, () -> gs._cptMachine > 0);
		int score = gs._score;
		press(LEFT);
		waitFor("the machine", 3000, () -> gs._curX == 60 && !gs._moving);
		assertEquals(0, gs._cptMachine);
		assertFalse(gs._correct);
		assertTrue("no overflow", gs._score >= score);
		// From the machine LEFT goes on to the bin at x 5, and RIGHT from the bin back to the desk
		// at x 95.
		press(LEFT);
		waitFor("the bin", 3000, () -> gs._curX == 5 && !gs._moving);
		press(RIGHT);
		waitFor("the desk", 3000, () -> gs._curX == 95 && !gs._moving);
		lastSecond();
		waitFor("time up", 3000, () -> gs._gameState == GameScreen.G_LOOSE);
		endsWithOk();
	}

	@Test
	public void cafeMachineLeftAloneOverflows() throws Exception {
		startLevel(GameScreen.CAFE);
		playThroughIntro(3);
		// Left alone with score 10, the machine overflows: the 25-point penalty stops at 0 and the
		// coffee frequency becomes 115.
		gs._score = 10;
		gs._cptCafe = 1000;
		waitFor("the overflow", 3000, () -> gs._machineFull);
		assertEquals("-25, not below 0", 0, gs._score);
		assertEquals(115, gs._cafeFreq);
	}

	@Test
	public void sportJumpsCrouchesAndRunsFiveFasterMapsToTheEnd() throws Exception {
		startLevel(GameScreen.SPORT);
		playThroughIntro(3);
		assertEquals(995, gs._score);
		waitFor("the map to scroll", 3000, () -> gs._scroll.iMapXTilePos > 0);
		// '5', '2' and UP each start a jump, '8' and DOWN a crouch; each must fall back to RUN
		// before the next key.
		for (int key : new int[] {'5', '2', UP}) {
			press(key);
			assertEquals(GameScreen.JUMP, gs._action);
			waitFor("landing", 2000, () -> gs._action == GameScreen.RUN);
		}
		for (int key : new int[] {'8', DOWN}) {
			press(key);
			assertEquals(GameScreen.CROUCH, gs._action);
			waitFor("standing", 2000, () -> gs._action == GameScreen.RUN);
		}
		// Setting scrollX to MAP_SIZE ends the current map: maps 2 to 5 follow with scroll speed
		// map + 2, so 4 for map 2 and 7 for map 5, and the fifth end finishes the level below 995.
		for (int map = 2; map <= 5; map++) {
			gs._scrollX = GameScreen.MAP_SIZE;
			int next = map;
			waitFor("map " + map, 3000, () -> gs._subLevel == next);
			assertEquals(map + 2, gs._scrollSpeed);
			waitFor("the run", 3000, () -> !gs._change);
		}
		gs._scrollX = GameScreen.MAP_SIZE;
		waitFor("the end", 3000, () -> gs._gameState == GameScreen.G_LOOSE);
		assertTrue(gs._score < 995);
		endsWithOk();
	}

	@Test
	public void sportObstacleMetRunningIsAFallUnlessJumpedOrCrouched() throws Exception {
		startLevel(GameScreen.SPORT);
		playThroughIntro(3);
		// obstacle type, the action when it comes, whether the teacher falls
		byte[][] cases = {{0, GameScreen.RUN, 1}, {0, GameScreen.JUMP, 0}, {1, GameScreen.CROUCH, 0}, {1, GameScreen.JUMP, 1}};
		// Example: {0, JUMP, 0} clears a type-0 obstacle with the score kept near 500, while {0,
		// RUN, 1} falls.
		for (byte[] c : cases) {
			setUp(() -> {
				gs._typeObs[0] = c[0];
				gs._curObs = 0;
				// The obstacle starts 45 px ahead for type 0 and 60 px for type 1, with the action
				// already under way (counter 1).
				gs._scrollX = gs._posObs[0] - (c[0] == 0 ? 45 : 60);
				gs._fall = false;
				gs._score = 500;
				gs._action = c[1];
				gs._cptJump = c[1] == GameScreen.JUMP ? 1 : 0;
				gs._cptCrouch = c[1] == GameScreen.CROUCH ? 1 : 0;
			});
			waitFor("the obstacle", 3000, () -> gs._curObs == 1);
			assertEquals("type " + c[0] + " action " + c[1], c[2] == 1, gs._fall);
			// A fall costs 60 points; up to 2 more may go while the frames pass.
			assertTrue(gs._score <= 500 - 60 * c[2] && gs._score >= 498 - 60 * c[2]);
		}
	}

	@Test
	public void sportMapWithALayerLoadsItsEntries() {
		// Map 1 of a 128 by 128 scroller with 16 px tiles must give one layer-1 entry, {3, 4, 3}.
		Scroller scroll = new Scroller(128, 128, 16);
		scroll.loadMap(1);
		assertEquals(1, scroll.iNofLayer1);
		assertArrayEquals(new short[] {3, 4, 3}, scroll.sLayer1);
	}

	@Test
	public void copiesMoveCatchRoundsAndEndAfterTwentyMisses() throws Exception {
		startLevel(GameScreen.COPIES);
		playThroughIntro(3);
		// After three steps right the column is 2; LEFT then walks the teacher to column 1 at x
		// 75.
		press(RIGHT);
		press('6');
		press('6');
		assertEquals(2, gs._destPos);
		press(LEFT);
		waitFor("column 1", 2000, () -> gs._curX == 75);
		lastSecond();
		waitFor("round 2", 3000, () -> gs._subLevel == 2);
		// Round 2 must set copy speed 3, copy frequency 36 and bomb frequency 65.
		assertEquals(3, gs._copieSpeed);
		assertEquals(36, gs._copieFreq);
		assertEquals(65, gs._bombFreq);
		// With 20 misses, the next missed copy ends the game at 21.
		gs._nbMissed = 20;
		waitFor("a missed copy", 30000, () -> gs._gameState == GameScreen.G_LOOSE);
		assertEquals(21, gs._nbMissed);
		assertEquals(0, gs._score % 25);
		endsWithOk();
	}

	@Test
	public void copiesCatchStandingStillMissMovingBombWithin5px() throws Exception {
		startLevel(GameScreen.COPIES);
		playThroughIntro(3);
		// falling object, its x less the teacher's, the teacher moving: score, missed, lives
		int[][] cases = {
			{GameScreen.O_COPIE, 0, 0, 25, 0, 3}, {GameScreen.O_COPIE, 0, 1, 0, 1, 3},
			{GameScreen.O_LIFE, 0, 0, 0, 0, 4}, {GameScreen.O_BOMB, 5, 0, 0, 0, 2},
			{GameScreen.O_BOMB, -6, 0, 0, 0, 3}};
		// Example: a copy landing on the standing teacher scores 25, and one landing while the
		// teacher still walks counts a miss; a bomb 5 px right costs a life, one 6 px left does
		// nothing; a life object adds one.
		for (int[] c : cases) {
			Object falling = gs._obj[0];
			setUp(() -> {
				gs._cptCopie = gs._cptBomb = -100000;
				for (Object o : gs._obj) o._state = GameScreen.O_DEAD;
				gs._destPos = 0;
				// c[2] = 1 starts the teacher 5 px off column 0, the target, so the teacher is
				// still moving when the object lands.
				gs._curX = gs._destX[0] + 5 * c[2];
				gs._score = gs._nbMissed = 0;
				gs._life = 3;
				falling._type = (byte) c[0];
				falling._raw = 0;
				falling._posX = gs._destX[0] + c[1];
				falling._posY = 100;
				falling._state = GameScreen.O_MOVE;
			});
			waitFor("the landing", 3000, () -> falling._state != GameScreen.O_MOVE);
			assertEquals(c[3], gs._score);
			assertEquals(c[4], gs._nbMissed);
			assertEquals(c[5], gs._life);
		}
	}

	@Test
	public void vibratesOnAWrongSlapUnlessSwitchedOff() throws Exception {
		List<Integer> vibrations = new ArrayList<>();
		Device device = DeviceFactory.getDevice();
		// The emulator device is wrapped in a proxy that records each vibrate duration and
		// forwards every call; finally the real device is put back.
		DeviceFactory.setDevice((Device) Proxy.newProxyInstance(Device.class.getClassLoader(), new Class<?>[] {Device.class},
				(proxy, method, args) -> {
					if (method.getName().equals("vibrate")) vibrations.add((Integer) args[0]);
					return method.invoke(device, args);
				}));
		try {
			startLevel(GameScreen.ANGLAIS);
			playThroughIntro(2);
			// With the target counter pushed far back, '5' is a wrong slap that must vibrate once
			// for 100; with _isVibro 1 the second must not.
			gs._cptTarget = -100000;
			press('5');
			assertEquals("[100]", vibrations.toString());
			waitFor("the slap to end", 2000, () -> gs._cptBaffe == 0);
			gs._isVibro = 1;
			press('5');
			assertEquals(1, vibrations.size());
		} finally {
			gs._isVibro = 0;
			DeviceFactory.setDevice(device);
		}
	}
}
