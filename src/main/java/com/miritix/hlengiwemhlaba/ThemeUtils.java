package com.miritix.hlengiwemhlaba;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.util.TypedValue;

/** Colours read from theme attributes, for tinting the music controls. */
final class ThemeUtils {
    private ThemeUtils() {
    }

    /** Colour value of a theme attribute of the context's theme. */
    static int getAttrColor(Context context, int attrRes) {
        TypedValue value = new TypedValue();
        // resolveRefs true follows references to the final value. If the attribute is unset, data
        // keeps TypedValue's default of 0, which as a colour is fully transparent.
        context.getTheme().resolveAttribute(attrRes, value, true);
        return value.data;
    }

    /** Resource id that a theme attribute points to, or 0 when it is not set. */
    static int resolveAttr(Context context, int attrRes) {
        TypedValue value = new TypedValue();
        return context.getTheme().resolveAttribute(attrRes, value, true) ? value.resourceId : 0;
    }

    /** A theme made from a theme or style resource. */
    static Resources.Theme themeStyle(Context context, int themeRes) {
        Resources.Theme theme = context.getResources().newTheme();
        // force true lets the style's values replace any the new theme already holds.
        theme.applyStyle(themeRes, true);
        return theme;
    }

    /** The theme's foreground (primary text) colour. */
    static int themeColor(Resources.Theme theme) {
        return color(theme, android.R.attr.textColorPrimary);
    }

    /** The colour mixed half and half with the theme's background colour, darker than its text: a dimmer tint. */
    static int blendColor(Resources.Theme theme, int color) {
        int other = color(theme, android.R.attr.colorBackground);
        // Each channel is averaged with integer division: white 255 with black 0 gives 127 per
        // channel, a mid grey.
        return Color.argb((Color.alpha(color) + Color.alpha(other)) / 2, (Color.red(color) + Color.red(other)) / 2,
                (Color.green(color) + Color.green(other)) / 2, (Color.blue(color) + Color.blue(other)) / 2);
    }

    private static int color(Resources.Theme theme, int attr) {
        android.content.res.TypedArray values = theme.obtainStyledAttributes(new int[] {attr});
        try {
            // The colour is white when the theme does not set the attribute. The finally block
            // recycles the array even when getColor throws.
            return values.getColor(0, Color.WHITE);
        } finally {
            values.recycle();
        }
    }
}
