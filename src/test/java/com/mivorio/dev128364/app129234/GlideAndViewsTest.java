package com.mivorio.dev128364.app129234;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.webkit.WebView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Robolectric checks of view and image-loading setup: the decode format Glide is built with, the
 * banner's kept proportions, and the web screen's nested scrolling together with the pager's
 * scroll test.
 */
@RunWith(RobolectricTestRunner.class)
public class GlideAndViewsTest {

    @Test
    public void glideDecodesAsArgb8888ThroughTheManifestModule() throws Exception {
        Glide glide = Glide.get(RuntimeEnvironment.getApplication());
        // decodeFormat is a private Glide field read by reflection, so if the field is renamed
        // this fails with NoSuchFieldException rather than with an assertion.
        Field format = Glide.class.getDeclaredField("decodeFormat");
        format.setAccessible(true);
        assertEquals(DecodeFormat.PREFER_ARGB_8888, format.get(glide));
    }

    @Test
    public void aboutBannerKeepsItsPictureRatio() {
        MivorioAboutActivity about = Robolectric.buildActivity(MivorioAboutActivity.class).setup().visible().get();
        View banner = about.findViewById(R.id.mivorio_banner);
        assertTrue(banner instanceof AspectRatioImageView);
        // A width above zero shows the banner was laid out. The height check then allows a delta
        // of 1 for rounding, so a banner 480 wide must be 119 to 121 high.
        assertTrue(banner.getWidth() > 0);
        // the placeholder banner is 320x80
        assertEquals(banner.getWidth() / 4, banner.getHeight(), 1);
    }

    @Test
    public void webScreensUseTheNestedScrollingWebViewAndThePagerLetsItScrollFirst() {
        Website123102 site = Robolectric.buildActivity(Website123102.class).setup().visible().get();
        WebView view = site.findViewById(R.id.webView1);
        assertTrue(view instanceof ExtendedWebView);
        assertTrue(view.isNestedScrollingEnabled());

        // The pager is built directly rather than found in a layout. The page fakes its scroll
        // metrics: range 1200, extent 1000 and offset 0 leave 200 pixels to scroll right and none
        // to scroll left.
        WebViewPager pager = new WebViewPager(site, null);
        ExtendedWebView page = new ExtendedWebView(site) {
            @Override
            protected int computeHorizontalScrollRange() {
                return 1200;
            }

            @Override
            protected int computeHorizontalScrollExtent() {
                return 1000;
            }

            @Override
            protected int computeHorizontalScrollOffset() {
                return 0;
            }
        };
        // at its left edge the page can still scroll right (a swipe to the left, dx < 0), not left
        assertTrue(pager.canScroll(page, false, -10, 0, 0));
        // A positive dx asks whether the page can scroll left from offset 0; it can't, so the
        // pager may take that swipe.
        assertFalse(pager.canScroll(page, false, 10, 0, 0));
    }
}
