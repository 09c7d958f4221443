/*
 * Scheduler that queues tasks on an Android Handler bound to the given Looper, posting at once for
 * trigger 0 and otherwise at that uptime.
 */
package app.common;

import android.os.Handler;
import android.os.Looper;

public final class HandlerScheduler extends TaskScheduler
{
	public final Handler handler;
	
	public HandlerScheduler(Looper looper) {
		this.handler = new Handler(looper);
	}
	
	@Override
	public final boolean enqueue(Runnable task, long trigger) {
		return (trigger == 0) ?
			handler.post(task) :
			handler.postAtTime(task, trigger);
	}
}
