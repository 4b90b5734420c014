/*
 * Small helpers around AlertDialog for messages and yes/no questions, plus logging through
 * Dialogs. Each dialog is built and shown at once on the given context, and each button dismisses
 * it after running its optional callback.
 */
package util;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Build;
import android.text.Html;

import core.Dialogs;

/** Alerts shown to the driver, and the log of what went wrong. */
public class AlertUtils {
    /** Storage before scoped storage (Android 10), where writing needs its own permission. */
    public static boolean legacyStorage = Build.VERSION.SDK_INT < Build.VERSION_CODES.Q;

    /** A message (simple HTML) with an OK button, which runs onOk when one is given. */
    public static void showDialog(Context context, String title, String msg, final Runnable onOk) {
        // The message goes through Html.fromHtml, so plain text containing < or & must be escaped
        // first; confirm, by contrast, shows its text as it is.
        new AlertDialog.Builder(context).setTitle(title).setMessage(Html.fromHtml(msg))
                .setPositiveButton(android.R.string.ok, (dialog, which) -> {
                    // A null onOk just closes the dialog.
                    if (onOk != null) {
                        onOk.run();
                    }
                })
                .show();
    }

    /** A question with two buttons; either action may be null. */
    public static void confirm(Context context, String title, String msg, String yesText, String noText,
                               final Runnable yes, final Runnable no) {
        new AlertDialog.Builder(context).setTitle(title).setMessage(msg)
                .setPositiveButton(yesText, (dialog, which) -> {
                    if (yes != null) {
                        yes.run();
                    }
                })
                .setNegativeButton(noText, (dialog, which) -> {
                    if (no != null) {
                        no.run();
                    }
                })
                .show();
    }

    public static void showHtml(Context context, String title, String html) {
        // The same as showDialog with no action.
        showDialog(context, title, html, null);
    }

    public static void logException(Exception e) {
        // The exception's message becomes the logged text; it may be null for exceptions created
        // without one.
        Dialogs.exception(AlertUtils.class, e.getMessage(), e);
    }

    public static void logError(String text) {
        Dialogs.error(AlertUtils.class, text);
    }
}
