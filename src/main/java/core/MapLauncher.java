/*
 * Builds a geo: URI for a point and hands it to whatever app handles ACTION_VIEW.
 */
package core;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import geo.LocationStatus;

import java.util.Locale;

/** Opens a point in the driver's map app. */
public class MapLauncher {

    public static void open(Context context, LocationStatus point) {
        // Locale.US keeps the decimal point, e.g. 55.75, 37.6 gives "55.750000,37.600000"; a
        // comma-decimal locale would break the pair.
        String place = String.format(Locale.US, "%.6f,%.6f", point.lat, point.lon);
        // The q= part repeats the coordinates so the map marks the point; with no app for the
        // intent, startActivity throws ActivityNotFoundException.
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("geo:" + place + "?q=" + place)));
    }
}
