/*
 * Scheduler that runs due tasks on the common ForkJoinPool and holds the rest on a Timer, whose
 * thread hands each one to the pool when it fires. Termination cancels the timer before the base
 * class releases waiters.
 */
package app.common;

import android.os.SystemClock;

import java.util.Timer;
import java.util.concurrent.ForkJoinPool;

public final class TimerPoolScheduler extends TaskScheduler
{
	public final Timer timer = new Timer();
	public final ForkJoinPool pool = ForkJoinPool.commonPool();
	
	@Override
	public final void onTerminated() {
		try {
			timer.cancel();
		} finally {
			super.onTerminated();
		}
	}
	
	@Override
	public final boolean enqueue(Runnable task, long trigger) {
		long n;
		// Tasks that are already due run on the pool right away.
		if (trigger == 0 || (n = trigger - SystemClock.uptimeMillis()) <= 0) {
			pool.execute(task);
		} else {
			timer.schedule(new DelayedSubmitTask(this, task), n);
		}
		return true;
	}
}
