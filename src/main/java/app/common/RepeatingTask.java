/*
 * Base for periodic tasks: subclasses supply the next trigger time, and run uses runAndReset so a
 * normal run leaves the future incomplete and still counted as pending. Delay and ordering compare
 * nextRunMillis with the current uptime.
 */
package app.common;

import android.os.SystemClock;

import com.google.common.util.concurrent.ListenableScheduledFuture;

import java.util.Objects;
import java.util.concurrent.Delayed;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

import com.google.common.base.Preconditions;

/**
 * Task that re-enqueues itself on its scheduler after each successful run.
 */
public abstract class RepeatingTask extends ListenableFutureTask implements ListenableScheduledFuture
{
	public long nextRunMillis;
	
	public RepeatingTask(TaskScheduler owner, Runnable command, long nextRunMillis) {
		super(owner, command, null);
		Objects.requireNonNull(command);
		Preconditions.checkArgument(nextRunMillis >= 0);
		// The argument is an initial delay turned into an absolute uptime here, e.g. 500 at uptime
		// 10000 gives 10500.
		this.nextRunMillis = SystemClock.uptimeMillis() + nextRunMillis;
	}
	
	public abstract long nextRunTime();
	
	@Override
	public final int compareTo(Object other) {
		Delayed d = (Delayed)other;
		return Long.compare(this.getDelay(TimeUnit.MILLISECONDS),
							d.getDelay(TimeUnit.MILLISECONDS));
	}
	
	@Override
	public final long getDelay(TimeUnit unit) {
		return unit.convert(nextRunMillis - SystemClock.uptimeMillis(), TimeUnit.MILLISECONDS);
	}
	
	@Override
	public void run() {
		// False when the task was cancelled or the command threw; the cycle then stops, and any
		// exception stays in the future.
		if (!super.runAndReset()) return;
		long n = nextRunTime();
		try {
			scheduler.enqueueTask(this, n, true);
			// Updated only after the enqueue succeeds, and read by nextRunTime beforehand, which
			// FixedRateTask needs to add its period to the previous time.
			nextRunMillis = n;
		} catch (RejectedExecutionException ignored) {
			// A rejected re-enqueue, as after shutdown, cancels the task, which completes it and
			// so lowers the pending count in done().
			super.cancel(false);
		}
	}
}
