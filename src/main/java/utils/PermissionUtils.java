/*
 * Shows the two first-start notices: one asks the driver to allow location and notifications so
 * orders can arrive, the other tells the driver to press Зарабатывать to pick a stand and go on
 * line.
 */
package utils;

import android.app.Activity;
import android.app.AlertDialog;

/** The notices shown once after the first start. Each returns true when its dialog was shown. */
public class PermissionUtils {

    public static boolean showStartupDialog(Activity activity) {
        return show(activity, "Разрешения",
                "Чтобы получать заказы, разрешите приложению доступ к местоположению и уведомлениям.");
    }

    public static boolean showStartupHint(Activity activity) {
        return show(activity, "Подсказка",
                "Нажмите «Зарабатывать», чтобы выбрать стоянку и выйти на линию.");
    }

    private static boolean show(Activity activity, String title, String text) {
        // A finishing activity gets no dialog, and the caller sees false.
        if (activity.isFinishing()) {
            return false;
        }
        new AlertDialog.Builder(activity).setTitle(title).setMessage(text)
                .setPositiveButton(android.R.string.ok, null).show();
        return true;
    }
}
