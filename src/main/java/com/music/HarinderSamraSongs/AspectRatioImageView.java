package com.music.HarinderSamraSongs;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * Image view that sizes one or both of its dimensions so that the
 * drawable keeps its aspect ratio. Which dimensions are adjusted is
 * chosen by a flags attribute (1 = width, 2 = height).<p />
 * The available space can also be limited to a ratio of the size of
 * an ancestor view, given by its resource id and a width and height ratio.
 */
public class AspectRatioImageView extends ImageView {
    private final boolean useWidthRatio, useHeightRatio;
    private final int ratioTargetId;
    private final double widthRatio, heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray array = context.obtainStyledAttributes(attrs,
                                      R.styleable.AspectRatioImageView, defStyle, 0);

        // Bit 0x1 of the flags attribute adjusts the width and bit 0x2 the height. A value of 3
        // adjusts both, and 0 leaves measuring entirely to ImageView.
        useWidthRatio = (array.getInt(R.styleable.AspectRatioImageView_flags, 0) & 0x1) == 0x1;
        useHeightRatio = (array.getInt(R.styleable.AspectRatioImageView_flags, 0) & 0x2) == 0x2;
        // -1 means no ancestor limit, and the ratio step in onMeasure is then skipped.
        ratioTargetId = array.getResourceId(R.styleable.AspectRatioImageView_ratioTarget, -1);
        // Both ratios default to 1.0. The ancestor limit only applies when at least one of them
        // differs from 1.0.
        widthRatio = array.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        heightRatio = array.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);

        // The styled attributes are read once into final fields, so the array can be recycled
        // here.
        array.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Available space inside the padding.
        int widthPadding = getPaddingLeft() + getPaddingRight();
        int heightPadding = getPaddingTop() + getPaddingBottom();
        double widthTargetReference = MeasureSpec.getSize(widthMeasureSpec) - widthPadding;
        double heightTargetReference = MeasureSpec.getSize(heightMeasureSpec) - heightPadding;

        // Limit the available space by a ratio of the target view found among the ancestors.
        if ((ratioTargetId != -1) && ((widthRatio != 1.0f) || (heightRatio != 1.0f))) {
            // Walks up from the direct parent. Only the first ancestor with a matching id is used,
            // and the walk stops there even if its layout params are null.
            View ratioTarget = (View)getParent();
            while (ratioTarget != null) {
                if (ratioTarget.getId() == ratioTargetId) {
                    ViewGroup.LayoutParams lp = ratioTarget.getLayoutParams();
                    if (lp != null) {
                        // If the width or height isn't specified, use the target's measured dimensions.
                        double targetWidth = ((lp.width > 0) ? lp.width : ratioTarget.getMeasuredWidth()) * widthRatio - widthPadding;
                        double targetHeight = ((lp.height > 0) ? lp.height : ratioTarget.getMeasuredHeight()) * heightRatio - heightPadding;
                        // The limit can only shrink the available space, never grow it. A zero or
                        // negative limit is ignored.
                        widthTargetReference = ((targetWidth > 0) && (widthTargetReference > targetWidth)) ? targetWidth : widthTargetReference;
                        heightTargetReference = ((targetHeight > 0) && (heightTargetReference > targetHeight)) ? targetHeight : heightTargetReference;
                    }
                    break;
                }
                ratioTarget = (View)ratioTarget.getParent();
            }
        }

        Drawable d = getDrawable();
        if (d != null) {
            int newWidthMeasureSpec, newHeightMeasureSpec;
            if (useWidthRatio && useHeightRatio) {
                final double drawableWidth = d.getIntrinsicWidth();
                final double drawableHeight = d.getIntrinsicHeight();

                // A drawable without an intrinsic size reports -1, so it falls through to default
                // measuring.
                if ((drawableWidth > 0) && (drawableHeight > 0)) {
                    // Scale the drawable so that it fits both available dimensions.
                    final double drawableAspectRatio = Math.min(
                        Math.abs(widthTargetReference / drawableWidth),
                        Math.abs(heightTargetReference / drawableHeight)
                    );

                    // Doing +0.5 with an int cast on the way out converts this to a properly rounded value.
                    newWidthMeasureSpec = MeasureSpec.makeMeasureSpec(
                        (int) ((drawableWidth * drawableAspectRatio) + 0.5) + widthPadding,
                        MeasureSpec.EXACTLY
                    );

                    newHeightMeasureSpec = MeasureSpec.makeMeasureSpec(
                        (int) ((drawableHeight * drawableAspectRatio) + 0.5) + heightPadding,
                        MeasureSpec.EXACTLY
                    );

                    super.onMeasure(newWidthMeasureSpec, newHeightMeasureSpec);
                    return;
                }
            } else if (useWidthRatio) {
                // The width spec is passed on unchanged and the height follows the drawable's
                // proportions. Example: width 300 with a 600x400 drawable gives height 200 plus
                // padding.
                final double drawableWidth = d.getIntrinsicWidth();
                if (drawableWidth > 0) {
                    final double drawableHeight = d.getIntrinsicHeight();
                    newHeightMeasureSpec = MeasureSpec.makeMeasureSpec(
                        (int) ((widthTargetReference * drawableHeight / drawableWidth) + 0.5) + heightPadding,
                        MeasureSpec.EXACTLY
                    );
                    super.onMeasure(widthMeasureSpec, newHeightMeasureSpec);
                    return;
                }
            } else if (useHeightRatio) {
                // Mirror of the width case: the height spec is kept and the width follows the
                // drawable.
                final double drawableHeight = d.getIntrinsicHeight();
                if (drawableHeight > 0) {
                    final double drawableWidth = d.getIntrinsicWidth();
                    newWidthMeasureSpec = MeasureSpec.makeMeasureSpec(
                        (int) ((heightTargetReference * drawableWidth / drawableHeight) + 0.5) + widthPadding,
                        MeasureSpec.EXACTLY
                    );
                    super.onMeasure(newWidthMeasureSpec, heightMeasureSpec);
                    return;
                }
            }
        }

        // Reached when there is no drawable, no flag is set, or the drawable lacks the intrinsic
        // size that the chosen mode needs.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
}
