/*
 * Request.parseResponse sets it from the Balance element, with 0 as default.
 */
package app.network;

/** Reply 3: the driver's balance. */
public class BalanceMessage extends XmlMessage {
    public int balance;
}
