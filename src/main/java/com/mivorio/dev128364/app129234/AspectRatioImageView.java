/*
 * Custom ImageView that sizes itself from its drawable's intrinsic aspect ratio during
 * measurement. Each constructor reads the layout attributes once into final fields. onMeasure can
 * first shrink the space it will use to a fraction of a chosen ancestor's size. It then derives
 * exact width and height specs from the drawable's proportions. When no driving flag is set, the
 * drawable is null or its intrinsic size is unusable, measurement falls back to the plain
 * ImageView behaviour.
 */
package com.mivorio.dev128364.app129234;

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
     * Set from bit 1 of the attribute at index 0; when set, height is derived from the available
     * width.
     */
    private final boolean widthDriven;
    /**
     * Set from bit 2 of the same attribute, so a value of 3 sets both flags and makes the view fit
     * inside both dimensions.
     */
    private final boolean heightDriven;
    /**
     * -1 means no ancestor limit; otherwise it is the id that onMeasure searches for among the
     * view's ancestors.
     */
    private final int ratioParentId;
    /**
     * Fraction of the matched ancestor's width that may be used; both ratios default to 1, and if
     * both stay 1 the ancestor search is skipped.
     */
    private final double widthRatio;
    private final double heightRatio;

    public AspectRatioImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public AspectRatioImageView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        // The attributes are read by index, so the order of entries in the styleable must match
        // the indices used here.
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.AspectRatioImageView, defStyle, 0);
        widthDriven = ((typedArray.getInt(0, 0) & 1) == 1);
        heightDriven = ((typedArray.getInt(0, 0) & 2) == 2);
        ratioParentId = typedArray.getResourceId(2, -1);
        widthRatio = typedArray.getFloat(3,1);
        heightRatio = typedArray.getFloat(1,1);
        // Recycling after every read is required because the fields are already copied and the
        // TypedArray must not be reused.
        typedArray.recycle();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMeasureMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMeasureMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        int paddingH = getPaddingLeft() + getPaddingRight();
        int paddingV = getPaddingTop() + getPaddingBottom();

        // Content space left after padding; can be negative if padding exceeds the spec size.
        double availableWidth = MeasureSpec.getSize(widthMeasureSpec) - paddingH;
        double availableHeight = MeasureSpec.getSize(heightMeasureSpec) - paddingV;

        // Walks up parents until one has the configured id, then caps the content space at that
        // ancestor's size times the ratio, minus this view's padding. Example: ancestor width 400,
        // widthRatio 0.5, horizontal padding 20 gives maxWidth 180. If no ancestor matches,
        // nothing changes.
        if (ratioParentId != -1 && (widthRatio != 1 || heightRatio != 1)) {
            View parentView = getParent() instanceof View ? (View) getParent() : null;
            while (parentView != null) {
                if (parentView.getId() == ratioParentId) {
                    ViewGroup.LayoutParams params = parentView.getLayoutParams();
                    if (params != null) {
                        double maxWidth = -1, maxHeight = -1;

                        // A positive layout width is a fixed size; MATCH_PARENT and WRAP_CONTENT
                        // are negative, so the ancestor's most recent measured width is used
                        // instead.
                        if (params.width > 0) {
                            maxWidth = params.width * widthRatio - paddingH;
                        }
                        else {
                            maxWidth = parentView.getMeasuredWidth() * widthRatio - paddingH;
                        }

                        if (params.height > 0) {
                            maxHeight = params.height * heightRatio - paddingV;
                        }
                        else {
                            maxHeight = parentView.getMeasuredHeight() * heightRatio - paddingV;
                        }

                        // Only ever shrinks the space, and a non-positive cap is ignored.
                        if (maxWidth > 0 && availableWidth > maxWidth) {
                            availableWidth = maxWidth;
                        }

                        if (maxHeight > 0 && availableHeight > maxHeight) {
                            availableHeight = maxHeight;
                        }
                    }
                    break;
                }

                ViewParent nextParent = parentView.getParent();
                parentView = nextParent instanceof View ? (View) nextParent : null;
            }
        }

        Drawable d = getDrawable();

        if (null != d) {
            if (widthDriven && heightDriven) {
                double intrinsicWidth = d.getIntrinsicWidth();
                double intrinsicHeight = d.getIntrinsicHeight();

                if (intrinsicWidth > 0 && intrinsicHeight > 0) {
                    // Scales to fit inside both dimensions using the smaller factor. Example:
                    // 300x200 available with a 100x100 drawable gives factors 3 and 2, so 2 is
                    // used and the content is 200x200. abs keeps a factor non-negative when
                    // padding made the space negative.
                    double wS = availableWidth / intrinsicWidth;
                    wS = Math.abs(wS);
                    double hS = availableHeight / intrinsicHeight;
                    hS = Math.abs(hS);
                    double pS = Math.min(wS, hS);
                    wS = intrinsicWidth * pS;
                    hS = intrinsicHeight * pS;

                    // Adding 0.5 before the int cast rounds to the nearest pixel, and padding is
                    // added back because the specs cover the whole view.
                    super.onMeasure(
                            MeasureSpec.makeMeasureSpec((int) (wS + 0.5) + paddingH, MeasureSpec.EXACTLY),
                            MeasureSpec.makeMeasureSpec((int) (hS + 0.5) + paddingV, MeasureSpec.EXACTLY)
                    );
                } else {
                    // Drawable has no usable intrinsic size
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            }
            else if (widthDriven) {
                double intrinsicWidth = d.getIntrinsicWidth();
                if (intrinsicWidth > 0) {
                    double intrinsicHeight = d.getIntrinsicHeight();
                    // Height follows the drawable's proportions. Example: availableWidth 300 with
                    // a 200x100 drawable gives 150 plus vertical padding.
                    int h = (int) (availableWidth * intrinsicHeight / intrinsicWidth + 0.5) + paddingV;

                    // The width spec is only replaced with an EXACTLY spec when the ancestor limit
                    // shrank the width; otherwise the parent's original spec is passed through
                    // unchanged.
                    int wSpec = availableWidth < widthSize - paddingH
                            ? MeasureSpec.makeMeasureSpec((int) (availableWidth + 0.5) + paddingH, MeasureSpec.EXACTLY)
                            : widthMeasureSpec;
                    super.onMeasure(wSpec, MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
                }
                else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else if (heightDriven) {
                double intrinsicHeight = d.getIntrinsicHeight();
                if (intrinsicHeight > 0) {
                    double intrinsicWidth = d.getIntrinsicWidth();
                    // Mirror of the width-driven case: width is derived from the available height,
                    // and the height spec is replaced only when the ancestor limit reduced it.
                    int w = (int) (availableHeight * intrinsicWidth / intrinsicHeight + 0.5) + paddingH;

                    int hSpec = availableHeight < heightSize - paddingV
                            ? MeasureSpec.makeMeasureSpec((int) (availableHeight + 0.5) + paddingV, MeasureSpec.EXACTLY)
                            : heightMeasureSpec;
                    super.onMeasure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY), hSpec);
                }
                else {
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }
            } else {

                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            }
        } else {
            // Drawable is null
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
