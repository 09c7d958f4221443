/*
 * Registers two-argument completion callbacks on ListenableFutures and cancels futures without
 * interrupting them, discarding whatever the cancelled futures then report.
 */
package app.compat;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.MoreExecutors;

import java.util.concurrent.Executor;
import java.util.concurrent.Future;

public class FutureUtil {
  public static <V> void addCallback(ListenableFuture<V> future,
                                     TwoArgConsumer<V, ? super Throwable> callback) {
    // With the direct executor the callback runs on the thread that completes the future, or at
    // once on the caller's thread if it is already done.
    addCallbackOn(future, callback, MoreExecutors.directExecutor());
  }

  public static <V> void addCallbackOn(ListenableFuture<V> future,
                                       TwoArgConsumer<V, ? super Throwable> callback,
                                       Executor executor) {
    FutureCallbackRunnable runnable = new FutureCallbackRunnable(future, callback);
    future.addListener(runnable, executor);
  }

  public static void cancelQuietly(Future<?> future) {
    if (future != null) {
      future.cancel(false);
      try {
        // Reads the outcome only to discard it: the CancellationException of a cancelled future,
        // or the result or failure of one that finished first.
        Futures.getUnchecked(future);
      } catch (Throwable e) {
      }
    }
  }

  public static void cancelAll(Iterable<Future<?>> futures) {
    // Every future gets cancel(false) before Futures.getUnchecked runs on any of them; running
    // tasks are not interrupted.
    for (Future<?> future : futures) {
      if (future != null) {
        future.cancel(false);
      }
    }
    // The Iterable must allow a second traversal, since the futures are walked again after
    // cancelling.
    for (Future<?> future : futures) {
      if (future != null) {
        try {
          Futures.getUnchecked(future);
        } catch (Throwable e) {
        }
      }
    }
  }
}
