/*
 * Turns an item's stored date into text relative to now, and loads thumbnails into views through
 * Glide with a centre crop.
 */
package com.mivorio.dev128364.app129234;

import android.widget.ImageView;

import com.bumptech.glide.Glide;

import java.util.Date;

/** Dates relative to now, thumbnails through Glide. */
public class ItemBindingUtils implements ItemBindingUtilsProvider {

    @Override
    public String getDateText(String date) {
        Date parsed = DateParser.parse(date);
        // A null or unparsable date gives "", so the row shows no date.
        return parsed == null ? "" : DateParser.formatRelative(parsed, new Date());
    }

    @Override
    public void loadThumbnail(ImageView view, String url) {
        Glide.with(view.getContext()).load(url).centerCrop().into(view);
    }
}
