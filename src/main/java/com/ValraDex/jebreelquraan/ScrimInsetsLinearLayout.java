/*
 * LinearLayout that paints the insetForeground drawable over the system-window inset margins, as
 * the frame-layout variant does. fitSystemWindows stores the insets and turns drawing on when a
 * drawable exists, draw paints top, bottom, left and right bands over the children, and attaching
 * or detaching links the drawable's callback to this view.
 */
package com.ValraDex.jebreelquraan;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

public class ScrimInsetsLinearLayout extends LinearLayout {

	private Drawable scrimDrawable;
	/**
	 * A single reusable rect for every band, so drawing allocates nothing per frame.
	 */
	private Rect scrimBounds;
	/**
	 * Null until fitSystemWindows runs, and draw skips the scrim until then.
	 */
	private Rect insets;
	private ScrimInsetsLinearLayout.InsetsCallback insetsCallback;

	public ScrimInsetsLinearLayout(Context context, AttributeSet attrs) {

		super(context, attrs);

		this.scrimBounds = new Rect();

		this.initAttributes(context, attrs, 0);

	}

	public ScrimInsetsLinearLayout(Context context, AttributeSet attrs, int defStyleAttrs) {

		super(context, attrs, defStyleAttrs);

		this.scrimBounds = new Rect();

		this.initAttributes(context, attrs, defStyleAttrs);

	}

	private void initAttributes(Context context, AttributeSet attrs, int defStyleAttrs) {

		TypedArray typedArray;

		// Uses the styleable declared under the ScrimInsetsFrameLayout name.
		typedArray = context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout, defStyleAttrs, 0);
		if (typedArray == null)
			return;

		this.scrimDrawable = typedArray.getDrawable(R.styleable.ScrimInsetsFrameLayout_insetForeground);
		typedArray.recycle();

		// Drawing is off until insets arrive, and fitSystemWindows turns it back on.
		this.setWillNotDraw(true);

	}

	@Override
	public void draw(Canvas canvas) {

		// The parent draws first, so the scrim covers the children.
		super.draw(canvas);

		int width, height;
		int savedCount;

		width = this.getWidth();
		height = this.getHeight();

		if (this.insets == null || this.scrimDrawable == null)
			return;

		savedCount = canvas.save();
		// The scroll offset keeps the bands at the visible edges.
		canvas.translate(this.getScrollX(), this.getScrollY());

		// Top
		this.scrimBounds.set(0, 0, width, this.insets.top);
		this.scrimDrawable.setBounds(this.scrimBounds);
		this.scrimDrawable.draw(canvas);

		// Bottom
		this.scrimBounds.set(0, height - this.insets.bottom, width, height);
		this.scrimDrawable.setBounds(this.scrimBounds);
		this.scrimDrawable.draw(canvas);

		// Left
		this.scrimBounds.set(0, this.insets.top, this.insets.left, height - this.insets.bottom);
		this.scrimDrawable.setBounds(this.scrimBounds);
		this.scrimDrawable.draw(canvas);

		// Right
		this.scrimBounds.set(width - this.insets.right, this.insets.top, width, height - this.insets.bottom);
		this.scrimDrawable.setBounds(this.scrimBounds);
		this.scrimDrawable.draw(canvas);

		canvas.restoreToCount(savedCount);

	}

	@Override
	protected boolean fitSystemWindows(Rect windowInsets) {

		// Copies the insets, because the caller may reuse its rect.
		this.insets = new Rect(windowInsets);
		this.setWillNotDraw(this.scrimDrawable == null);

		android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);

		// true consumes the insets, so children do not see them.
		return (true);

	}

	@Override
	protected void onAttachedToWindow() {

		super.onAttachedToWindow();

		// The drawable can invalidate this view only while it is attached, and detaching removes
		// the link.
		if (this.scrimDrawable != null)
			this.scrimDrawable.setCallback(this);

	}

	@Override
	protected void onDetachedFromWindow() {

		super.onDetachedFromWindow();

		if (this.scrimDrawable != null)
			this.scrimDrawable.setCallback(null);

	}

	public void setOnInsetsCallback(ScrimInsetsLinearLayout.InsetsCallback callback) {

		this.insetsCallback = callback;

	}

	public interface InsetsCallback {

	}

}
