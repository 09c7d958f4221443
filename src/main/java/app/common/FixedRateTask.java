/*
 * Repeating task that keeps a steady cadence: each next time is the previous scheduled time plus
 * the period, so a late run does not shift later runs.
 */
package app.common;

import com.google.common.base.Preconditions;

public final class FixedRateTask extends RepeatingTask
{
	public final long period;
	
	public FixedRateTask(TaskScheduler owner, Runnable command, long nextRunMillis, long period) {
		super(owner, command, nextRunMillis);
		Preconditions.checkArgument(period >= 0);
		this.period = period;
	}
	
	@Override
	public final long nextRunTime() {
		return nextRunMillis + period;
	}
}
