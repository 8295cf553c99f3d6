/*
 * Measures heap use: the app builds a form showing total, free and used memory plus a 128x64 graph
 * of free-memory history, and lets the user allocate byte arrays of a typed size, drop them, or
 * request garbage collection. startApp and pauseApp hand over to startMainApp and pauseMainApp
 * only once VservManager.startMainApp is true. Otherwise startApp passes a configuration table to
 * VservManager.showAtStart, and Exit goes through showEndAd to showAtEnd. constructorMainApp must
 * run before startMainApp, because it creates display and mainForm; it also schedules a
 * MemoryStatsTask every second.
 */
import java.util.Hashtable;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

public class MM extends MIDlet implements CommandListener
{

	private Display display;
	/**
	 * Screen that was showing when the app paused; startMainApp returns to it, and null means it
	 * falls back to mainForm.
	 */
	private Displayable pausedDisplayable;
	
	private Form mainForm;
	private Command exitCommand;
	private Command minimizeCommand;
	private Command aboutCommand;
	private Command allocCommand;
	private Command reallocCommand;
	private Command gcCommand;
	private StringItem totalMemoryItem;
	private StringItem freeMemoryItem;
	private StringItem usedMemoryItem;
	private TextField sizeField;
	/**
	 * Holds every successfully allocated byte array so the arrays stay reachable until Realloc
	 * drops them.
	 */
	private Vector allocations;
	private ChoiceGroup autoGcGroup;
	private ImageItem graphImageItem;
	private Image graphImage;

	/**
	 * Ring buffer of free-memory samples with one slot per graph column, written at historyIndex,
	 * which is the slot for the next sample.
	 */
	private int[] memoryHistory;
	private int historyIndex;

	/**
	 * Running sum of the sizes allocated through Alloc since the last Realloc; it is shown in
	 * parentheses after the used-memory figure.
	 */
	private int allocatedBytes;

	static MIDlet vservMidlet;
	static boolean isStartInstanceRunning = false;
	static boolean isEndInstanceRunning = false;
	static Hashtable configHashTable;
   
   public final void startMainApp() {

      // pausedDisplayable is null on the first start or after destroyApp has cleared it.
      if (pausedDisplayable == null) {
         display.setCurrent(mainForm);
      } else {
         display.setCurrent(pausedDisplayable);
      }
   }

   public final void pauseMainApp() {
      pausedDisplayable = display.getCurrent();
   }

   public final void destroyApp(boolean unconditional) {
      pausedDisplayable = null;
      display.setCurrent(null);
   }

   private void minimizeApp() 
   {
      // pauseApp runs before the display is cleared, so that when VservManager.startMainApp is
      // true the current screen is saved for the resume.
      pauseApp();
      notifyPaused();
      display.setCurrent(null);
   }
   
