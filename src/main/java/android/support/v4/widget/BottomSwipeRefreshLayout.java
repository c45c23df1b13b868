/*
 * Adds a ProgressBar as a second child next to the content and watches vertical drags.
 * onInterceptTouchEvent takes over a gesture only when the content cannot scroll further down and
 * the finger has moved up past the touch slop. onTouchEvent then starts the refresh if, at
 * lift-off, the finger is at least triggerDistance above where it went down. downY and dragging
 * carry the gesture between the two handlers. While refreshing is set, no new pull is taken until
 * the owner calls setRefreshing(false).
 */
package android.support.v4.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

/**
 * The bottom counterpart of SwipeRefreshLayout: pulling its one child (a list) up once the list
 * can scroll no further shows a spinner at the bottom and calls the listener. The support library
 * has no such view.
 */
public class BottomSwipeRefreshLayout extends FrameLayout {

    public interface OnBottomRefreshListener {
        void onBottomRefresh();
    }

    /**
     * Minimum finger travel in pixels before a move counts as a drag; the value comes from the
     * system's view configuration.
     */
    private final int touchSlop;
    /** How far the list must be pulled up to trigger, in pixels (64dp). */
    private final float triggerDistance;
    private final ProgressBar spinner;
    private OnBottomRefreshListener listener;
    private boolean refreshing;
    private float downY;
    private boolean dragging;

    public BottomSwipeRefreshLayout(Context context) {
        this(context, null);
    }

    public BottomSwipeRefreshLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        // For example, at density 2.0 this gives 128 px.
        triggerDistance = 64 * getResources().getDisplayMetrics().density;
        spinner = new ProgressBar(context);
        spinner.setVisibility(View.GONE);
        // In the constructor the spinner is added before any inflated content, so it starts as
        // child 0.
        addView(spinner, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
                Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));
    }

    public void setOnBottomRefreshListener(OnBottomRefreshListener listener) {
        this.listener = listener;
    }

    public boolean isRefreshing() {
        return refreshing;
    }

    public void setRefreshing(boolean refreshing) {
        this.refreshing = refreshing;
        spinner.setVisibility(refreshing ? View.VISIBLE : View.GONE);
        // bringToFront keeps the spinner drawn above the list and moves it to the last child
        // index; getTarget copes with either order.
        spinner.bringToFront();
    }

    private View getTarget() {
        // Whichever child is not the spinner. With only the spinner present, getChildAt(1) yields
        // null.
        return getChildAt(0) == spinner ? getChildAt(1) : getChildAt(0);
    }

    /** What the list can do, so an enclosing SwipeRefreshLayout sees the list, not this frame. */
    @Override
    public boolean canScrollVertically(int direction) {
        View target = getTarget();
        return target != null && target.canScrollVertically(direction);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // Direction 1 asks whether the content can still scroll down. While it can, events pass to
        // the list so normal scrolling works.
        if (!isEnabled() || refreshing || canScrollVertically(1)) {
            return false;
        }
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                dragging = false;
                break;
            case MotionEvent.ACTION_MOVE:
                // A positive difference means the finger moved up. For example, with a down at
                // 500, now at 480 and a slop of 16, 20 > 16 starts the drag.
                if (downY - ev.getY() > touchSlop) {
                    dragging = true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                break;
        }
        // Returning true steals the rest of the gesture from the list; its remaining events then
        // arrive at onTouchEvent.
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downY = ev.getY();
                // Claiming DOWN keeps later events of a gesture that no child consumed coming
                // here.
                return true;
            case MotionEvent.ACTION_UP:
                // The distance is measured from the original down point. The spinner is shown
                // before the listener runs, so a listener that finishes at once can hide it again.
                if (dragging && !refreshing && downY - ev.getY() > triggerDistance) {
                    setRefreshing(true);
                    if (listener != null) {
                        listener.onBottomRefresh();
                    }
                }
                dragging = false;
                break;
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                break;
        }
        return dragging;
    }
}
