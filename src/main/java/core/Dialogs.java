/*
 * Wraps Android's Log so every line is tagged with the simple name of the writing object's class,
 * and shows a one-button error alert.
 */
package core;

import android.app.AlertDialog;
import android.content.Context;
import android.util.Log;

/** The app's log, tagged by the class of the object that writes, and its plain error alert. */
public class Dialogs {

    private static String tag(Object source) {
        // A Class argument tags with that class itself, so static code can pass Foo.class; a null
        // source throws NullPointerException from getClass.
        Class<?> type = source instanceof Class ? (Class<?>) source : source.getClass();
        return type.getSimpleName();
    }

    public static void debug(Object source, String text) {
        Log.d(tag(source), text);
    }

    public static void info(Object source, String text) {
        Log.i(tag(source), text);
    }

    public static void error(Object source, String text) {
        Log.e(tag(source), text);
    }

    public static void exception(Object source, String text, Exception e) {
        Log.e(tag(source), text, e);
    }

    /** The text followed by the bytes in hex. */
    public static void dump(Object source, String text, byte[] data) {
        // Example: text "rx" with bytes 0x01 and 0xFF logs "rx: 01 ff"; %02x prints a negative
        // byte in unsigned two-digit form, and an empty array logs just "rx:".
        StringBuilder hex = new StringBuilder(text).append(':');
        for (byte b : data) {
            hex.append(String.format(" %02x", b));
        }
        Log.d(tag(source), hex.toString());
    }

    public static void showError(Context context, String text) {
        // The OK button has no listener, so pressing it only closes the dialog.
        new AlertDialog.Builder(context).setTitle("Ошибка").setMessage(text)
                .setPositiveButton(android.R.string.ok, null).show();
    }
}
