package com.mivorio.dev128364.app129234;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * FrameLayout that paints the foreground drawable from its style over the system window insets, on
 * top of its children. fitSystemWindows stores a copy of the insets, turns drawing on when a
 * drawable exists and requests a redraw. draw then paints the top and bottom bands across the full
 * width, and left and right bands between them. The drawable's callback is set on attach and
 * cleared on detach.
 */
public class ScrimInsetsFrameLayout extends FrameLayout {
    /**
     * Read from index 0 of the styleable; when it is unset it stays null and nothing is painted.
     */
    private Drawable insetForeground;

    /**
     * Null until the first fitSystemWindows call; it holds a copy, so later changes to the
     * caller's Rect do not affect it.
     */
    private Rect lastInsets;

    /**
     * Reused for all four bands on every frame, so draw allocates nothing.
     */
    private Rect scrimRect = new Rect();
    private InsetsCallback insetsCallback;

    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        initAttributes(context, attrs, 0);
    }

    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initAttributes(context, attrs, defStyle);
    }

    private void initAttributes(Context context, AttributeSet attrs, int defStyle) {
        TypedArray typedArray = context.obtainStyledAttributes(
                attrs, R.styleable.ScrimInsetsFrameLayout, defStyle, 0);
        if (typedArray == null) {
            return;
        }
        insetForeground = typedArray.getDrawable(0);
        typedArray.recycle();

        // Drawing stays off until insets arrive; fitSystemWindows turns it back on when a drawable
        // exists.
        setWillNotDraw(true);
    }

    @Override
    public void draw(Canvas canvas) {
        // Children are drawn first, so the bands cover them.
        super.draw(canvas);
        int width = getWidth();
        int height = getHeight();
        if (lastInsets != null && insetForeground != null) {
            int sc = canvas.save();
            // Offsetting by the scroll position keeps the bands fixed to the view's edges while
            // its content scrolls.
            canvas.translate(getScrollX(), getScrollY());

            scrimRect.set(0, 0, width, lastInsets.top);
            insetForeground.setBounds(scrimRect);
            insetForeground.draw(canvas);

            scrimRect.set(0, height - lastInsets.bottom, width, height);
            insetForeground.setBounds(scrimRect);
            insetForeground.draw(canvas);

            // The side bands run only between the top and bottom bands, so the corners are painted
            // once. For example, with height 1000, top 50, bottom 100 and left 20, the left band
            // is (0, 50, 20, 900).
            scrimRect.set(0, lastInsets.top, lastInsets.left,
                    height - lastInsets.bottom);
            insetForeground.setBounds(scrimRect);
            insetForeground.draw(canvas);

            scrimRect.set(width - lastInsets.right, lastInsets.top,
                    width, height - lastInsets.bottom);
            insetForeground.setBounds(scrimRect);
            insetForeground.draw(canvas);

            canvas.restoreToCount(sc);
        }
    }

    @Override
    protected boolean fitSystemWindows(Rect insets) {
        this.lastInsets = new Rect(insets);
        setWillNotDraw(insetForeground == null);
        android.support.v4.view.ViewCompat.postInvalidateOnAnimation(this);
        // Returning true reports the insets as consumed.
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (insetForeground != null) {
            // Lets the drawable ask this view to redraw; clearing the callback on detach stops the
            // drawable from holding on to a view that has left the window.
            insetForeground.setCallback(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (insetForeground != null) {
            insetForeground.setCallback(null);
        }
    }
    
    public interface InsetsCallback {
    }
    
    public void setOnInsetsCallback(InsetsCallback newCallback) {
    	insetsCallback = newCallback;
    }
}
