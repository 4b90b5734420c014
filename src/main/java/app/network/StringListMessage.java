package app.network;

import java.util.ArrayList;

/** Reply 86: a list of strings. */
public class StringListMessage extends XmlMessage {
    public ArrayList<String> strings = new ArrayList<String>();
}
