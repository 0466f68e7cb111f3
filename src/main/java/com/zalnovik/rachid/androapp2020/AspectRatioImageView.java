/*
 * Sizes an ImageView from its drawable's intrinsic aspect ratio, with the room it may take
 * optionally reduced to a fraction of a chosen ancestor's size. The constructor reads the flags,
 * ancestor id and ratios once into final fields. Each onMeasure pass turns the incoming specs into
 * content bounds, tightens them against the ancestor when one is set, and then picks one of three
 * sizing cases from the flags. Without a drawable, or with no flag set, the stock ImageView
 * measurement applies.
 */
package com.zalnovik.rachid.androapp2020;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

/**
 * Sizes itself from the drawable's aspect ratio, optionally limited by a fraction of the size of an
 * ancestor view.
 */
public class AspectRatioImageView extends ImageView {

    private final boolean matchWidth;
    private final boolean matchHeight;
    /**
     * View.NO_ID when the attribute is absent, which turns off the ancestor search in onMeasure.
     */
    private final int parentId;
    /**
     * Both ratios default to 1.0. The ancestor limit is used only when at least one differs from
     * 1.0, but once it is used both ratios apply.
     */
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        // aspectMatch holds the match flags: bit 1 matches the width, bit 2 matches the height
        matchWidth = (typedArray.getInt(R.styleable.AspectRatioImageView_aspectMatch, 0) & 1) == 1;
        matchHeight = (typedArray.getInt(R.styleable.AspectRatioImageView_aspectMatch, 0) & 2) == 2;
        parentId = typedArray.getResourceId(R.styleable.AspectRatioImageView_parentId, View.NO_ID);
        widthRatio = typedArray.getFloat(R.styleable.AspectRatioImageView_widthRatio, 1.0f);
        heightRatio = typedArray.getFloat(R.styleable.AspectRatioImageView_heightRatio, 1.0f);
        // Every attribute has been copied into a field by this point, so the TypedArray can be
        // recycled without losing values.
        typedArray.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        int horizontalPadding = getPaddingLeft() + getPaddingRight();
        int verticalPadding = getPaddingTop() + getPaddingBottom();
        // These are content-area bounds. For example, a 400 px spec with 10 px padding on each
        // side gives maxWidth 380.
        double maxWidth = MeasureSpec.getSize(widthMeasureSpec) - horizontalPadding;
        double maxHeight = MeasureSpec.getSize(heightMeasureSpec) - verticalPadding;

        double parentWidth;
        double parentHeight;

        // if layout aspect ratio constraints, maybe take them into account
        if (parentId != View.NO_ID && (widthRatio != 1.0 || heightRatio != 1.0)) {
            View parent = null;
            // Walks up to the first ancestor with the matching id. If none matches, the walk ends
            // at the root, whose parent is no View, and the limits stay unchanged.
            View v = getParent() instanceof View ? (View)getParent() : null;
            while (v != null) {
                if (v.getId() == parentId) {
                    parent = v;
                    break;
                }
                else {
                    v = v.getParent() instanceof View ? (View)v.getParent() : null;
                }
            }
            if (parent != null) {
                ViewGroup.LayoutParams params = parent.getLayoutParams();
                if (params != null) {
                    parentWidth = parent.getMeasuredWidth();
                    // Only an explicit pixel size is positive; MATCH_PARENT and WRAP_CONTENT are
                    // negative, so they fall back to the ancestor's last measured size.
                    if (params.width > 0) {
                        parentWidth = params.width;
                    }
                    // Example: an ancestor measured at 1000 px with widthRatio 0.5 and 20 px
                    // horizontal padding gives 480. An unmeasured ancestor (size 0) gives a
                    // non-positive value, which the checks below ignore.
                    parentWidth = (parentWidth * widthRatio - horizontalPadding);
                    parentHeight = parent.getMeasuredHeight();
                    if (params.height > 0) {
                        parentHeight = params.height;
                    }
                    parentHeight = (parentHeight * heightRatio - verticalPadding);
                    // The ancestor can only shrink a bound, never widen it. With maxWidth 700 and
                    // parentWidth 480, maxWidth becomes 480.
                    if (parentWidth > 0 && maxWidth > parentWidth) {
                        maxWidth = parentWidth;
                    }
                    if (parentHeight > 0 && maxHeight > parentHeight) {
                        maxHeight = parentHeight;
                    }
                }
            }
        }

        Drawable d = getDrawable();

        if (d == null) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
        else {
            if (matchWidth && matchHeight) {
                // scale the drawable to fit within both bounds
                double intrinsicWidth = d.getIntrinsicWidth();
                double intrinsicHeight = d.getIntrinsicHeight();
                if (intrinsicWidth > 0 && intrinsicHeight > 0) {
                    maxWidth = Math.abs(maxWidth / intrinsicWidth);
                    maxHeight = Math.abs(maxHeight / intrinsicHeight);
                    // The smaller per-axis scale keeps the image inside both bounds. Example:
                    // bounds 400x300 with a 200x100 drawable give scales 2 and 3, so it is
                    // measured at 400x200 plus padding. Adding 0.5 before the int cast rounds to
                    // the nearest pixel.
                    double scale = Math.min(maxWidth, maxHeight);
                    super.onMeasure(
                        MeasureSpec.makeMeasureSpec((int)((intrinsicWidth * scale) + 0.5) + horizontalPadding, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec((int)((intrinsicHeight * scale) + 0.5) + verticalPadding, MeasureSpec.EXACTLY));
                }
                else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
            else if (matchWidth) {
                double imageWidth = d.getIntrinsicWidth();
                if (imageWidth > 0) {
                    // The incoming width spec is passed through unchanged, and only the height is
                    // derived from maxWidth. Example: maxWidth 300 with a 200x100 drawable gives a
                    // height of 150 plus vertical padding, set as EXACTLY.
                    super.onMeasure(
                        widthMeasureSpec,
                        MeasureSpec.makeMeasureSpec((int)(0.5 + maxWidth * d.getIntrinsicHeight() / imageWidth) + verticalPadding, MeasureSpec.EXACTLY));
                }
                else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
            else if (matchHeight) {
                double imageHeight = d.getIntrinsicHeight();
                if (imageHeight > 0) {
                    // Mirror of the width case: the height spec is kept, and the width becomes
                    // maxHeight times the drawable's width/height ratio, plus horizontal padding.
                    super.onMeasure(
                        MeasureSpec.makeMeasureSpec((int)(0.5 + maxHeight * d.getIntrinsicWidth() / imageHeight) + horizontalPadding, MeasureSpec.EXACTLY),
                        heightMeasureSpec);
                }
                else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
            else {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        }
    }

}
