package app.common;

import android.os.SystemClock;

import tc.Checks;

public class FixedDelayTask extends RepeatingTask
{
	public final long delay;
	
	public FixedDelayTask(TaskScheduler owner, Runnable command, long nextRunMillis, long delay) {
		super(owner, command, nextRunMillis);
		Checks.checkArgument(delay >= 0);
		this.delay = delay;
	}
	
	@Override
	public final long nextRunTime() {
		// Called after the run finishes, so the delay counts from completion, not from the
		// previous start.
		return SystemClock.uptimeMillis() + delay;
	}
}
