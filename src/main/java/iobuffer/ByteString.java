package iobuffer;

/**
 * An immutable sequence of bytes.
 */
public final class ByteString {
  final byte[] data;

  private ByteString(byte[] data) {
    // The array is kept as given, with no copy.
    this.data = data;
  }
}
