/*
 * Walks the main menu and its sub-screens with keys; each test starts on the main page with the
 * cursor on the first entry.
 */
package game;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

public class MenuTest extends HostedGame {
	@Before
	public void backToMainMenu() throws Exception {
		toMainMenu();
	}

	/**
	 * Moves the cursor down from 0, checks where it landed, then selects that entry.
	 */
	static void pick(int entry) throws InterruptedException {
		for (int i = 0; i < entry; i++) press(DOWN);
		assertEquals(entry, gs._curs);
		press(OK);
	}

	@Test
	public void mainMenuCursorWrapsBothWays() throws Exception {
		// UP from 0 wraps to 4 and '8' from 4 wraps to 0, so the menu has five entries; DOWN then
		// undoes '2'.
		press(UP);
		assertEquals(4, gs._curs);
		press('8');
		assertEquals(0, gs._curs);
		press('2');
		press(DOWN);
		assertEquals(0, gs._curs);
	}

	@Test
	public void helpTurnsFivePagesThenReturns() throws Exception {
		pick(1);
		assertEquals(GameScreen.M_HELP, gs._menuState);
		// Each OK turns a help page; the OK after page 4 leaves help, and SOFT2 leaves it at once.
		for (int page = 1; page <= 4; page++) {
			press(OK);
			assertEquals(page, gs._help);
		}
		press(OK);
		assertEquals(GameScreen.M_MAIN, gs._menuState);
		pick(1);
		press(SOFT2);
		assertEquals(GameScreen.M_MAIN, gs._menuState);
	}

	@Test
	public void scoresStepThroughTheLevelsAndWrap() throws Exception {
		pick(2);
		assertEquals(GameScreen.M_SCORES, gs._menuState);
		assertEquals(0, gs._levelScore);
		// OK steps through the five levels' tables, back to 0 after the fifth.
		for (int level = 1; level <= 5; level++) {
			press(OK);
			assertEquals(level % 5, gs._levelScore);
		}
		press(SOFT2);
		assertEquals(GameScreen.M_MAIN, gs._menuState);
	}

	@Test
	public void creditsGoBackWithOkOrSoft2() throws Exception {
		pick(3);
		assertEquals(GameScreen.M_CREDITS, gs._menuState);
		press(OK);
		assertEquals(GameScreen.M_MAIN, gs._menuState);
		pick(3);
		press(SOFT2);
		assertEquals(GameScreen.M_MAIN, gs._menuState);
	}

	@Test
	public void chooseLevelWrapsAndGoesBack() throws Exception {
		pick(0);
		assertEquals(GameScreen.M_CHOOSE_LEVEL, gs._menuState);
		assertEquals(GameScreen.HISTOIRE, gs._level);
		// LEFT from HISTOIRE wraps to COPIES and '6' wraps back.
		press(LEFT);
		assertEquals(GameScreen.COPIES, gs._level);
		press('6');
		assertEquals(GameScreen.HISTOIRE, gs._level);
		press(SOFT2);
		assertEquals(GameScreen.M_MAIN, gs._menuState);
	}
}
