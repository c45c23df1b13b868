/*
 * Fetches one YouTube feed page for each queued intent on the IntentService worker thread and
 * stores the result in the content provider through a FeedLoader. Each request first broadcasts
 * FEED_STARTING and records the channel's refresh date for first-page loads. It then checks
 * connectivity and picks a FeedLoader method from the last path segment of the URL. Any error is
 * shown as a toast, posted to the main thread through the Handler made in onCreate. After a
 * successful load with REMOVE_ITEMS_NOT_IN_FEED set, older items are deleted, and FEED_PROCESSED
 * is broadcast once the static request counter reads zero.
 */
package com.mivorio.dev128364.app129234;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Toast;

public class YouTubeService extends IntentService {
    /**
     * Set from each intent's CHANNEL_ID extra; Bundle.getLong yields 0 when the key is absent, so
     * -1 lasts only until the first intent that has extras.
     */
    private long channelId = -1;
    /**
     * Reset to empty at the start of every request, then replaced by the URL extra, which is null
     * if that key is missing; both broadcasts carry this value.
     */
    private String feedUrl = "";
    
    /**
     * Static count of requests between the increment and the decrement in onHandleIntent; the
     * finished broadcast goes out only when it reads zero.
     */
    private static int runningRequests = 0;
    
    /**
     * Created in onCreate, which runs on the main thread, so posts land on the main looper; while
     * it is null, showToast drops the message.
     */
    private Handler handler = null;

    private void showToast(String message) {
        if (handler != null) {
            // onHandleIntent runs on a worker thread with no looper for Toast, so the toast is
            // queued onto the main thread instead of being shown here.
            handler.post(new ToastRunnable(message, getApplicationContext()));
        }
    }

    /**
     * Keeps only the application context, so a queued toast holds no reference to a service that
     * may be destroyed before the toast runs.
     */
    static final class ToastRunnable implements Runnable {
        private final String message;
        private final Context appContext;

        public ToastRunnable(String msg, Context context) {
            this.message = msg;
            this.appContext = context.getApplicationContext();
        }

        @Override
        public final void run() {
            if (appContext != null) {
                Toast.makeText(appContext, this.message, Toast.LENGTH_SHORT).show();
            }
        }
    }    
    
