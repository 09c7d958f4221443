/*
 * Runs on its own thread, one per OriginMobile, and blocks until the owner's context reference
 * reaches its queue. It then unloads modules, shuts down both schedulers, releases the shutdown
 * latch and clears the active instance if that is still the owner.
 */
package app.common;

import android.util.Log;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.concurrent.locks.ReentrantLock;

public final class ReferenceCleaner implements Runnable {
  public final OriginMobile owner;
  public final ReferenceQueue queue;

  public ReferenceCleaner(OriginMobile owner) {
    this.owner = owner;
    this.queue = new ReferenceQueue();
  }

  @Override
  public final void run() {
    while (true) {
      try {
        queue.remove();
      } catch (InterruptedException ex) {
        // After an interruption the wait continues only while the context is still alive;
        // otherwise teardown starts.
        Log.d("OriginMobile", "cleaner reference dequeue interrupted", ex);
        WeakReference ref;
        ref = OriginMobile.peekContextRef(this.owner);
        if (ref.get() != null) {
          continue; // context still alive, keep waiting
        }
      }
      break;
    }

    try {
      OriginMobile.unloadModulesOf(this.owner);
      OriginMobile.shutdownWorkPool("background", OriginMobile.peekWorkExecutor(this.owner));
      OriginMobile.shutdownWorkPool("foreground", OriginMobile.peekMainExecutor(this.owner));
    } finally {
      // Counted down in finally so awaitTermination returns even if teardown throws. It also comes
      // before taking the init lock, because setUpInstance holds that lock while waiting on this
      // latch.
      OriginMobile.peekShutdownLatch(this.owner).countDown();

      ReentrantLock lock;
      lock = OriginMobile.getInitLock();
      lock.lock();
      try {
        // A newer instance that is already active must not be cleared.
        if (OriginMobile.getInstance() == this.owner) {
          OriginMobile.setInstance(null);
        }
      } finally {
        OriginMobile.getInitLock().unlock();
      }
    }
  }
}
