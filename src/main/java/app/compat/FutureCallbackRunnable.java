/*
 * Listener that, once its future completes, hands the callback either the value with a null
 * throwable or a null value with the failure; FutureUtil registers it through addListener.
 * Equality and hashing compare the future and callback pair.
 */
package app.compat;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.common.util.concurrent.Futures;

import java.util.Arrays;
import java.util.Objects;
import java.util.concurrent.ExecutionException;

import app.common.Hashing;
import app.common.ToStringHelper;
import app.lang.AbstractBase;

public final class FutureCallbackRunnable extends AbstractBase implements Runnable {
  public final ListenableFuture future;

  public final TwoArgConsumer callback;

  public FutureCallbackRunnable(ListenableFuture future, TwoArgConsumer callback) {
    this.future = Objects.requireNonNull(future);
    this.callback = Objects.requireNonNull(callback);
  }

  private boolean isEqualTo(Object other) {
    return ((other.getClass() == FutureCallbackRunnable.class) && Arrays.equals(this.fieldValues(), ((FutureCallbackRunnable) other).fieldValues()));
  }

  private Object[] fieldValues() {
    return new Object[]{this.future, this.callback};
  }

  @Override
  public final boolean equals(Object other) {
    return this.isEqualTo(other);
  }

  @Override
  public final int hashCode() {
    return Hashing.hash(FutureCallbackRunnable.class, this.fieldValues());
  }

  @Override
  public final void run() {
    Object value;
    Throwable thrown;
    try {
      // getDone throws IllegalStateException if the future is not finished, and that too reaches
      // the callback as thrown, so run belongs only after completion.
      value = Futures.getDone(this.future);
      thrown = null;
    } catch (Throwable t) {
      // Failures are unwrapped from ExecutionException to their cause; a CancellationException is
      // passed as it is.
      thrown = (t instanceof ExecutionException) ? t.getCause() : t;
      value = null;
    }
    this.callback.accept(value, thrown);
  }

  @Override
  public final String toString() {
    return ToStringHelper.format(this.fieldValues(), FutureCallbackRunnable.class, "a;b");
  }


}
