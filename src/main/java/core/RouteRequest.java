/*
 * Holds the four points of a route to be priced; each is null until set.
 */
package core;

/** A route the driver asks the server to price: its ends and the two kinds of roadside order. */
public class RouteRequest {
    public RouteInfo.RoutePoint from;
    public RouteInfo.RoutePoint to;
    public RouteInfo.RoutePoint curbOption;
    public RouteInfo.RoutePoint cityOption;
}
