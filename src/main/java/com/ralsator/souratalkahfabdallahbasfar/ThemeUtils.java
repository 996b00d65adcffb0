/*
 * Reads colours and resource ids from Android theme attributes and picks readable foreground
 * colours for a given background. The public resolveColor and getThemeColor both end in the
 * private resolveColor, which accepts either an inline colour or a colour resource reference.
 * getContrastColor and getIndicatorColor work on plain ARGB ints, so a colour from getThemeColor
 * can be passed straight to them.
 */
package com.ralsator.souratalkahfabdallahbasfar;

import android.content.Context;
import android.content.res.Resources;
import android.support.v4.content.ContextCompat;
import android.support.v4.graphics.ColorUtils;
import android.util.TypedValue;

/**
 * Theme attribute and colour helpers of the screens.
 */
public final class ThemeUtils {

    /** Light and dark "on" colours, with the alpha of the screens' default control colour */
    static final int LIGHT_COLOR = 0xDFFFFFFF;
    private static final int DARK_COLOR = 0xDF000000;

    private ThemeUtils() {
    }

    /**
     * @return the resource id the theme attribute refers to, or 0 when the theme has none
     */
    public static int resolveResourceId(Context context, int attr) {
        final TypedValue value = new TypedValue();
        // resolveRefs is true, so an attribute that points to another attribute or resource is
        // followed to the final resource id.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    /**
     * @return the colour of a colour attribute of the context's theme, or 0 when the theme has none
     */
    public static int resolveColor(Context context, int attr) {
        return resolveColor(context, context.getTheme(), attr);
    }

    /**
     * @return the toolbar colour (colorPrimary) under the given theme overlay, e.g. the one
     * R.attr.toolbar_theme names, laid over the context's theme
     */
    public static int getThemeColor(Context context, int themeResId) {
        // A fresh theme gets a copy of the context's theme before the overlay is applied.
        // Attributes the overlay leaves out keep their screen values, and the context's own theme
        // is not changed. force=true lets the overlay win over values already set.
        final Resources.Theme theme = context.getResources().newTheme();
        theme.setTo(context.getTheme());
        theme.applyStyle(themeResId, true);
        return resolveColor(context, theme, R.attr.colorPrimary);
    }

    /**
     * @return a light colour for a dark background, a dark one for a light background
     */
    public static int getContrastColor(int backgroundColor) {
        // Relative luminance runs from 0 for black to 1 for white, so a white background gets the
        // dark colour and a black one the light colour.
        return ColorUtils.calculateLuminance(backgroundColor) > 0.5 ? DARK_COLOR : LIGHT_COLOR;
    }

    /**
     * @return the colour of an indicator that is off: its "on" colour halfway to the background
     */
    public static int getIndicatorColor(int backgroundColor, int onColor) {
        // Each channel, alpha included, becomes the mean of the two colours; e.g. a channel of 255
        // blended over 0 gives 127.
        return ColorUtils.blendARGB(onColor, backgroundColor, 0.5f);
    }

    private static int resolveColor(Context context, Resources.Theme theme, int attr) {
        final TypedValue value = new TypedValue();
        if (!theme.resolveAttribute(attr, value, true)) {
            return 0;
        }
        // An inline colour is returned as it is. Otherwise a resource reference is read through
        // ContextCompat.getColor, and an attribute of any other kind gives 0.
        if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            return value.data;
        }
        return value.resourceId != 0 ? ContextCompat.getColor(context, value.resourceId) : 0;
    }
}
