/*
 * A WebView that shares its vertical drags with a nested-scrolling parent, both before and after
 * the page scrolls itself. On each move, onTouchEvent offers the drag to the parent first, lets
 * the page scroll what is left, then offers the parent whatever the page could not use. The
 * WebView gets a copy of each event shifted by offsetY, so the page sees steady coordinates while
 * the parent moves the view in the window. Every NestedScrollingChild method delegates to one
 * NestedScrollingChildHelper, which holds the parent link and the enabled flag.
 */
package com.mivorio.dev128364.app129234;

import android.content.Context;
import android.support.v4.view.NestedScrollingChild;
import android.support.v4.view.NestedScrollingChildHelper;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.webkit.WebView;

/** A WebView whose vertical drags also scroll a nested-scrolling parent (e.g. a CoordinatorLayout's app bar). */
public class NestedScrollWebView extends WebView implements NestedScrollingChild {
    private final NestedScrollingChildHelper helper = new NestedScrollingChildHelper(this);
    /**
     * These arrays are reused on every move. consumed[1] is the dy the parent took, and offset[1]
     * is how far that moved this view in the window.
     */
    private final int[] consumed = new int[2];
    private final int[] offset = new int[2];
    /**
     * The previous event's y, corrected for the view's own movement, so the next dy counts only
     * the finger's travel.
     */
    private int lastY;
    /**
     * The total of offset[1] since the last ACTION_DOWN. It is added to every copied event so the
     * WebView sees one coordinate frame for the whole gesture.
     */
    private int offsetY;

    public NestedScrollWebView(Context context) {
        super(context);
        setNestedScrollingEnabled(true);
    }

    public NestedScrollWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setNestedScrollingEnabled(true);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The copy is shifted and handed to WebView, so the caller's event is never altered. It is
        // recycled before returning.
        MotionEvent trackedEvent = MotionEvent.obtain(event);
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            offsetY = 0;
        }
        trackedEvent.offsetLocation(0, offsetY);
        int y = (int) event.getY();
        boolean result;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastY = y;
                startNestedScroll(ViewCompat.SCROLL_AXIS_VERTICAL);
                result = super.onTouchEvent(trackedEvent);
                break;
            case MotionEvent.ACTION_MOVE:
                // This is positive when the finger moves up. For example, lastY 300 and y 280 give
                // dy 20.
                int dy = lastY - y;
                // The parent may take part of the drag first. If it takes 15 and moves the view up
                // by 15 (offset[1] -15), dy drops to 5 and lastY becomes 280 + 15 = 295.
                if (dispatchNestedPreScroll(0, dy, consumed, offset)) {
                    dy -= consumed[1];
                    trackedEvent.offsetLocation(0, offset[1]);
                    offsetY += offset[1];
                }
                lastY = y - offset[1];
                int oldScrollY = getScrollY();
                result = super.onTouchEvent(trackedEvent);
                // The distance the page actually scrolled. dy - scrolledY is what it could not
                // use, such as a drag down at the top of the page, and that goes to the parent.
                int scrolledY = getScrollY() - oldScrollY;
                if (dispatchNestedScroll(0, scrolledY, 0, dy - scrolledY, offset)) {
                    offsetY += offset[1];
                    lastY -= offset[1];
                }
                break;
            default:
                result = super.onTouchEvent(trackedEvent);
                // Any action other than DOWN and MOVE ends the nested scroll, including UP and
                // CANCEL.
                stopNestedScroll();
                break;
        }
        trackedEvent.recycle();
        return result;
    }

    @Override
    public void setNestedScrollingEnabled(boolean enabled) {
        helper.setNestedScrollingEnabled(enabled);
    }

    @Override
    public boolean isNestedScrollingEnabled() {
        return helper.isNestedScrollingEnabled();
    }

    @Override
    public boolean startNestedScroll(int axes) {
        return helper.startNestedScroll(axes);
    }

    @Override
    public void stopNestedScroll() {
        helper.stopNestedScroll();
    }

    @Override
    public boolean hasNestedScrollingParent() {
        return helper.hasNestedScrollingParent();
    }

    @Override
    public boolean dispatchNestedScroll(int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int[] offsetInWindow) {
        return helper.dispatchNestedScroll(dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, offsetInWindow);
    }

    @Override
    public boolean dispatchNestedPreScroll(int dx, int dy, int[] consumed, int[] offsetInWindow) {
        return helper.dispatchNestedPreScroll(dx, dy, consumed, offsetInWindow);
    }

    @Override
    public boolean dispatchNestedFling(float velocityX, float velocityY, boolean consumed) {
        return helper.dispatchNestedFling(velocityX, velocityY, consumed);
    }

    @Override
    public boolean dispatchNestedPreFling(float velocityX, float velocityY) {
        return helper.dispatchNestedPreFling(velocityX, velocityY);
    }
}
