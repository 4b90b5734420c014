/*
 * Parses an order element into public fields and offers display getters built on them. The route
 * list drives the point and address getters: index 0 is the pickup, and the last index is the
 * destination only when there are two or more points, so a one-point route has a pickup and no
 * destination. Times read through XmlUtils.getDate are ms and are formatted in the default locale,
 * while distance uses Locale.US. Stopovers carry start and passed times, from which
 * getStopoverIndex finds the stop under way.
 */
package core;

import android.content.Context;
import android.graphics.drawable.Drawable;

import geo.LocationStatus;
import xml.XmlUtils;

import org.w3c.dom.Element;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * An order: proposed to the driver (status 12 to 23) or taken by them (0 to 4, 11, 15, 24 to 26).
 * Times are in ms; the route runs from the pickup (point 0) to the destination (the last point).
 */
public class Order {
    public int id;
    public int revision;
    public int status;
    public String title = "";
    public String comment = "";
    public String clientPhone = "";
    public int cost;
    public double distance;
    public int extraValue;
    public int bonus;
    public int paymentKind;
    public int tariffKind;
    /** Taximeter mode: 0 always, 1 when the order enables the meter, others never. */
    public int meterMode = -1;
    public boolean meterEnabled;
    public boolean isPreorder;
    public boolean isFinished;
    public boolean confirmed;
    public long preorderTime;
    public long pickupTime;
    public long arrivalTime;
    public long arrivedAt;
    public int clientDelay;
    /** Minutes of free waiting; negative for the service's default. */
    public int freeWaitMinutes = -1;
    public int markerKind;
    public int startIconType;
    public String iconName;
    public String photoPath;
    public boolean complaintAllowed;
    public boolean cancelAllowed;
    public boolean cancelBlocked;
    public boolean reasonRequired;
    public boolean stopoversEnabled;
    public boolean extraStopsAllowed;
    public ArrayList<RouteInfo.RoutePoint> route = new ArrayList<RouteInfo.RoutePoint>();
    /** The stops made on the way, in order; the last one is under way while not passed. */
    public ArrayList<RouteInfo.RoutePoint> stopovers = new ArrayList<RouteInfo.RoutePoint>();

    /**
     * Any non-zero number counts as true, e.g. 1 or 2; only 0 is false.
     */
    private static boolean flag(Element e, String name) {
        return XmlUtils.getInt(e, name) != 0;
    }

    public static Order fromElement(Element e) {
        Order order = new Order();
        order.id = XmlUtils.getInt(e, "Id");
        order.revision = XmlUtils.getInt(e, "Revision");
        order.status = XmlUtils.getInt(e, "Status");
        order.title = XmlUtils.getString(e, "Title", "");
        order.comment = XmlUtils.getString(e, "Comment", "");
        order.clientPhone = XmlUtils.getString(e, "ClientPhone", "");
        order.cost = XmlUtils.getInt(e, "Cost");
        // Double.parseDouble needs a dot decimal, e.g. "12.5"; "0" is the text used when Distance
        // is absent, and unparsable text throws NumberFormatException out of fromElement.
        order.distance = Double.parseDouble(XmlUtils.getString(e, "Distance", "0"));
        order.extraValue = XmlUtils.getInt(e, "ExtraValue");
        order.bonus = XmlUtils.getInt(e, "Bonus");
        order.paymentKind = XmlUtils.getInt(e, "PaymentKind");
        order.tariffKind = XmlUtils.getInt(e, "TariffKind");
        // getIntOrDefault keeps -1 when the child is absent, so a missing value stays distinct
        // from an explicit 0; freeWaitMinutes below works the same way.
        order.meterMode = XmlUtils.getIntOrDefault(e, "MeterMode", -1);
        order.meterEnabled = flag(e, "MeterEnabled");
        order.isPreorder = flag(e, "Preorder");
        order.isFinished = flag(e, "Finished");
        order.confirmed = flag(e, "Confirmed");
        // getDate values are ms; hasArrivalTime treats 0 as unset.
        order.preorderTime = XmlUtils.getDate(e, "PreorderTime");
        order.pickupTime = XmlUtils.getDate(e, "PickupTime");
        order.arrivalTime = XmlUtils.getDate(e, "ArrivalTime");
        order.arrivedAt = XmlUtils.getDate(e, "ArrivedAt");
        order.clientDelay = XmlUtils.getInt(e, "ClientDelay");
        order.freeWaitMinutes = XmlUtils.getIntOrDefault(e, "FreeWaitMinutes", -1);
        order.markerKind = XmlUtils.getInt(e, "MarkerKind");
        order.startIconType = XmlUtils.getInt(e, "StartIconType");
        // Read without a fallback, unlike title and comment.
        order.iconName = XmlUtils.getString(e, "IconName");
        order.photoPath = XmlUtils.getString(e, "PhotoPath");
        order.complaintAllowed = flag(e, "ComplaintAllowed");
        order.cancelAllowed = flag(e, "CancelAllowed");
        order.cancelBlocked = flag(e, "CancelBlocked");
        order.reasonRequired = flag(e, "ReasonRequired");
        order.stopoversEnabled = flag(e, "StopoversEnabled");
        order.extraStopsAllowed = flag(e, "ExtraStopsAllowed");
        // Points are added in document order, so the first Point is the pickup and the last is the
        // destination.
        for (Element point : XmlUtils.getElements(XmlUtils.getElement(e, "Route"), "Point")) {
            order.route.add(RouteInfo.RoutePoint.fromElement(point));
        }
        for (Element point : XmlUtils.getElements(XmlUtils.getElement(e, "Stopovers"), "Point")) {
            order.stopovers.add(RouteInfo.RoutePoint.fromElement(point));
        }
        return order;
    }

