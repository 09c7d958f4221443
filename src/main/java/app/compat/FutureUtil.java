package app.compat;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.f_2;
import com.google.common.util.concurrent.m_2;

import java.util.concurrent.Executor;
import java.util.concurrent.Future;

public class FutureUtil {
  public static <V> void addCallback(ListenableFuture<V> future,
                                     TwoArgConsumer<V, ? super Throwable> callback) {
    addCallbackOn(future, callback, m_2.a());
  }

  public static <V> void addCallbackOn(ListenableFuture<V> future,
                                       TwoArgConsumer<V, ? super Throwable> callback,
                                       Executor executor) {
    FutureCallbackRunnable runnable = new FutureCallbackRunnable(future, callback);
    // The listener runs on executor once the future completes, or right away if it already has.
    future.addListener(runnable, executor);
  }

  public static void cancelQuietly(Future<?> future) {
    if (future != null) {
      future.cancel(false);
      try {
        f_2.c(future);
      } catch (Throwable e) {
      }
    }
  }

  /**
   * futures is walked twice, so it must yield the same elements on each pass.
   */
  public static void cancelAll(Iterable<Future<?>> futures) {
    // Every future gets cancel(false) before f_2.c runs on any of them; running tasks are not
    // interrupted.
    for (Future<?> future : futures) {
      if (future != null) {
        future.cancel(false);
      }
    }
    for (Future<?> future : futures) {
      if (future != null) {
        try {
          f_2.c(future);
        } catch (Throwable e) {
        }
      }
    }
  }
}
