package app.compat;

import android.os.Looper;

import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.StampedLock;

import com.google.common.base.Preconditions;

/**
 * Utility to assert we're on the UI/main thread.
 */
public class ThreadUtil {
  /**
   * Asserts that the current thread is the UI/main thread.
   */
  public static void assertMainThread() {
    Preconditions.checkState(isMainThread(), "executing thread is not main thread");
  }

  public static void assertNotMainThread() {
    Preconditions.checkState(!isMainThread(), "executing thread is main thread");
  }

  public static boolean isMainThread() {
    // Compares against the thread that owns the main Looper.
    return Thread.currentThread().equals(Looper.getMainLooper().getThread());
  }

  public static ReadWriteLock newReadWriteLock() {
    // StampedLock views are not reentrant, and newCondition throws UnsupportedOperationException.
    return new StampedLock().asReadWriteLock();
  }
}
