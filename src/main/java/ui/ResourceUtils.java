/*
 * Resolves colors from the current theme of App's context.
 */
package ui;

import android.util.TypedValue;

import core.App;

/** Colors of the app's theme. */
public class ResourceUtils {

    /**
     * The color the theme gives the attribute. An attribute the theme lacks gives the default text
     * color: Debian's aapt puts the app's attributes at 0x7f01...., so attribute numbers of the
     * 0x7f04.... range that screens name find none.
     */
    public static int getThemeColor(int attribute) {
        TypedValue value = new TypedValue();
        if (!App.getContext().getTheme().resolveAttribute(attribute, value, true)
                && attribute != android.R.attr.textColorPrimary) {
            return getDefaultTextColor();
        }
        // A color resource is read through the context; an inline color sits in data.
        if (value.resourceId != 0) {
            return App.getContext().getColor(value.resourceId);
        }
        return value.data;
    }

    public static int getDefaultTextColor() {
        return getThemeColor(android.R.attr.textColorPrimary);
    }

    /** The theme color with its alpha set to the fraction given (0 to 1). */
    public static int getThemeColorWithAlpha(int attribute, float alpha) {
        // The RGB bits are kept and alpha replaces the top byte: 0.5 gives round(127.5) = 128, so
        // the alpha byte is 0x80.
        return (getThemeColor(attribute) & 0x00ffffff) | (Math.round(alpha * 255) << 24);
    }
}
