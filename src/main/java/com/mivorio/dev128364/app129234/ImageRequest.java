package com.mivorio.dev128364.app129234;

import android.graphics.drawable.Drawable;
import android.widget.ImageView;

/**
 * An image wanted for a view. The image is set only if the view still waits for this URL (its tag),
 * so a recycled row never shows another row's image.
 */
public final class ImageRequest {
    final ImageView view;
    private final String url;

    public ImageRequest(ImageView view, String url) {
        this.view = view;
        this.url = url;
    }

    void onImageLoaded(Drawable drawable) {
        // The caller must set the view's tag to this URL before loading. The tag is cleared
        // afterwards, so the view no longer counts as waiting.
        if (url.equals(view.getTag())) {
            view.setImageDrawable(drawable);
            view.setTag(null);
        }
    }
}
