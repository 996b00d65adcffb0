/*
 * Checks three view helpers without any screen of the app. A red inset foreground must fill
 * exactly the inset strips of both scrim layouts. DetachingRecyclerView must let go of its adapter
 * and rows when taken out of its parent. A JPEG loaded through Glide must come back in the bitmap
 * format set by the app's Glide module. Native graphics mode makes drawing produce real pixels,
 * which both the scrim and Glide checks read.
 */
package com.ralsator.souratalkahfabdallahbasfar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Insets;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.animation.GlideAnimation;
import com.bumptech.glide.request.target.SimpleTarget;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayOutputStream;

/** The parts that stand alone: the scrim layouts, DetachingRecyclerView and Glide's module. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ViewPartsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** Insets left 10, top 20, right 30, bottom 40 on a 100x200 view: red strips on each edge, clear inside. */
    @Test
    public void scrimLayoutsPaintTheirInsetsOnly() {
        // The attribute set hands insetForeground to both layouts, so the strips they draw are
        // solid red.
        final AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.insetForeground, "#ff0000").build();
        for (ViewGroup layout : new ViewGroup[] {
                new ScrimInsetsFrameLayout(app, attrs), new ScrimInsetsLinearLayout(app, attrs)}) {
            final String name = layout.getClass().getSimpleName();
            final Bitmap before = draw(layout);
            // A new bitmap is fully transparent, so pixel value 0 means nothing was drawn there.
            assertEquals(name + " paints nothing before insets", 0, before.getPixel(50, 5));

            layout.dispatchApplyWindowInsets(new WindowInsets.Builder()
                    .setSystemWindowInsets(Insets.of(10, 20, 30, 40)).build());
            final Bitmap bitmap = draw(layout);
            // For insets of 10, 20, 30, 40 on a 100x200 view, the top strip is rows 0 to 19, the
            // bottom strip rows 160 to 199 (200 minus 40), the left strip columns 0 to 9 and the
            // right strip columns 70 to 99 (100 minus 30). Each red point sits on the edge of a
            // strip or in a corner.
            final int[][] red = {{50, 0}, {50, 19}, {50, 160}, {50, 199}, {0, 100}, {9, 100}, {70, 100}, {99, 100},
                    {0, 0}, {99, 199}};
            for (int[] p : red) {
                assertEquals(name + " at " + p[0] + "," + p[1], Color.RED, bitmap.getPixel(p[0], p[1]));
            }
            // Each clear point lies just inside a strip's edge, such as row 20 and column 69, or
            // in the middle.
            final int[][] clear = {{50, 100}, {50, 20}, {50, 159}, {10, 100}, {69, 100}};
            for (int[] p : clear) {
                assertEquals(name + " at " + p[0] + "," + p[1], 0, bitmap.getPixel(p[0], p[1]));
            }
        }
    }

    private static Bitmap draw(View view) {
        // Exact 100 by 200 specs fix the size, so the pixel coordinates in the scrim test are
        // known in advance.
        view.measure(View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(200, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 100, 200);
        final Bitmap bitmap = Bitmap.createBitmap(100, 200, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    @Test
    public void detachingRecyclerViewDropsItsAdapterWhenRemoved() {
        final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        final DetachingRecyclerView list = new DetachingRecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        final RecyclerView.Adapter<RecyclerView.ViewHolder> adapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new RecyclerView.ViewHolder(new TextView(parent.getContext())) { };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                ((TextView) holder.itemView).setText("row " + position);
            }

            @Override
            public int getItemCount() {
                return 3;
            }
        };
        list.setAdapter(adapter);
        activity.setContentView(list);
        // Idling the main looper runs the layout pass that binds the adapter's three rows.
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(adapter, list.getAdapter());
        assertEquals(3, list.getChildCount());

        ((ViewGroup) list.getParent()).removeView(list);
        assertNull(list.getAdapter());
        // No observers left shows the adapter's link back to the list is gone, not just the list's
        // reference to the adapter.
        assertFalse("the adapter no longer holds the list", adapter.hasObservers());
        assertEquals(0, list.getChildCount());
    }

    /** A JPEG has no alpha: Glide's default decodes it to RGB_565, GlideConfiguration's format to ARGB_8888. */
    @Test
    public void glideDecodesWithTheModulesFormat() throws Exception {
        final Bitmap source = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        source.eraseColor(Color.BLUE);
        final ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // compress returns false if encoding fails, so the check makes sure there really are bytes
        // to decode.
        assertTrue(source.compress(Bitmap.CompressFormat.JPEG, 90, jpeg));

        // A one-element array lets the callbacks hand back a result. It holds the bitmap on
        // success or an exception on failure, and stays null until one of the callbacks runs.
        final Object[] result = new Object[1];
        Glide.with(app).load(jpeg.toByteArray()).asBitmap().into(new SimpleTarget<Bitmap>(8, 8) {
            @Override
            public void onResourceReady(Bitmap bitmap, GlideAnimation<? super Bitmap> animation) {
                result[0] = bitmap;
            }

            @Override
            public void onLoadFailed(Exception e, Drawable errorDrawable) {
                // A failure without an exception still gets one, so the wait loop ends and the
                // test fails with a cause.
                result[0] = e != null ? e : new Exception("load failed");
            }
        });
        // Glide decodes on its own threads and hands the result to the main looper.
        for (long end = System.currentTimeMillis() + 10_000; result[0] == null && System.currentTimeMillis() < end; ) {
            // Idling the main looper on each pass runs Glide's delivery of the result to the
            // callbacks.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertNotNull("decoded within 10 s", result[0]);
        if (result[0] instanceof Exception) {
            throw (Exception) result[0];
        }
        // ARGB_8888 is the module's format, not the RGB_565 a JPEG would get by default, so this
        // shows the module's setting was applied.
        assertEquals(Bitmap.Config.ARGB_8888, ((Bitmap) result[0]).getConfig());
    }
}