    private static String format(String pattern, long time) {
        // A new SimpleDateFormat per call, because one instance must not be shared between
        // threads; it uses the default locale and time zone.
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(time));
    }

    public String getTitle() {
        return title;
    }

    public int getPointCount() {
        return route.size();
    }

    /**
     * An index outside 0 to size - 1 throws IndexOutOfBoundsException from the list.
     */
    public LocationStatus getPoint(int index) {
        return route.get(index).location;
    }

    public boolean isPointSet(int index) {
        // A point parsed without both Lat and Lon keeps an empty location and reads as not set.
        return !getPoint(index).isEmpty();
    }

    public String getPointLabel(int index) {
        return route.get(index).address;
    }

    /** The pickup point, empty when the route has none. */
    public LocationStatus getPickup() {
        // Returning a fresh empty point instead of null lets callers go straight to isEmpty.
        return route.isEmpty() ? new LocationStatus() : getPoint(0);
    }

    /** The last point of a route of two or more, else an empty point. */
    public LocationStatus getDestination() {
        // With one point, that point is the pickup, so the destination is empty.
        return route.size() < 2 ? new LocationStatus() : getPoint(route.size() - 1);
    }

    public boolean hasDestination() {
        // Also needs a non-empty address, so a last point with coordinates but no label doesn't
        // count.
        return route.size() > 1 && !getDestinationText().isEmpty();
    }

    public String getDestinationText() {
        return route.size() < 2 ? "" : getPointLabel(route.size() - 1);
    }

    public boolean hasAddress() {
        // RoutePoint.address starts as "" and fromElement falls back to "", so isEmpty here sees a
        // string.
        return !route.isEmpty() && !getPointLabel(0).isEmpty();
    }

    /** The pickup address. */
    public String getRouteText() {
        return route.isEmpty() ? "" : getPointLabel(0);
    }

    /** Every address of the route, a line each. */
    public String getFullAddress() {
        return joinAddresses("\n");
    }

    /** Every address of the route on one line. */
    public String getAddressLine() {
        return joinAddresses(" → ");
    }

    private String joinAddresses(String separator) {
        StringBuilder text = new StringBuilder();
        for (RouteInfo.RoutePoint point : route) {
            // Checks the text built so far rather than the index: ["A", "B", "C"] with " → " gives
            // "A → B → C", while leading empty addresses add no separator.
            if (text.length() > 0) {
                text.append(separator);
            }
            text.append(point.address);
        }
        return text.toString();
    }

    public boolean hasDistance() {
        return distance > 0;
    }

    public String getDistancePrefix() {
        // Locale.US keeps the dot, e.g. 12.34 gives "12.3"; getDistanceSuffix supplies the unit
        // separately.
        return String.format(Locale.US, "%.1f", distance);
    }

    public String getDistanceSuffix() {
        return " км";
    }

    public boolean hasPrice() {
        return cost > 0;
    }

    public String getPrice() {
        // For example, cost 350 gives "350 " followed by App.state.currency, which is read at call
        // time.
        return cost + " " + App.state.currency;
    }

    public boolean hasComment() {
        // Checks for null as well, because comment is public and can be set outside fromElement.
        return comment != null && !comment.isEmpty();
    }

    public String getComment() {
        return comment;
    }

    public boolean hasBonus() {
        return bonus > 0;
    }

    public boolean hasArrivalTime() {
        // Callers check this before getArrivalTime, since formatting 0 would show the epoch's
        // local time.
        return arrivalTime > 0;
    }

    public String getArrivalTime() {
        return format("HH:mm", arrivalTime);
    }

    public String getPreorderTime() {
        // Day and month only, with no year.
        return format("dd.MM HH:mm", preorderTime);
    }

    /** How long the client keeps the driver waiting. */
    public String getWaitTime() {
        return clientDelay + " мин";
    }

    public long getPickupTime() {
        return pickupTime;
    }

    public long getArrivedAt() {
        return arrivedAt;
    }

    public boolean isMeterEnabled() {
        return meterEnabled;
    }

    public boolean isConfirmed() {
        return confirmed;
    }

    /** Proposed orders of these statuses carry a status line. */
    public boolean isStatusVisible() {
        return status == 13 || status == 18 || status == 20 || status == 23;
    }

    /** What the driver is offered to do with a proposed order. */
    public String getActionText() {
        // Preorders show their time; any other proposed order gets the plain label.
        return isPreorder ? "Предварительный заказ на " + getPreorderTime() : "Новый заказ";
    }

    /** The index in stopovers of the stop under way, or -1. */
    public int getStopoverIndex() {
        // Scans from the end so the latest stop that has started and not passed wins; e.g.
        // [passed, started] gives 1, and a list with nothing started gives -1.
        for (int i = stopovers.size() - 1; i >= 0; i--) {
            RouteInfo.RoutePoint stop = stopovers.get(i);
            // Both times use 0 or less for "not yet", so a stop that has not started is skipped.
            if (stop.startTime > 0 && stop.passedTime <= 0) {
                return i;
            }
        }
        return -1;
    }

    public boolean isAtStopover() {
        return getStopoverIndex() >= 0;
    }

    /** The drawable named by iconName, or null. */
    public Drawable getIcon(Context context) {
        // getIdentifier returns 0 when no drawable has that name, and that maps to null here.
        int id = context.getResources().getIdentifier(iconName, "drawable", context.getPackageName());
        return id == 0 ? null : context.getDrawable(id);
    }

    public Drawable loadPhoto(Context context) {
        // Decodes the file at photoPath anew on every call.
        return Drawable.createFromPath(photoPath);
    }
}
