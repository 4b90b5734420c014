/*
 * Parses a tariff element into its kind, included amounts, unit prices and minimum fare;
 * FareCalculator reads these fields to price segments.
 */
package taximeter;

import xml.XmlUtils;

import org.w3c.dom.Element;

/**
 * A tariff the fare is counted by. Kind 1 charges by distance, 2 by time, 0 and 3 by both; the
 * minimum fare covers the included distance (km) and minutes.
 */
public class Tariff {
    public int id;
    public String name = "";
    public int kind;
    public double includedDistance;
    /**
     * Whole minutes; FareCalculator multiplies them by 60000L to compare with durations in ms.
     */
    public int includedMinutes;
    public double pricePerKm;
    public double pricePerMinute;
    public int minimumFare;

    public static Tariff fromElement(Element e) {
        Tariff tariff = new Tariff();
        tariff.id = XmlUtils.getInt(e, "Id");
        tariff.name = XmlUtils.getString(e, "Name", "");
        tariff.kind = XmlUtils.getInt(e, "Kind");
        // Decimals go through Double.parseDouble, which needs a dot, e.g. "2.5"; "0" is the text
        // used when the child is absent, and unparsable text throws NumberFormatException.
        tariff.includedDistance = Double.parseDouble(XmlUtils.getString(e, "IncludedDistance", "0"));
        tariff.includedMinutes = XmlUtils.getInt(e, "IncludedMinutes");
        tariff.pricePerKm = Double.parseDouble(XmlUtils.getString(e, "PricePerKm", "0"));
        tariff.pricePerMinute = Double.parseDouble(XmlUtils.getString(e, "PricePerMinute", "0"));
        tariff.minimumFare = XmlUtils.getInt(e, "MinimumFare");
        return tariff;
    }

    public String getTitle() {
        return name;
    }
}
