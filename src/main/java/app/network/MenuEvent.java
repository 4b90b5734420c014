/*
 * Request.parseResponse reads status from the Status element, with 0 as default.
 */
package app.network;

/** Reply 16: the order status the server has set. */
public class MenuEvent extends XmlMessage {
    public int status;
}
