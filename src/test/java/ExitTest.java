import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Exit ends the MIDlet, so it runs in a JVM of its own. */
public class ExitTest extends GameDriver {

	@Test
	public void coverLastEntryEndsTheMidlet() throws Exception {
		start();
		press(UP);
		assertEquals(4, num("mainIndex"));
		canvas.keyPressed(SELECT);
		waitFor("the game to quit", () -> flag("quit"));
		canvas.keyReleased(SELECT);
		waitFor("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != midlet);
	}
}
