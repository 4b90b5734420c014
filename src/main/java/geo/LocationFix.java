/*
 * Pairs a position with its accuracy; LocationMonitor rounds the platform's accuracy to whole
 * metres.
 */
package geo;

/** A position fix of the location service, with its accuracy in metres. */
public class LocationFix {
    public final LocationStatus status;
    public final int accuracy;

    public LocationFix(LocationStatus status, int accuracy) {
        this.status = status;
        this.accuracy = accuracy;
    }
}
