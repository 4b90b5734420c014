package dispatch;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the taxi service's dispatch server, for tests and for trying the app by hand. It is
 * not the real server: it speaks the app's wire protocol with its own small codec, listens on a
 * loopback port and answers from what it is given.
 *
 * 25 answers its name and version; 2 accepts the given login and password (fields 2 and 5) or
 * token (145), else error 12; 16 answers the requested status (field 3); any other command answers
 * the file {@code <command>.xml} of the replies folder, or the code and text of
 * {@code <command>.err} ("50 text"), or an empty success.
 *
 * By hand: {@code java stubs/dispatch/DispatchServer.java --port 4747 --replies stubs/replies
 * --login 1 --password 1} (also --version, --token, --name).
 */
public class DispatchServer {
    private static final Charset LEGACY = Charset.forName("windows-1251");

    /** One request as it came over the wire: its command, and each field's value and type letter. */
    public static class Received {
        public int command;
        public int sessionId;
        public final Map<Integer, Object> fields = new LinkedHashMap<>();
        public final Map<Integer, Character> types = new LinkedHashMap<>();
    }

    public String name = "Stand-in dispatch";
    public String version = "7.0.0.4022";
    public String login = "";
    public String password = "";
    public String token = "";
    public Path replies;

    public final List<Received> received = Collections.synchronizedList(new ArrayList<>());
    public volatile int connections;

    private ServerSocket server;
    private final List<Socket> clients = Collections.synchronizedList(new ArrayList<>());
    private final Object pauseLock = new Object();
    private boolean paused;
    private int nextSession = 1000;

    public int start(int port) throws IOException {
        server = new ServerSocket(port, 10, InetAddress.getLoopbackAddress());
        Thread accept = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket client = server.accept();
                    clients.add(client);
                    connections++;
                    new Thread(() -> serve(client), "stub-client").start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "stub-accept");
        accept.setDaemon(true);
        accept.start();
        return server.getLocalPort();
    }

    public void stop() throws IOException {
        resume();
        server.close();
        synchronized (clients) {
            for (Socket client : clients) {
                client.close();
            }
        }
    }

    /** Requests are still taken in, but none is answered until resume(). */
    public void pause() {
        synchronized (pauseLock) {
            paused = true;
        }
    }

    public void resume() {
        synchronized (pauseLock) {
            paused = false;
            pauseLock.notifyAll();
        }
    }

    public List<Received> received(int command) {
        List<Received> result = new ArrayList<>();
        synchronized (received) {
            for (Received r : received) {
                if (r.command == command) {
                    result.add(r);
                }
            }
        }
        return result;
    }

    private void serve(Socket client) {
        try (DataInputStream in = new DataInputStream(client.getInputStream());
             DataOutputStream out = new DataOutputStream(client.getOutputStream())) {
            while (true) {
                int length = in.readInt();
                byte[] body = new byte[length - 4];
                in.readFully(body);
                ByteBuffer packet = ByteBuffer.wrap(body);
                packet.get();
                int requestId = packet.getInt();
                Received request = new Received();
                request.command = packet.get() & 0xff;
                request.sessionId = packet.getInt();
                decodeFields(packet, request);
                received.add(request);
                synchronized (pauseLock) {
                    while (paused) {
                        pauseLock.wait();
                    }
                }
                answer(out, requestId, request);
            }
        } catch (IOException | InterruptedException e) {
            // the client went away or the stand-in stops
        }
    }

    private static void decodeFields(ByteBuffer packet, Received request) {
        while (packet.hasRemaining()) {
            int tag = packet.get() & 0xff;
            char type = (char) packet.get();
            Object value;
            switch (type) {
                case 'I': value = packet.getInt(); break;
                case 'L': value = packet.getLong(); break;
                case 'F': value = packet.getFloat(); break;
                case 'B': value = packet.get() != 0; break;
                case 'A': {
                    int[] values = new int[packet.getInt()];
                    for (int i = 0; i < values.length; i++) {
                        values[i] = packet.getInt();
                    }
                    value = values;
                    break;
                }
                case 'S':
                case 'W': {
                    byte[] bytes = new byte[packet.getInt()];
                    packet.get(bytes);
                    value = new String(bytes, type == 'S' ? StandardCharsets.UTF_8 : LEGACY);
                    break;
                }
                default:
                    throw new IllegalArgumentException("Unknown field type " + type);
            }
            request.fields.put(tag, value);
            request.types.put(tag, type);
        }
    }

    private void answer(DataOutputStream out, int requestId, Received request) throws IOException {
        int code = 0;
        String text = "";
        switch (request.command) {
            case 25:
                text = "<ServerInfo><ServerName>" + name + "</ServerName><ServerVersion>" + version
                        + "</ServerVersion></ServerInfo>";
                break;
            case 2: {
                Object given = request.fields.get(145);
                boolean accepted = given != null
                        ? !token.isEmpty() && token.equals(given)
                        : login.equals(request.fields.get(2)) && password.equals(request.fields.get(5));
                if (accepted) {
                    Path file = file("2.xml");
                    text = file != null ? read(file) : "<State><SessionId>" + (nextSession++)
                            + "</SessionId><UserId>7</UserId></State>";
                } else {
                    code = 12;
                    text = "Неверный логин или пароль";
                }
                break;
            }
            case 16:
                text = "<Reply><Status>" + request.fields.get(3) + "</Status></Reply>";
                break;
            default: {
                Path xml = file(request.command + ".xml");
                Path err = file(request.command + ".err");
                if (xml != null) {
                    text = read(xml);
                } else if (err != null) {
                    String[] parts = read(err).trim().split("\\s+", 2);
                    code = Integer.parseInt(parts[0]);
                    text = parts.length > 1 ? parts[1] : "";
                }
            }
        }
        byte[] textBytes = text.getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream packet = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(packet);
        data.writeInt(18 + textBytes.length);
        data.writeByte(0);
        data.writeInt(requestId);
        data.writeByte(request.command);
        data.writeInt(code);
        data.writeInt(textBytes.length);
        data.write(textBytes);
        out.write(packet.toByteArray());
        out.flush();
    }

    private Path file(String fileName) {
        if (replies == null) {
            return null;
        }
        Path file = replies.resolve(fileName);
        return Files.isRegularFile(file) ? file : null;
    }

    private static String read(Path file) throws IOException {
        return new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
    }

    public static void main(String[] args) throws Exception {
        DispatchServer stub = new DispatchServer();
        int port = 4747;
        for (int i = 0; i + 1 < args.length; i += 2) {
            String value = args[i + 1];
            switch (args[i]) {
                case "--port": port = Integer.parseInt(value); break;
                case "--replies": stub.replies = Paths.get(value); break;
                case "--login": stub.login = value; break;
                case "--password": stub.password = value; break;
                case "--token": stub.token = value; break;
                case "--version": stub.version = value; break;
                case "--name": stub.name = value; break;
                default: throw new IllegalArgumentException("Unknown option " + args[i]);
            }
        }
        System.out.println("Stand-in dispatch server on 127.0.0.1:" + stub.start(port));
        Thread.currentThread().join();
    }
}
