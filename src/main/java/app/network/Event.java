/*
 * Base of every reply: Request.parseResponse returns a bare Event for a server error and an
 * XmlMessage subclass for a success.
 */
package app.network;

/**
 * A reply of the dispatch server, or an error made for a request. {@code type} is the command of
 * the request it answers; a non-zero {@code errorCode} marks an error whose text is {@code message}.
 */
public class Event {
    public int type;
    public int errorCode;
    public String message;

    public boolean isError() {
        return errorCode != 0;
    }
}
