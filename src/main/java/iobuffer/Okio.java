package iobuffer;

public final class Okio {
  /**
   * Only static factories here; the private constructor allows no instances.
   */
  private Okio() {
  }

  /** Returns a sink that gathers writes in a buffer and passes them to sink a segment at a time. */
  public static BufferedSink buffer(Sink sink) {
    return new RealBufferedSink(sink);
  }
}
