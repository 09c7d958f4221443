/*
 * Repeating task whose next run is counted from the moment it reschedules: the delay is added to
 * the current uptime, so a slow run pushes later runs back.
 */
package app.common;

import android.os.SystemClock;

import com.google.common.base.Preconditions;

public class FixedDelayTask extends RepeatingTask
{
	public final long delay;
	
	public FixedDelayTask(TaskScheduler owner, Runnable command, long nextRunMillis, long delay) {
		super(owner, command, nextRunMillis);
		Preconditions.checkArgument(delay >= 0);
		this.delay = delay;
	}
	
	@Override
	public final long nextRunTime() {
		return SystemClock.uptimeMillis() + delay;
	}
}
