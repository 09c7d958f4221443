/*
 * FutureTask that keeps a Guava ExecutionList of listeners and belongs to the scheduler that
 * counted it as pending. When it completes by finishing, failing or being cancelled, done() lowers
 * that count, may finish a pending shutdown, and then runs the listeners.
 */
package app.common;

import com.google.common.util.concurrent.ExecutionList;
import com.google.common.util.concurrent.ListenableFuture;

import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.concurrent.Executor;
import java.util.concurrent.FutureTask;
import java.util.concurrent.locks.Lock;

public class ListenableFutureTask extends FutureTask implements ListenableFuture
{
	public final TaskScheduler scheduler;
	public final ExecutionList listeners = new ExecutionList();
	
	/**
	 * Runnable form: on success, get() returns resultOnSuccess.
	 */
	public ListenableFutureTask(TaskScheduler owner, Runnable command, Object resultOnSuccess) {
		super(command, resultOnSuccess);
		this.scheduler = owner;
		Objects.requireNonNull(command);
	}
	
	@Override
	public final void done() {
		TaskScheduler sc = scheduler;
		// Only the last pending task moves a shutting-down scheduler to terminated.
		if (sc.pendingCount.decrementAndGet() == 0) {
			Lock rl = sc.lock.readLock();
			rl.lock();
			try {
				if (sc.state == TaskScheduler.SHUTTING_DOWN) {
					sc.onTerminated();
				}
			} finally {
				rl.unlock();
			}
		}
		// Once execute has run, the ExecutionList runs any listener added later right away.
		this.listeners.execute();
	}
	
	@Override
	public final void addListener(Runnable listener, Executor exec) {
		listeners.add(listener, exec);
	}
	
	public ListenableFutureTask(TaskScheduler owner, Callable callable) {
		super(callable);
		this.scheduler = owner;
		Objects.requireNonNull(callable);
	}
}
