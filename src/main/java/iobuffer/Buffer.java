package iobuffer;

/**
 * Bytes held in a list of segments; writes append at the tail and reads take from the head.
 */
public final class Buffer {
  Segment head;
  long size;

  /** Returns the tail segment, or a new one, with room for at least minimumCapacity bytes. */
  Segment writableSegment(int minimumCapacity) {
    // Only 1 to SIZE bytes can be asked for, because no single segment holds more.
    if (minimumCapacity < 1 || minimumCapacity > Segment.SIZE) throw new IllegalArgumentException();
    if (head == null) {
      head = SegmentPool.take();
      // A lone segment links to itself, so the list stays circular and head.prev is always the
      // tail.
      head.next = head;
      head.prev = head;
      return head;
    }
    Segment tail = head.prev;
    // A tail with limit 8000 asked for 200 more needs a new segment, since 8200 exceeds 8192.
    if (tail.limit + minimumCapacity > Segment.SIZE) {
      tail = tail.push(SegmentPool.take());
    }
    return tail;
  }

  void write(byte[] source, int offset, int byteCount) {
    Util.checkOffsetAndCount(source.length, offset, byteCount);
    int end = offset + byteCount;
    while (offset < end) {
      Segment tail = writableSegment(1);
      // Copies only what fits in the tail; the next pass takes a fresh segment once it fills.
      int toCopy = Math.min(end - offset, Segment.SIZE - tail.limit);
      System.arraycopy(source, offset, tail.data, tail.limit, toCopy);
      offset += toCopy;
      tail.limit += toCopy;
    }
    size += byteCount;
  }

  /** Moves byteCount bytes from the head of source to the end of this buffer. */
  void write(Buffer source, long byteCount) {
    Util.checkOffsetAndCount(source.size, 0, byteCount);
    while (byteCount > 0) {
      Segment s = source.head;
      int toMove = (int) Math.min(byteCount, s.limit - s.pos);
      write(s.data, s.pos, toMove);
      s.pos += toMove;
      source.size -= toMove;
      byteCount -= toMove;
      // A spent segment goes back to the pool; pop returns null for the last one, which leaves
      // source empty.
      if (s.pos == s.limit) {
        source.head = s.pop();
        SegmentPool.recycle(s);
      }
    }
  }

  /** The bytes in full segments, which a buffered sink passes on at once. */
  long completeSegmentByteCount() {
    if (size == 0) return 0;
    Segment tail = head.prev;
    // The partly filled tail is held back: size 10000 with a tail of pos 0 and limit 1808 gives
    // 8192.
    return tail.limit < Segment.SIZE ? size - (tail.limit - tail.pos) : size;
  }
}
