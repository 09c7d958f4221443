package app.common;

import java.util.Objects;
import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;

/**
 * On its first run hands itself to the executor; the task itself runs on the second.
 */
public final class DispatchingTask extends ListenableFutureTask
{
	public boolean dispatched;
	public final Executor executor;
	
	public DispatchingTask(TaskScheduler owner, TimerPoolScheduler executor, Runnable command) {
		super(owner, command, null);
		this.executor = Objects.requireNonNull(executor);
	}
	
	@Override
	public final void run() {
		if (dispatched) {
			super.run();
		} else if (!isDone()) {
			// Set before execute so the executor's call takes the first branch. A rejection fails
			// the future instead of throwing.
			dispatched = true;
			try {
				executor.execute(this);
			} catch (RejectedExecutionException e) {
				setException(e);
			}
		}
	}
}
