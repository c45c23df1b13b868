/*
 * Shows each cursor row as a video card and opens its video on a tap. onBindViewHolder moves the
 * cursor to the row and fills the title, date and thumbnail through the host activity's binding
 * utilities. The holder's click moves that same cursor to its own position, so both rely on the
 * cursor's current row, and a swap redraws every card.
 */
package com.mivorio.dev128364.app129234;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

/**
 * The video cards of a YouTube screen: thumbnail at the given aspect ratio, title and date. A tap
 * opens the video in the YouTube app, else in the browser.
 */
public class FeedAdapter extends RecyclerView.Adapter<FeedAdapter.VideoViewHolder>
        implements MivorioRecyclerActivity.CursorAdapter {

    private final Activity activity;
    /** Height of a thumbnail over its width, from a ratio written "16:9". */
    private final float thumbnailRatio;
    private Cursor cursor;

    public FeedAdapter(Activity activity, String aspectRatio) {
        this.activity = activity;
        String[] sides = aspectRatio.split(":");
        // aspectRatio must be two numbers around a colon, or the split or the parse throws; "16:9"
        // gives 9 / 16 = 0.5625, so a thumbnail 320 px wide is made 180 px high.
        thumbnailRatio = Float.parseFloat(sides[1]) / Float.parseFloat(sides[0]);
    }

    final class VideoViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
        final ImageView thumbnail;
        final TextView title;
        final TextView date;

        VideoViewHolder(View view) {
            super(view);
            thumbnail = view.findViewById(R.id.thumbnail);
            title = view.findViewById(R.id.title);
            date = view.findViewById(R.id.date);
            view.setOnClickListener(this);
            thumbnail.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                           int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    // Runs on every layout of the thumbnail; the height check below stops a loop,
                    // because once the new height is laid out it matches and nothing more is
                    // requested.
                    int height = Math.round((right - left) * thumbnailRatio);
                    if (v.getLayoutParams().height != height) {
                        v.getLayoutParams().height = height;
                        // Posted rather than called at once, so the new layout is asked for after
                        // the current layout pass ends.
                        v.post(v::requestLayout);
                    }
                }
            });
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition is -1 while the list is changing, and moveToPosition then returns
            // false, so such a tap does nothing.
            if (cursor == null || !cursor.moveToPosition(getAdapterPosition())) {
                return;
            }
            String videoId = cursor.getString(cursor.getColumnIndexOrThrow("guid"));
            String link = cursor.getString(cursor.getColumnIndexOrThrow("link"));
            try {
                // With no app for vnd.youtube links this throws and the browser gets the watch
                // link; a toast shows when no browser opens it either.
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + videoId)));
            } catch (ActivityNotFoundException e) {
                try {
                    BrowserLauncher.openInBrowser(activity, link);
                } catch (ActivityNotFoundException e2) {
                    Toast.makeText(activity, R.string.error_loading_url, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    @Override
    public void swapCursor(Cursor newCursor) {
        cursor = newCursor;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return cursor == null ? 0 : cursor.getCount();
    }

    @Override
    public VideoViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new VideoViewHolder(LayoutInflater.from(activity).inflate(R.layout.youtube_list_row, parent, false));
    }

    @Override
    public void onBindViewHolder(VideoViewHolder holder, int position) {
        // Called only for positions below getItemCount, which is 0 without a cursor, so the cursor
        // isn't null here.
        cursor.moveToPosition(position);
        // The activity given to the constructor must be a MivorioRecyclerActivity, or this cast
        // throws.
        ItemBindingUtilsProvider utils = ((MivorioRecyclerActivity) activity).getItemBindingUtils();
        holder.title.setText(cursor.getString(cursor.getColumnIndexOrThrow("title")));
        holder.date.setText(utils.getDateText(cursor.getString(cursor.getColumnIndexOrThrow("pubdate"))));
        utils.loadThumbnail(holder.thumbnail, cursor.getString(cursor.getColumnIndexOrThrow("thumb")));
    }
}
