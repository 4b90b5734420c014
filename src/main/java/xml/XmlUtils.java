/*
 * Small DOM helpers for server replies. parse turns text into its root element, and the getters
 * look up direct children by name, falling back to null, a default or 0 when a child is missing or
 * unreadable. toXml writes an element back out without the XML declaration.
 */
package xml;

import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

import java.io.StringReader;
import java.io.StringWriter;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

/** Reads the XML bodies of the server's replies: child elements by name, as text or numbers. */
public class XmlUtils {

    public static Element parse(String text) throws Exception {
        // The whole text must be one well-formed document, or the parser's exception passes to the
        // caller.
        return DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new InputSource(new StringReader(text))).getDocumentElement();
    }

    /** The element written out as XML text. */
    public static String toXml(Element e) throws Exception {
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
        StringWriter text = new StringWriter();
        transformer.transform(new DOMSource(e), new StreamResult(text));
        return text.toString();
    }

    /** The direct children of e named name, in document order; none for a null e. */
    public static List<Element> getElements(Element e, String name) {
        List<Element> result = new ArrayList<Element>();
        if (e == null) {
            return result;
        }
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            // Only direct children count, unlike getElementsByTagName, and the name is compared
            // with the node name as written, prefix included.
            if (n instanceof Element && name.equals(n.getNodeName())) {
                result.add((Element) n);
            }
        }
        return result;
    }

    public static Element getElement(Element e, String name) {
        List<Element> elements = getElements(e, name);
        return elements.isEmpty() ? null : elements.get(0);
    }

    /** The text of the first child named name, or null when there is none. */
    public static String getString(Element e, String name) {
        Element child = getElement(e, name);
        // getTextContent joins the text of all descendants, so an element with child elements
        // gives their texts run together.
        return child == null ? null : child.getTextContent();
    }

    public static String getString(Element e, String name, String def) {
        String value = getString(e, name);
        return value == null ? def : value;
    }

    public static int getIntOrDefault(Element e, String name, int def) {
        String value = getString(e, name);
        if (value == null) {
            return def;
        }
        try {
            // Surrounding spaces are allowed: " 42 " gives 42, while "4.5" or a number beyond int
            // range gives def.
            return Integer.parseInt(value.trim());
        } catch (NumberFormatException ex) {
            return def;
        }
    }

    /** The child's number, 0 when it is missing or not a number. */
    public static int getInt(Element e, String name) {
        return getIntOrDefault(e, name, 0);
    }

    /** A date written as milliseconds or as yyyy-MM-dd[THH:mm:ss] local time; 0 when missing. */
    public static long getDate(Element e, String name) {
        String value = getString(e, name, "").trim();
        if (value.isEmpty()) {
            return 0;
        }
        // A plain integer, negative ones included, is taken as milliseconds without parsing a
        // date.
        if (value.matches("-?\\d+")) {
            return Long.parseLong(value);
        }
        String pattern = value.contains("T") ? "yyyy-MM-dd'T'HH:mm:ss" : "yyyy-MM-dd";
        try {
            // A new formatter is made per call because SimpleDateFormat is not thread-safe. A
            // value with T but no seconds fails the pattern and yields 0.
            return new SimpleDateFormat(pattern, Locale.US).parse(value).getTime();
        } catch (ParseException ex) {
            return 0;
        }
    }
}
