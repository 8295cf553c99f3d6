/*
 * Runs MM inside MicroEmulator's headless host in this JVM, then drives each command by passing
 * MM's private Command fields to commandAction and polling the form until the expected text or
 * screen appears. The static mm, display and form are set once by start and shared by every test.
 * So each test depends on showForm bringing the main form back first, and on reallocCommand
 * resetting the allocated sum. Form items are read by index: 0 to 2 are Total, Free and Used, 3
 * the graph image, 4 the size field and 5 the auto-GC choice.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Each job of MM as MicroEmulator runs it: the emulator starts MM headless in this JVM and the tests
 * press its commands the way the host does.
 */
public class MMTest
{

	static MM mm;
	static Display display;
	static Form form;

	/** Starts MM through the host's startApp and waits for its main form. */
	static void start() throws Exception {
		Headless.main(new String[]{"--usesystemclassloader", "MM"});
		mm = (MM) MIDletBridge.getCurrentMIDlet();
		display = Display.getDisplay(mm);
		// startApp does not show the form at once, so the cast waits until a Form is current.
		form = (Form) waitForCurrent(Form.class);
	}

	@BeforeClass
	public static void startEmulator() throws Exception {
		start();
	}

	@Before
	public void showForm() throws Exception {
		// setCurrent is posted: one still pending would hide a screen that the test shows next
		if (display.getCurrent() != form) display.setCurrent(form);
		waitFor(() -> display.getCurrent() == form);
	}

	interface Condition { boolean holds() throws Exception; }

	/**
	 * Tries 100 times, 50 ms apart, so about five seconds in all. On timeout it names the screen
	 * then shown.
	 */
	static void waitFor(Condition condition) throws Exception {
		for (int i = 0; i < 100; i++) {
			if (condition.holds()) return;
			Thread.sleep(50);
		}
		fail("timed out, showing " + display.getCurrent());
	}

	static Displayable waitForCurrent(Class type) throws Exception {
		waitFor(() -> type.isInstance(display.getCurrent()));
		return display.getCurrent();
	}

	/**
	 * Looks up the command field by name, so a renamed field in MM fails here with
	 * NoSuchFieldException. The form is passed as the source, as the host would pass it.
	 */
	static void press(String commandField) throws Exception {
		Field field = MM.class.getDeclaredField(commandField);
		field.setAccessible(true);
		mm.commandAction((Command) field.get(mm), form);
	}

	static String text(int item) {
		return ((StringItem) form.get(item)).getText();
	}

	/**
	 * Drops the space thousands separators, so "1 000 000" parses as 1000000.
	 */
	static long number(String formatted) {
		return Long.parseLong(formatted.replace(" ", ""));
	}

	/** Total, Free and Used as shown, read twice apart so that they all come from one refresh. */
	static String[] stats() throws Exception {
		while (true) {
			String[] first = {text(0), text(1), text(2)};
			Thread.sleep(20);
			String[] second = {text(0), text(1), text(2)};
			if (Arrays.equals(first, second)) return first;
		}
	}

	/**
	 * For a Used text such as "412 336 (2 000 000)" this returns "2 000 000".
	 */
	static String allocatedSum() {
		String used = text(2);
		return used.substring(used.indexOf('(') + 1, used.indexOf(')'));
	}

	/**
	 * Sets the size field before pressing allocCommand, then waits for the sum, because the sum
	 * only appears after the next refresh.
	 */
	static void alloc(String size, String sum) throws Exception {
		((TextField) form.get(4)).setString(size);
		press("allocCommand");
		waitFor(() -> allocatedSum().equals(sum));
	}

	static long gcCount() {
		long count = 0;
		for (GarbageCollectorMXBean bean : ManagementFactory.getGarbageCollectorMXBeans()) {
			count += bean.getCollectionCount();
		}
		return count;
	}

	@Test
	public void launchShowsTheMainForm() {
		assertEquals("MemoryManager", form.getTitle());
		assertEquals(6, form.size());
	}

	@Test
	public void statisticsAreFilledAndRefreshedEverySecond() throws Exception {
		String[] stats = stats();
		for (String value : stats) {
			assertTrue(value, value.matches("[0-9]{1,3}( [0-9]{3})*( \\(.*\\))?"));
		}
		// Used is cut before its " (" sum, so the check is Total = Free + Used.
		long used = number(stats[2].substring(0, stats[2].indexOf(" (")));
		assertEquals(number(stats[0]), number(stats[1]) + used);

		((StringItem) form.get(0)).setText("");
		// Clearing Total and then waiting for it to be filled again proves that a later refresh
		// rewrites it.
		waitFor(() -> !text(0).isEmpty());
	}

