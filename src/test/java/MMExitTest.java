import org.junit.Test;
import org.microemu.MIDletBridge;

/**
 * Exit in a JVM of its own, since it ends the MIDlet that the other tests share.
 */
public class MMExitTest
{

	@Test
	public void exitDestroysTheMidlet() throws Exception {
		MMTest.start();
		MMTest.press("exitCommand");
		// Once exit ends the MIDlet, the bridge no longer returns MM.
		MMTest.waitFor(() -> MIDletBridge.getCurrentMIDlet() != MMTest.mm);
	}

}
