package com.mivorio.dev128364.app129234;

import android.Manifest;
import android.content.Context;
import android.content.res.Resources;
import android.os.AsyncTask;

import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

import twitter4j.Paging;
import twitter4j.RateLimitStatus;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.conf.ConfigurationBuilder;

/**
 * Task to load data from the Twitter API.
 *
 */
abstract class TweetLoadTask extends AsyncTask {
    /**
     * Static and loaded once by the first task created; it supplies the message shown for error
     * code 1024.
     */
    private static String missingCredentialsMessage;

    /**
     * Weak reference so a pending task does not keep its callback alive. onCancelled clears it so
     * no callback fires after cancellation.
     */
    private WeakReference<TweetLoadCallback> callbackRef;

    /**
     * Paging for requests.
     */
    protected Paging paging;

    public interface TweetLoadCallback {
        /**
         * Gets the last updated date and time.
         *
         * @return Last updated date and time.
         */
        String getLastUpdate();

        /**
         * Sets the status message.
         *
         * @param message Message describing the status.
         */
        void showStatus(String message);

        /**
         * Displays a message describing retry time.
         *
         * @param retryTime Retry time to show in the message.
         */
        void showRetryTime(Date retryTime);

        /**
         * Called when loading tweets finish.
         *
         * @param tweets Tweets that were loaded
         * @param params Params that were used to generate the tweets
         * @param refresh True if the data should be refreshed
         * @param paging Twitter paging object, may be null
         */
        void onTweetsLoaded(List<Tweet> tweets, HashMap<String, String> params, boolean refresh, Paging paging);

        /**
         * Called when an error occurs during loading.
         *
         * @param message Error message to display
         */
        void showError(String message);
    }

    private ConcurrentHashMap<String, String> sourceParams;
    private HashMap<String, String> params;
    private boolean refreshEnabled;

    private String consumerKey = "";
    private String consumerSecret = "";
    private String accessToken = "";
    private String accessTokenSecret = "";

    /**
     * Constructor for TweetLoadTask.
     *
     * @param params Generic parameters for the task
     * @param callback Callback that receives the data loaded in the task
     * @param consumerKey Twitter API key
     * @param consumerSecret Twitter API secret
     * @param accessToken Twitter access key
     * @param accessTokenSecret Twitter access key secret
     * @param paging Twitter paging object
     * @param refreshEnabled Should the task refresh existing data?
     */
    public TweetLoadTask(ConcurrentHashMap<String, String> params,
                         TweetLoadCallback callback,
                         String consumerKey, String consumerSecret,
                         String accessToken, String accessTokenSecret,
                         Paging paging,
                         boolean refreshEnabled) {
        // Snapshot copy, so the params handed to onTweetsLoaded do not change if the shared map
        // changes later.
        this.params = new HashMap<>(params);
        this.paging = paging;
        this.refreshEnabled = refreshEnabled;
        this.sourceParams = params;
        this.callbackRef = new WeakReference<>(callback);

        this.consumerKey = consumerKey;
        this.consumerSecret = consumerSecret;

        this.accessToken = accessToken;
        this.accessTokenSecret = accessTokenSecret;

        if (missingCredentialsMessage == null) {
            missingCredentialsMessage =
                    MivorioApplication.getAppResources().getString(R.string.twitter_missing_oath_credentials);
        }
    }

    private static String formatFutureTime(int seconds) {
        String date = null;

        // Returns the current time plus the given seconds, formatted as "yyyy-MM-dd HH:mm:ss Z".
        // formatFutureTime(60) gives one minute from now.
        Calendar calendar = Calendar.getInstance();
        if (calendar != null) {
            calendar.setTime(new Date());
            calendar.add(Calendar.SECOND, seconds);
            Date future = calendar.getTime();
            if (future != null) {
                SimpleDateFormat format = createDateFormat();
                if (format != null) {
                    date = format.format(future);
                }
            }
        }

        return date;
    }

