package core;

import android.app.Application;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.widget.Toast;

import com.braladex.taxi.activity.MainInet;

import app.network.ConnectionListener;
import app.network.Event;
import app.network.TcpClient;
import app.network.XmlMessage;
import geo.LocationMonitor;
import xml.XmlUtils;

import org.w3c.dom.Element;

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
                if (event instanceof XmlMessage) {
                    loadState(((XmlMessage) event).xml);
                }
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
        if (isEmpty(xml)) {
            return;
        }
        try {
            Element root = XmlUtils.parse(xml);
            if ("State".equals(root.getNodeName())) {
                state.load(root);
            }
        } catch (Exception e) {
            Dialogs.exception(App.class, "State reply", e);
        }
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

    public static boolean isDebug() {
        return (context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
    }

    public static boolean isEmpty(String text) {
        return text == null || text.trim().isEmpty();
    }
}
