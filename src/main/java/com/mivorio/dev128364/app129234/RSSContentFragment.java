/*
 * newInstance packs the item into the fragment's arguments, which are kept when the system
 * recreates the fragment. Each onCreateView reads them back and builds a fresh web view: it either
 * loads the link itself, or builds a page from the escaped title and date followed by the item's
 * HTML.
 */
package com.mivorio.dev128364.app129234;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * One item of a feed: its title, date and text in a web view, or the page at its link when links
 * open in the app.
 */
public class RSSContentFragment extends Fragment {

    public static Fragment newInstance(String title, String link, String html, String dateText, boolean openLinkInApp) {
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("link", link);
        args.putString("html", html);
        args.putString("dateText", dateText);
        args.putBoolean("openLinkInApp", openLinkInApp);
        RSSContentFragment fragment = new RSSContentFragment();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Bundle args = getArguments();
        ExtendedWebView webView = new ExtendedWebView(getActivity());
        String link = args.getString("link");
        if (args.getBoolean("openLinkInApp")) {
            webView.loadUrl(link);
        } else {
            // Title and date are escaped as text, while html is inserted as markup.
            String page = "<h2>" + TextUtils.htmlEncode(String.valueOf(args.getString("title"))) + "</h2><p><small>"
                    + TextUtils.htmlEncode(args.getString("dateText")) + "</small></p>" + args.getString("html");
            // The link is the base URL, so relative links and images in the item's HTML resolve
            // against it.
            webView.loadDataWithBaseURL(link, page, "text/html", "utf-8", null);
        }
        return webView;
    }
}
