package iobuffer;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.concurrent.TimeUnit;

/**
 * How long an operation may wait: a timeout for each wait and an optional deadline for all of them.
 */
public class Timeout {
  private boolean hasDeadline;
  private long deadlineNanoTime;
  private long timeoutNanos;

  /** Sets the longest time to wait for one operation; 0 means no limit. */
  public Timeout timeout(long timeout, TimeUnit unit) {
    if (timeout < 0) throw new IllegalArgumentException("timeout < 0: " + timeout);
    if (unit == null) throw new IllegalArgumentException("unit == null");
    // Stored as nanoseconds, so 2 seconds is kept as 2000000000.
    this.timeoutNanos = unit.toNanos(timeout);
    return this;
  }

  /** The timeout in nanoseconds, 0 for none. */
  public long timeoutNanos() {
    return timeoutNanos;
  }

  public boolean hasDeadline() {
    return hasDeadline;
  }

  /** The deadline on System.nanoTime's clock; there must be one. */
  public long deadlineNanoTime() {
    if (!hasDeadline) throw new IllegalStateException("No deadline");
    return deadlineNanoTime;
  }

  /**
   * No range check: any nanoTime value is taken, a past one included.
   */
  public Timeout deadlineNanoTime(long deadlineNanoTime) {
    this.hasDeadline = true;
    this.deadlineNanoTime = deadlineNanoTime;
    return this;
  }

  /** Clears the timeout. */
  public Timeout clearTimeout() {
    this.timeoutNanos = 0;
    return this;
  }

  /** Clears the deadline. */
  public Timeout clearDeadline() {
    this.hasDeadline = false;
    return this;
  }

  /** Throws if the thread was interrupted or the deadline has passed. */
  public void throwIfReached() throws IOException {
    // Thread.interrupted clears the flag, so the next line sets it again and callers still see the
    // interrupt.
    if (Thread.interrupted()) {
      Thread.currentThread().interrupt();
      throw new InterruptedIOException("interrupted");
    }
    // Subtracting instead of comparing keeps the test right across a wrap of nanoTime.
    if (hasDeadline && deadlineNanoTime - System.nanoTime() <= 0) {
      throw new InterruptedIOException("deadline reached");
    }
  }
}
