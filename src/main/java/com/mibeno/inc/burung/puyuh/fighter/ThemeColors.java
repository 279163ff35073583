package com.mibeno.inc.burung.puyuh.fighter;

import android.content.Context;

/** The app theme's colours, and the name the app goes by in shared text. */
public final class ThemeColors {
    private ThemeColors() {
    }

    public static int getAccentColor(Context context) {
        // 0 (transparent) when the theme sets no colorAccent.
        return ThemeUtils.getAttrColor(context, R.attr.colorAccent);
    }

    /** The app's name, for share text that has nothing else to name; the colour does not change it. */
    public static String getAppName(Context context, int color) {
        // The colour is not used; the name is the application label.
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