    /**
     * Parsing uses this same pattern, so any stored last-update string must be written in this
     * format or it will not parse.
     */
    private static SimpleDateFormat createDateFormat() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss Z", Locale.getDefault());
    }

    private static Date parseDate(String dateStr) {
        Date date = null;

        // Returns null for null, empty or unparseable input; callers then skip the retry-time
        // check.
        if (dateStr != null && !dateStr.equals("")) {
            SimpleDateFormat format = createDateFormat();
            if (format != null) {
                try {
                    date = format.parse(dateStr);
                } catch (ParseException e) {
                    //Unable to parse last updated date. Display feed unconditionally.
                }
            }
        }

        return date;
    }

    private List<Tweet> fetchTweets(String... params) {
        List<Tweet> tweets = null;

        // Generate the configuration for the Twitter API
        ConfigurationBuilder builder = new ConfigurationBuilder();

        // Application-only auth uses only the consumer key and secret. The access token fields are
        // stored but not used in this configuration.
        builder.setIncludeEntitiesEnabled(true)
                .setApplicationOnlyAuthEnabled(true)
                .setOAuthConsumerKey(consumerKey)
                .setOAuthConsumerSecret(consumerSecret);

        //Use application-only authentication
        Twitter twitter = new TwitterFactory(builder.build()).getInstance();
        try {
            twitter.getOAuth2Token();
        } catch (TwitterException e) {
            // A token failure is repackaged with code 1024, which onProgressUpdate maps to the
            // missing-credentials message.
            TwitterException tEx = new TwitterException(
                    e.getMessage(),
                    e,
                    1024);
            publishError(tEx);
            return null;
        }

        try {
            // loadTweets returns null for "no data". An IllegalStateException is reported as an
            // error and also yields null.
            tweets = loadTweets(twitter, params);
        } catch (IllegalStateException e) {
            // Something went wrong, oh well
            TwitterException twitterError = new TwitterException(e);
            publishError(twitterError);
        }

        return tweets;
    }

    /**
     * Loads the tweets that represent the data to be displayed in the AsyncTask.
     *
     * @param twitter API provider to use for loading the data.
     * @param params Generic parameters that have been passed to the AsyncTask.
     * @return List of Tweets to display. Returns null if no data.
     */
    public abstract List<Tweet> loadTweets(Twitter twitter, String... params);

    protected final void publishError(TwitterException twitterEx) {
        // Errors go through publishProgress so that the callback runs on the UI thread.
        publishProgress(new TwitterException[]{twitterEx});
    }

    @Override
    protected Object doInBackground(Object[] params) {
        // The task must be executed with String arguments; any other array type fails this cast.
        String[] strings = (String[])params;
        return fetchTweets(strings);
    }

    @Override
    protected void onCancelled(Object data) {
        this.callbackRef = null;
    }

    @Override
    protected void onPostExecute(Object data) {
        List<Tweet> list = (List<Tweet>)data;

        if (callbackRef != null) {
            TweetLoadCallback callback = callbackRef.get();
            if (callback != null) {
                callback.onTweetsLoaded(list, params, refreshEnabled, paging);
            }
        }
    }

    @Override
    protected void onPreExecute() {
        String lastUpdate = "";

        if (callbackRef != null) {
            TweetLoadCallback callback = callbackRef.get();
            if (callback != null) {
                lastUpdate = callback.getLastUpdate();
            }
        }

        // An empty last update, or one that fails to parse, lets the load proceed with no status
        // change.
        if (!lastUpdate.equals("")) {
            Date lastUpdateDate = parseDate(lastUpdate);
            // The current time goes through format-then-parse so both dates carry the same seconds
            // precision.
            Date dateNow = parseDate(formatFutureTime(0));

            if (lastUpdateDate != null && dateNow != null) {
                // A stored time still in the future means the retry window has not passed, so the
                // task cancels itself before doInBackground.
                boolean notReady = (dateNow.compareTo(lastUpdateDate) < 0);
                if (notReady) {
                    if (callbackRef != null) {
                        TweetLoadCallback callback = callbackRef.get();
                        if (callback != null) {
                            callback.showRetryTime(lastUpdateDate);
                        }
                    }

                    this.cancel(true);
                } else {
                    if (callbackRef != null) {
                        TweetLoadCallback callback = callbackRef.get();
                        if (callback != null) {
                            callback.showStatus("");
                        }
                    }
                }
            }

        }
    }

    @Override
    protected void onProgressUpdate(Object[] values) {
        TwitterException[] exceptions = (TwitterException[])values;

        // Only the first exception in each progress update is examined.
        if (exceptions != null && exceptions[0] != null) {
            TwitterException twitterError = exceptions[0];
            int retryAfter = 0;

            if (twitterError != null) {
                if (twitterError.exceededRateLimitation()) {
                    // For a 420 status the delay comes from getRetryAfter(); for a 400 or 429
                    // status it comes from the rate-limit reset seconds. Any other code leaves
                    // retryAfter at 0, and no status is shown.
                    if (twitterError.getStatusCode() == 420) {
                        retryAfter = twitterError.getRetryAfter();
                    } else if (twitterError.getStatusCode() == 400
                            || twitterError.getStatusCode() == 429) {
                        RateLimitStatus rateLimitStatus = twitterError.getRateLimitStatus();

                        if (rateLimitStatus != null) {
                            retryAfter = rateLimitStatus.getSecondsUntilReset();
                        }
                    }

                    if (retryAfter != 0) {
                        String laterDate = formatFutureTime(retryAfter);

                        if (laterDate != null) {
                            if (callbackRef != null) {
                                TweetLoadCallback callback = callbackRef.get();
                                if (callback != null) {
                                    callback.showStatus(laterDate);
                                }
                            }
                        }
                    }
                } else {
                    // Unlike the other callback lookups, this one assumes callbackRef is not null.
                    TweetLoadCallback callback = callbackRef.get();
                    if (callback != null) {
                        // Message priority, from lowest to highest: the API error message, the
                        // exception message, the credentials message for code 1024, the
                        // network-issue string, then no-data-connection. The last applies only
                        // when the network-state permission is held and no network is available.
                        String errorMessage = "";

                        errorMessage = twitterError.getErrorMessage();
                        if (errorMessage == null) {
                            errorMessage = twitterError.getMessage();
                        }

                        if (twitterError.getStatusCode() == 1024) {
                            errorMessage = missingCredentialsMessage;
                        }

                        if (twitterError.isCausedByNetworkIssue()) {
                            Resources res = MivorioApplication.getAppResources();
                            errorMessage =
                                    res.getString(R.string.network_connection_error);
                        }

                        Context context = MivorioApplication.getAppContext();
                        if (NetworkUtils.hasPermission(context, Manifest.permission.ACCESS_NETWORK_STATE)) {
                            boolean isOnline = NetworkUtils.isNetworkAvailable(context);
                            if (!isOnline) {
                                Resources res = MivorioApplication.getAppResources();
                                errorMessage = res.getString(R.string.no_data_connection);
                            }
                        }

                        callback.showError(errorMessage);
                    }
                }
            }
        }
    }
}
