package core;

import app.xml.XmlWriter;

/** An unlimited plan: a fixed price for a shift instead of a commission on each order. */
public class UnlimitItem {
    public int id;

    public void write(XmlWriter writer) {
        writer.writeInt("Id", id);
    }
}
