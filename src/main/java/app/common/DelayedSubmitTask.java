package app.common;

import java.util.TimerTask;

/**
 * Hands the task to the scheduler's pool when the timer fires, then cancels itself.
 */
public final class DelayedSubmitTask extends TimerTask
{
	public final TimerPoolScheduler scheduler;
	public final Runnable task;
	
	public DelayedSubmitTask(TimerPoolScheduler scheduler, Runnable task) {
		this.scheduler = scheduler;
		this.task = task;
	}
	
	@Override
	public final void run() {
		try {
			scheduler.pool.submit(task);
		} finally {
			// Runs in finally, so the task is cancelled even when the pool throws on submit.
			cancel();
		}
	}
}