    public YouTubeService() {
        super("YouTubeService");
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        
        handler = new Handler();        
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        // An intent without extras does nothing: no broadcast, no counter change and no load.
        Bundle extras = intent.getExtras();
        
        feedUrl = "";
        if (extras != null) {
            channelId = extras.getLong("CHANNEL_ID");
            feedUrl = extras.getString("URL");
            
            Intent broadcastIntent = new Intent();
            // Sent before any work, carrying the URL and STARTING true; the matching end broadcast
            // uses FEED_PROCESSED and STARTING false.
            broadcastIntent.setAction("com.mivorio.dev128364.app129234.intent.action.FEED_STARTING");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            broadcastIntent.putExtra("URL", feedUrl);
            broadcastIntent.putExtra("STARTING", true);
            sendBroadcast(broadcastIntent);
            
            runningRequests++;
            
            boolean loadNextPage = extras.getBoolean("NEXT_PAGE", false);
            // Captured once, before the load; the same string is saved as the refresh date and
            // later used as the cutoff for the delete, so both refer to this request.
            String updateDate = DateParser.currentDateString();
            
            // Next-page loads leave the stored date alone. The key is the channel id as text, so
            // channel 42 is stored under "42".
            if (!loadNextPage) {
                String key = String.valueOf(channelId);
                SharedPreferences pref = getSharedPreferences("com.mivorio.dev128364.app129234.YouTubeRefreshDates", Context.MODE_PRIVATE);
                if (pref != null) {
                    SharedPreferences.Editor editor = pref.edit();
                    if (editor != null) {
                        editor.putString(key, updateDate);
                        // commit writes synchronously, which blocks only this worker thread.
                        editor.commit();
                    }
                }
            }
            
            ContentResolver contentResolver = getContentResolver();
            
            String url = feedUrl;
            boolean success = false;
            
            // When this returns true, the device network check below is skipped and the request
            // counts as connected.
            boolean connected = NetworkUtils.isLocalUrl("http://www.youtube.com/");
            if (!connected) {
                connected = false;
		 // The permission result is cached in static NetworkUtils fields, so only the first
		 // request in the process queries it; without the permission, connected stays false and
		 // the no-connection toast is shown.
		 if (!NetworkUtils.permissionChecked) {
		     NetworkUtils.hasNetworkPermission = NetworkUtils.hasPermission(getApplicationContext(), "android.permission.ACCESS_NETWORK_STATE");
		     NetworkUtils.permissionChecked = true;
		 }
		 
		 if (NetworkUtils.hasNetworkPermission) {
		     connected = NetworkUtils.isNetworkAvailable(this);
		 }
            }
            
            String errorMessage = "";
            
            if (connected) {
                FeedLoader feedLoader = new FeedLoader(this);           
                long result = channelId;
                
                long feedResult = result;
                boolean feedLoaded = false;
                
                // A null or empty URL, a null loader client or a null parse result leave
                // feedLoaded false, which ends in the error toast.
                if ((url != null) && !url.equals("")) {
                    if (feedLoader.client != null) {
                        Uri serviceUri = Uri.parse(url);
                        if (serviceUri != null) {
                            final int SERVICE_CHANNELS = 0;
                            final int SERVICE_PLAYLIST_ITEMS = 1;
                            final int SERVICE_SEARCH = 2;
                            
                            int serviceMode = -1;
                            // The last path segment picks the call, and query parameters are not
                            // part of it: a URL ending in /playlistItems?part=snippet gives
                            // "playlistItems" and mode 1, while any other segment keeps -1.
                            String lastPathSegment = (serviceUri != null) ? serviceUri.getLastPathSegment() : "";
                            if (lastPathSegment != null && !lastPathSegment.equals("")) {
                                if (lastPathSegment.equals("channels")) {
                                    serviceMode = SERVICE_CHANNELS;
                                } else if (lastPathSegment.equals("playlistItems")) {
                                    serviceMode = SERVICE_PLAYLIST_ITEMS;
                                } else if (lastPathSegment.equals("search")) {
                                    serviceMode = SERVICE_SEARCH;
                                }
                            }
                            
                            switch (serviceMode) {
                                case SERVICE_CHANNELS:
                                    feedLoaded = feedLoader.loadChannels(serviceUri, feedResult, contentResolver, loadNextPage);
                                    break;
                                case SERVICE_PLAYLIST_ITEMS:
                                    feedLoaded = feedLoader.loadPlaylistItems(serviceUri, feedResult, contentResolver, loadNextPage);
                                    break;
                                case SERVICE_SEARCH:
                                    feedLoaded = feedLoader.loadSearch(serviceUri, feedResult, contentResolver, loadNextPage);
                                    break;
                                // Mode -1 lands here; feedLoaded stays false, so the loader's
                                // error message is shown below.
                                default:
                                    // Unrecognized web service URL
                                    feedLoader.reportError(51);
                                    break;
                            }
                        }
                    }
                }
                
                success = feedLoaded;
                if (feedLoaded) {
                    // Feed read successfully
                } else {
                    // Failed to read Feed
                    errorMessage = feedLoader.errorMessage;
                    // The toast shows whatever text the loader left in errorMessage after the
                    // failed call.
                    showToast(errorMessage);
                }
            } else {
                // No network connection
                errorMessage = getString(R.string.no_data_connection);
                showToast(errorMessage);
            }
            
            // Decremented whether the load succeeded or not, pairing with the increment made
            // before the load.
            runningRequests--;
            
            // Stale items are removed only after a successful load, so a failed one keeps the list.
            boolean checkUpdateDate = extras.getBoolean("REMOVE_ITEMS_NOT_IN_FEED", false);
            if (checkUpdateDate && success) {
                // Next-page loads never delete, even with the flag set.
                if (!loadNextPage) {
                    // Remove videos of this channel that were not added/updated by this refresh
                    final String[] args = new String[2];
                    args[0] = String.valueOf(channelId);
                    args[1] = updateDate;
                    // The channel id and date fill the two placeholders in order, so for channel
                    // 42 rows with channel_id '42' and last_update below updateDate are removed.
                    contentResolver.delete(FeedContract.ItemsContract.CONTENT_URI, "channel_id= ? AND last_update < ?", args);
                }
            }
            
            // FEED_PROCESSED, with STARTING false and the same URL, is sent only when no other
            // request is counted as running.
            if (runningRequests == 0) {
                broadcastIntent = new Intent();
                broadcastIntent.setAction("com.mivorio.dev128364.app129234.intent.action.FEED_PROCESSED");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                broadcastIntent.putExtra("URL", feedUrl);
                broadcastIntent.putExtra("STARTING", false);
                sendBroadcast(broadcastIntent);            
            }
        }
    }
}
