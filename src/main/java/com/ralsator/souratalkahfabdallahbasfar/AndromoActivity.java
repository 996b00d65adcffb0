/*
 * Shared set-up of the app's screens: onCreate sets the layout through the abstract
 * setContentView(), installs R.id.toolbar as the action bar, and shows an up arrow on detail
 * screens whose parent can be found. onPostCreate then reads the toolbar's colour for
 * onToolbarSwatchReady and posts onDelayedAdLoad to run after start-up. ParentChecker finds the
 * parent class by name prefix, and onOptionsItemSelected uses it to return there. Subclasses
 * supply the layout and the flags through the abstract hooks.
 */
package com.ralsator.souratalkahfabdallahbasfar;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of the app's screens: sets the content view through setContentView() and the toolbar as the
 * action bar, so the screens can look up their views right after super.onCreate. A detail screen
 * whose parent screen is reachable shows an up arrow that returns to it.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Finds the parent screen of an activity: the entry of getParentClassNamesArray() (class names
     * without the package) that the activity's class name starts with, e.g. Podcast27392 for
     * Podcast27392_Episode. A screen is not its own parent.
     */
    public static class ParentChecker {

        /**
         * @param navigationStyle the navigation style the screen is built with ("material"); up
         *                        navigation is the same in every style
         */
        public boolean isReachable(AndromoActivity activity, String navigationStyle) {
            return findParent(activity) != null;
        }

        /**
         * Walks the array in order and stops at the first entry that is a strict prefix of this
         * class's simple name, so when several match, the earlier one wins; a matched name whose
         * class cannot be loaded yields null without trying later entries.
         */
        static Class<?> findParent(AndromoActivity activity) {
            final String name = activity.getClass().getSimpleName();
            for (String className : activity.getParentClassNamesArray()) {
                if (!name.equals(className) && name.startsWith(className)) {
                    try {
                        // The class is looked up under the app's package name, so a parent is
                        // found only if it lives in that package.
                        return Class.forName(activity.getPackageName() + "." + className);
                    } catch (ClassNotFoundException e) {
                        return null;
                    }
                }
            }
            return null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before the toolbar lookup below, which finds nothing until the layout is set.
        setContentView();

        if (isToolbarEnabled()) {
            final Toolbar toolbar = findViewById(R.id.toolbar);
            if (toolbar != null) {
                setSupportActionBar(toolbar);
            }
        }

        final ActionBar actionBar = getSupportActionBar();
        // The arrow needs an action bar (the toolbar or one from the theme), a detail screen and a
        // parent that ParentChecker can find.
        if (actionBar != null && isDetailActivity() && isParentReachable()) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // The screens' views (music controls included) exist by now. The toolbar's colours are
        // those of its background; -1 tells the screens that no colour is known.
        int swatchColor = -1;
        int textColor = -1;
        final Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            final Drawable background = toolbar.getBackground();
            // Only a plain colour background yields a colour; any other drawable leaves both
            // values at -1.
            if (background instanceof ColorDrawable) {
                swatchColor = ((ColorDrawable) background).getColor();
                textColor = ThemeUtils.getContrastColor(swatchColor);
            }
        }
        onToolbarSwatchReady(swatchColor, textColor);

        // Ads are loaded again once the screen is shown.
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                // Runs on the main thread when the posted message is reached, after onPostCreate
                // and the start-up calls in progress have returned.
                onDelayedAdLoad();
            }
        });
    }

    /**
     * Called after the screen is shown, for the screens to (re)load their ads.
     */
    public void onDelayedAdLoad() {
    }

    protected void setToolbarTitle(int titleResId) {
        setTitle(titleResId);
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(titleResId);
        }
    }

    /**
     * Finishes onCreateOptionsMenu(Menu) of a screen that has inflated its menu.
     *
     * @param detail whether the screen is a detail screen
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean detail) {
        // The inflater and the detail flag play no part; the result is the platform's default.
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            final Class<?> parent = ParentChecker.findParent(this);
            if (parent != null) {
                // Back to the parent's running instance, if there is one
                final Intent upIntent = new Intent(this, parent);
                // CLEAR_TOP finishes the screens above a running parent, and SINGLE_TOP lets that
                // instance receive the intent instead of being recreated; finish() ends this
                // screen either way.
                upIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(upIntent);
                finish();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /** Sets the layout holding the toolbar (R.id.toolbar) and the screen's content */
    protected abstract void setContentView();

    /**
     * Read only in onCreate, together with isDetailActivity, to decide on the up arrow; the up
     * press itself goes by findParent alone.
     */
    protected abstract boolean isParentReachable();

    protected abstract boolean isDetailActivity();

    /**
     * When false, onCreate does not install R.id.toolbar; onPostCreate still reads its colour if
     * the layout has one.
     */
    protected abstract boolean isToolbarEnabled();

    /** Class names, without the package, of the screens that can be parents */
    public abstract String[] getParentClassNamesArray();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    /**
     * Called once the toolbar's colours are known.
     *
     * @param swatchColor toolbar colour, or -1 when unknown
     * @param textColor   colour for text and icons on the toolbar colour, or -1 when unknown
     */
    protected abstract void onToolbarSwatchReady(int swatchColor, int textColor);
}
