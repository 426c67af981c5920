package game;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Form;

import org.junit.Test;

public class HideTest extends HostedGame {
	@Test
	public void hidingTheCanvasEndsTheGameOnce() throws Exception {
		display.setCurrent(new Form("another screen"));
		poll("the MIDlet to end", 5000, () -> midlet._destroyed);
		poll("the loop to end", 5000, () -> gs._mainState == GameScreen.S_EXIT);
		int frame = gs._cptMain;
		Thread.sleep(300);
		assertEquals(frame, gs._cptMain);
	}
}
