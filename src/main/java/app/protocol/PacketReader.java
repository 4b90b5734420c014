/*
 * Holds a ByteBuffer over the given array whose position moves with every read, so values must be
 * read in the order they were written. ByteBuffer is big-endian by default, matching the packets
 * built by Request.
 */
package app.protocol;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;

/** Reads the big-endian values of a packet in order. */
public class PacketReader {
    private final ByteBuffer buffer;

    public PacketReader(byte[] data) {
        buffer = ByteBuffer.wrap(data);
    }

    public void skip(int count) {
        buffer.position(buffer.position() + count);
    }

    public byte readByte() {
        return buffer.get();
    }

    public int readInt() {
        return buffer.getInt();
    }

    /** int32 length, then that many bytes of UTF-8. */
    public String readString() {
        // A length larger than what remains makes get throw BufferUnderflowException.
        byte[] bytes = new byte[buffer.getInt()];
        buffer.get(bytes);
        return new String(bytes, StandardCharsets.UTF_8);
    }
}
