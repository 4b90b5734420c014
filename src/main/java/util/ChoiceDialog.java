/*
 * Shows a titled list dialog and reports the tapped position to a ChoiceListener.
 */
package util;

import android.app.AlertDialog;
import android.content.Context;

/** A list of items to pick one from. */
public class ChoiceDialog {

    public static void show(Context context, String title, String[] items, final ChoiceListener listener) {
        // which is the index into items; the tap also closes the dialog.
        new AlertDialog.Builder(context).setTitle(title)
                .setItems(items, (dialog, which) -> listener.onChoice(which))
                .show();
    }
}
