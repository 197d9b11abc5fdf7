package iobuffer;

/**
 * An immutable sequence of bytes.
 */
public final class ByteString {
  final byte[] data;

  private ByteString(byte[] data) {
    this.data = data;
  }

  public static ByteString of(byte... data) {
    return new ByteString(data.clone());
  }
}
