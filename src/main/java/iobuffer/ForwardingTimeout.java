/*
 * Sends every Timeout query and setting to a delegate that setDelegate can replace later. Settings
 * are stored on the delegate, not on this object.
 */
package iobuffer;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

public class ForwardingTimeout extends Timeout {
  private Timeout delegate;

  public ForwardingTimeout(Timeout delegate) {
    if (delegate == null) throw new IllegalArgumentException("delegate == null");
    this.delegate = delegate;
  }

  /**
   * Returns this, so the object can be chained after the delegate is swapped.
   */
  public final ForwardingTimeout setDelegate(Timeout delegate) {
    if (delegate == null) throw new IllegalArgumentException("delegate == null");
    this.delegate = delegate;
    return this;
  }

  public final Timeout delegate() {
    return delegate;
  }

  /**
   * Returns what the delegate returns, so a chained call goes on with the delegate rather than
   * with this wrapper.
   */
  @Override public Timeout timeout(long timeout, TimeUnit unit) {
    return delegate.timeout(timeout, unit);
  }

  @Override public long timeoutNanos() {
    return delegate.timeoutNanos();
  }

  @Override public boolean hasDeadline() {
    return delegate.hasDeadline();
  }

  @Override public long deadlineNanoTime() {
    return delegate.deadlineNanoTime();
  }

  @Override public Timeout deadlineNanoTime(long deadlineNanoTime) {
    return delegate.deadlineNanoTime(deadlineNanoTime);
  }

  @Override public Timeout clearTimeout() {
    return delegate.clearTimeout();
  }

  @Override public Timeout clearDeadline() {
    return delegate.clearDeadline();
  }

  /**
   * Whether it throws depends only on the delegate's deadline and state.
   */
  @Override public void throwIfReached() throws IOException {
    delegate.throwIfReached();
  }
}
