/*
 * Keeps a static, synchronized free list of segments chained through their next field: take pops
 * one or makes a new Segment when the list is empty, and recycle resets an unlinked segment and
 * pushes it.
 */
package iobuffer;

/**
 * Keeps up to 8 unused segments so buffers can reuse their arrays.
 */
final class SegmentPool {
  private static final int MAX_SEGMENTS = 8;
  private static Segment next;
  private static int count;

  private SegmentPool() {
  }

  static synchronized Segment take() {
    if (next == null) return new Segment();
    Segment result = next;
    next = result.next;
    result.next = null;
    count--;
    return result;
  }

  static synchronized void recycle(Segment segment) {
    if (segment.next != null || segment.prev != null) throw new IllegalArgumentException();
    // Once the pool holds eight, further segments are dropped and left to the garbage collector.
    if (count == MAX_SEGMENTS) return;
    segment.pos = 0;
    segment.limit = 0;
    segment.next = next;
    next = segment;
    count++;
  }
}
