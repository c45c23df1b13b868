/*
 * Binds a cursor of feed items to RecyclerView cards and keeps each thumbnail's height tied to its
 * width by a fixed ratio. swapCursor() replaces the data and redraws every row. Binding and clicks
 * both move the one shared cursor to the row's position before reading it or passing it on. Date
 * text and thumbnail loading come from the hosting MivorioRecyclerActivity's
 * ItemBindingUtilsProvider.
 */
package com.mivorio.dev128364.app129234;

import android.app.Activity;
import android.database.Cursor;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The cards of a feed's items: thumbnail, title, date and a share button. A tap on a card goes to
 * the ItemClickListener, the share button to the ItemShareListener, each with the cursor moved to
 * the item.
 */
public class ItemListener extends RecyclerView.Adapter<ItemListener.ItemViewHolder>
        implements MivorioRecyclerActivity.CursorAdapter {

    public interface ItemClickListener {
        void onItemClick(Cursor cursor, int position);
    }

    public interface ItemShareListener {
        void onItemShare(Cursor cursor, int position);
    }

    private final Activity activity;
    private final ItemClickListener clickListener;
    private final ItemShareListener shareListener;
    private final boolean showMedia;
    /** Height of a thumbnail over its width, from a ratio written "16:9". */
    private final float thumbnailRatio;
    private Cursor cursor;

    public ItemListener(Activity activity, ItemClickListener clickListener, ItemShareListener shareListener,
                        boolean showMedia, String aspectRatio) {
        this.activity = activity;
        this.clickListener = clickListener;
        this.shareListener = shareListener;
        this.showMedia = showMedia;
        // "16:9" gives 9 / 16 = 0.5625. A string without ':' throws
        // ArrayIndexOutOfBoundsException, and a side that is not a number throws
        // NumberFormatException.
        String[] sides = aspectRatio.split(":");
        thumbnailRatio = Float.parseFloat(sides[1]) / Float.parseFloat(sides[0]);
    }

    final class ItemViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        final ImageView thumbnail;
        final TextView title;
        final TextView date;

        ItemViewHolder(View view) {
            super(view);
            thumbnail = view.findViewById(R.id.thumbnail);
            title = view.findViewById(R.id.title);
            date = view.findViewById(R.id.date);
            view.setOnClickListener(this);
            view.findViewById(R.id.share).setOnClickListener(this);
            thumbnail.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                           int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    // A thumbnail 320 px wide with ratio 0.5625 gets a height of 180 px.
                    int height = Math.round((right - left) * thumbnailRatio);
                    // Resizing only on a change stops the relayout from triggering itself forever.
                    // Posting the request moves it out of the current layout pass.
                    if (v.getLayoutParams().height != height) {
                        v.getLayoutParams().height = height;
                        v.post(v::requestLayout);
                    }
                }
            });
        }

        @Override
        public void onClick(View v) {
            int position = getAdapterPosition();
            // While the adapter is updating, getAdapterPosition() can be -1; moveToPosition then
            // fails and the click is dropped.
            if (cursor == null || !cursor.moveToPosition(position)) {
                return;
            }
            if (v.getId() == R.id.share) {
                shareListener.onItemShare(cursor, position);
            } else {
                clickListener.onItemClick(cursor, position);
            }
        }
    }

    @Override
    public void swapCursor(Cursor newCursor) {
        cursor = newCursor;
        // Every row is rebound, since the new cursor's rows are not matched against the old ones.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return cursor == null ? 0 : cursor.getCount();
    }

    @Override
    public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ItemViewHolder(LayoutInflater.from(activity).inflate(R.layout.rss_list_row, parent, false));
    }

    @Override
    public void onBindViewHolder(ItemViewHolder holder, int position) {
        cursor.moveToPosition(position);
        // The activity must be a MivorioRecyclerActivity, or this cast throws ClassCastException.
        ItemBindingUtilsProvider utils = ((MivorioRecyclerActivity) activity).getItemBindingUtils();
        holder.title.setText(cursor.getString(cursor.getColumnIndexOrThrow("title")));
        holder.date.setText(utils.getDateText(cursor.getString(cursor.getColumnIndexOrThrow("pubdate"))));
        String thumb = cursor.getString(cursor.getColumnIndexOrThrow("thumb"));
        // The thumbnail is hidden when media is off or the item has no thumb, so a recycled card
        // never shows the previous item's image.
        boolean hasThumb = showMedia && thumb != null && !thumb.equals("");
        holder.thumbnail.setVisibility(hasThumb ? View.VISIBLE : View.GONE);
        if (hasThumb) {
            utils.loadThumbnail(holder.thumbnail, thumb);
        }
    }
}
