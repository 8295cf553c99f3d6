import java.util.TimerTask;

/**
 * The task that MM schedules once a second: each run refreshes the statistics and the graph.
 */
class MMClosure2 extends TimerTask
{

	private final MM mm;

	MMClosure2(MM mm) {
		this.mm = mm;
	}

	public void run() {
		mm.updateMemoryStats();
	}

}
