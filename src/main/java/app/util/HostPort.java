/*
 * Splits a server address into host and port, falling back to a default port when none is written.
 */
package app.util;

/** A server address written as host or host:port. */
public class HostPort {
    public final String host;
    public final int port;

    public HostPort(String host, int port) {
        this.host = host;
        this.port = port;
    }

    public static HostPort parse(String address, int defaultPort) {
        String text = address.trim();
        // The last colon splits the text: "srv:7000" gives host "srv" and port 7000; a port that
        // is not a number makes parseInt throw.
        int colon = text.lastIndexOf(':');
        if (colon < 0) {
            return new HostPort(text, defaultPort);
        }
        return new HostPort(text.substring(0, colon), Integer.parseInt(text.substring(colon + 1).trim()));
    }
}
