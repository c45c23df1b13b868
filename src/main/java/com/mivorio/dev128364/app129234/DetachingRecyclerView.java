package com.mivorio.dev128364.app129234;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * A {@link android.support.v7.widget.RecyclerView} that detaches its adapter when it is removed from the window,
 * so the adapter and its views are no longer referenced from this view.
 */
public class DetachingRecyclerView extends RecyclerView {
    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Detaching drops the adapter so it and its item views stop being referenced here; passing
     * true to swapAdapter lets the existing views be recycled.
     */
    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        this.swapAdapter(null, true);
    }
}
