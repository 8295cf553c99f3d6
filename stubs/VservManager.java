import java.util.Hashtable;

import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the ad SDK's VservManager: it shows no ads and reaches no ad service. At start it lets
 * the MIDlet's main screen open at once; at the end it ends the MIDlet.
 */
public class VservManager
{

	static boolean startMainApp = false;

	private final MIDlet midlet;

	public VservManager(MIDlet midlet, Hashtable config) {
		this.midlet = midlet;
	}

	public void showAtStart() {
		startMainApp = true;
		((MM) midlet).constructorMainApp();
		((MM) midlet).startMainApp();
	}

	public void showAtEnd() {
		midlet.notifyDestroyed();
	}

}
