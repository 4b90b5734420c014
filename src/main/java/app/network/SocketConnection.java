/*
 * Wraps one socket and splits its byte stream into packets. connect() must run before send or
 * receive. receive() keeps unread bytes in a buffer between calls. A packet split across reads, or
 * several packets in one read, therefore come out one per call.
 */
package app.network;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Arrays;

/**
 * A TCP connection that hands back whole packets (int32 length first, the length counting the
 * whole packet). receive() waits at most a tick for data, so the network loop never blocks long.
 */
public class SocketConnection {
    private static final int CONNECT_TIMEOUT = 10000;
    private static final int READ_TIMEOUT = 50;

    private Socket socket;
    private InputStream input;
    private OutputStream output;
    private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();

    public void connect(String host, int port) throws IOException {
        socket = new Socket();
        socket.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT);
        // Reads give up after 50 ms, and receive turns that timeout into a null result instead of
        // waiting.
        socket.setSoTimeout(READ_TIMEOUT);
        input = socket.getInputStream();
        output = socket.getOutputStream();
    }

    public boolean isConnected() {
        return socket != null && socket.isConnected() && !socket.isClosed();
    }

    public boolean send(byte[] packet) {
        try {
            output.write(packet);
            output.flush();
            return true;
        } catch (IOException e) {
            // A failed write is reported as false rather than thrown, and the socket is left as it
            // is.
            return false;
        }
    }

    /** A whole packet, or null when none has arrived yet; throws once the peer has closed. */
    public byte[] receive() throws IOException {
        // A complete packet already in the buffer is returned first, without touching the socket.
        byte[] packet = takePacket();
        if (packet != null) {
            return packet;
        }
        // Only one read of at most 4096 bytes happens per call, so a large packet may take several
        // calls to arrive.
        byte[] chunk = new byte[4096];
        int count;
        try {
            count = input.read(chunk);
        } catch (SocketTimeoutException e) {
            return null;
        }
        if (count < 0) {
            throw new IOException("Connection closed by the server");
        }
        buffer.write(chunk, 0, count);
        return takePacket();
    }

    private byte[] takePacket() throws IOException {
        byte[] data = buffer.toByteArray();
        if (data.length < 4) {
            return null;
        }
        int length = ((data[0] & 0xff) << 24) | ((data[1] & 0xff) << 16) | ((data[2] & 0xff) << 8) | (data[3] & 0xff);
        // The length includes its own four bytes; anything under 10 cannot hold the reply header
        // and is treated as a broken stream.
        if (length < 10) {
            throw new IOException("Bad packet length " + length);
        }
        if (data.length < length) {
            return null;
        }
        buffer.reset();
        // Bytes past this packet stay buffered for the next call: with 30 bytes buffered and a
        // length of 24, 6 remain.
        buffer.write(data, length, data.length - length);
        return Arrays.copyOf(data, length);
    }

    public void close() throws IOException {
        if (socket != null) {
            socket.close();
        }
    }
}
