/*
 * Tests of DeflaterSink, ForwardingSink and ForwardingTimeout, run against Collecting: a Sink that
 * copies written bytes out of the Buffer's segments and logs each call. Deflated output is checked
 * by inflating it with java.util.zip, so a test passes only if the bytes that reached the sink
 * decode back to the input. bufferOf builds the input buffers, and inflate stops at the expected
 * size or when the inflater wants more input.
 */
package iobuffer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.zip.Deflater;
import java.util.zip.Inflater;
import org.junit.Test;

public class IoBufferTest {

    /** Keeps what is written to it, and the calls it gets. */
    private static final class Collecting implements Sink {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final List<String> calls = new ArrayList<>();
        final Timeout timeout = new Timeout();

        /**
         * Consumes exactly byteCount bytes from the head of source, one segment at a time, moving
         * pos and size as it goes. For example, writing 2 of a 3-byte segment copies 2 bytes and
         * leaves pos at 2 with the segment still at the head.
         */
        @Override public void write(Buffer source, long byteCount) {
            calls.add("write " + byteCount);
            while (byteCount > 0) {
                Segment s = source.head;
                // The chunk is bounded by what is left to write and by what the head segment still
                // holds.
                int n = (int) Math.min(byteCount, s.limit - s.pos);
                bytes.write(s.data, s.pos, n);
                s.pos += n;
                source.size -= n;
                byteCount -= n;
                // Only a fully read segment is popped, so partly read data stays at the head for
                // the next write.
                if (s.pos == s.limit) {
                    source.head = s.pop();
                }
            }
        }

        /**
         * Flush and close are only logged, so tests can check their order and count.
         */
        @Override public void flush() {
            calls.add("flush");
        }

        @Override public Timeout timeout() {
            return timeout;
        }

        @Override public void close() {
            calls.add("close");
        }
    }

    private static Buffer bufferOf(byte[] bytes) {
        Buffer buffer = new Buffer();
        buffer.write(bytes, 0, bytes.length);
        return buffer;
    }

    /**
     * Inflates into an array of the expected size. The loop ends once that many bytes have come
     * out or the inflater needs more input, so incomplete output gives a shorter array and fails
     * the equality check.
     */
    private static byte[] inflate(byte[] deflated, int size) throws Exception {
        Inflater inflater = new Inflater();
        inflater.setInput(deflated);
        byte[] out = new byte[size];
        int read = 0;
        while (read < size && !inflater.needsInput()) {
            read += inflater.inflate(out, read, size - read);
        }
        return Arrays.copyOf(out, read);
    }

    @Test
    public void whatIsDeflatedInflatesBackAndASecondCloseDoesNothing() throws Exception {
        byte[] data = new byte[30_000];
        for (int i = 0; i < data.length; i++) {
            // A repeating pattern over 0 to 250; for example, i = 9 gives 279 % 251 = 28.
            data[i] = (byte) (i * 31 % 251);
        }
        Collecting sink = new Collecting();
        DeflaterSink deflater = new DeflaterSink(sink, new Deflater());
        deflater.write(bufferOf(data), data.length);
        deflater.close();
        // The second close must not reach the sink a second time.
        deflater.close();

        assertArrayEquals(data, inflate(sink.bytes.toByteArray(), data.length));
        assertEquals(1, sink.calls.stream().filter("close"::equals).count());
    }

    @Test
    public void flushMakesWhatWasWrittenDecodable() throws Exception {
        Collecting sink = new Collecting();
        DeflaterSink deflater = new DeflaterSink(sink, new Deflater());
        byte[] hello = "hello, track".getBytes(StandardCharsets.UTF_8);
        deflater.write(bufferOf(hello), hello.length);
        // No close here: flush alone must push out enough for every written byte to inflate back,
        // and it must be the last call the sink saw.
        deflater.flush();

        assertArrayEquals(hello, inflate(sink.bytes.toByteArray(), hello.length));
        assertEquals("flush", sink.calls.get(sink.calls.size() - 1));
    }

    @Test
    public void forwardingSinkPassesEachCallToItsDelegate() throws Exception {
        Collecting sink = new Collecting();
        ForwardingSink forwarding = new ForwardingSink(sink) { };
        // Only 2 of the 3 bytes are written, so the third stays in the source buffer.
        forwarding.write(bufferOf(new byte[] {1, 2, 3}), 2);
        forwarding.flush();
        forwarding.close();

        assertEquals(Arrays.asList("write 2", "flush", "close"), sink.calls);
        assertArrayEquals(new byte[] {1, 2}, sink.bytes.toByteArray());
        // timeout() hands back the delegate's own object.
        assertSame(sink.timeout, forwarding.timeout());
    }

    @Test
    public void forwardingTimeoutReachesTheDelegateItWasSwappedTo() {
        Timeout first = new Timeout();
        Timeout second = new Timeout();
        // setDelegate swaps in the second timeout before the chained 1 ms call, which shows up as
        // 1,000,000 ns on the second timeout and leaves the first at 0.
        new ForwardingTimeout(first).setDelegate(second).timeout(1, TimeUnit.MILLISECONDS);
        assertEquals(1_000_000L, second.timeoutNanos());
        assertEquals(0, first.timeoutNanos());
    }
}
