/*
 * onCreate builds the shared services and state and keeps them in static fields, which are null
 * until it runs. Every screen reaches them through App. A listener on the TCP client tracks the
 * connection, marks the session authorized on event type 2, and passes every XML reply to
 * loadState. A reply rooted at State updates AppState, then may open ProposedOrder or NewMessages
 * over the front screen. App also offers shared formatters and small helpers.
 */
package core;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.widget.Toast;

import com.braladex.taxi.activity.CurrentOrder;
import com.braladex.taxi.activity.MainInet;
import com.braladex.taxi.activity.NewMessages;
import com.braladex.taxi.activity.ProposedOrder;

import app.network.ConnectionListener;
import app.network.Event;
import app.network.TcpClient;
import app.network.XmlMessage;
import geo.LocationMonitor;
import taximeter.Taximeter;
import xml.XmlUtils;

import org.w3c.dom.Element;

import java.util.Locale;

/** The application: holds the settings, the state and the services every screen shares. */
public class App extends Application {
    public static String language = "ru";
    public static int activeOrderId;
    /** Set to open the regions over the main menu when it starts. */
    public static boolean showRegions;

    public static Settings settings;
    public static AppState state;
    public static TcpClient tcpClient;
    public static Session session;
    public static LocationMonitor locator;
    public static Sounds sounds;
    public static Announcer announcer;
    public static Taximeter taximeter;

    /**
     * The application itself, alive as long as the process, used to start screens and show toasts.
     */
    private static Context context;

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
        // The app's theme, so that ui.ResourceUtils resolves the app's theme colors from here.
        setTheme(getApplicationInfo().theme);
        settings = new Settings(this);
        state = new AppState(getSharedPreferences("state", MODE_PRIVATE));
        tcpClient = new TcpClient();
        session = new Session();
        locator = new LocationMonitor();
        sounds = new Sounds(this);
        announcer = new Announcer(this);
        taximeter = new Taximeter();
        // Registered after every field is built, so the callbacks always find state and session
        // set.
        tcpClient.addListener(new ConnectionListener() {
            @Override
            public void onConnected() {
                state.connected = true;
            }

            @Override
            public void onDisconnected() {
                state.connected = false;
            }

            @Override
            public void onResponse(Event event) {
                // Every XML reply goes to loadState; roots other than State are ignored there.
                if (event instanceof XmlMessage) {
                    loadState(((XmlMessage) event).xml);
                }
                // Marks the session authorized for any event of type 2, XML or not.
                if (event.type == 2) {
                    session.authorized = true;
                }
            }

            @Override
            public boolean onError(Event event) {
                return false;
            }
        });
    }

    private static void loadState(String xml) {
        // Null, empty or whitespace-only replies are skipped.
        if (isEmpty(xml)) {
            return;
        }
        try {
            Element root = XmlUtils.parse(xml);
            if ("State".equals(root.getNodeName())) {
                // load assigns fields one after another, so an exception part way leaves the
                // earlier fields already updated before it is reported below.
                state.load(root);
                openNews();
            }
        } catch (Exception e) {
            Dialogs.exception(App.class, "State reply", e);
        }
    }

    /**
     * Over whatever screen is in front: a proposed order not yet shown (unless a ProposedOrder is
     * in front, which shows it itself), and new messages.
     */
    private static void openNews() {
        // Opens each proposed order once. shownOrderId is recorded even when ProposedOrder is in
        // front, so that order is not opened again on later replies.
        if (state.currentOrder != null && state.currentOrder.id != state.shownOrderId) {
            state.shownOrderId = state.currentOrder.id;
            if (!ProposedOrder.inFront) {
                open(ProposedOrder.class);
            }
        }
        // Once newMessagesShown is true, later messages open nothing until something resets it.
        if (!state.newMessages.isEmpty() && !state.newMessagesShown) {
            state.setNewMessagesShown(true);
            open(NewMessages.class);
        }
    }

    private static void open(Class<?> screen) {
        // NEW_TASK is needed because the application context is not an Activity.
        context.startActivity(new Intent(context, screen).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    public static Context getContext() {
        return context;
    }

    public static void showMessage(String text) {
        Toast.makeText(context, text, Toast.LENGTH_LONG).show();
    }

    public static Class<?> getMainActivityClass() {
        return MainInet.class;
    }

    public static Class<?> getOrderActivityClass() {
        return CurrentOrder.class;
    }

    /** "12.3 км" below 100 km, "151 км" from there. */
    public static String formatDistance(double km) {
        // Locale.US keeps the dot as decimal separator. Note that 99.96 rounds to "100.0 км",
        // since the test is on the unrounded value.
        return String.format(Locale.US, km < 100 ? "%.1f км" : "%.0f км", km);
    }

    /** "1:05:09" from an hour on, "5:09" below. */
    public static String formatDuration(long seconds) {
        // For 3909 seconds: hours 1, minutes 65 % 60 = 5, seconds 9, giving "1:05:09". For 309
        // seconds the result is "5:09".
        long hours = seconds / 3600;
        long minutes = seconds / 60 % 60;
        return hours > 0 ? String.format(Locale.US, "%d:%02d:%02d", hours, minutes, seconds % 60)
                : String.format(Locale.US, "%d:%02d", minutes, seconds % 60);
    }

    public static String formatMoney(double money) {
        return String.format(Locale.US, "%.2f", money);
    }

    /** A countdown: "05:09", with a minus once the time has passed. */
    public static String formatTimer(long ms) {
        // For -309000 ms the result is "-05:09". Minutes are not capped at 59: 6000 s gives
        // "100:00". -500 ms gives "-00:00".
        long seconds = Math.abs(ms) / 1000;
        return (ms < 0 ? "-" : "") + String.format(Locale.US, "%02d:%02d", seconds / 60, seconds % 60);
    }

    public static boolean isDebug() {
        // True when the installed build is marked debuggable.
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    public static boolean isEmpty(String text) {
        return text == null || text.trim().isEmpty();
    }
}
