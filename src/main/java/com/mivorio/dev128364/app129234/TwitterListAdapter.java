/*
 * Shows a list of Tweet objects as RecyclerView rows and turns a row tap into an opened link.
 * onCreateViewHolder inflates the row layout, and each TweetViewHolder looks up its child views
 * using the resource ids the adapter stored in its constructor. onBindViewHolder fills those
 * views: the avatar through ImageLoader, the name and screen-name pair, the text with
 * accent-coloured spans over mentions, hashtags and URLs, and a relative date. A click calls
 * openItem, which tries a chain of launchers and falls back to a toast, and a long press builds a
 * context menu whose header and follow label come from the same Tweet.
 */
package com.mivorio.dev128364.app129234;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Date;

import twitter4j.HashtagEntity;
import twitter4j.URLEntity;
import twitter4j.UserMentionEntity;

/**
 * Implementation of a RecyclerView Adapter to display the Twitter data.
 */
public final class TwitterListAdapter extends RecyclerView.Adapter {
    /**
     * Assigned by reference in the constructor, so changes the caller makes to this list are what
     * getItemCount and binding see; a null list would make getItemCount throw
     * NullPointerException.
     */
    ArrayList<Tweet> tweets;

    /**
     * Read once from the theme's colorAccent attribute in the constructor and reused for every
     * highlight span, so a theme change needs a new adapter.
     */
    private int accentColor;

    private Context context;

    private final LayoutInflater inflater;

    /**
     * Filled in the constructor and read by TweetViewHolder through the enclosing instance, which
     * is why the holder is an inner class rather than a static one.
     */
    private int rowLayoutId;
    private int nameViewId;
    private int screenNameViewId;
    private int descriptionViewId;
    private int dateViewId;
    private int thumbnailViewId;

    private Bitmap placeholderBitmap = null;
    private boolean imageEnabled = false;
    private ImageLoader imageLoader = ImageLoader.getInstance();

