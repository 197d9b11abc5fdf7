package iobuffer;

import java.io.Closeable;
import java.io.IOException;

/**
 * Supplies a stream of bytes.
 */
public interface Source extends Closeable {
  /** Moves at least 1 and up to byteCount bytes into sink; returns how many, or -1 at the end. */
  long read(Buffer sink, long byteCount) throws IOException;
}
