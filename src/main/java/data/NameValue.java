/*
 * An immutable pair of a label and its value text for a display row.
 */
package data;

/** A row of a name and the value shown beside it. */
public class NameValue {
    public final String name;
    public final String value;

    public NameValue(String name, String value) {
        this.name = name;
        this.value = value;
    }
}
