package com.mibeno.inc.burung.puyuh.fighter;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Reads colours and styles from the themes: the screens colour their player controls from the
 * style that the app theme names as toolbar_theme.
 */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    /** The resource id that the theme attribute holds, or 0 when the theme sets none. */
    public static int getAttrResourceId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // With resolveRefs true, references are followed; resourceId is 0 when the attribute holds
        // a literal value.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /** The context's theme with the given style applied over it. */
    public static Resources.Theme obtainTheme(Context context, int styleRes) {
        Resources.Theme theme = context.getResources().newTheme();
        // Copied first, so applying the style leaves the context's own theme unchanged; force true
        // lets the style override attributes already set.
        theme.setTo(context.getTheme());
        theme.applyStyle(styleRes, true);
        return theme;
    }

    /** The theme's text and icon colour. */
    public static int getTextColor(Resources.Theme theme) {
        return getColor(theme, android.R.attr.textColorPrimary, Color.WHITE);
    }

    /** The theme's secondary (dimmed) text colour, or the given colour at half its alpha. */
    public static int getSecondaryTextColor(Resources.Theme theme, int color) {
        // color >>> 25 is the alpha byte halved, shifted back to the top byte: 0xFF336699 gives
        // 0x7F336699.
        return getColor(theme, android.R.attr.textColorSecondary, (color >>> 25 << 24) | (color & 0xffffff));
    }

    public static int getAttrColor(Context context, int attr) {
        return getColor(context.getTheme(), attr, 0);
    }

    private static int getColor(Resources.Theme theme, int attr, int fallback) {
        TypedArray values = theme.obtainStyledAttributes(new int[] { attr });
        try {
            // The fallback is returned when the theme does not set the attribute.
            return values.getColor(0, fallback);
        } finally {
            // The TypedArray is recycled even when getColor throws.
            values.recycle();
        }
    }
}
