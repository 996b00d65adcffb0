/*
 * Keeps the screens' ad layouts hidden and offers empty hooks that the screens call at load, reset
 * and stop time, so no ad is ever requested or drawn.
 */
package com.ralsator.souratalkahfabdallahbasfar;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * A plain stand-in for the ad network: no ad is ever loaded or shown.
 * The screens call it where they would load, reset and stop ads.
 */
public final class AdHelper {

    private AdHelper() {
    }

    /**
     * Would load a content ad into the layout; with no ad the layout stays hidden.
     */
    public static void loadContentAd(Activity activity, LinearLayout adLayout) {
        // A null layout is skipped; any other is set to GONE so it takes up no space.
        if (adLayout != null) {
            adLayout.setVisibility(View.GONE);
        }
    }

    /** Would drop the loaded ads, so the next load fetches new ones; there are none. */
    public static void reset() {
    }

    /** Would pause the ads of a stopped screen; there are none. */
    public static void onActivityStopped(Activity activity) {
    }
}
