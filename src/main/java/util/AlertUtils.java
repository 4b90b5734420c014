package util;

import core.Dialogs;

/** Alerts shown to the driver, and the log of what went wrong. */
public class AlertUtils {

    public static void logException(Exception e) {
        Dialogs.exception(AlertUtils.class, e.getMessage(), e);
    }
}
