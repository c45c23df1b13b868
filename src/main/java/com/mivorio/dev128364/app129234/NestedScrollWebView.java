package com.mivorio.dev128364.app129234;

import android.content.Context;
import android.util.AttributeSet;
import android.webkit.WebView;

/** The web view under ExtendedWebView. */
public class NestedScrollWebView extends WebView {

    public NestedScrollWebView(Context context) {
        super(context);
    }

    public NestedScrollWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
