package app.common;

import android.os.SystemClock;

import java.util.Objects;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;

/**
 * A fixed-delay task that alternates between handing itself to the executor
 * and running its action there, after which it reschedules itself on the owner.
 */
public final class AlternatingTask extends FixedDelayTask
{
	public boolean toggled;
	public final TaskScheduler owner;
	public final Executor executor;
	public final Runnable action;
	
	public AlternatingTask(TaskScheduler owner, TimerPoolScheduler executor, Runnable command, long nextRunMillis, long delay) {
		// The base gets a no-op command. The real action runs only on the executor's pass.
		super(owner, ()->{}, nextRunMillis, delay);
		this.owner = owner;
		this.executor = Objects.requireNonNull(executor);
		this.action = Objects.requireNonNull(command);
	}

	@Override
	public final void run() {
		// Both passes run the no-op through runAndReset, which stops here once the task is
		// cancelled or failed.
		if (!runAndReset()) return;
		try {
			if (toggled) {
				toggled = false;
				action.run();
				long n = SystemClock.uptimeMillis() + delay;
				try {
					// Rescheduling counts as already pending. A rejection after shutdown ends the
					// repetition by cancelling.
					owner.enqueueTask(this, n, true);
					nextRunMillis = n;
				} catch (RejectedExecutionException ignored) {
					cancel(false);
				}
			} else {
				toggled = true;
				executor.execute(this);
			}
		} catch (Throwable ex) {
			setException(ex);
		}
	}
}
