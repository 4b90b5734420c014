/*
 * Wraps RoutePoint, the point type of an order's route and stopovers, parsed from Point elements.
 */
package core;

import geo.LocationStatus;
import xml.XmlUtils;

import org.w3c.dom.Element;

/** The points of a route. */
public class RouteInfo {

    /** A point of an order's route; times are in ms, 0 while not reached. */
    public static class RoutePoint {
        public String name;
        public String address = "";
        public LocationStatus location = new LocationStatus();
        public long passedTime;
        public long startTime;

        public static RoutePoint fromElement(Element e) {
            RoutePoint point = new RoutePoint();
            point.name = XmlUtils.getString(e, "Name", "");
            point.address = XmlUtils.getString(e, "Address", "");
            String lat = XmlUtils.getString(e, "Lat");
            String lon = XmlUtils.getString(e, "Lon");
            // The location is set only when both Lat and Lon are present; with either missing it
            // stays empty, and Order.isPointSet reports false. The coordinates need a dot decimal
            // for Double.parseDouble.
            if (lat != null && lon != null) {
                point.location = new LocationStatus(Double.parseDouble(lat), Double.parseDouble(lon));
            }
            // 0 means not reached; Order.getStopoverIndex reads startTime and passedTime to find
            // the stop under way.
            point.passedTime = XmlUtils.getDate(e, "PassedTime");
            point.startTime = XmlUtils.getDate(e, "StartTime");
            return point;
        }
    }
}
