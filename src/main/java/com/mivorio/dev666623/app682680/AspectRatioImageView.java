/*
 * An ImageView that sizes itself during measurement to follow its drawable's intrinsic aspect
 * ratio. The constructor reads fit flags, an optional ancestor anchor id and two ratios from XML
 * attributes into final fields. onMeasure first may cap the available content size by a scaled
 * size of that anchor ancestor, then derives an exact width, height or both from the drawable and
 * passes them to ImageView's own measurement. With no drawable, no fit flag or a non-positive
 * intrinsic size, the incoming specs pass through unchanged.
 */
package com.mivorio.dev666623.app682680;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView {
    /**
     * Set from bit 1 of the flag attribute; when fitHeight is also set, both sides are derived
     * from the drawable.
     */
    private final boolean fitWidth;
    private final boolean fitHeight;
    /**
     * Resource id of an ancestor whose size limits this view; -1, the default when the attribute
     * is absent, disables the lookup.
     */
    private final int anchorId;
    /**
     * Multiplier on the anchor's width, default 1; the anchor is consulted only when this or
     * heightRatio differs from 1.
     */
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // Both flags come from one integer attribute at index 0: value 3 sets both, 1 width only,
        // 2 height only, 0 neither.
        fitWidth = (a.getInt(0, 0) & 1) == 1;
        fitHeight = (a.getInt(0, 0) & 2) == 2;
        anchorId = a.getResourceId(2, -1);
        widthRatio = a.getFloat(3, 1);
        heightRatio = a.getFloat(1, 1);

        // The TypedArray must be recycled, and only after every value has been read from it.
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = View.MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = View.MeasureSpec.getMode(heightMeasureSpec);
        int widthSize = View.MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = View.MeasureSpec.getSize(heightMeasureSpec);
        int horizontalPadding = getPaddingLeft() + getPaddingRight();
        int verticalPadding = getPaddingTop() + getPaddingBottom();

        // Content space inside the padding; it can be negative when the padding exceeds the spec
        // size.
        double apparentWidth = MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding;
        double apparentHeight = MeasureSpec.getSize(heightMeasureSpec) - verticalPadding;

        ViewParent parent;
        if (anchorId != -1 && (this.widthRatio != 1.0D || this.heightRatio != 1.0D)) {
            // Walks up the ancestors until one has the anchor id, stopping at the first parent
            // that is not a View, so a missing anchor leaves the sizes untouched.
            for (parent = this.getParent(); parent != null; parent = parent.getParent()) {
                if (!(parent instanceof View)) {
                    break;
                }
                View parentView = (View) parent;
                if (parentView.getId() == anchorId) {
                    ViewGroup.LayoutParams containerParams = parentView.getLayoutParams();
                    if (containerParams != null) {
                        // A positive fixed layout width wins; MATCH_PARENT and WRAP_CONTENT are
                        // negative constants, so they fall back to the anchor's last measured
                        // width.
                        int parentViewWidth = containerParams.width > 0 ? containerParams.width : parentView.getMeasuredWidth();
                        double parentViewHeight;
                        double parentApparentWidth = (double) parentViewWidth * this.widthRatio - (double) horizontalPadding;
                        if (containerParams.height > 0) {
                            parentViewHeight = (double) containerParams.height * this.heightRatio;
                        } else {
                            parentViewHeight = parentView.getMeasuredHeight() * this.heightRatio;
                        }

                        double parentApparentHeight = parentViewHeight - (double) verticalPadding;
                        // This only lowers the available size and never raises it. Example: anchor
                        // width 1000, widthRatio 0.5 and padding 20 give 480, so an offered 600
                        // becomes 480 while an offered 400 stays.
                        if (parentApparentWidth > 0.0D && apparentWidth > parentApparentWidth) {
                            apparentWidth = parentApparentWidth;
                        }

                        if (parentApparentHeight > 0.0D && apparentHeight > parentApparentHeight) {
                            apparentHeight = parentApparentHeight;
                        }
                    }
                    // Stops at the first matching ancestor even when that ancestor has no layout
                    // params.
                    break;
                }
            }
        }

        Drawable drawable = getDrawable();
        if (drawable != null) {
            if (fitWidth && fitHeight) {
                double drawableWidth = drawable.getIntrinsicWidth();
                double drawableHeight = drawable.getIntrinsicHeight();
                if (drawableWidth > 0.0D && drawableHeight > 0.0D) {
                    // Uses the smaller scale so the image fits both ways; an unspecified side
                    // does not limit it. With 300x200 of space and a 100x100 drawable, the ratio
                    // is 2 and the result is 200x200 plus padding.
                    double ratio;
                    if (heightMode == View.MeasureSpec.UNSPECIFIED) {
                        ratio = Math.abs(apparentWidth / drawableWidth);
                    } else if (widthMode == View.MeasureSpec.UNSPECIFIED) {
                        ratio = Math.abs(apparentHeight / drawableHeight);
                    } else {
                        ratio = Math.min(Math.abs(apparentWidth / drawableWidth), Math.abs(apparentHeight / drawableHeight));
                    }
                    // Adding 0.5 before the int cast rounds positive values to the nearest
                    // integer; the padding is added back so the EXACTLY specs cover the whole
                    // view.
                    int newWidth = (int) (0.5D + drawableWidth * ratio) + horizontalPadding;
                    int newHeight = (int) (0.5D + drawableHeight * ratio) + verticalPadding;
                    super.onMeasure(View.MeasureSpec.makeMeasureSpec(newWidth, View.MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(newHeight, View.MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (fitWidth) {
                double drawableWidth = drawable.getIntrinsicWidth();
                if (drawableWidth > 0.0D) {
                    // Height follows the content width at the drawable's ratio: 400 px of width
                    // and a 200x100 drawable give 200 plus vertical padding. The width spec itself
                    // is passed on unchanged.
                    double drawableHeight = drawable.getIntrinsicHeight() * apparentWidth / drawableWidth;
                    int newHeight = (int) (drawableHeight + 0.5D) + verticalPadding;
                    super.onMeasure(widthMeasureSpec, View.MeasureSpec.makeMeasureSpec(newHeight, View.MeasureSpec.EXACTLY));
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (fitHeight) {
                double drawableHeight = drawable.getIntrinsicHeight();
                if (drawableHeight > 0.0D) {
                    // Mirror of the width case: 300 px of content height and a 100x200 drawable
                    // give a width of 150 plus horizontal padding.
                    double newWidth = drawable.getIntrinsicWidth() * apparentHeight / drawableHeight;
                    int newWidthInt = (int) (newWidth + 0.5D) + horizontalPadding;
                    super.onMeasure(View.MeasureSpec.makeMeasureSpec(newWidthInt, View.MeasureSpec.EXACTLY), heightMeasureSpec);
                } else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }

    }
}
