/*
 * Keeps the running fare of one order. onLocation adds the distance between successive fixes to
 * the current segment. start, stop, onLocation and getCurrentFix all call update, which rebuilds
 * the durations, the extras beyond the tariff's included distance and time, the totals and the
 * rounded cost in one LocationFix. update does nothing until start has made a fix, and all state
 * is shared under the object's lock.
 */
package taximeter;

import core.App;
import core.Order;
import geo.LocationStatus;

import java.util.ArrayList;

/**
 * Counts the fare of the order under way from the driver's position fixes and the time since the
 * start, by the tariffs in App.state. The trip is one segment per tariff.
 */
public class Taximeter {
    /** A fix older than this leaves the meter counting time only. */
    private static final long GPS_TIMEOUT = 10000;

    private Order order;
    private boolean running;
    private LocationFix fix;
    private LocationStatus lastPosition;
    private long segmentStart;
    private long lastFixTime;

    public synchronized void start(Order order) {
        // A repeated start for the order already being counted keeps its trip; any other order
        // starts a fresh fix with one segment at tariff 0.
        if (running && this.order != null && this.order.id == order.id) {
            return;
        }
        this.order = order;
        running = true;
        fix = new LocationFix();
        LocationFix.TripSegment segment = new LocationFix.TripSegment();
        segment.tariffIndex = 0;
        fix.segments.add(segment);
        segmentStart = System.currentTimeMillis();
        // With no last position, the first fix after start only sets the point to measure from.
        lastPosition = null;
        update();
    }

    /** Stops counting; the last reading stays until reset. */
    public synchronized void stop() {
        // update returns at once when not running, so the final reading is taken before the flag
        // drops.
        update();
        running = false;
    }

    public synchronized void reset() {
        running = false;
        order = null;
        fix = null;
        lastPosition = null;
    }

    public boolean isRunning() {
        return running;
    }

    /** The id of the order the meter counts, or 0. */
    public int getOrderId() {
        return order == null ? 0 : order.id;
    }

    public ArrayList<Tariff> getTariffs() {
        return App.state.tariffs;
    }

    public synchronized LocationFix getCurrentFix() {
        update();
        return fix;
    }

    /** A new position of the driver: the distance from the last one is added to the trip. */
    public synchronized void onLocation(LocationStatus position) {
        if (!running || position.isEmpty()) {
            return;
        }
        if (lastPosition != null) {
            fix.getCurrentSegment().distance += distanceKm(lastPosition, position);
        }
        lastPosition = position;
        lastFixTime = System.currentTimeMillis();
        update();
    }

    private void update() {
        if (!running || fix == null) {
            return;
        }
        long now = System.currentTimeMillis();
        LocationFix.TripSegment segment = fix.getCurrentSegment();
        segment.duration = now - segmentStart;
        // gpsActive needs a fix since start that is less than GPS_TIMEOUT old; 10 s or more after
        // the last fix it turns false.
        fix.gpsActive = lastPosition != null && now - lastFixTime < GPS_TIMEOUT;
        ArrayList<Tariff> tariffs = getTariffs();
        if (tariffs.isEmpty()) {
            return;
        }
        // An index past the end of the list uses the last tariff: index 2 with two tariffs reads
        // tariffs.get(1).
        Tariff tariff = tariffs.get(Math.min(segment.tariffIndex, tariffs.size() - 1));
        segment.extraDistance = Math.max(0, segment.distance - tariff.includedDistance);
        // Example: 12 minutes is 720000 ms; with 5 included minutes (300000 ms) the extra is
        // 420000 ms. The long literal keeps the product in long.
        segment.extraDuration = Math.max(0, segment.duration - tariff.includedMinutes * 60000L);
        fix.minimumFare = tariffs.get(0).minimumFare;
        // Totals are rebuilt from zero on each call, so frequent updates never count a segment
        // twice.
        fix.distance = 0;
        fix.duration = 0;
        double money = fix.minimumFare + fix.paidWait;
        FareCalculator calculator = new FareCalculator(fix, tariffs);
        for (LocationFix.TripSegment s : fix.segments) {
            fix.distance += s.distance;
            fix.duration += s.duration;
            money += calculator.calculate(s);
        }
        // For instance, a minimum fare of 150, no paid wait and 84.6 from the segments gives
        // 234.6, stored as 235.
        fix.cost = (int) Math.round(money);
    }

    /** The great-circle distance between two points. */
    static double distanceKm(LocationStatus a, LocationStatus b) {
        double dLat = Math.toRadians(b.lat - a.lat);
        double dLon = Math.toRadians(b.lon - a.lon);
        double h = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(a.lat)) * Math.cos(Math.toRadians(b.lat)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        // Haversine formula on a 6371 km sphere: one degree of latitude gives about 111.2 km.
        return 6371.0 * 2 * Math.asin(Math.sqrt(h));
    }
}
