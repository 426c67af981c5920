/*
 * Showing another screen over the canvas must end the loop in S_EXIT and destroy the MIDlet.
 */
package game;

import javax.microedition.lcdui.Form;

import org.junit.Test;

public class HideTest extends HostedGame {
	@Test
	public void hidingTheCanvasEndsTheGameOnce() throws Exception {
		display.setCurrent(new Form("another screen"));
		poll("the loop to end", 5000, () -> gs._mainState == GameScreen.S_EXIT);
		assertGameEnded();
	}
}
