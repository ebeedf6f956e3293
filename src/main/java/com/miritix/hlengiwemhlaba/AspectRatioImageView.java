/*
 * Sizes an ImageView from its drawable's aspect ratio. The constructor reads aspectFlags, an
 * optional ancestor id and two ratios. onMeasure starts from the spec sizes minus padding and may
 * lower that box to a fraction of the matching ancestor's size. It then builds EXACTLY specs from
 * the drawable's intrinsic size, depending on which flags are set. When no flag is set, the
 * drawable is null or its intrinsic size is not positive, ImageView's own measuring runs
 * unchanged.
 */
package com.miritix.hlengiwemhlaba;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

public class AspectRatioImageView extends ImageView
{
    private final int parentViewId;
    private final boolean widthDriven;
    private final boolean heightDriven;
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // Parse attributes...
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // Bit 1 of aspectFlags makes width the driving dimension and bit 2 makes height drive it;
        // a value of 3 sets both, which fits the drawable inside the available box.
        widthDriven = ((a.getInt(R.styleable.AspectRatioImageView_aspectFlags, 0) & 1) == 1);
        heightDriven = ((a.getInt(R.styleable.AspectRatioImageView_aspectFlags, 0) & 2) == 2);
        // NO_ID means no ancestor limit is applied.
        parentViewId = a.getResourceId(R.styleable.AspectRatioImageView_parentId, View.NO_ID);
        // Both ratios default to 1; when both are 1 the ancestor lookup in onMeasure is skipped,
        // even if parentId is set.
        widthRatio = a.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1f);
        heightRatio = a.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1f);
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        final int specModeW = MeasureSpec.getMode(widthMeasureSpec);
        final int specModeH = MeasureSpec.getMode(heightMeasureSpec);
        final int specSizeW = MeasureSpec.getSize(widthMeasureSpec);
        final int specSizeH = MeasureSpec.getSize(heightMeasureSpec);

        final int padh = getPaddingLeft() + getPaddingRight();
        final int padv = getPaddingTop() + getPaddingBottom();

        // This self-imposed max is factored in later...
        double maxW = MeasureSpec.getSize(widthMeasureSpec) - padh;
        double maxH = MeasureSpec.getSize(heightMeasureSpec) - padv;

        if ((parentViewId != View.NO_ID) && ((widthRatio != 1.0) || (heightRatio != 1.0)))
        {
            // Restrict our max size... if applicable
            View parentView = (View) getParent();
            // Walks up the parent chain and stops at the first view whose id matches; if none
            // matches, maxW and maxH keep their spec-based values.
            while (parentView != null)
            {
                if (parentView.getId() == parentViewId)
                {
                    ViewGroup.LayoutParams p = parentView.getLayoutParams();
                    if (p != null)
                    {
                        double maxParentW, maxParentH;

                        // Resolve any explicit parent sizes...
                        maxParentW = (p.width > 0) ? p.width : parentView.getMeasuredWidth();
                        maxParentH = (p.height > 0) ? p.height : parentView.getMeasuredHeight();

                        // Factor in parent ratios and padding...
                        maxParentW = maxParentW * widthRatio - padh;
                        maxParentH = maxParentH * heightRatio - padv;

                        // Ensure we can never self-impose sizes in excess of the parent (if defined)
                        if ((maxParentW > 0) && maxW > maxParentW) maxW = maxParentW;
                        if ((maxParentH > 0) && maxH > maxParentH) maxH = maxParentH;
                    }
                    break;
                }
                parentView = (View) parentView.getParent();
            }
        }

        final Drawable d = getDrawable();
        if (d != null)
        {
            if (widthDriven && heightDriven)
            {
                double w = d.getIntrinsicWidth();
                double h = d.getIntrinsicHeight();
                // Drawables without an intrinsic size, such as color drawables, report -1, so this
                // check and the ones below fall back to the default measure.
                if ((w > 0) && (h > 0))
                {
                    final double ratioX = Math.abs(maxW / w);
                    final double ratioY = Math.abs(maxH / h);
                    // Example: a 400x300 max box and a 200x100 drawable give ratioX 2 and ratioY
                    // 3. The smaller factor, 2, yields 400x200, which fills the width without
                    // exceeding the height.
                    final double factor = Math.min(ratioX, ratioY);

                    // Now that we have the smallest factor we can use, we apply it to our dimensions...
                    w *= factor;
                    h *= factor;

                    // Set our dimensions, remember to factor in padding!
                    super.onMeasure(
                            MeasureSpec.makeMeasureSpec((int) (w + 0.5) + padh, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec((int) (h + 0.5) + padv, MeasureSpec.EXACTLY)
                    );
                }
                else
                {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
            else if (widthDriven)
            {
                final double width = d.getIntrinsicWidth();
                if (width > 0)
                {
                    // Example: maxW 400 and a 200x100 drawable give a height of 200 plus vertical
                    // padding. That height is forced with EXACTLY, while the width spec passes
                    // through unchanged.
                    final double heightAdjusted = maxW * d.getIntrinsicHeight() / width;
                    super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec((int) (heightAdjusted + 0.5) + padv, MeasureSpec.EXACTLY));
                }
                else
                {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec); // fallback
                }
            }
            else if (heightDriven)
            {
                final double height = d.getIntrinsicHeight();
                if (height > 0)
                {
                    // Mirror of the width case: maxH 300 and a 200x100 drawable give a width of
                    // 600 plus horizontal padding, and the height spec passes through unchanged.
                    final double widthAdjusted = maxH * d.getIntrinsicWidth() / height;
                    super.onMeasure(MeasureSpec.makeMeasureSpec((int) (widthAdjusted + 0.5) + padh, MeasureSpec.EXACTLY), heightMeasureSpec);
                }
                else
                {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec); // fallback
                }
            }
            else
            {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec); // fallback
            }
        }
        else
        {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec); // fallback
        }
    }
}
