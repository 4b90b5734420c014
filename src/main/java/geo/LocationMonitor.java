package geo;

/** The driver's position as the location service reports it. */
public class LocationMonitor {
    private volatile LocationStatus status = new LocationStatus();

    public LocationStatus getStatus() {
        return status;
    }
}
