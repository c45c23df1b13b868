package com.mivorio.dev128364.app129234;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import twitter4j.Paging;
import twitter4j.ResponseList;
import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.UserList;

/**
 * Retrieves the most recent posts made on the specified User List.
 *
 */
final class UserListLoadTask extends TweetLoadTask {
    /**
     * Constructor for UserListLoadTask.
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
    public UserListLoadTask(ConcurrentHashMap<String, String> params,
                            TweetLoadCallback callback,
                            String consumerKey, String consumerSecret,
                            String accessToken, String accessTokenSecret,
                            Paging paging,
                            boolean refreshEnabled) {
        super(params, callback,
                consumerKey, consumerSecret,
                accessToken, accessTokenSecret,
                paging,
                refreshEnabled);
    }

    /**
     * Gets the latest list statuses from a Twitter list.
     *
     * @param listId ID of the Twitter list whose data should be retrieved.
     * @param twitter Twitter API provider.
     * @return List of statuses from the specified Twitter list.
     */
    private List<twitter4j.Status> fetchListStatuses(long listId, Twitter twitter) {
        List<twitter4j.Status> statuses = null;

        // Skipped once the task is cancelled. The paging default is a fresh Paging, so requests
        // without one fetch the API's default first page.
        if (twitter != null && !this.isCancelled()) {
            try {
                Paging activePaging = paging;
                if (activePaging == null) {
                    activePaging = new Paging();
                }

                statuses = twitter.getUserListStatuses(listId, activePaging);
            } catch (TwitterException e) {
                // Something went wrong, oh well
                e.printStackTrace();
                publishError(e);
            }
        }

        return statuses;
    }

    /**
     * Finds a Twitter list for the specified list owner and list name.
     *
     * @param listOwner Owner of the list.
     * @param listName List name.
     * @param twitter Twitter API provider.
     * @return UserList for the specified owner and list name if found, otherwise returns null.
     */
    private UserList findUserList(String listOwner, String listName, Twitter twitter) {
        ResponseList<UserList> lists = null;

        if (twitter != null) {
            try {
                // Lists are matched by name ignoring case, and the first match wins. A lookup
                // error is published and yields null.
                lists = twitter.getUserLists(listOwner);

                // Find our list by name
                if (lists != null) {
                    for (UserList list : lists) {
                        // A null listName here throws NullPointerException. loadTweets only checks
                        // that the params array has at least two entries.
                        if (listName.equalsIgnoreCase(list.getName())) {
                            return list;
                        }

                        if (this.isCancelled()) {
                            //Support task cancellation
                            break;
                        }
                    }
                }
            } catch (TwitterException e) {
                // Something went wrong, oh well
                e.printStackTrace();
                publishError(e);
            }
        }

        return null;
    }

    @Override
    public List<Tweet> loadTweets(Twitter twitter, String... params) {
        if (params == null) {
            return null;
        }

        // params[0] is the list owner and params[1] is the list name.
        if (params.length < 2) {
            return null;
        }

        //Load the list's statuses
        String listOwner = null;
        String listName = null;
        UserList userList = null;
        List<twitter4j.Status> statuses = null;

        listOwner = params[0];
        if (listOwner != null && !listOwner.equals("")) {
            listOwner = listOwner.trim();

            //Remove any starting @ symbols from the user's screen name
            if (listOwner != null) {
                int start = 0;
                int length = listOwner.length();

                // Strips every leading '@', then trims again. For example, " @@bob " becomes
                // "bob".
                while (start < length && listOwner.charAt(start) == '@') {
                    start++;
                }

                listOwner = listOwner.substring(start).trim();
            }
        }

        listName = params[1];
        userList = findUserList(listOwner, listName, twitter);

        if (userList != null) {
            statuses = fetchListStatuses(userList.getId(), twitter);
        }

        List<Tweet> data = null;

        if (statuses != null && twitter != null) {
            data = new ArrayList<Tweet>();

            // Iterate through the list of Tweet items
            for (twitter4j.Status status : statuses) {
                // Have we been canceled? If so, quit processing
                if (this.isCancelled()) {
                    break;
                }

                // Was this a retweet?
                if (status.isRetweet()) {
                    // Yes, get it!
                    twitter4j.Status newStatus = status.getRetweetedStatus();
                    if (newStatus != null) {
                        // Use this Tweet in our list!
                        status = newStatus;
                    }
                }

                // Throws NullPointerException if the user or the image URL is null, so the null
                // check below only guards toString's result.
                String profileImageUrl = status.getUser().getProfileImageURL().toString();
                if (profileImageUrl != null) {
                    Tweet item = new Tweet(status, profileImageUrl);
                    data.add(item);
                }
            }
        }

        return data;
    }
}