   private void showEndAd()
	{
			// This runs before the guard, so every Exit press clears the display and the saved
			// screen, even while the end sequence is already running.
			destroyApp(false);
		    vservMidlet = this;
		    //call guard
		    if(isEndInstanceRunning == true)
			{
				return;
			}
			// The flag is set before the manager is created, so a second Exit returns at the guard
			// above.
			isEndInstanceRunning = true;
			configHashTable = new Hashtable();
			configHashTable.put("staticAdOnlyOnFailure", "false");
			configHashTable.put("zoneId", "YOUR_ZONE_ID");
			configHashTable.put("viewMandatory", "true");
			configHashTable.put("staticAdResource", "Your_Resource_Name.Extention");
			configHashTable.put("supportedScreens", "352x288|300x250|216x162|168x126|120x90");
			configHashTable.put("staticAdPosition", "0");
			configHashTable.put("staticAdTemplate", "staticAd_end.txt");
			configHashTable.put("showAds", "true");

			new VservManager(vservMidlet, configHashTable).showAtEnd();
		
	}

	
   public final void commandAction(Command command, Displayable displayable) {

      if (command == exitCommand) {

      		showEndAd();

      } else if (command == minimizeCommand) {

      		minimizeApp();

      } else if (command == aboutCommand) {

         Alert alert = new Alert("About");
         alert.setString("Petrov A.A.\r\nt. Sampletown, 2008");
         alert.setTimeout(Alert.FOREVER);
         display.setCurrent(alert, mainForm);

      } else if (command == allocCommand) {

         try {
         // An empty or non-numeric field throws NumberFormatException, and a negative size throws
         // NegativeArraySizeException; both land in the Throwable branch.
         int size = Integer.parseInt(sizeField.getString());

         // lets try to allocate desired amount of bytes
         allocations.addElement(new byte[size]);

         // The size is counted only after the array was created and stored, so a failed allocation
         // leaves the total unchanged.
         allocatedBytes += size;

         } catch (OutOfMemoryError e) {

            // any Out Of Memory issues
            Alert alert = new Alert("OutOfMemoryError");
            alert.setString("" + e.getMessage());
            alert.setTimeout(Alert.FOREVER);
            display.setCurrent(alert, mainForm);

         } catch (Throwable e) {

            // any other errors/exceptions
            Alert alert = new Alert("Throwable");
            alert.setString("" + e.getMessage());
            alert.setTimeout(Alert.FOREVER);
            display.setCurrent(alert, mainForm);
         }
      } else if (command == reallocCommand) {

         // Dropping every reference makes the arrays eligible for collection; the memory is
         // reclaimed only when gc actually runs.
         while (allocations.size() > 0) {
            allocations.removeElementAt(0);
         }

         allocatedBytes = 0;

      } else if (command == gcCommand) {
      
      // request a garbage collection
         Runtime.getRuntime().gc();
         System.gc();
         
      }
      
   }

   // formats a number with a space between each group of three digits
   private static String formatBytes(long bytes) {

      String result = "";
      String s = bytes + "";

      // Digits are taken from the right, and a space is prepended before every third one. For
      // 1234567 the result grows as 7, 67, 567, 4 567 and so on up to 1 234 567; trim removes the
      // trailing space added at i = 0.
      for (int i = 0; i < s.length(); i++) {
         if (i%3 == 0) {
            result = " " + result;
         }
         result = s.substring(s.length()-1-i, s.length()-i) + result;
      }

      return result.trim();
   }

   public final void updateMemoryStats() {

      boolean[] flags = new boolean[1];
      
      // The array has one flag because the group has a single choice; flags[0] is true when auto
      // gc is ticked.
      autoGcGroup.getSelectedFlags(flags);

      if (flags[0]) {
      // because freeMemory() and totalMemory() can return
      // inaccurate values, we firstly call gc() here
         Runtime.getRuntime().gc();
         System.gc();
      }
      
		Runtime runtime = Runtime.getRuntime();
		long   freeMem  = runtime.freeMemory();

      long   totalMem = runtime.totalMemory();

      totalMemoryItem.setText(formatBytes(totalMem));
      freeMemoryItem.setText(formatBytes(freeMem));

      // total memory and free memory can change their values after gc(),
      // so the "usedMem" value can be inaccurate
      long usedMem = totalMem - freeMem;

      // The figure reads like "1 048 576 (256 000)": used heap first, then the bytes held by
      // Alloc.
      usedMemoryItem.setText(formatBytes(usedMem) + " (" + formatBytes(allocatedBytes) + ")");

      // The newest sample goes in at historyIndex, which is advanced only after drawing.
      memoryHistory[historyIndex] = (int)freeMem;

		Graphics gr = graphImage.getGraphics();

		gr.setColor(255, 255, 255);
		gr.fillRect(0, 0, graphImage.getWidth(), graphImage.getHeight());

		gr.setColor(0, 0, 0);

		// The left and bottom axes are drawn after the image has been cleared to white.
		gr.drawLine(0, 0, 0, graphImage.getHeight());
		gr.drawLine(0, graphImage.getHeight()-1, graphImage.getWidth(), graphImage.getHeight()-1);

		gr.setColor(0, 0, 255);

		// Drawing starts from the newest sample, so it lands in the rightmost column and older
		// samples run leftward.
		int c = historyIndex;

      for (int i=graphImage.getWidth()-1; i>=0; i--) {

         // Bar height scales free memory against total memory. For example, 2,000,000 free of
         // 4,000,000 total on a 64-pixel image gives y = 32, a line from row 63 up to row 32. The
         // long cast keeps the product from overflowing int.
         long y = (long)memoryHistory[c]*graphImage.getHeight()/totalMem;
         gr.drawLine(i, graphImage.getHeight()-1, i, graphImage.getHeight()-(int)y);

         c--;
         // The index wraps to the end of the ring buffer, whose length equals the image width.
         if (c<0) c = graphImage.getWidth()-1; 
      }

      graphImageItem.setImage(graphImage);

      historyIndex++;
      // After 128 samples the index wraps, so the oldest sample is overwritten next.
      if (historyIndex >= graphImage.getWidth()) historyIndex = 0;

   }

