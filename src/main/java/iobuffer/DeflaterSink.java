/*
 * Compresses the bytes written to it with a Deflater and puts the output straight into the
 * segments of the buffered sink. flush uses a sync flush, and close finishes the stream.
 */
package iobuffer;

import java.io.IOException;
import java.util.zip.Deflater;

import org.codehaus.mojo.animal_sniffer.IgnoreJRERequirement;

/** 压缩被写入数据的接收器. */
public final class DeflaterSink implements Sink {
  private final BufferedSink sink;
  private final Deflater deflater;
  private boolean closed;

  DeflaterSink(BufferedSink sink, Deflater deflater) {
    if (sink == null) throw new IllegalArgumentException("source == null");
    if (deflater == null) throw new IllegalArgumentException("inflater == null");
    this.sink = sink;
    this.deflater = deflater;
  }

  public DeflaterSink(Sink sink, Deflater deflater) {
    this(Okio.buffer(sink), deflater);
  }

  /**
   * 用deflater压缩数据并写入sink,如果{@code syncFlush}是{@code true},使用{@link Deflater#SYNC_FLUSH}刷新.
   */
  @IgnoreJRERequirement
  private void deflate(boolean syncFlush) throws IOException {
    Buffer buffer = sink.buffer();
    while (true) {
      // Asks for a tail segment with at least one free byte. The deflater writes into the free
      // space from limit up to Segment.SIZE.
      Segment s = buffer.writableSegment(1);
      int deflated = syncFlush
          ? deflater.deflate(
          s.data, s.limit, Segment.SIZE - s.limit, Deflater.SYNC_FLUSH)
          : deflater.deflate(s.data, s.limit, Segment.SIZE - s.limit);
      // The output counts only once limit and size have both moved forward, and
      // emitCompleteSegments then passes filled segments on to the sink.
      if (deflated > 0) {
        s.limit += deflated;
        buffer.size += deflated;
        sink.emitCompleteSegments();
      } else if (deflater.needsInput()) {
        // A segment that got no output is popped and recycled, so no empty tail is left behind.
        if (s.pos == s.limit) {
          // 我们完成了当前segment
          buffer.head = s.pop();
          SegmentPool.recycle(s);
        }
        return;
      }
    }
  }

  @Override public Timeout timeout() {
    return sink.timeout();
  }

  @Override public void write(Buffer source, long byteCount) throws IOException {
    Util.checkOffsetAndCount(source.size, 0, byteCount);
    while (byteCount > 0) {
      // Share bytes from the head segment of 'source' with the deflater.
      Segment s = source.head;
      // Each pass is limited to the head segment. For example, byteCount 5000 with 3000 readable
      // bytes deflates 3000 bytes, then 2000 bytes from the next segment.
      int toDeflate = (int) Math.min(byteCount, s.limit - s.pos);
      // The deflater reads the segment's own array, so deflate must use all of it before the
      // segment is recycled below.
      deflater.setInput(s.data, s.pos, toDeflate);

      // Deflate those bytes into sink.
      deflate(false);

      // Mark those bytes as read.
      source.size -= toDeflate;
      s.pos += toDeflate;
      if (s.pos == s.limit) {
        source.head = s.pop();
        SegmentPool.recycle(s);
      }

      byteCount -= toDeflate;
    }
  }

  void finishDeflater() throws IOException {
    // finish then deflate writes the remaining compressed data and the stream trailer.
    deflater.finish();
    deflate(false);
  }

  @Override public void flush() throws IOException {
    deflate(true);
    sink.flush();
  }

  @Override public void close() throws IOException {
    if (closed) return;

    // Each close step is attempted even if an earlier one failed. Only the first failure is kept
    // and rethrown, and closed is set either way.
    Throwable thrown = null;
    try {
      finishDeflater();
    } catch (Throwable e) {
      thrown = e;
    }

    try {
      deflater.end();
    } catch (Throwable e) {
      if (thrown == null) thrown = e;
    }

    try {
      sink.close();
    } catch (Throwable e) {
      if (thrown == null) thrown = e;
    }
    closed = true;

    if (thrown != null) Util.sneakyRethrow(thrown);
  }

  @Override public String toString() {
    return "DeflaterSink(" + sink + ")";
  }
}
