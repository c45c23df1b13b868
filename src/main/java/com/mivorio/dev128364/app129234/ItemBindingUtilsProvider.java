package com.mivorio.dev128364.app129234;

import android.widget.ImageView;

/** How a screen's list shows an item's date and thumbnail. */
public interface ItemBindingUtilsProvider {

    /** The text shown for an item's stored date ("" for none). */
    String getDateText(String date);

    /** Shows the image at url in view. */
    void loadThumbnail(ImageView view, String url);
}
