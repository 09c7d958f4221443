package app.common;

import android.os.SystemClock;

import com.google.common.util.concurrent.ListenableScheduledFuture;

import java.util.Arrays;
import java.util.concurrent.Delayed;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import app.lang.AbstractBase;

/**
 * Scheduled view of a one-shot task, due at an uptime in milliseconds.
 */
public final class TriggerFuture extends AbstractBase implements ListenableScheduledFuture
{
	public final ListenableFutureTask future;
	public final long triggerTimeMillis;
	
	public TriggerFuture(ListenableFutureTask future, long triggerTimeMillis) {
		this.future = future;
		this.triggerTimeMillis = triggerTimeMillis;
	}
	
	private boolean isEqualTo(Object obj) {
		// Requires the exact class, so an instance of any other type is never equal.
		if (obj == null || obj.getClass() != TriggerFuture.class) return false;
		TriggerFuture t = (TriggerFuture) obj;
		// Arrays.equals compares element by element: the task by its own equals and the time as a
		// boxed Long, so two views of the same task at the same trigger are equal.
		return Arrays.equals(identityFields(), t.identityFields());
	}
	
	private Object[] identityFields() {
		return new Object[]{future, triggerTimeMillis};
	}
	
	/**
	 * Cancels the wrapped task itself, not just this view, so its done() and listeners run.
	 */
	@Override
	public final boolean cancel(boolean mayInterrupt) {
		return future.cancel(mayInterrupt);
	}
	
	@Override
	public final int compareTo(Object o) {
		Delayed d = (Delayed) o;
		return Long.compare(
			getDelay(TimeUnit.MILLISECONDS),
			d.getDelay(TimeUnit.MILLISECONDS));
	}
	
	@Override
	public final boolean equals(Object obj) {
		return isEqualTo(obj);
	}
	
	@Override
	public final Object get() throws InterruptedException, ExecutionException {
		return future.get();
	}
	
	@Override
	public final long getDelay(TimeUnit unit) {
		// Becomes negative once the trigger has passed, e.g. trigger 7000 at uptime 7250 gives
		// -250 ms.
		return unit.convert(triggerTimeMillis - SystemClock.uptimeMillis(), TimeUnit.MILLISECONDS);
	}
	
	@Override
	public final void addListener(Runnable runnable, Executor executor) {
		// Adds straight to the wrapped task's ExecutionList, just like calling addListener on that
		// task.
		future.listeners.add(runnable, executor);
	}
	
	@Override
	public final int hashCode() {
		// Built from the same fields that equals compares.
		return Hashing.hash(TriggerFuture.class, identityFields());
	}
	
	@Override
	public final boolean isCancelled() {
		return future.isCancelled();
	}
	
	@Override
	public final boolean isDone() {
		return future.isDone();
	}
	
	@Override
	public final String toString() {
		return ToStringHelper.format(identityFields(), TriggerFuture.class, "a;b");
	}
	
	@Override
	public final Object get(long timeout, TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
		return future.get(timeout, unit);
	}
}
