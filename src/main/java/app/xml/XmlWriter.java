/*
 * Appends tags and escaped text to one buffer and keeps a stack of open element names, so
 * endElement() closes the innermost element without its name being repeated. Element names are
 * written as given; only text is escaped.
 */
package app.xml;

import java.util.ArrayDeque;
import java.util.Deque;

/** Builds the XML text of a request body element by element. */
public class XmlWriter {
    private final StringBuilder xml = new StringBuilder();
    private final Deque<String> open = new ArrayDeque<String>();

    public void startElement(String name) {
        xml.append('<').append(name).append('>');
        open.push(name);
    }

    public void endElement() {
        // Pops the innermost name; ArrayDeque.pop throws NoSuchElementException when no element is
        // open.
        xml.append("</").append(open.pop()).append('>');
    }

    public void writeText(String text) {
        // Null writes nothing, so writeString with a null value yields an empty element.
        if (text == null) {
            return;
        }
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '<': xml.append("&lt;"); break;
                case '>': xml.append("&gt;"); break;
                case '&': xml.append("&amp;"); break;
                case '"': xml.append("&quot;"); break;
                default: xml.append(c);
            }
        }
    }

    public void writeString(String name, String value) {
        startElement(name);
        writeText(value);
        endElement();
    }

    public void writeInt(String name, int value) {
        writeString(name, Integer.toString(value));
    }

    public void writeLong(String name, long value) {
        writeString(name, Long.toString(value));
    }

    /** Closes every element still open. */
    public void endDocument() {
        // Closes the innermost element first, so the tags nest correctly.
        while (!open.isEmpty()) {
            endElement();
        }
    }

    /**
     * Returns the text so far; elements still open stay unclosed unless endDocument has run.
     */
    public String getXml() {
        return xml.toString();
    }
}
