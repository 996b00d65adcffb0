/*
 * Reads app-wide values from resources through the given context: the theme's accent colour and
 * the app's name.
 */
package com.ralsator.souratalkahfabdallahbasfar;

import android.content.Context;

/**
 * App-wide settings the screens read.
 */
public final class AppConfig {

    private AppConfig() {
    }

    /** The theme's accent colour (colorAccent) */
    public static int getAccentColor(Context context) {
        // Resolved against the context's theme, so screens with different themes can get different
        // colours.
        return ThemeUtils.resolveColor(context, R.attr.colorAccent);
    }

    /**
     * The app's name, as shared in plain text.
     *
     * @param accentColor the screen's accent colour; plain text carries no colour, so it is not
     *                    used
     */
    public static String getAppName(Context context, int accentColor) {
        return context.getString(R.string.app_name);
    }
}
