package com.mivorio.dev128364.app129234;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

public class WebViewPager extends ViewPager {

    public WebViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public final boolean canScroll(View v, boolean checkV, int dx, int x, int y) {

        // For ExtendedWebView children the answer comes only from hasHorizontalScrollRoom, called
        // with dx negated. Other views use the ViewPager behaviour.
        if (v instanceof ExtendedWebView) {
            return ((ExtendedWebView) v).hasHorizontalScrollRoom(-dx);
        }

        return super.canScroll(v, checkV, dx, x, y);
    }
}
