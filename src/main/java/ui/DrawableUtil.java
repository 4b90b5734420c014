/*
 * Gives tinted copies of drawable resources, loaded through App's context.
 */
package ui;

import android.graphics.drawable.Drawable;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import core.App;

public class DrawableUtil {

    /** A copy of the drawable tinted with the color; the shared drawable stays as it is. */
    public static Drawable getTintedDrawable(int drawableId, int color) {
        // The wrapper lets the tint apply on platform versions without native drawable tinting.
        Drawable drawable = DrawableCompat.wrap(ContextCompat.getDrawable(App.getContext(), drawableId)).mutate();
        DrawableCompat.setTint(drawable, color);
        return drawable;
    }
}
