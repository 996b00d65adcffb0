/*
 * A LinearLayout that paints a drawable over the border bands taken by system window insets. It
 * reads the insetForeground drawable through the ScrimInsetsFrameLayout styleable.
 * fitSystemWindows keeps a copy of the insets, enables drawing only when a drawable exists and
 * posts a redraw. draw then fills the top, bottom, left and right bands after the children. Attach
 * and detach connect and release the drawable's callback to this view.
 */
package com.ralsator.souratalkahfabdallahbasfar;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class ScrimInsetsLinearLayout extends LinearLayout {

	private Rect insets;
	private Drawable scrim;
	private Rect bounds = new Rect();
	private OnInsetsCallback insetsCallback;

	public ScrimInsetsLinearLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		initAttributes(context, attrs, 0);
	}

	public ScrimInsetsLinearLayout(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
		initAttributes(context, attrs, defStyleAttr);
	}

	private void initAttributes(Context context, AttributeSet attrs, int defStyle) {
		// Uses the frame layout's styleable, so both layouts take the same insetForeground
		// attribute in XML.
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout,
				defStyle, 0);

		if (a == null) {
			return;
		}

		scrim = a.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);

		a.recycle();

		// Nothing is drawn by this view until fitSystemWindows supplies insets.
		setWillNotDraw(true);
	}

	@Override
	public void draw(Canvas canvas) {
		super.draw(canvas);

		int width = getWidth();
		int height = getHeight();

		if (insets != null && scrim != null) {
			int sc = canvas.save();
			// The canvas is moved by the scroll offset so the bands stay at the visible edges
			// rather than scrolling with the content.
			canvas.translate(getScrollX(), getScrollY());
			bounds.set(0, 0, width, insets.top);
			scrim.setBounds(bounds);
			scrim.draw(canvas);
			// Example: height 1920 and bottom inset 126 put the bottom band from y 1794 to 1920
			// across the full width.
			bounds.set(0, height - insets.bottom, width, height);
			scrim.setBounds(bounds);
			scrim.draw(canvas);

			// The left and right bands fill only the height between the top and bottom bands, so
			// no corner is painted twice.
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
		// A private copy, so edits to the caller's Rect don't change what draw uses.
		this.insets = new Rect(insets);

		// Enables drawing only when a drawable exists, so a layout without one skips its draw
		// pass.
		setWillNotDraw(scrim == null);
		ViewCompat.postInvalidateOnAnimation(this);

		// Returning true tells the framework these insets are consumed here.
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