	public final void pauseApp() {
		
		// Before VservManager sets startMainApp, no screen is saved.
		if(VservManager.startMainApp == false)
			return;
		pauseMainApp();
	}
   
   public void constructorMainApp() {

      // lets create the UI
      exitCommand       = new Command("Exit",     Command.ITEM, 0);
      minimizeCommand   = new Command("Minimize", Command.ITEM, 0);
      aboutCommand      = new Command("About",    Command.ITEM, 0);
      allocCommand      = new Command("Alloc",    Command.ITEM, 0);
      reallocCommand    = new Command("Realloc",  Command.ITEM, 0);
      gcCommand         = new Command("gc()",     Command.ITEM, 0);
      totalMemoryItem   = new StringItem("Total (bytes): ", "");
      freeMemoryItem    = new StringItem("Free (bytes): ", "");
      usedMemoryItem    = new StringItem("Used (bytes): ", "");

      // A numeric field of up to 16 characters, prefilled with 256000 bytes.
      sizeField         = new TextField("Size: ", "256000", 16, TextField.NUMERIC);

      allocations       = new Vector();

      autoGcGroup       = new ChoiceGroup("", Choice.MULTIPLE, new String[]{" auto gc()"}, null);
      // The graph width also sets the history length below, so the two stay equal.
      graphImage        = Image.createImage(128,64);
      graphImageItem    = new ImageItem("", graphImage, ImageItem.LAYOUT_CENTER, "");

      memoryHistory     = new int[graphImage.getWidth()];
      historyIndex      = 0;

      allocatedBytes = 0;

      display = Display.getDisplay(this);
      mainForm = new Form("MemoryManager");
      mainForm.append(totalMemoryItem);
      mainForm.append(freeMemoryItem);
      mainForm.append(usedMemoryItem);
      mainForm.append(graphImageItem);
      mainForm.append(sizeField);
      mainForm.append(autoGcGroup);
      mainForm.addCommand(allocCommand);
      mainForm.addCommand(reallocCommand);
      mainForm.addCommand(gcCommand);
      mainForm.addCommand(aboutCommand);
      mainForm.addCommand(minimizeCommand);
      mainForm.addCommand(exitCommand);
      mainForm.setCommandListener(this);

      Timer timer = new Timer();

      // The task runs at once and then every 1000 ms on the Timer's own thread.
      timer.scheduleAtFixedRate(new MemoryStatsTask(this), 0L, 1000L);
 
   }
	
	protected void startApp() {
		//Guard to call main IF
		if(VservManager.startMainApp == true)
		{
			startMainApp();
		    return;
		}
		
			//call guard
			if(isStartInstanceRunning == true)
			{
				return;
			}
			// The flag is set before the manager is built, so repeated startApp calls during the
			// start sequence return at the guard.
			isStartInstanceRunning = true;
			   configHashTable = new Hashtable();
			   
			 configHashTable.put("staticAdOnlyOnFailure", "false");
			 configHashTable.put("staticAdTemplate", "staticAd_start.txt");
			 configHashTable.put("zoneId", "YOUR_ZONE_ID");
			 configHashTable.put("viewMandatory", "true");
			 configHashTable.put("staticAdPosition", "0");
			 configHashTable.put("staticAdResource", "Your_Resource_Name.Extention");
			 configHashTable.put("supportedScreens", "352x288|300x250|216x162|168x126|120x90");
			 configHashTable.put("showAds", "true");
				
			new VservManager(this, configHashTable).showAtStart();
		
	}

}
