package app.network;

import core.Message2;

import java.util.ArrayList;

/** Reply 14: the dispatcher's messages. */
public class MessagesEvent extends XmlMessage {
    public ArrayList<Message2> messages = new ArrayList<Message2>();
}
