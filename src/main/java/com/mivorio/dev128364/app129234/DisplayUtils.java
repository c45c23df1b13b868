package com.mivorio.dev128364.app129234;

import android.content.Context;

/** Sizes on the screen. */
public final class DisplayUtils {
    private DisplayUtils() {
    }

    /** dp in pixels of this screen. */
    public static int dpToPx(Context context, float dp) {
        // Rounded to the nearest pixel, e.g. 10 dp at density 1.5 gives 15 px.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
