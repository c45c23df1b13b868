package com.mivorio.dev128364.app129234;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.util.TypedValue;

public final class ThemeUtils {
    private ThemeUtils() {
    }

    /** The colour a theme attribute (e.g. R.attr.colorPrimaryDark) holds in the context's theme. */
    public static int getThemeColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(attr, value, true);
        return value.resourceId != 0 ? ContextCompat.getColor(context, value.resourceId) : value.data;
    }
}
