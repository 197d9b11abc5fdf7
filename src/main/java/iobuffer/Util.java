/*
 * Bounds checking and rethrow helpers for the buffer classes.
 */
package iobuffer;

final class Util {
  private Util() {
  }

  static void checkOffsetAndCount(long size, long offset, long byteCount) {
    // OR-ing offset and byteCount is negative when either is, and comparing size - offset with
    // byteCount avoids the overflow that offset + byteCount could hit.
    if ((offset | byteCount) < 0 || offset > size || size - offset < byteCount) {
      throw new ArrayIndexOutOfBoundsException(
          String.format("size=%s offset=%s byteCount=%s", size, offset, byteCount));
    }
  }

  /** Throws t, checked or not, without declaring it. */
  static void sneakyRethrow(Throwable t) {
    Util.<Error>sneakyThrow2(t);
  }

  @SuppressWarnings("unchecked")
  private static <T extends Throwable> void sneakyThrow2(Throwable t) throws T {
    throw (T) t;
  }
}
