/*
 * Collects name-value pairs and writes them through XmlWriter as one element named by name, one
 * child per pair.
 */
package core;

import app.xml.XmlWriter;

import java.util.LinkedHashMap;
import java.util.Map;

/** Named values sent to the server as one XML element, a child element per value. */
public class FormData {
    protected final String name;
    /**
     * LinkedHashMap keeps insertion order, so children are written in the order the values were
     * put; callers fill this public map directly.
     */
    public LinkedHashMap<String, String> values = new LinkedHashMap<String, String>();

    public FormData(String name) {
        this.name = name;
    }

    public void write(XmlWriter writer) {
        writer.startElement(name);
        for (Map.Entry<String, String> value : values.entrySet()) {
            writer.writeString(value.getKey(), value.getValue());
        }
        writer.endElement();
    }
}
