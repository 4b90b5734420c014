/*
 * Prices one TripSegment of a taximeter reading by the tariff at segment.tariffIndex. Only the
 * reading's current, last segment has the tariff's included minutes or distance taken off first,
 * since the minimum fare already pays for them; earlier segments are charged in full. Kind 3 uses
 * the segment's precomputed extra time and distance instead, and unknown kinds add nothing.
 */
package taximeter;

import java.util.List;

/** The money a trip segment adds to the minimum fare, by its tariff's kind. */
public class FareCalculator {
    private final LocationFix fix;
    private final List<Tariff> tariffs;

    public FareCalculator(LocationFix fix, List<Tariff> tariffs) {
        this.fix = fix;
        this.tariffs = tariffs;
    }

    public double calculate(LocationFix.TripSegment segment) {
        // tariffIndex must be a valid index into tariffs, or get throws IndexOutOfBoundsException.
        Tariff tariff = tariffs.get(segment.tariffIndex);
        // Compares by identity with the reading's last segment; an empty reading gives null, so no
        // segment counts as current.
        boolean current = segment == fix.getCurrentSegment();
        switch (tariff.kind) {
            case 0: {
                // 60000L makes the product a long. Time is charged by the minute and distance only
                // beyond what is included, through extraDistance.
                long time = segment.duration - (current ? tariff.includedMinutes * 60000L : 0);
                return minutes(time) * tariff.pricePerMinute + segment.extraDistance * tariff.pricePerKm;
            }
            case 1: {
                double km = segment.distance - (current ? tariff.includedDistance : 0);
                // Example: a current segment of 3.5 km with 2 km included at 20 per km gives 1.5 ×
                // 20 = 30; a negative remainder charges 0.
                return Math.max(0, km) * tariff.pricePerKm;
            }
            case 2: {
                // Example: a current segment of 12 min with 5 minutes included at 10 per minute
                // gives (12 - 5) × 10 = 70.
                long time = segment.duration - (current ? tariff.includedMinutes * 60000L : 0);
                return minutes(time) * tariff.pricePerMinute;
            }
            case 3:
                return minutes(segment.extraDuration) * tariff.pricePerMinute + segment.extraDistance * tariff.pricePerKm;
            default:
                return 0;
        }
    }

    private static double minutes(long ms) {
        // Negative time counts as 0, e.g. a current segment shorter than the included minutes.
        return Math.max(0, ms) / 60000.0;
    }
}
