/*
 * Walks every launcher activity of the app under Robolectric, saving a screenshot of each one and
 * of the screen reached by tapping its list's first row. Host.serveContent runs before any Host
 * exists. Each screen is then launched, shot and tapped in turn with the same Host.
 */
package com.ralsator.souratalkahfabdallahbasfar;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.support.v7.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: runs the app in its host, Robolectric. Each launcher activity is started as Android
 * would start it, with Host playing the services' part and the content stand-in up; the first row
 * of each list is tapped, and every screen reached is drawn to target/screens/. Run it with the
 * README's start command; it is kept out of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {
    @Test
    public void start() throws Exception {
        Host.serveContent();
        final Host host = new Host();
        // Limiting the query to the app's own package leaves only its own launcher activities.
        final Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(host.app.getPackageName());
        for (ResolveInfo info : host.app.getPackageManager().queryIntentActivities(launcher, 0)) {
            final Class<? extends Activity> cls = Class.forName(info.activityInfo.name).asSubclass(Activity.class);
            // The launcher intent is copied for each activity, so setting a class name does not
            // change the query intent used on later turns.
            final Activity screen = host.launch(cls, new Intent(launcher).setClassName(host.app, info.activityInfo.name));
            System.out.println("screen: " + Host.screenshot(screen, cls.getSimpleName()));
            final RecyclerView list = screen.findViewById(R.id.recycler);
            // A screen with no recycler, or with no laid-out rows, is shot only once.
            if (list != null && list.getChildCount() > 0) {
                list.getChildAt(0).performClick();
                // Gives the tapped row's work 1000 ms of time before the test looks for a newly
                // started activity.
                host.advance(1000);
                final Activity next = host.launchNext();
                // When the tap started no activity, the same screen is shot again under its name
                // with the suffix _playing.
                System.out.println("screen: " + (next != null ? Host.screenshot(next, next.getClass().getSimpleName())
                        : Host.screenshot(screen, cls.getSimpleName() + "_playing")));
            }
        }
    }
}
