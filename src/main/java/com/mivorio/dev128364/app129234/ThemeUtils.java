package com.mivorio.dev128364.app129234;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.support.v7.view.ContextThemeWrapper;
import android.util.TypedValue;

public final class ThemeUtils {
    private ThemeUtils() {
    }

    /** The colour a theme attribute (e.g. R.attr.colorPrimaryDark) holds in the context's theme. */
    public static int getThemeColor(Context context, int attr) {
        TypedValue value = new TypedValue();
        context.getTheme().resolveAttribute(attr, value, true);
        // resourceId is set when the attribute points at a colour resource. Otherwise data holds
        // the colour itself.
        return value.resourceId != 0 ? ContextCompat.getColor(context, value.resourceId) : value.data;
    }

    /** The resource id a theme attribute points at (e.g. a style), 0 when unset. */
    public static int getThemeResId(Context context, int attr) {
        TypedValue value = new TypedValue();
        // Passing false keeps the reference, so data is the resource id rather than what it points
        // at.
        return context.getTheme().resolveAttribute(attr, value, false) ? value.data : 0;
    }

    /** The context with the theme themeResId laid over its own. */
    public static Context getThemedContext(Context context, int themeResId) {
        return new ContextThemeWrapper(context, themeResId);
    }

    /** The primary text colour of a (themed) context. */
    public static int getPrimaryTextColor(Context themedContext) {
        return getThemeColor(themedContext, android.R.attr.textColorPrimary);
    }

    /** The secondary text colour of a (themed) context, or defaultColor when the theme has none. */
    public static int getSecondaryTextColor(Context themedContext, int defaultColor) {
        int color = getThemeColor(themedContext, android.R.attr.textColorSecondary);
        // An unresolved attribute leaves data at 0, so 0 reads as none. A transparent black colour
        // reads the same way.
        return color != 0 ? color : defaultColor;
    }
}
