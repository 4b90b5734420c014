/*
 * Parses a region element and, recursively, the Region children of its Subregions, so the depth of
 * the tree follows the XML nesting.
 */
package core;

import xml.XmlUtils;

import org.w3c.dom.Element;

import java.util.ArrayList;

/** A parking region, with the subregions it holds. */
public class RegionItem {
    public int id;
    public String name;
    public ArrayList<RegionItem> subregions = new ArrayList<RegionItem>();

    public static RegionItem fromElement(Element e) {
        RegionItem region = new RegionItem();
        region.id = XmlUtils.getInt(e, "Id");
        region.name = XmlUtils.getString(e, "Name", "");
        for (Element sub : XmlUtils.getElements(XmlUtils.getElement(e, "Subregions"), "Region")) {
            // Each child goes through this same method, so its own subregions are filled before it
            // is added.
            region.subregions.add(fromElement(sub));
        }
        return region;
    }

    @Override
    public String toString() {
        // Returns the name, so list widgets that show toString, such as ArrayAdapter, display it.
        return name;
    }
}
