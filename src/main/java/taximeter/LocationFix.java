/*
 * One taximeter reading: totals plus the segments it is split into by tariff, the last being the
 * one under way. FareCalculator compares segments with getCurrentSegment by identity, and toReport
 * turns the reading into the text sent with the order's cost.
 */
package taximeter;

import java.util.ArrayList;

/** One reading of the taximeter: the fare so far and the trip's time and distance, by segment. */
public class LocationFix {

    /** A part of the trip counted by one tariff; durations in ms, distances in km. */
    public static class TripSegment {
        public int tariffIndex;
        public long duration;
        public double distance;
        /** The time and distance beyond what the tariff includes. */
        public long extraDuration;
        public double extraDistance;
    }

    public int cost;
    public double distance;
    public long duration;
    public boolean gpsActive;
    public int paidWait;
    public int minimumFare;
    public ArrayList<TripSegment> segments = new ArrayList<TripSegment>();

    public TripSegment getCurrentSegment() {
        // null when there are no segments yet.
        return segments.isEmpty() ? null : segments.get(segments.size() - 1);
    }

    /** The reading as text, sent to the server with the order's cost. */
    public StringBuilder toReport() {
        StringBuilder report = new StringBuilder();
        // Example: cost 350, duration 754900 ms and distance 5.678 give "Стоимость: 350; время:
        // 754 с; расстояние: 5.68 км"; integer division truncates the seconds, and Locale.US keeps
        // the dot.
        report.append(String.format(java.util.Locale.US, "Стоимость: %d; время: %d с; расстояние: %.2f км",
                cost, duration / 1000, distance));
        for (TripSegment segment : segments) {
            report.append(String.format(java.util.Locale.US, "; тариф %d: %d с, %.2f км",
                    segment.tariffIndex, segment.duration / 1000, segment.distance));
        }
        // Returned as a StringBuilder, so callers can append to it.
        return report;
    }
}
