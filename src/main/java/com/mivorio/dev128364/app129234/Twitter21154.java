/*
 * Shows a Twitter user-list timeline in a RecyclerView, fetching pages with UserListLoadTask and
 * merging them in onTweetsLoaded. onCreate reads the screen name and list name from resources,
 * wires the end-of-list scroll listener and swipe-to-refresh, then starts the first load through
 * loadOlder. refreshNewest and loadOlder start a fetch only while isLoading is false and set it;
 * onTweetsLoaded and showRetryTime clear it and hide the spinners. Paging cursors are built from
 * the first and last tweets in the adapter, and user entries returned by each load are merged into
 * userCache, which is handed to the next task.
 */
package com.mivorio.dev128364.app129234;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.view.MenuItemCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

import twitter4j.Paging;

public class Twitter21154 extends MivorioActivity implements TweetLoadTask.TweetLoadCallback {
	/**
	 * Static, so these values are shared by every instance of the activity; onCreate overwrites
	 * them from string resources before the first load.
	 */
	private static String screenName = "";
	private static String listName = "";
	private static String searchString = "";

    private final int startPage = 1;
    /**
     * Credentials passed unchanged to each UserListLoadTask in loadTweets.
     */
    private String consumerKey = "YOUR_CONSUMER_KEY";
    private String consumerSecret = "YOUR_CONSUMER_SECRET";
    private String accessToken = "";
    private String accessTokenSecret = "";

	protected TwitterListAdapter adapter = null;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;

    /**
     * The value -1 means the theme has not been looked up yet; onCreate fills it from AppInfo once
     * per instance.
     */
    int themeId = -1;

	private Toast lastToast = null;

	/**
	 * Created once in the static block and queried by isParentReachable.
	 */
	private static ParentReachability activityFeatures;

    /**
     * Passed into every UserListLoadTask and extended by onTweetsLoaded, which only adds keys it
     * lacks, so entries persist across loads.
     */
    private final ConcurrentHashMap<String, String> userCache = new ConcurrentHashMap<String, String>(20);

	static {
		activityFeatures = new ParentReachability();
	}

    // Share menu item
    private Intent createShareIntent(int position) {
        if (position < 0) return null;
        if (adapter == null) return null;
        if (adapter.getItemCount() == 0) return null;

        Intent intent = new Intent(Intent.ACTION_SEND);
        Tweet tweet = null;

        // An out-of-range position leaves tweet null, so the method falls through to return null.
        try {
            tweet = adapter.getTweet(position);
        } catch (IndexOutOfBoundsException e) {
            // NOP
        }

        if (tweet != null) {
            String tweetMessage = "";

            if (tweet.hasStatus()) {
                tweetMessage = tweet.getText() + " -- " + tweet.getUserName() + " (@" + tweet.getScreenName() + ")";
            }

            // tweetMessage stays empty for a tweet without status, which skips sharing.
            if ((tweetMessage != null) && !tweetMessage.equals("")) {
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, tweetMessage);
                return Intent.createChooser(intent, getString(R.string.share_using));
            }
        }

