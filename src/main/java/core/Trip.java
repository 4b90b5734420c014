/*
 * Holds one timetable session and formats its day and hours for display.
 */
package core;

/** One session of the shift timetable, as the server lists it. */
public class Trip {
    /**
     * Indexed by dayOfWeek with Sunday first, matching 0 as Sunday.
     */
    private static final String[] DAYS = {"Вс", "Пн", "Вт", "Ср", "Чт", "Пт", "Сб"};

    public String title;
    public int dayOfWeek;
    public long sessionDate;
    public int sessionType;
    public int startHour;
    public int endHour;
    public boolean active;
    public int driversCount;
    public int vacantPremiumCount;
    public int vacantVipCount;
    /** The driver's status in this session: 0 when not in it. */
    public int notifyType;
    public int startWorkH;
    public int endWorkH;

    /** The day of the week (0 is Sunday) and the session's hours. */
    public String getDescription() {
        // A day outside 0 to 6 gives "", so the text starts with a space instead of throwing.
        String day = dayOfWeek >= 0 && dayOfWeek < DAYS.length ? DAYS[dayOfWeek] : "";
        // Example: dayOfWeek 1 with hours 8 and 17 gives "Пн 08:00 - 17:00"; only whole hours are
        // shown.
        return String.format("%s %02d:00 - %02d:00", day, startHour, endHour);
    }
}
