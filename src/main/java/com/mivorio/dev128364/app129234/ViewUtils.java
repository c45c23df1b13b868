package com.mivorio.dev128364.app129234;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Utility class that provides static utility methods for manipulating views.
 *
 */
public final class ViewUtils {
    /**
     * An enumeration to describe the direction a view is being scrolled.
     *
     */
    public enum ScrollDirection {
        NONE,
        DOWN,
        UP;
    }

    /**
     * Replaces the specified view with a new view inflated from the specified layout resource.
     *
     * @param currentView View to be replaced.
     * @param layoutId Layout Resource used to inflate the new view.
     * @return The new view
     */
    public static View replaceView(View currentView, int layoutId) {
        View newView = null;

        if (currentView != null) {
            Context context = currentView.getContext();
            LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            if (inflater != null) {
                ViewGroup containerView = (ViewGroup) currentView.getParent();
                if (containerView != null) {
                    int index = containerView.indexOfChild(currentView);
                    containerView.removeView(currentView);
                    // The view is inflated with the container's layout params but not attached
                    // here; the addView call then inserts it at the old index so sibling order is
                    // kept. With no parent, nothing changes and null is returned.
                    newView = inflater.inflate(layoutId, containerView, false);
                    containerView.addView(newView, index);
                }
            }
        }

        return newView;
    }

    public static final class ScreenUtils {
        /**
         * Returns true when the display height is at most 500 pixels.
         */
        public static boolean isLargeScreen(Context context) {
            DisplayMetrics displayMetrics = new DisplayMetrics();

            if (context != null) {
                if (context instanceof Activity) {
                    Activity activity = (Activity) context;
                    activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                } else {
                    Resources resources = context.getResources();
                    displayMetrics = new DisplayMetrics();

                    if (resources != null) {
                        // Non-Activity contexts use the resource metrics, which can differ from
                        // the window's display size.
                        displayMetrics = resources.getDisplayMetrics();
                    }
                }
            }

            return context != null
                    && displayMetrics != null
                    && displayMetrics.heightPixels <= 500;
        }
    }
}
