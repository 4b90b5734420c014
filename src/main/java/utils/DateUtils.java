/*
 * Truncates dates to the start of their day in the default time zone.
 */
package utils;

import java.util.Calendar;
import java.util.Date;

public class DateUtils {

    /** Midnight of the date's day, local time. */
    public static Date startOfDay(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // For example, 14:35:10.250 becomes 00:00:00.000 of the same day.
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }
}
