/*
 * Parses a plan from the server's list and records its position there; write sends only its Id
 * back.
 */
package core;

import app.xml.XmlWriter;
import xml.XmlUtils;

import org.w3c.dom.Element;

/** An unlimited plan: a fixed price for a shift instead of a commission on each order. */
public class UnlimitItem {
    public int id;
    /** The plan's place among those the server listed. */
    public int index;
    public String name;
    public String description;
    /** Where the plan is shown; 1 and 3 include the plans' list. */
    public int visibility;

    /**
     * index comes from the caller: the plan's position in the list being parsed.
     */
    public static UnlimitItem fromElement(Element e, int index) {
        UnlimitItem item = new UnlimitItem();
        item.id = XmlUtils.getInt(e, "Id");
        item.index = index;
        item.name = XmlUtils.getString(e, "Name", "");
        item.description = XmlUtils.getString(e, "Description", "");
        item.visibility = XmlUtils.getInt(e, "Visibility");
        return item;
    }

    public void write(XmlWriter writer) {
        // Only the Id goes out, so the server learns the plan by id alone; name, description and
        // visibility are read only for display.
        writer.writeInt("Id", id);
    }
}
