/*
 * Chooses the fifth main-menu entry and checks that the loop stops, the MIDlet ends exactly once
 * and the saved record holds the expected bytes at offset 40.
 */
package game;

import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.log.Logger;

public class ExitTest extends HostedGame {
	@Test
	public void exitEndsTheLoopSavesAndDestroysTheMidletOnce() throws Exception {
		int[] destroyed = new int[1];
		// Each logged notifyDestroyed adds one, so a second destroy would show as 2.
		Logger.addAppender(event -> {
			if ("notifyDestroyed".equals(event.getMessage())) destroyed[0]++;
		});
		for (int i = 0; i < 4; i++) press(DOWN);
		gs._highScores[2][0] = 77;
		display.keyPressed(OK);
		assertGameEnded();
		assertEquals(1, destroyed[0]);
		RecordStore rs = RecordStore.openRecordStore("ProfsRecord", false);
		assertArrayEquals(new byte[] {0, 0, 7, 7}, java.util.Arrays.copyOfRange(rs.getRecord(1), 40, 44));
		rs.closeRecordStore();
	}
}
