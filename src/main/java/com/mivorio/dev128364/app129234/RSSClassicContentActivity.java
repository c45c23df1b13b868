/*
 * Supplies the concrete pager for RSS item detail: each row of the channel's item cursor becomes
 * an RSSContentFragment built from its title, link, best available text and a relative publication
 * date. The base activity loads the cursor and hands it to the adapter created here. The options
 * menu is chosen from the link of the page currently shown.
 */
package com.mivorio.dev128364.app129234;

import android.content.Context;
import android.database.Cursor;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;

import java.util.Date;

public class RSSClassicContentActivity extends RSSContentActivity {

    public final class ClassicPagerAdapter extends CursorPagerAdapter {

        public ClassicPagerAdapter(Context context, FragmentManager fragmentManager) {
            super(context, fragmentManager);
        }

        @Override
        public final Fragment getFragment(Cursor cursor) {
            String title = cursor.getString(cursor.getColumnIndexOrThrow("title"));
            String link = cursor.getString(cursor.getColumnIndexOrThrow("link"));
            String text = getContentText(cursor);

            String dateString = "";
            // An empty or unparsable pubdate leaves dateString empty, so the fragment gets no date
            // instead of an error.
            String pubDate = cursor.getString(cursor.getColumnIndexOrThrow("pubdate"));
            if (pubDate != null && !pubDate.equals("")) {
                // Show the publication date relative to now.
                Date date = DateParser.parse(pubDate);
                Date now = new Date();
                if (date != null) {
                    dateString = DateParser.formatRelative(date, now);
                }
                else
                    dateString = "";
            }

            // openLinkInApp comes from the OPEN_LINK_IN_APP launch extra, which the base onCreate
            // reads before this adapter is asked for fragments.
            return RSSContentFragment.newInstance(title, link, text, dateString, openLinkInApp);
        }
    }

    /**
     * This should return a valid cursor adapter that can be bound to the pager.
     */
    @Override
    protected final CursorPagerAdapter createPagerAdapter() {
        return new ClassicPagerAdapter(this, getSupportFragmentManager());
    }

    @Override
    protected final ViewPager getPager() {
        // The cast means the layout's pager view must be a WebViewPager, or a ClassCastException
        // is thrown here.
        return (WebViewPager) findViewById(R.id.pager);
    }

    @Override
    protected final int getMenuResource() {
        // The refresh menu variant needs both in-app link mode and a non-empty link at the pager's
        // current page. A missing cursor, pager or row leaves link empty, so the no-refresh menu
        // is picked.
        String link = "";
        Cursor cursor = pagerAdapter.getCursor();
        if(cursor != null) {
            if(pager != null) {
                int position = pager.getCurrentItem();
                if(cursor.moveToPosition(position)) {
                    link = cursor.getString(cursor.getColumnIndexOrThrow("link"));
                }
            }
        }
        if(openLinkInApp && link != null && !link.equals("")) {
            return R.menu.rss_content_options_menu;
        }
        else {
            return R.menu.rss_content_options_menu_no_refresh;
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.rss_details_main);
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    };

    @Override
    protected boolean isParentReachable() {
        return true;
    };

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "RSS Content";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return new String[0];
    }

}
