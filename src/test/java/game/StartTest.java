/*
 * Checks the state reached after start-up, and that loading texts for a language with no section
 * returns with none.
 */
package game;

import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest extends HostedGame {
	@Test
	public void startsThroughBothLogosIntoTheMainMenu() {
		assertEquals(GameScreen.M_MAIN, gs._menuState);
		assertNull("the splash is freed", gs._media);
		assertNotNull("the second logo was shown", gs._bamboo);
		for (byte slot : new byte[] {GameScreen.LOGO, GameScreen.MENU_A, GameScreen.MENU_B,
				GameScreen.CURSEUR_A, GameScreen.CURSEUR_B, GameScreen.FONT_1})
			assertTrue("menu image " + slot, gs._img[slot].dx > 0);
		assertEquals(140, gs.mu.iNofTrads);
		assertEquals("Play", gs.mu.sTrad[0]);
		assertEquals("Next", gs.mu.sTrad[139]);
	}

	@Test(timeout = 10000)
	public void aLanguageWithNoSectionInTheTextsLoadsNoneAndReturns() {
		// The 10 s timeout catches a search that never returns; both language fields go back to
		// "en" for later tests.
		game_2.sLang = "xx";
		try {
			assertEquals(0, new MultiOutPut(128, 128, 1, -1).iNofTrads);
		} finally {
			game_2.sLang = "en";
			MultiOutPut.sLanguage = "en";
		}
	}
}
