/*
 * Every write appends to the private Buffer and then calls emitCompleteSegments. That call hands
 * the downstream sink only the bytes of filled segments and leaves a partly filled tail behind.
 * Numeric writes turn values into big-endian bytes and take the same byte-array path. flush and
 * close push whatever remains before flushing or closing the sink.
 */
package iobuffer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * The buffered sink {@link Okio#buffer} returns: writes land in its buffer, full segments go on
 * to the sink at once and the rest on flush or close.
 */
final class RealBufferedSink implements BufferedSink {
  private final Buffer buffer = new Buffer();
  private final Sink sink;
  private boolean closed;

  RealBufferedSink(Sink sink) {
    if (sink == null) throw new IllegalArgumentException("sink == null");
    this.sink = sink;
  }

  @Override public Buffer buffer() {
    return buffer;
  }

  @Override public void write(Buffer source, long byteCount) throws IOException {
    buffer.write(source, byteCount);
    emitCompleteSegments();
  }

  @Override public BufferedSink write(byte[] source) throws IOException {
    return write(source, 0, source.length);
  }

  @Override public BufferedSink write(byte[] source, int offset, int byteCount) throws IOException {
    buffer.write(source, offset, byteCount);
    return emitCompleteSegments();
  }

  @Override public long writeAll(Source source) throws IOException {
    if (source == null) throw new IllegalArgumentException("source == null");
    long total = 0;
    // Each round pulls up to one segment's worth into the buffer; an empty source returns 0.
    for (long read; (read = source.read(buffer, Segment.SIZE)) != -1; ) {
      total += read;
      emitCompleteSegments();
    }
    return total;
  }

  @Override public BufferedSink writeUtf8(String string) throws IOException {
    return write(string.getBytes(StandardCharsets.UTF_8));
  }

  @Override public BufferedSink writeByte(int value) throws IOException {
    return write(new byte[] {(byte) value});
  }

  @Override public BufferedSink writeShort(int value) throws IOException {
    // Big-endian, so 0x1234 becomes 0x12 then 0x34; bits above the low 16 are dropped.
    return write(new byte[] {(byte) (value >>> 8), (byte) value});
  }

  @Override public BufferedSink writeInt(int value) throws IOException {
    return write(new byte[] {(byte) (value >>> 24), (byte) (value >>> 16), (byte) (value >>> 8), (byte) value});
  }

  @Override public BufferedSink writeLong(long value) throws IOException {
    // The high 32 bits go first, so the eight bytes come out big-endian.
    writeInt((int) (value >>> 32));
    return writeInt((int) value);
  }

  @Override public BufferedSink writeDecimalLong(long value) throws IOException {
    // Writes decimal text, so -42 becomes the three bytes '-', '4', '2', not a binary value.
    return writeUtf8(Long.toString(value));
  }

  @Override public BufferedSink write(ByteString byteString) throws IOException {
    return write(byteString.data);
  }

  @Override public BufferedSink emitCompleteSegments() throws IOException {
    long byteCount = buffer.completeSegmentByteCount();
    // With 30 bytes buffered, 10 of them in an unfilled tail, 20 go out and 10 wait for the next
    // write, flush or close.
    if (byteCount > 0) sink.write(buffer, byteCount);
    return this;
  }

  @Override public void flush() throws IOException {
    if (buffer.size > 0) sink.write(buffer, buffer.size);
    sink.flush();
  }

  @Override public Timeout timeout() {
    return sink.timeout();
  }

  /** Writes what is buffered, then closes the sink; the first failure is rethrown. */
  @Override public void close() throws IOException {
    if (closed) return;
    Throwable thrown = null;
    try {
      // A failed write is kept so that the sink still gets closed.
      if (buffer.size > 0) sink.write(buffer, buffer.size);
    } catch (Throwable e) {
      thrown = e;
    }
    try {
      sink.close();
    } catch (Throwable e) {
      if (thrown == null) thrown = e;
    }
    // Set even after a failure, so a second close returns at once instead of trying again.
    closed = true;
    if (thrown != null) Util.sneakyRethrow(thrown);
  }
}
