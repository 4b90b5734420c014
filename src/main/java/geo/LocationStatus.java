/*
 * A position that knows whether it was ever set. The no-argument constructor makes an empty one
 * with lat and lon 0, and the two-argument one a real fix; empty is final, so that state can't
 * change later.
 */
package geo;

import java.util.Locale;

/** Where the driver is, with speed (m/s) and course; empty while no fix has come. */
public class LocationStatus {
    public double lat;
    public double lon;
    /**
     * Boxed Doubles defaulting to 0.0; LocationMonitor overwrites them from each fix.
     */
    public Double speed = 0.0;
    public Double course = 0.0;
    private final boolean empty;

    public LocationStatus() {
        empty = true;
    }

    public LocationStatus(double lat, double lon) {
        this.lat = lat;
        this.lon = lon;
        empty = false;
    }

    public boolean isEmpty() {
        return empty;
    }

    /** "lat;lon" with six decimals, or an empty text while unknown. */
    public String format() {
        // Example: 55.75, 37.6 gives "55.750000;37.600000"; Locale.US keeps the dot, so the
        // semicolon is the only separator.
        return empty ? "" : String.format(Locale.US, "%.6f;%.6f", lat, lon);
    }
}
