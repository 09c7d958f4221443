/*
 * Executor service base whose submit and schedule methods wrap commands in ListenableFutureTask
 * variants and pass them through enqueueTask, which checks the state under the read lock and
 * counts each new task as pending. Each task's done() lowers the count. shutdown, under the write
 * lock, moves to SHUTTING_DOWN and terminates at once if nothing is pending; otherwise the last
 * task to finish does. Repeating tasks re-enqueue with reschedule set, so each is counted once.
 */
package app.common;

import android.os.SystemClock;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.ListenableScheduledFuture;
import com.google.common.util.concurrent.ListeningScheduledExecutorService;

import app.compat.ThreadUtil;

import java.util.List;
import java.util.concurrent.AbstractExecutorService;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;

/**
 * Executor service that counts its pending tasks and hands them to a subclass queue
 * at an uptime-based trigger time. After shutdown it terminates once no task is pending.
 */
public abstract class TaskScheduler extends AbstractExecutorService implements ListeningScheduledExecutorService
{
	/**
	 * The read lock covers state reads and enqueues; the write lock lets shutdown change the state
	 * without racing an enqueue.
	 */
	public final ReadWriteLock lock = ThreadUtil.newReadWriteLock();
	public final AtomicInteger pendingCount = new AtomicInteger();
	public final CountDownLatch terminationLatch = new CountDownLatch(1);
	/**
	 * Holds RUNNING, SHUTTING_DOWN or SHUTDOWN, and only moves forward in that order.
	 */
	public int state = RUNNING;
	
	/**
	 * Turns the relative delay into an absolute uptime, e.g. 2 seconds at uptime 5000 ms gives
	 * 7000; f is what gets queued, and the returned TriggerFuture is a view of it with that time.
	 */
	public final TriggerFuture scheduleTask(ListenableFutureTask f, long delay, TimeUnit unit) {
		long start = SystemClock.uptimeMillis(),
			t0 = start + unit.toMillis(delay);
		TriggerFuture future = new TriggerFuture(f, t0);
		enqueueTask(f, t0, false);
		return future;
	}
	
	@Override
    public final boolean awaitTermination(long timeout, TimeUnit unit) throws InterruptedException {
        return terminationLatch.await(timeout, unit);
    }
    
    /**
     * Reached from shutdown under the write lock, or from the last task's done() under the read
     * lock; it releases threads waiting in awaitTermination.
     */
    public void onTerminated() {
	    assert state == SHUTTING_DOWN;
	    terminationLatch.countDown();
		state = SHUTDOWN;
    }
	
	final void enqueueTask(ListenableFutureTask task, long trigger, boolean reschedule) {
		Lock rl = lock.readLock();
		rl.lock();
		try {
			// Rejects once shutdown has begun or when the subclass queue refuses the task, so a
			// rejected task is never counted.
			if (state != RUNNING || !enqueue(task, trigger)) {
				throw new RejectedExecutionException();
			}
			// Only first-time enqueues add to the count; reschedules of a repeating task pass
			// true, so the task stays counted once until it completes.
			if (!reschedule) {
				pendingCount.getAndIncrement();
			}
		} finally {
			rl.unlock();
		}
	}
	
	@Override
    public final ListenableScheduledFuture scheduleAtFixedRate(Runnable command, long initialDelay, long period, TimeUnit unit) {
        RepeatingTask future = new FixedRateTask(this, command, unit.toMillis(initialDelay), unit.toMillis(period));
	    // The initial enqueue uses the absolute uptime the RepeatingTask constructor derived from
	    // initialDelay.
	    enqueueTask(future, future.nextRunMillis, false);
	    return future;
    }
    @Override
	public final void execute(Runnable task) {
        submit(task, null);
	}
	
	@Override
    public final ListenableScheduledFuture scheduleWithFixedDelay(Runnable command, long initialDelay, long delay, TimeUnit unit) {
        RepeatingTask future = new FixedDelayTask(this, command, unit.toMillis(initialDelay), unit.toMillis(delay));
	    enqueueTask(future, future.nextRunMillis, false);
        return future;
    }
	
	@Override
	public final ListenableFuture submit(Runnable task, Object result) {
		ListenableFutureTask future = new ListenableFutureTask(this, task, result);
		// Trigger 0 asks the queue to run the task right away.
		enqueueTask(future, 0, false);
		return future;
	}
	
    @Override
    public final boolean isShutdown() {
		Lock rl = lock.readLock();
		rl.lock();
		try {
			return state != RUNNING;
		} finally {
			rl.unlock();
		}
    }
    
    @Override
    public final boolean isTerminated() {
		Lock rl = lock.readLock();
		rl.lock();
		try {
			return state == SHUTDOWN;
		} finally {
			rl.unlock();
		}
    }
	
	@Override
	public final ListenableScheduledFuture schedule(Runnable task, long delay, TimeUnit unit) {
		return scheduleTask(new ListenableFutureTask(this, task, null), delay, unit);
	}
	
	@Override
	public final void shutdown() {
		Lock wl = lock.writeLock();
		wl.lock();
		try {
			// Calls after the first do nothing.
			if (state != RUNNING) return;
			state = SHUTTING_DOWN;
			// With nothing pending, no done() call would ever terminate the scheduler, so it
			// terminates here.
			if (pendingCount.get() == 0) {
				onTerminated();
			}
		} finally {
			wl.unlock();
		}
	}
    
    @Override
    public final List shutdownNow() {
    	// Queued tasks cannot be drained or stopped here; only shutdown is supported.
    	throw new UnsupportedOperationException();
    }
	
	@Override
	public final ListenableFuture submit(Runnable task) {
		return submit(task, null);
	}
	
	@Override
	public final ListenableFuture submit(Callable task) {
		ListenableFutureTask future = new ListenableFutureTask(this, task);
		enqueueTask(future, 0, false);
		return future;
	}
	
	@Override
	public final ListenableScheduledFuture schedule(Callable task, long delay, TimeUnit unit) {
		return scheduleTask(new ListenableFutureTask(this, task), delay, unit);
	}
	
	// Queues the task to run at the given uptime, or right away when it is 0; false rejects it.
	public abstract boolean enqueue(Runnable task, long trigger);
	
	static final int RUNNING = 0;
	static final int SHUTTING_DOWN = 1;
	static final int SHUTDOWN = 2;
}
