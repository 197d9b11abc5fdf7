package iobuffer;

import java.io.Closeable;
import java.io.Flushable;
import java.io.IOException;

/**
 * Receives a stream of bytes taken from a {@link Buffer}.
 */
public interface Sink extends Closeable, Flushable {
  /** Removes byteCount bytes from source and writes them here. */
  void write(Buffer source, long byteCount) throws IOException;

  @Override void flush() throws IOException;

  Timeout timeout();

  /**
   * RealBufferedSink writes out what it has buffered before calling this.
   */
  @Override void close() throws IOException;
}