        return null;
    }

    // Options menu
    private MenuItem refreshMenuItem;
    private SwipeRefreshLayout swipeRefreshLayout;

    /**
     * Both screenName and listName go to the task; results come back through the TweetLoadCallback
     * methods, and addToTop tells onTweetsLoaded whether to prepend newer tweets or append older
     * ones.
     */
    private void loadTweets(Paging paging, boolean addToTop) {
        new UserListLoadTask(
                userCache,
                this,
                consumerKey,
                consumerSecret,
                accessToken,
                accessTokenSecret,
                paging,
                addToTop
        ).execute((Object[]) new String[]{screenName, listName});
    }

    /**
     * Either target may be null: the swipe layout if the layout lacks it, the menu item before
     * onCreateOptionsMenu has run.
     */
    private void showRefreshing() {
        // Swipe refresh
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setRefreshing(true);
        }

        // Options menu
        if (refreshMenuItem != null) {
            MenuItemCompat.expandActionView(refreshMenuItem);
        }
    }

    /**
     * Besides hiding both indicators, it cancels and drops any task held in loadTask.
     */
    private void hideRefreshing() {
        // Swipe refresh
        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setRefreshing(false);
        }

        // Options menu
        if (refreshMenuItem != null) {
            MenuItemCompat.collapseActionView(refreshMenuItem);
        }

        if (loadTask != null) {
            loadTask.cancel(true);
            loadTask = null;
        }
    }

	private boolean loadedOnce = false;

    /**
     * Builds a cursor for tweets older than the last adapter row: maxId is that tweet's id minus
     * one so it is not fetched again, e.g. last id 500 gives maxId 499. Returns null for an empty
     * adapter or a last tweet without status, and that null is passed on to the task.
     */
    private Paging createOlderPaging() {
        Paging olderPaging = null;

        if (adapter != null) {
            int lastPosition = adapter.getItemCount() - 1;

            if (lastPosition >= 0) {
                try {
                    if (lastPosition < adapter.getItemCount()) {
                        Tweet lastTweet = adapter.getTweet(lastPosition);

                        if (lastTweet != null) {
                            if (lastTweet.hasStatus()) {
                                olderPaging = new Paging();
                                olderPaging.setMaxId(lastTweet.getStatusId() - 1);
                            }
                        }
                    }
                } catch (ArrayIndexOutOfBoundsException e) {
                    e.printStackTrace();
                }
            }
        }

        return olderPaging;
    }

    /**
     * Builds a cursor for tweets newer than the first adapter row via sinceId; with an empty
     * adapter or a status-less first tweet it returns a Paging with no bounds set.
     */
    private Paging createNewerPaging() {
        Paging newerPaging = new Paging();

        if (adapter != null) {
            try {
                if (adapter.getItemCount() > 0) {
                    Tweet firstTweet = adapter.getTweet(0);

                    if (firstTweet != null) {
                        if (firstTweet.hasStatus()) {
                            newerPaging.setSinceId(firstTweet.getStatusId());
                        }
                    }
                }
            } catch (ArrayIndexOutOfBoundsException e) {
                e.printStackTrace();
            }
        }

        return newerPaging;
    }

    private boolean resumed = false;
    /**
     * Guards against a second fetch, including ones triggered by the scroll listener, while one is
     * pending.
     */
    boolean isLoading = false;

    /**
     * Entry point for swipe and menu refresh; newer tweets are prepended.
     */
    final void refreshNewest() {
        if (!isLoading) {
            isLoading = true;
            showRefreshing();
            loadTweets(createNewerPaging(), true);
        }
    }

    /**
     * Called for the first load in onCreate and whenever scrolling reaches the last row; older
     * tweets are appended.
     */
    final void loadOlder() {
        if (!isLoading) {
            isLoading = true;
            //We have reached the bottom. This is a good place to load more data.
            showRefreshing();
            loadTweets(createOlderPaging(), false);
        }
    }

    // Twitter Status Persistance
    @Override
    public final String getLastUpdate() {
        // Returns the string stored by showStatus, or an empty string when none is stored.
        SharedPreferences prefs = getSharedPreferences("TWITTER_PREFS", MODE_PRIVATE);

        if (prefs != null) {
            return prefs.getString("RETRY_TIME", "");
        }

        return "";
    }

    @Override
    public final void showStatus(String rateTimeString) {
        // A null string is ignored, so an earlier stored value survives; commit writes
        // synchronously.
        if (rateTimeString != null) {
            SharedPreferences prefs = getSharedPreferences("TWITTER_PREFS", MODE_PRIVATE);

            if (prefs != null) {
                SharedPreferences.Editor prefsEditor = prefs.edit();

                if (prefsEditor != null) {
                    prefsEditor.putString("RETRY_TIME", rateTimeString);
                    prefsEditor.commit();
                }
            }
        }
    }

    @Override
    public final void showRetryTime(Date rateTime) {
        String status = "";

        // Milliseconds until the rate limit lifts; negative once rateTime has passed.
        long retryTimeMS = rateTime.getTime() - System.currentTimeMillis();

        if (retryTimeMS != 0) {
            // Integer division floors, e.g. 90000 ms gives 1 and 30000 ms gives 0, which the next
            // check raises to 1, as it does negative values.
            long retryTimeMinutes = retryTimeMS / (60 * 1000);

            // Never show a retry time of "0" - "1 minute" is good
            if (retryTimeMinutes <= 0) {
                retryTimeMinutes = 1;
            }

            // Show time in minutes
            status = getString(R.string.twitter_rate_limit_exceeded_minutes, retryTimeMinutes);
        } else {
            // Show time in wall clock
            SimpleDateFormat sdf = new SimpleDateFormat("hh:mm:ss aa");
            // Formats rateTime as a 12-hour time with an AM/PM marker in the device time zone.
            sdf.setTimeZone(TimeZone.getDefault());
            String timeStr = sdf.format(rateTime);
            status = getString(R.string.twitter_rate_limit_exceeded_time, timeStr);
        }

        Toast retryToast = Toast.makeText(this, status, Toast.LENGTH_LONG);

        if (retryToast != null) {
            retryToast.show();
        }

        // Ending the pending state lets a later refresh or scroll start a new fetch.
        hideRefreshing();
        isLoading = false;
    }

    private TweetLoadTask loadTask = null;

    /**
     * Newer batches are walked from the end and each tweet inserted at index 0, so list order is
     * kept on top, e.g. [c, b, a] inserts a, b, then c and yields c, b, a above existing rows.
     * Prepending needs a non-null lastItem and skips tweets without status; older batches are
     * appended in order without those checks.
     */
    @Override
    public final void onTweetsLoaded(List<Tweet> tweetList, HashMap<String, String> newUserCache, boolean addToTop, Paging lastItem) {
        if (adapter != null && tweetList != null) {
            if (addToTop) {
                ListIterator<Tweet> iterator = tweetList.listIterator(tweetList.size());

                while(iterator.hasPrevious()) {
                    Tweet tweet = iterator.previous();

                    if  (tweet != null) {
                        if (tweet.hasStatus()) {
                            if (lastItem != null) {
                                // The sinceId tweet is the current top row, so matching it is
                                // skipped to avoid a duplicate.
                                if (tweet.getStatusId() != lastItem.getSinceId()) {
                                    adapter.tweets.add(0, tweet);
                                    adapter.notifyItemInserted(0);
                                }
                            }
                        }
                    }
                }

            } else {
                for (Tweet tweet : tweetList) {
                    adapter.tweets.add(tweet);
                    adapter.notifyItemInserted(adapter.getItemCount() - 1);
                }
            }
        }

        // Only keys missing from userCache are added; existing values win over the new batch.
        if (newUserCache != null) {
            for (Map.Entry<String, String> entry : newUserCache.entrySet()) {
                String user = userCache.get(entry.getKey());

                if (user == null) {
                    userCache.put(entry.getKey(), entry.getValue());
                }
            }
        }

        loadTask = null;

        hideRefreshing();

        isLoading = false;
    }

    @Override
    public final void showError(String errorMessage) {

        Toast theToast = Toast.makeText(this, errorMessage, Toast.LENGTH_LONG);

        if (theToast != null) {
            theToast.show();
        }
    }

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Twitter21154_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Twitter";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	/**
	 * Delegates to the shared helper with the "material" key.
	 */
	@Override
	protected boolean isParentReachable() {
		return activityFeatures.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * The item's group id carries the adapter position of the pressed row. follow_user passes it
	 * to adapter.openItem with the argument 1; share launches a chooser and ignores
	 * ActivityNotFoundException. A negative share position falls through to super as unhandled.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int id = item.getItemId();
        int position = item.getGroupId();

        switch (id) {
            case R.id.follow_user:
                adapter.openItem(this, position, 1);
                return true;

            case R.id.share:
                if (position >= 0) {
                    Intent shareIntent = createShareIntent(position);

                    if (shareIntent != null) {
                        try {
                            startActivity(shareIntent);
                        } catch (ActivityNotFoundException ex) {
                            // NOP
                        }
                    }
                    return true;
                }
                break;
        }

        // Show as unhandled
        return super.onContextItemSelected(item);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Twitter21154_activity_title);

        // May be null if the layout has no such container; each later use checks for that.
        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.swipe_container);

        if (themeId == -1) {
            themeId = AppInfo.getThemeId(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // These resource values must be in place before the first loadOlder below, since every
        // loadTweets call reads them.
        Resources resources = getApplicationContext().getResources();

        if (resources != null) {
            screenName = resources.getString(R.string.Twitter21154_screen_name);
            listName = resources.getString(R.string.Twitter21154_list_name);
            searchString = resources.getString(R.string.Twitter21154_search_string);
        }

        // Starts empty; onTweetsLoaded fills adapter.tweets directly and sends the insert
        // notifications itself.
        adapter = new TwitterListAdapter(this, new ArrayList<Tweet>());
        recyclerView.setAdapter(adapter);

        recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                int visibleItemCount = layoutManager.getChildCount();
                int totalItemCount = layoutManager.getItemCount();
                int pastVisiblesItems = layoutManager.findFirstVisibleItemPosition();

                if (!isLoading) {
                    // True once the last row is on screen, e.g. 5 visible rows from position 15
                    // with 20 items gives 20 >= 20 and loads older tweets.
                    if (visibleItemCount + pastVisiblesItems >= totalItemCount) {
                        loadOlder();
                    }
                }
            }
        });

        if (swipeRefreshLayout != null) {
            swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public final void onRefresh() {
                    refreshNewest();
                }
            });
        }

		// Load page 1 now
        loadOlder();

		// Show ad
		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), ViewUtils.ScrollDirection.NONE, false);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.twitter_list_options_menu, menu);
        refreshMenuItem = menu.findItem(R.id.refresh);

        // The menu item may be created after a load has started, so a pending load expands the
        // refresh action view here.
        if (isLoading) {
            showRefreshing();
        }

        return super.onCreateOptionsMenu(menu);
	}

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        // Reloads the ad into the same container that onCreate used.
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout), ViewUtils.ScrollDirection.NONE, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        if (id == R.id.refresh) {
            refreshNewest();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Hides the spinners and cancels any held task when the activity leaves the foreground.
        hideRefreshing();
    }

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

    @Override
    public void onResume() {
        super.onResume();


    }

	@Override
	public void onSaveInstanceState(Bundle outState) {
        // Always call the super implementation!
        super.onSaveInstanceState(outState);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

    @Override
    protected void setContentView() {
        setContentView(R.layout.twitter_main);
    }
}
