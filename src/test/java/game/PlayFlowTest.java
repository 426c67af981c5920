/*
 * Plays a level from its intro through pause and quit, and a game over through name entry into the
 * saved tables; before each test every level's table is reset to 50, 100, 150, 200, 250.
 */
package game;

import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;

public class PlayFlowTest extends HostedGame {
	@Before
	public void defaultTables() throws Exception {
		toMainMenu();
		for (int level = 0; level < 5; level++)
			for (int j = 0; j < 5; j++) gs._highScores[level][j] = (j + 1) * 50;
	}

	@Test
	public void introThenPauseContinueAndQuit() throws Exception {
		startLevel(GameScreen.CAFE);
		// The level's light image must be loaded once the intro starts and freed after the quit.
		assertNotNull(gs._img[GameScreen.C_LIGHT]);
		playThroughIntro(3);
		press(SOFT2);
		assertEquals(GameScreen.G_PAUSE, gs._gameState);
		press(OK);
		assertEquals(GameScreen.G_PLAYING, gs._gameState);
		// '*', then DOWN and OK, leave the level for the main menu.
		press('*');
		press(DOWN);
		press(OK);
		waitFor("the main menu", 5000, () -> gs._mainState == GameScreen.S_MENU && gs._menuState == GameScreen.M_MAIN);
		assertNull("the level's images are freed", gs._img[GameScreen.C_LIGHT]);
	}

	@Test
	public void gameOverNameEntryPutsTheScoreInPlaceAndSavesIt() throws Exception {
		startLevel(GameScreen.HISTOIRE);
		playThroughIntro(3);
		gs._score = 160;
		gs._life = 0;
		waitFor("game over", 5000, () -> gs._gameState == GameScreen.G_LOOSE);
		press(OK);
		waitFor("name entry", 5000, () -> gs._menuState == GameScreen.M_ENTER_SCORE);
		// DOWN turns the first letter from a to b, UP wraps the second to z, and the third stays
		// a, giving bza; 160 enters third and 50 drops out.
		press(DOWN);
		press(OK);
		press(UP);
		press(OK);
		press(OK);
		assertEquals(GameScreen.M_SCORES, gs._menuState);
		assertEquals(GameScreen.HISTOIRE, gs._levelScore);
		assertArrayEquals("the lowest drops out", new int[] {100, 150, 160, 200, 250}, gs._highScores[0]);
		assertEquals("bza", new String(gs._names[0], 6, 3));

		RecordStore rs = RecordStore.openRecordStore("ProfsRecord", false);
		byte[] record = rs.getRecord(1);
		rs.closeRecordStore();
		// The record must be 176 bytes, with HISTOIRE's entries and names at the checked offsets.
		assertEquals(176, record.length);
		assertArrayEquals(new byte[] {0, 1, 6, 0}, java.util.Arrays.copyOfRange(record, 8, 12));
		assertArrayEquals("bza".getBytes(), java.util.Arrays.copyOfRange(record, 106, 109));
	}

	@Test
	public void aScoreAboveOnlyTheLowestReplacesIt() throws Exception {
		// Name entry starts with two letters already taken, so one OK ends it; 60 beats only 50
		// and takes the first place.
		gs._levelScore = GameScreen.COPIES;
		gs._score = 60;
		gs._nbLetter = 2;
		gs._menuState = GameScreen.M_ENTER_SCORE;
		press(OK);
		assertArrayEquals(new int[] {60, 100, 150, 200, 250}, gs._highScores[4]);
	}

	@Test
	public void recordsReadBackWhatWasSaved() throws Exception {
		// Save_Records then Load_Records must restore the changed entries and leave defaults such
		// as 150 in place.
		gs._highScores[3][4] = 9876;
		gs._names[3][14] = 'q';
		gs.Save_Records();
		gs._highScores[3][4] = 0;
		gs._names[3][14] = 'a';
		gs.Load_Records();
		assertEquals(9876, gs._highScores[3][4]);
		assertEquals('q', gs._names[3][14]);
		assertEquals(150, gs._highScores[1][2]);
	}
}
