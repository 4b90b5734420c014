/*
 * Sets up each test with a DispatchServer on a free loopback port and App.settings pointed at it.
 * It also adds a listener to the shared App.tcpClient that counts disconnects and collects
 * responses and errors. startStub runs before each test and stopStub after it. Tests write
 * per-command reply files with reply(), which the server reads each time it answers. They start
 * the client with login(), or with App.tcpClient.start() directly, once the settings are in place.
 * waitFor and settle keep the main looper running while the real client works on its own threads.
 */
package support;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import app.network.ConnectionListener;
import app.network.Event;
import core.App;
import dispatch.DispatchServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Runs the app's real TcpClient against the stand-in dispatch server on a loopback port, with
 * the settings pointing at it, and records what the client tells its listeners.
 */
public abstract class StubTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    protected DispatchServer stub;
    protected Path replies;
    protected final List<Event> responses = new ArrayList<>();
    protected final List<Event> errors = new ArrayList<>();
    /**
     * Counts onDisconnected calls, for example 1 after a single dropped connection.
     */
    protected int disconnects;

    @Before
    public void startStub() throws IOException {
        // Each test gets a fresh empty folder. When a command has no file there, the server
        // answers it with an empty success.
        replies = folder.newFolder("replies").toPath();
        stub = new DispatchServer();
        stub.replies = replies;
        stub.login = "driver";
        stub.password = "secret";
        // Port 0 lets the system pick a free port. The actual port goes into the server list
        // below, so runs do not clash.
        int port = stub.start(0);
        App.settings.setTaxiId("5");
        App.settings.setServers("127.0.0.1:" + port);
        // These match stub.login and stub.password above, so the server accepts the login request
        // (command 2).
        App.settings.setLogin("driver");
        App.settings.setPassword("secret");
        App.settings.setAutoLogin(true);
        App.tcpClient.addListener(new ConnectionListener() {
            @Override
            public void onConnected() {
            }

            @Override
            public void onDisconnected() {
                disconnects++;
            }

            @Override
            public void onResponse(Event event) {
                responses.add(event);
            }

            @Override
            public boolean onError(Event event) {
                errors.add(event);
                return false;
            }
        });
    }

    @After
    public void stopStub() throws IOException {
        // The client stops before the server. The server's stop() also resumes a paused server, so
        // a test that called pause() still ends.
        App.tcpClient.stop();
        stub.stop();
    }

    /** Writes the stand-in's reply file, such as "45.xml" or "45.err". */
    protected void reply(String fileName, String text) throws IOException {
        // Overwrites any existing file, so a test can change an answer between requests. The text
        // is written as UTF-8, the charset the server reads it with.
        Files.write(replies.resolve(fileName), text.getBytes(StandardCharsets.UTF_8));
    }

    protected void login() {
        App.tcpClient.start();
        // Throws AssertionError through waitFor if the client is not logged in within about ten
        // seconds.
        waitFor(() -> App.tcpClient.isLoggedIn());
    }

    /** Runs the main looper until the condition holds; fails after ten seconds. */
    protected static void waitFor(BooleanSupplier condition) {
        // Counted in sleeps: under Robolectric the clock of the test's own classes stands still.
        for (int i = 0; i < 500; i++) {
            // Runs everything posted to the main looper, so callbacks the client posts there run
            // before the condition is checked.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            sleep(20);
        }
        throw new AssertionError("Condition not met in time");
    }

    /** Lets the client's network loop run a few ticks, the main looper running meanwhile. */
    protected static void settle() {
        // Has no condition and always takes the full 25 × 20 ms, about half a second, plus the
        // idle time.
        for (int i = 0; i < 25; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            sleep(20);
        }
    }

    private static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // An interrupt becomes a test failure instead of being swallowed.
            throw new AssertionError(e);
        }
    }
}
