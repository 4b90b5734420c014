/*
 * Drives App.tcpClient against StubTest's DispatchServer stub. The tests check the commands the
 * client sends, by number and field index, and how it handles server errors, requests made without
 * a login or a connection, repeated queued requests and unanswered ones.
 */
package app.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import core.App;
import dispatch.DispatchServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

import support.StubTest;

@RunWith(RobolectricTestRunner.class)
public class TcpClientTest extends StubTest {

    @Test
    public void connectsAuthorizesAndLogsInWithTheSettings() {
        login();

        // Command 25 carries the taxi id in field 5. Command 2 carries the login in field 2 and
        // the password in field 5, and the stub's reply sets the session and user ids.
        DispatchServer.Received auth = stub.received(25).get(0);
        assertEquals("5", auth.fields.get(5));
        DispatchServer.Received login = stub.received(2).get(0);
        assertEquals("driver", login.fields.get(2));
        assertEquals("secret", login.fields.get(5));
        assertEquals(1000, App.state.sessionId);
        assertEquals(7, App.state.userId);
        assertTrue(App.session.authorized);
    }

    @Test
    public void wrongPasswordGivesError12ClearsTheStoredLoginAndLogsInNoMore() {
        // An empty token and a wrong password lead to error 12, which empties the stored login,
        // password and token.
        App.settings.setToken("");
        App.settings.setPassword("wrong");
        App.tcpClient.start();

        waitFor(() -> !errors.isEmpty());
        assertEquals(12, errors.get(0).errorCode);
        assertEquals("", App.settings.getLogin());
        assertEquals("", App.settings.getPassword());
        assertEquals("", App.settings.getToken());
        assertFalse(App.tcpClient.isLoggedIn());

        // A second command 25 shows the client connecting again; there is still one command 2 and
        // one error, so it does not log in again.
        waitFor(() -> stub.received(25).size() == 2);
        settle();
        assertEquals(1, stub.received(2).size());
        assertEquals(1, errors.size());
    }

    @Test
    public void requestBeforeLoginIsNotSent() {
        // Without auto-login the connection comes up, shown by the server name, but no login is
        // sent and command 45 is held back.
        App.settings.setAutoLogin(false);
        App.tcpClient.start();
        waitFor(() -> App.state.serverName != null);

        App.tcpClient.requestLeaderboard();
        settle();

        assertTrue(stub.received(45).isEmpty());
    }

    @Test
    public void offlineForegroundRequestGivesAnErrorAndBackgroundOneNothing() {
        // Offline, requestUnlimits stays silent while requestLeaderboard reports an error of type
        // 45 with the no-connection message.
        App.tcpClient.requestUnlimits();
        settle();
        assertTrue(errors.isEmpty());

        App.tcpClient.requestLeaderboard();
        waitFor(() -> !errors.isEmpty());
        assertEquals(45, errors.get(0).type);
        assertEquals("Отсутствует связь с сервером", errors.get(0).message);
    }

    @Test
    public void twoQueuedRequestsOfOneCommandKeepTheFirst() {
        login();
        // The paused stub leaves command 45 unanswered, so both findDriver calls wait in the
        // queue; only the first, with 111 in field 4, is sent.
        stub.pause();
        App.tcpClient.requestLeaderboard();
        waitFor(() -> !stub.received(45).isEmpty());

        App.tcpClient.findDriver("111");
        App.tcpClient.findDriver("222");
        stub.resume();
        waitFor(() -> responses.stream().anyMatch(e -> e.type == 46));
        settle();

        assertEquals(1, stub.received(46).size());
        assertEquals("111", stub.received(46).get(0).fields.get(4));
    }

    @Test
    public void serverVersionChoosesTheStringEncoding() throws Exception {
        stub.version = "7.0.0.2272";
        login();
        // Version 7.0.0.2272 sends field 2 of the login with type W, and 7.0.0.2273 sends it with
        // type S.
        assertEquals(Character.valueOf('W'), stub.received(2).get(0).types.get(2));

        App.tcpClient.stop();
        stub.version = "7.0.0.2273";
        login();
        assertEquals(Character.valueOf('S'), stub.received(2).get(1).types.get(2));
    }

    @Test
    @Config(instrumentedPackages = "app.network") // its clock is then the one the test moves
    public void unansweredRequestDropsTheConnectionAfterItsTimeout() {
        login();
        stub.pause();
        App.tcpClient.requestLeaderboard();
        waitFor(() -> !stub.received(45).isEmpty());
        settle();
        // There is no disconnect before the clock moves; 31 seconds later the unanswered request
        // ends the connection.
        assertEquals(0, disconnects);

        ShadowSystemClock.advanceBy(Duration.ofSeconds(31));
        waitFor(() -> disconnects > 0);
    }

    @Test
    public void error50LeadsToAReconnect() throws Exception {
        // The error reply 50 to command 45 makes the client connect and log in a second time.
        reply("45.err", "50 Сессия устарела");
        login();

        App.tcpClient.requestLeaderboard();
        waitFor(() -> stub.connections == 2 && stub.received(2).size() == 2);
        assertEquals(50, errors.get(0).errorCode);
        waitFor(() -> App.tcpClient.isLoggedIn());
    }
}
