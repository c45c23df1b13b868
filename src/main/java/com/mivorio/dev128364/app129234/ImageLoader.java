package com.mivorio.dev128364.app129234;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads images (the tweet avatars) by URL and keeps them in a memory cache. A cached image is
 * returned at once; otherwise it is downloaded in the background and handed to the request.
 */
public final class ImageLoader {
    private static ImageLoader instance;

    /**
     * LruCache counts entries by default, so at most 64 drawables stay cached.
     */
    private final LruCache<String, Drawable> cache = new LruCache<String, Drawable>(64);
    /**
     * At most two downloads run at a time; further requests wait in the queue.
     */
    private final ExecutorService executor = Executors.newFixedThreadPool(2);
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    private ImageLoader() {
    }

    public static synchronized ImageLoader getInstance() {
        if (instance == null) {
            instance = new ImageLoader();
        }
        return instance;
    }

    /**
     * Returns the cached drawable for url, or null after starting its download; the request then
     * receives it on the main thread. The placeholder, if any, is shown meanwhile.
     */
    public Drawable loadDrawable(final String url, Bitmap placeholder, final ImageRequest request) {
        Drawable cached = cache.get(url);
        // An empty URL returns null with no placeholder and no download.
        if (cached != null || url.equals("")) {
            return cached;
        }
        if (placeholder != null) {
            request.view.setImageBitmap(placeholder);
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                final Drawable drawable = download(request, url);
                // After a failed download the request is never called and the placeholder stays.
                if (drawable != null) {
                    cache.put(url, drawable);
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Posted to the main looper because the request touches the view.
                            request.onImageLoaded(drawable);
                        }
                    });
                }
            }
        });
        return null;
    }

    private static Drawable download(ImageRequest request, String url) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            try (InputStream in = connection.getInputStream()) {
                Bitmap bitmap = BitmapFactory.decodeStream(in);
                // decodeStream gives null for data it can't decode.
                return bitmap == null ? null : new BitmapDrawable(request.view.getResources(), bitmap);
            } finally {
                connection.disconnect();
            }
        } catch (Exception e) {
            return null;
        }
    }
}
