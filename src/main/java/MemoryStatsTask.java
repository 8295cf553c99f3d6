import java.util.TimerTask;

/**
 * The task that MM schedules once a second: each run refreshes the statistics and the graph.
 */
class MemoryStatsTask extends TimerTask
{

	private final MM mm;

	MemoryStatsTask(MM mm) {
		this.mm = mm;
	}

	/**
	 * Runs on the Timer's own thread, not the display's event thread.
	 */
	public void run() {
		mm.updateMemoryStats();
	}

}
