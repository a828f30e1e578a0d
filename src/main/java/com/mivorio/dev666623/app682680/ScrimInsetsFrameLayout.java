/*
 * Paints a drawable over the strips of a FrameLayout that system window insets cover, such as the
 * area behind a status bar. readAttributes takes the drawable from the first attribute of the
 * ScrimInsetsFrameLayout styleable, fitSystemWindows stores the insets and asks for a redraw, and
 * draw paints the drawable into four edge rectangles after the children. Nothing is painted until
 * insets have arrived and a drawable is set.
 */
package com.mivorio.dev666623.app682680;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A custom {@link android.widget.FrameLayout} that supports
 * drawing an insets-scrim around itself.
 */
public class ScrimInsetsFrameLayout extends FrameLayout {

	private Drawable scrimDrawable;
	private Rect systemInsets;
	private Rect drawBounds;

	private OnInsetsCallback insetsCallback;

    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
		drawBounds = new Rect();
        readAttributes(context, attrs, 0);
    }

    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
		drawBounds = new Rect();
        readAttributes(context, attrs, defStyle);
    }

    /**
     * Helper method to read in our styleable custom attributes, in particular the scrim drawable
     */
    private void readAttributes(Context context, AttributeSet attrs, int defStyle) {
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ScrimInsetsFrameLayout,
                defStyle, 0);
        if (a == null)
            return;

		// Index 0 is the first attribute of the styleable; if it is absent the drawable stays null
		// and no scrim is drawn.
		scrimDrawable = a.getDrawable(0);

        a.recycle();

		// Drawing stays off until fitSystemWindows supplies insets and finds a drawable.
		setWillNotDraw(true);
    }

	@Override
	public void draw(Canvas canvas) {

		super.draw(canvas);

		int width = getWidth();
		int height = getHeight();

		if ((systemInsets != null) && (scrimDrawable != null)) {
			// Top and bottom strips span the full width and the side strips only the height
			// between them, so corners are painted once; with height 1000, top 60 and bottom 40,
			// the side strips cover y 60 to 960.
			int restoreCount = canvas.save();
			// Shifting by the scroll offset keeps the scrim on the visible edges when the content
			// is scrolled.
			canvas.translate(getScrollX(), getScrollY());

			// Top
			drawBounds.set(0, 0, width, systemInsets.top);
			scrimDrawable.setBounds(drawBounds);
			scrimDrawable.draw(canvas);

			// Bottom
			drawBounds.set(0, (height - systemInsets.bottom), width, height);
			scrimDrawable.setBounds(drawBounds);
			scrimDrawable.draw(canvas);

			// Left
			drawBounds.set(0, systemInsets.top, systemInsets.left, (height - systemInsets.bottom));
			scrimDrawable.setBounds(drawBounds);
			scrimDrawable.draw(canvas);

			// Right
			drawBounds.set((width - systemInsets.right), systemInsets.top, width, (height - systemInsets.bottom));
			scrimDrawable.setBounds(drawBounds);
			scrimDrawable.draw(canvas);

			canvas.restoreToCount(restoreCount);
		}
	}

	@Override
	protected boolean fitSystemWindows(Rect insets) {
		// Keeps its own copy of the insets; returning true marks them consumed, so they are not
		// passed on to children.
		systemInsets = new Rect(insets);
		setWillNotDraw(scrimDrawable == null);
		// Redraw the scrim for the new insets
		android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);

		return true;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();

		// Registering as callback lets an animated or state-changing drawable request redraws;
		// detaching clears it so the drawable no longer refers to this view.
		if (scrimDrawable != null)
			scrimDrawable.setCallback(this);
	}

	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();

		if (scrimDrawable != null)
			scrimDrawable.setCallback(null);
	}

	public void setOnInsetsCallback(OnInsetsCallback insetsCallback) {
		this.insetsCallback = insetsCallback;
	}

	public interface OnInsetsCallback {
	}
}
