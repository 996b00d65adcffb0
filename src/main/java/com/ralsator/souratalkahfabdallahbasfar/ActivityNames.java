/*
 * Maps a screen's index in the string array activity_000_classes to the name stored there, and
 * answers an empty string for any index the array lacks.
 */
package com.ralsator.souratalkahfabdallahbasfar;

import android.content.Context;

/**
 * Names of the app's screens, as listed in R.array.activity_000_classes.
 */
public final class ActivityNames {

    private ActivityNames() {
    }

    /**
     * @return the screen's name at the index of activity_000_classes, or "" for an index the list
     * does not hold (-1 when a screen was not found in it)
     */
    public static String get(Context context, int index) {
        final String[] names = context.getResources().getStringArray(R.array.activity_000_classes);
        // For example, index 3 in a 3-entry array gives "".
        return index >= 0 && index < names.length ? names[index] : "";
    }
}
