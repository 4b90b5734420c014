/*
 * A FormData written as the "CustomSettings" element, with a copy operation.
 */
package core;

/** The driver's own settings, kept by the server. */
public class CustomSettings extends FormData {

    public CustomSettings() {
        super("CustomSettings");
    }

    @Override
    public CustomSettings clone() {
        CustomSettings copy = new CustomSettings();
        // Fills a separate map, so later changes to either object's values leave the other intact.
        copy.values.putAll(values);
        return copy;
    }
}
