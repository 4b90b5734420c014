/*
 * Reads and writes the driver's setup in the private SharedPreferences file "settings". String
 * values fall back to "", so an unset key reads as empty; the int and boolean getters carry their
 * own defaults. Each setter saves with apply, which updates the in-memory values at once and
 * writes to disk in the background, so a getter called right after a setter sees the new value.
 */
package core;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.List;

/** What the driver sets up, kept in the app's preferences. No server address is built in. */
public class Settings {
    private final SharedPreferences preferences;

    public Settings(Context context) {
        preferences = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
    }

    private String get(String key) {
        return preferences.getString(key, "");
    }

    private void put(String key, String value) {
        // apply does not wait for the disk write, so it returns without blocking the caller's
        // thread.
        preferences.edit().putString(key, value).apply();
    }

    public String getTaxiId() {
        return get("taxiId");
    }

    public void setTaxiId(String value) {
        put("taxiId", value);
    }

    /** The server addresses as written, host:port each, separated by commas, spaces or lines. */
    public String getServers() {
        return get("servers");
    }

    public void setServers(String value) {
        put("servers", value);
    }

    public List<String> getServerList() {
        List<String> list = new ArrayList<String>();
        // Example: "a:1, b:2\nc:3;d:4" gives a:1, b:2, c:3 and d:4. A run of separators counts as
        // one; a leading separator yields an empty first piece and an empty setting yields [""],
        // and both are dropped by the isEmpty check, so an unset value gives an empty list.
        for (String address : getServers().split("[,;\\s]+")) {
            if (!address.isEmpty()) {
                list.add(address);
            }
        }
        return list;
    }

    /** Seconds between the periodic status reports. */
    public int getStatusInterval() {
        // 60 seconds when nothing has been stored; this class has no setter for it.
        return preferences.getInt("statusInterval", 60);
    }

    public String getLogin() {
        return get("login");
    }

    public void setLogin(String value) {
        put("login", value);
    }

    public String getPassword() {
        return get("password");
    }

    public void setPassword(String value) {
        put("password", value);
    }

    public String getToken() {
        return get("token");
    }

    public void setToken(String value) {
        put("token", value);
    }

    public int getDriverNumber() {
        // 0 until a number has been stored.
        return preferences.getInt("driverNumber", 0);
    }

    public void setDriverNumber(int value) {
        preferences.edit().putInt("driverNumber", value).apply();
    }

    /** The startup dialog and hint are shown once, from the first start on. */
    public boolean isStartupDialogPending() {
        // Defaults to true, so it reads as pending on the first start until set to false; the hint
        // flag below works the same way.
        return preferences.getBoolean("startupDialogPending", true);
    }

    public void setStartupDialogPending(boolean value) {
        preferences.edit().putBoolean("startupDialogPending", value).apply();
    }

    public boolean isStartupHintPending() {
        return preferences.getBoolean("startupHintPending", true);
    }

    public void setStartupHintPending(boolean value) {
        preferences.edit().putBoolean("startupHintPending", value).apply();
    }

    public boolean isAutoLogin() {
        // Off until set.
        return preferences.getBoolean("autoLogin", false);
    }

    public void setAutoLogin(boolean value) {
        preferences.edit().putBoolean("autoLogin", value).apply();
    }
}
