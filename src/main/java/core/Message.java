/*
 * Parses a message element's Id, Title, Text and Time children into a plain holder; time is kept
 * as the server's text, not parsed.
 */
package core;

import xml.XmlUtils;

import org.w3c.dom.Element;

/** A message between the dispatcher and the driver. */
public class Message {
    public int id;
    public String title;
    public String text;
    public String time;

    public static Message fromElement(Element e) {
        Message message = new Message();
        message.id = XmlUtils.getInt(e, "Id");
        // With "" as the fallback, the text fields hold empty strings rather than null when a
        // child is absent.
        message.title = XmlUtils.getString(e, "Title", "");
        message.text = XmlUtils.getString(e, "Text", "");
        message.time = XmlUtils.getString(e, "Time", "");
        return message;
    }
}