	@Test
	public void allocAddsTheSizeAndReallocDropsAll() throws Exception {
		press("reallocCommand");
		alloc("1000000", "1 000 000");
		alloc("1000000", "2 000 000");

		press("reallocCommand");
		waitFor(() -> allocatedSum().equals("0"));
	}

	@Test
	public void failedAllocShowsAnAlertAndKeepsTheSum() throws Exception {
		press("reallocCommand");
		alloc("256000", "256 000");

		// Each row holds the size text, the expected alert title, and the expected message, or
		// null where the message is not checked.
		String[][] cases = {
			{"", "Throwable", "For input string: \"\""},
			{"-5", "Throwable", "-5"},
			{"2147483647", "OutOfMemoryError", null},
		};
		for (String[] c : cases) {
			// The alert from the previous case is still current, so the form is shown again first.
			showForm();
			((TextField) form.get(4)).setString(c[0]);
			press("allocCommand");
			Alert alert = (Alert) waitForCurrent(Alert.class);
			assertEquals(c[1], alert.getTitle());
			if (c[2] != null) assertEquals(c[2], alert.getString());
		}
		// Waits past one refresh so the shown sum reflects the state after all three failures.
		Thread.sleep(1100);
		assertEquals("256 000", allocatedSum());
		press("reallocCommand");
	}

	@Test
	public void gcAsksForACollection() throws Exception {
		long before = gcCount();
		press("gcCommand");
		assertTrue(gcCount() > before);
	}

	@Test
	public void autoGcCollectsBeforeEachRefresh() throws Exception {
		ChoiceGroup autoGc = (ChoiceGroup) form.get(5);
		autoGc.setSelectedIndex(0, true);
		try {
			long before = gcCount();
			// About five seconds of waiting must bring at least four more collections, roughly one
			// for each refresh.
			waitFor(() -> gcCount() >= before + 4);
		} finally {
			autoGc.setSelectedIndex(0, false);
		}
	}

	@Test
	public void aboutShowsTheAuthorAndReturnsToTheForm() throws Exception {
		press("aboutCommand");
		Alert alert = (Alert) waitForCurrent(Alert.class);
		assertEquals("About", alert.getTitle());
		assertEquals("Petrov A.A.\r\nt. Sampletown, 2008", alert.getString());

		// the Dismiss soft key, as the host sends it
		Method listener = Displayable.class.getDeclaredMethod("getCommandListener");
		// The alert's listener is reached by reflection so that the test can send DISMISS_COMMAND
		// the way the host does.
		listener.setAccessible(true);
		((CommandListener) listener.invoke(alert)).commandAction(Alert.DISMISS_COMMAND, alert);
		waitFor(() -> display.getCurrent() == form);
	}

	@Test
	public void minimizeStoresTheScreenAndStartAppShowsItAgain() throws Exception {
		press("minimizeCommand");
		Form other = new Form("other");
		display.setCurrent(other);
		waitFor(() -> display.getCurrent() == other);
		// After minimizeCommand, startApp must bring back the stored form, even though another
		// screen was set in between.
		MIDletBridge.getMIDletAccess(mm).startApp();
		waitFor(() -> display.getCurrent() == form);

		// a pause by the host stores whatever is shown
		display.setCurrent(other);
		waitFor(() -> display.getCurrent() == other);
		MIDletBridge.getMIDletAccess(mm).pauseApp();
		display.setCurrent(form);
		waitFor(() -> display.getCurrent() == form);
		MIDletBridge.getMIDletAccess(mm).startApp();
		waitFor(() -> display.getCurrent() == other);
	}

	@Test
	public void graphDrawsFreeOverTotalAtTheRightEdge() throws Exception {
		// Retries until the image and the stats agree, since a refresh can come between reading
		// them.
		waitFor(() -> {
			String[] stats = stats();
			Image image = ((ImageItem) form.get(3)).getImage();
			int height = image.getHeight();
			int[] column = new int[height];
			image.getRGB(column, 0, 1, image.getWidth() - 1, 0, 1, height);
			boolean same = Arrays.equals(stats, stats());
			// Free over Total scaled to the height. With height 100, Free 30 and Total 120, bar is
			// 25, so rows 75 to 98 must be pure blue. The last row is not checked.
			int bar = (int) (number(stats[1]) * height / number(stats[0]));
			for (int y = 0; y < height - 1; y++) {
				boolean blue = (column[y] & 0xFFFFFF) == 0x0000FF;
				if (blue != (y >= height - bar)) return false;
			}
			return same && bar > 0;
		});
	}

}
