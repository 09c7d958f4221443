package app.common;

import tc.Checks;

public final class FixedRateTask extends RepeatingTask
{
	public final long period;
	
	public FixedRateTask(TaskScheduler owner, Runnable command, long nextRunMillis, long period) {
		super(owner, command, nextRunMillis);
		Checks.checkArgument(period >= 0);
		this.period = period;
	}
	
	@Override
	public final long nextRunTime() {
		// Counts from the scheduled time, not the actual start, e.g. 1000 + 500 gives 1500 even if
		// the run began at 1200.
		return nextRunMillis + period;
	}
}
