/*
 * A FrameLayout that paints a drawable over the border bands taken by system window insets. The
 * drawable comes from the insetForeground attribute. fitSystemWindows stores a copy of the insets,
 * turns drawing on only when a drawable exists and schedules a redraw. draw then paints the top,
 * bottom, left and right bands over the children. The drawable's callback points at this view
 * while it is attached, so the drawable's own invalidations reach it.
 */
package com.ralsator.souratalkahfabdallahbasfar;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class ScrimInsetsFrameLayout extends FrameLayout {

	private Rect insets;
	private Drawable scrim;
	private Rect bounds = new Rect();
	private OnInsetsCallback insetsCallback;

	public ScrimInsetsFrameLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		initAttributes(context, attrs, 0);
	}

	public ScrimInsetsFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initAttributes(context, attrs, defStyleAttr);
	}

	private void initAttributes(Context context, AttributeSet attrs, int defStyle) {
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout,
				defStyle, 0);

		if (a == null) {
			return;
		}

		scrim = a.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);

		a.recycle();

		// Drawing stays off until insets arrive in fitSystemWindows.
		setWillNotDraw(true);
	}

	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);

		int width = getWidth();
		int height = getHeight();

		if (insets != null && scrim != null) {
			int sc = canvas.save();
			// Shifting by the scroll offset keeps the bands on the view's visible edges while its
			// contents scroll.
			canvas.translate(getScrollX(), getScrollY());
			// Example: width 1080, height 1920, top inset 63 and bottom inset 126 give a top band
			// of (0,0,1080,63) and a bottom band of (0,1794,1080,1920).
			bounds.set(0, 0, width, insets.top);
			scrim.setBounds(bounds);
			scrim.draw(canvas);
			bounds.set(0, height - insets.bottom, width, height);
			scrim.setBounds(bounds);
			scrim.draw(canvas);

			// The side bands run only between the top and bottom bands, so each corner is painted
			// once.
			bounds.set(0, insets.top, insets.left, height - insets.bottom);
			scrim.setBounds(bounds);
			scrim.draw(canvas);
			bounds.set(width - insets.right, insets.top, width, height - insets.bottom);
			scrim.setBounds(bounds);
			scrim.draw(canvas);

			canvas.restoreToCount(sc);
		}
	}

	@Override
	protected boolean fitSystemWindows(Rect insets) {
		// Copied so that later changes to the passed Rect don't alter the stored insets.
		this.insets = new Rect(insets);

		setWillNotDraw(scrim == null);
		ViewCompat.postInvalidateOnAnimation(this);

		// Returning true reports the insets as consumed.
		return true;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (scrim != null) {
			scrim.setCallback(this);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (scrim != null) {
			scrim.setCallback(null);
		}
	}

	public void setOnInsetsCallback(OnInsetsCallback insetsCallback) {
		this.insetsCallback = insetsCallback;
	}

	public static interface OnInsetsCallback {
	}
}
