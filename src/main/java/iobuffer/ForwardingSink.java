/*
 * Passes timeout, write, flush and close straight to the wrapped Sink, so subclasses only override
 * the calls they need to change.
 */
package iobuffer;

import java.io.IOException;

public abstract class ForwardingSink implements Sink {
  private final Sink delegate;

  public ForwardingSink(Sink delegate) {
    if (delegate == null) throw new IllegalArgumentException("delegate == null");
    this.delegate = delegate;
  }

  @Override public Timeout timeout() {
    return delegate.timeout();
  }

  @Override public void write(Buffer source, long byteCount) throws IOException {
    delegate.write(source, byteCount);
  }

  @Override public void flush() throws IOException {
    delegate.flush();
  }

  @Override public void close() throws IOException {
    delegate.close();
  }

  @Override public String toString() {
    // Prints the subclass's simple name around the delegate's own text.
    return getClass().getSimpleName() + "(" + delegate.toString() + ")";
  }
}
