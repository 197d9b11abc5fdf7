/*
 * Declares a Sink that owns a Buffer. Its writes from arrays, strings, numbers, a Source or a
 * ByteString return the sink itself so calls can be chained. It also declares flushing and the
 * emitting of complete segments.
 */
package iobuffer;

import java.io.IOException;

/**
 * 在缓存中一个可以写入的资源
 */

public interface BufferedSink extends Sink {

    /** 返回这个sink的缓存*/
    Buffer buffer();

    BufferedSink write(byte[] source) throws IOException;

    /**
     * offset and byteCount pick a slice of source, and only that slice is written.
     */
    BufferedSink write(byte[] source, int offset, int byteCount) throws IOException;

    /**
     * 从source读取并写入这个sink的全部字节.
     */
    long writeAll(Source source) throws IOException;

    BufferedSink writeUtf8(String string) throws IOException;

    BufferedSink writeByte(int value) throws IOException;

    BufferedSink writeShort(int value) throws IOException;

    /**
     * Each numeric write returns the same sink, so writes can be chained, as in
     * writeInt(a).writeLong(b).
     */
    BufferedSink writeInt(int value) throws IOException;

    BufferedSink writeLong(long value) throws IOException;

    BufferedSink writeDecimalLong(long value) throws IOException;

    /**
     * 写入从这个{@code BufferedSink}完整的segment的全部bytes.
     */
    BufferedSink emitCompleteSegments() throws IOException;

    @Override
    void flush() throws IOException;

    /**
     * 写{@code byteString}的所有内容
     */
    BufferedSink write(ByteString byteString) throws IOException;
}
