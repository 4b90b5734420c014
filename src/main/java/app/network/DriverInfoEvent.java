/*
 * Request.parseResponse fills both from ServerName and ServerVersion, with empty strings as
 * default.
 */
package app.network;

/** Reply 25: the server's name and version. */
public class DriverInfoEvent extends XmlMessage {
    public String serverName;
    public String serverVersion;
}
