/*
 * The list starts empty; Request.parseResponse adds one Message per Message element of the body.
 */
package app.network;

import core.Message;

import java.util.ArrayList;

/** Reply 14: the dispatcher's messages. */
public class MessagesEvent extends XmlMessage {
    public ArrayList<Message> messages = new ArrayList<Message>();
}
