/*
 * Request.parseResponse fills driverName from the DriverName element, empty by default.
 */
package app.network;

/** Reply 46: the name of the driver found by phone. */
public class DriverNameMessage extends XmlMessage {
    public String driverName;
}
