/*
 * Request.parseResponse sets it from the Cost element, with 0 as default.
 */
package app.network;

/** Reply 33: the cost of the finished order. */
public class CostEvent extends XmlMessage {
    public int cost;
}