    /**
     * Constructor for TwitterListAdapter
     * @param context Application Context
     * @param tweets The formatted Tweet data
     */
    public TwitterListAdapter(Context context, ArrayList<Tweet> tweets) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);

        this.rowLayoutId = R.layout.twitter_list_row;
        this.descriptionViewId = R.id.twitter_description;
        this.dateViewId = R.id.twitter_date;
        this.thumbnailViewId = R.id.thumbnail;
        this.nameViewId = R.id.twitter_name;
        this.screenNameViewId = R.id.twitter_screenname;

        this.tweets = tweets;

        this.accentColor = ThemeUtils.getThemeColor(context, R.attr.colorAccent);
    }

    /**
     * Returns the Tweet at the specified position.
     *
     * @param position Position of the item in the collection.
     * @return The Tweet at the specified position.
     */
    public Tweet getTweet(int position) {
        return tweets.get(position);
    }

    /**
     * which is 1 for the user URL; 0 and any other value give the Tweet URL. A null tweet gives
     * null, and a Tweet without a status gives "", so callers must check for both.
     */
    private static String selectUrl(Tweet tweet, int which, boolean appLinking) {
        String url = null;

        if (tweet != null) {
            switch (which) {
                case 0:
                default:
                    url = tweet.getTweetUrl(appLinking);
                    break;

                case 1:
                    url = tweet.getUserUrl(appLinking);
                    break;
            }
        }

        return url;
    }

    /**
     * Opens the item at the specified position in the adapter. Which part of the item (for example,
     * the Tweet vs the user's screen name) is specified using the 'which' query param.
     *
     * @param context Application Context.
     * @param position Position of the item to open.
     * @param which Which part of the item to open.
     */
    public void openItem(Context context, int position, int which) {
        // getAdapterPosition returns RecyclerView.NO_POSITION (-1) while a row is being removed,
        // so a click at that moment ends here.
        if (position < 0) {
            return;
        }

        int itemCount = getItemCount();
        if (itemCount == 0) {
            return;
        }

        // A position at or beyond the list size throws inside getTweet; the catch leaves tweet
        // null, so nothing is opened and no error is shown.
        Tweet tweet = null;
        try {
            tweet = getTweet(position);
        } catch (IndexOutOfBoundsException indexEx) {
            // do nothing
        }

        if (tweet != null) {
            String url = selectUrl(tweet, which, true);
            if (url != null && !url.equals("")) {
                boolean started = false;
                Intent intent;

                // started is always false here; each later if (!started) block runs only when
                // every earlier launch threw ActivityNotFoundException, so the first launcher that
                // succeeds ends the chain.
                if (!started) {
                    //Try loading via Twitter package.
                    try {
                        intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(url));
                        intent.addCategory(Intent.CATEGORY_BROWSABLE);
                        // Limits the intent to the Twitter client package; when it is not
                        // installed startActivity throws ActivityNotFoundException and control
                        // falls to the web URL.
                        intent.setPackage("com.twitter.android");
                        context.startActivity(intent);
                        started = true;

                        Analytics.trackEvent("Twitter", "Item Clicked", "Twitter Client");
                    } catch (ActivityNotFoundException twitterEx) {
                        //do nothing
                    }
                }

                if (!started) {
                    //Try loading as regular HTTP link via BrowserLauncher.
                    String screenName = selectUrl(tweet, which, false);
                    try {
                        BrowserLauncher.openUrl(context, screenName);
                        started = true;
                    } catch (ActivityNotFoundException httpEx) {
                        //do nothing
                    }
                }

                if (!started) {
                    //Try loading as regular HTTP link using a different method.
                    String screenName = selectUrl(tweet, which, false);
                    try {
                        BrowserLauncher.openInBrowser(context, screenName);
                        started = true;

                        Analytics.trackEvent("Twitter", "Item Clicked", "Browser");
                    } catch (ActivityNotFoundException httpEx) {
                        //do nothing
                    }
                }

                // Reached only when all three launch attempts threw.
                if (!started) {
                    //Couldn't load link, display error message.
                    Toast.makeText(context, R.string.error_loading_twitter_url, Toast.LENGTH_SHORT).show();
                }
            }
        }
    }

    @Override
    public int getItemCount() {
        return tweets.size();
    }

    @Override
    public long getItemId(int position) {
        // Tweets without a status map to RecyclerView.NO_ID; others use their status ID.
        Tweet tweet = tweets.get(position);
        if (tweet != null && tweet.hasStatus()) {
            return tweet.getStatusId();
        } else {
            return RecyclerView.NO_ID;
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflates with the parent's context and attachToRoot false, because RecyclerView attaches
        // the returned view itself.
        final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(rowLayoutId, parent, false);

        return new TweetViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        final TweetViewHolder viewHolder = (TweetViewHolder)holder;

        if (viewHolder != null) {
            Tweet tweet = tweets.get(position);

            // Views are filled only for a non-null Tweet that has a status.
            if (viewHolder != null && tweet != null && tweet.hasStatus()) {
                if (viewHolder.avatarView != null) {
                    String imageUrl = tweet.profileImageUrl;
                    // A missing URL becomes "" so ImageRequest, the view tag and loadDrawable all
                    // get a non-null string.
                    if (imageUrl == null) {
                        imageUrl = "";
                    }

                    final ImageRequest request = new ImageRequest(viewHolder.avatarView, imageUrl);
                    // The tag holds the URL while no drawable is set; when loadDrawable returns a
                    // drawable at once it is applied here and the tag is cleared.
                    viewHolder.avatarView.setTag(imageUrl);

                    final Drawable d = imageLoader.loadDrawable(imageUrl, null, request);
                    if (d != null) {
                        viewHolder.avatarView.setImageDrawable(d);
                        viewHolder.avatarView.setTag(null);
                    }
                }

                // With user name "Example" and screen name "example", the rows read "Example" and
                // "@example"; with an empty user name the name row reads "@example" and the
                // screen-name row is emptied, so the handle is not shown twice.
                String screenName = "";
                String userName = tweet.getUserName();
                String screenNameText = tweet.getScreenName();
                if (!screenNameText.equals("")) {
                    screenNameText = "@" + screenNameText;
                }

                if (userName.equals("")) {
                    screenName = screenNameText;
                    screenNameText = "";
                } else {
                    screenName = userName;
                }

                if (viewHolder.nameView != null) {
                    viewHolder.nameView.setText(screenName);
                }

                if (viewHolder.screenNameView != null) {
                    viewHolder.screenNameView.setText(screenNameText);
                }

                if (viewHolder.textView != null) {
                    // Length is taken from the plain text and passed to highlightEntity to shift
                    // entities whose end falls past the text.
                    int length = tweet.getText().length();
                    viewHolder.textView.setText(tweet.getText(), TextView.BufferType.SPANNABLE);

                    UserMentionEntity[] userMentions = null;
                    if (tweet.status != null) {
                        userMentions = tweet.status.getUserMentionEntities();
                    }
                    if (userMentions != null) {
                        // BufferType.SPANNABLE makes getText return a Spannable, so this cast
                        // holds and spans are added in place without calling setText again.
                        Spannable text = (Spannable) viewHolder.textView.getText();

                        for (UserMentionEntity user : userMentions) {
                            highlightEntity(text, user.getStart(), user.getEnd(), length);
                        }
                    }

                    HashtagEntity[] hashtags = null;
                    if (tweet.status != null) {
                        hashtags = tweet.status.getHashtagEntities();
                    }
                    if (hashtags != null) {
                        Spannable text = (Spannable) viewHolder.textView.getText();

                        for (HashtagEntity hashtag : hashtags) {
                            highlightEntity(text, hashtag.getStart(), hashtag.getEnd(), length);
                        }
                    }

                    URLEntity[] urls = null;
                    if (tweet.status != null) {
                        urls = tweet.status.getURLEntities();
                    }
                    if (urls != null) {
                        Spannable text = (Spannable) viewHolder.textView.getText();

                        for (URLEntity url : urls) {
                            highlightEntity(text, url.getStart(), url.getEnd(), length);
                        }
                    }
                }

                //Convert timestamp to Date object
                if (viewHolder.dateView != null) {
                    Date date = null;
                    if (tweet.status != null) {
                        date = tweet.status.getCreatedAt();
                    }
                    // A missing creation date clears the field; otherwise the text is relative to
                    // this moment, so it is only as current as the last bind.
                    Date dateNow = new Date();
                    if (date != null) {
                        //Format timestamp for display.
                        viewHolder.dateView.setText(DateParser.formatRelative(date, dateNow));
                    } else {
                        viewHolder.dateView.setText("");
                    }
                }
            }
        }
    }

    /**
     * Skips entities with negative offsets. When end exceeds length both ends shift left by the
     * overflow: with length 100 and an entity at 95 to 103, offset is 3 and the span covers 92 to
     * 100. A shift that still leaves invalid bounds throws and is caught, leaving that entity
     * unhighlighted.
     */
    private void highlightEntity(Spannable text, int start, int end, int length) {
        if (text != null && start >= 0 && end >= 0) {
            int offset = 0;

            if (end > length) {
                offset = end - length;
            }

            try {
                text.setSpan(new ForegroundColorSpan(accentColor),
                        start - offset, end - offset, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            } catch (IndexOutOfBoundsException ex) {
                //Entity offsets do not match the text, proceed with display anyway.
            }
        }
    }

    /**
     * View Holder for the RecyclerView that displays the Tweet data.
     *
     */
    public final class TweetViewHolder extends RecyclerView.ViewHolder implements
            View.OnClickListener,
            View.OnCreateContextMenuListener {
        TextView nameView = null;
        TextView screenNameView = null;
        TextView textView = null;
        TextView dateView = null;
        ImageView avatarView = null;

        int itemIndex = 0;

        /**
         * Constructor for TweetViewHolder.
         * @param itemView Associated View.
         */
        public TweetViewHolder(View itemView) {
            // Registers this holder for clicks and context menus on the whole row. A child view
            // missing from the layout becomes null, which onBindViewHolder checks before use.
            super(itemView);

            itemView.setOnClickListener(this);
            itemView.setOnCreateContextMenuListener(this);

            this.nameView = (TextView) itemView.findViewById(nameViewId);
            this.screenNameView = (TextView) itemView.findViewById(screenNameViewId);
            this.textView = (TextView)itemView.findViewById(descriptionViewId);
            this.dateView = (TextView)itemView.findViewById(dateViewId);
            this.avatarView = (ImageView) itemView.findViewById(thumbnailViewId);
        }

        @Override
        public void onClick(View v) {
            Context context = v.getContext();
            // Position may be -1 during removal; openItem returns early then. which 0 opens the
            // Tweet itself.
            int position = getAdapterPosition();

            openItem(context, position, 0);
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            // The menu group id is set to the row position i, so whoever handles the selected item
            // can tell which Tweet it belongs to.
            int i = getAdapterPosition();

            if (menu != null && i >= 0) {
                Tweet tweet = getTweet(i);

                if (tweet != null) {
                    String header = tweet.getUserName();
                    String screenName = tweet.getScreenName();
                    // The header falls back from user name to screen name to the literal
                    // "Twitter".
                    boolean hasUserName = header != null && !header.equals("");

                    if (!hasUserName) {
                        //Use screen name as menu header if user name is not available.
                        header = screenName;
                        hasUserName = header != null && !header.equals("");
                    }

                    if (!hasUserName) {
                        //Use default menu header if user name and screen name are not available.
                        header = "Twitter";
                    }

                    // With a screen name the follow item reads with "@name" formatted in; without
                    // one it uses the generic follow label. Both branches set the same header and
                    // share item.
                    boolean hasScreenName = screenName != null && !screenName.equals("");
                    if (hasScreenName) {
                        menu.setHeaderTitle(header);
                        menu.add(i, R.id.share, 0, R.string.twitter_menu_share);
                        Context context = v.getContext();
                        String prefText = context.getString(
                                R.string.twitter_menu_follow_username, ("@" + screenName));
                        menu.add(i, R.id.follow_user, 0, prefText);
                    } else {
                        menu.setHeaderTitle(header);
                        menu.add(i, R.id.share, 0, R.string.twitter_menu_share);
                        menu.add(i, R.id.follow_user, 0, R.string.twitter_menu_follow_user);
                    }
                }
            }
        }
    }
}
