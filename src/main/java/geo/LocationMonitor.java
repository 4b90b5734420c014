/*
 * start registers this listener for GPS updates on the main looper. Each onLocationChanged builds
 * a new LocationStatus, replaces status and lastFix, and passes the fix to App.taximeter. The two
 * fields are volatile and replaced as whole objects, so a reader on another thread gets one
 * complete fix, never coordinates from two. start must come after the location permission is
 * granted: before that it returns without registering and leaves started false, so a later call
 * can still register.
 */
package geo;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Looper;

import core.App;

/** The driver's position, from the location service once the app may read it; each fix also goes to the taximeter. */
public class LocationMonitor implements LocationListener {
    /**
     * Starts as an empty LocationStatus, so getStatus returns an object even before the first fix;
     * check isEmpty before using lat and lon.
     */
    private volatile LocationStatus status = new LocationStatus();
    private volatile LocationFix lastFix;
    private boolean started;

    /** Asks for GPS updates; does nothing without the location permission or when already asked. */
    public void start(Context context) {
        if (started || context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        // Minimum interval 1000 ms and minimum distance 0 m, so a fix comes about every second
        // however far the car moved, and callbacks run on the main thread.
        manager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 1000, 0, this, Looper.getMainLooper());
        started = true;
    }

    public LocationStatus getStatus() {
        return status;
    }

    /** The last fix, or null before the first. */
    public LocationFix getLastFix() {
        return lastFix;
    }

    @Override
    public void onLocationChanged(Location location) {
        LocationStatus fix = new LocationStatus(location.getLatitude(), location.getLongitude());
        // getSpeed is in m/s and getBearing in degrees; both are 0 when the location carries none.
        fix.speed = (double) location.getSpeed();
        fix.course = (double) location.getBearing();
        status = fix;
        // Accuracy is rounded to whole metres, e.g. 4.6 becomes 5.
        lastFix = new LocationFix(fix, Math.round(location.getAccuracy()));
        // Runs on the main thread for every fix, after status and lastFix already hold it.
        App.taximeter.onLocation(fix);
    }

    /**
     * Provider status and on/off changes are ignored; only new fixes are acted on.
     */
    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }
}
