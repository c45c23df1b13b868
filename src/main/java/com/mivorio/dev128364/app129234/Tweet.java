package com.mivorio.dev128364.app129234;

import twitter4j.Status;
import twitter4j.User;

/**
 * Simple Tweet data structure that holds a twitter4j Status object and an associated profile image
 * URL to simplify Tweet loading.
 *
 */
public final class Tweet {

    /**
     * The status to display.
     */
    Status status = null;

    /**
     * Holds profile image URL for the status.
     */
    final String profileImageUrl;

    /**
     * Constructor for Tweet.
     *
     * @param status Status object to be displayed.
     * @param profileImageUrl URL of the profile image for the status. May be null.
     */
    public Tweet(Status status, String profileImageUrl) {
        this.status = status;
        this.profileImageUrl = profileImageUrl;
    }

    /**
     * Gets a URL that points to this status within Twitter.
     *
     * @param appUrl If true, return an application URL, otherwise return a web URL.
     * @return URL that points to the Tweet status.
     */
    public String getTweetUrl(boolean appUrl) {
        // With no status, both URL getters return "", which callers treat as nothing to open.
        String url = "";

        if (hasStatus()) {
            String screenName = getScreenName();
            long statusId = getStatusId();

            if (appUrl) {
                // The app URL needs only the ID; the web URL also embeds the screen name, which is
                // empty if the status has no user.
                return "twitter://tweet?status_id=" + String.valueOf(statusId);
            } else {
                return "https://mobile.twitter.com/" + screenName + "/status/" + statusId;
            }
        }

        return url;
    }

    /**
     * Does this Tweet have an associated status?
     *
     * @return True if the Tweet has an associated status, otherwise false.
     */
    public boolean hasStatus() {
        return status != null;
    }

    /**
     * Returns the unique identifier of this status.
     *
     * @return Unique identifier of this status.
     */
    public long getStatusId() {
        // -1 signals no status. getItemId does not return it, because it checks hasStatus() first.
        long id = -1;

        if (status != null) {
            id = status.getId();
        }

        return id;
    }

    /**
     * Get the URL for the Twitter user.
     *
     * @param appUrl If true, returns an application URL, otherwise returns a web URL.
     * @return URL of the Twitter user.
     */
    public String getUserUrl(boolean appUrl) {
        String url = "";

        if (hasStatus()) {
            String screenName = getScreenName();

            if (appUrl) {
                url = "twitter://user?screen_name=" + screenName;
            } else {
                url = "https://mobile.twitter.com/" + screenName;
            }
        }

        return url;
    }

    /**
     * Gets the name of the Twitter user.
     *
     * @return Name of the Twitter user.
     */
    public String getUserName() {
        String name = "";

        if (status != null) {
            User user = status.getUser();

            if (user != null) {
                // The value comes directly from twitter4j, so it may be null even when the status
                // and user exist.
                name = user.getName();
            }
        }

        return name;
    }

    /**
     * Gets the screen name of the Twitter user.
     *
     * @return Screen name of the Twitter user.
     */
    public String getScreenName() {
        String name = "";

        if (status != null) {
            User user = status.getUser();

            if (user != null) {
                name = user.getScreenName();
            }
        }

        return name;
    }

    /**
     * Gets the text of the Tweet.
     *
     * @return Text of the Tweet.
     */
    public String getText() {
        String text = "";

        if (status != null) {
            // Returns the status text unchanged, so null is possible if twitter4j returns null.
            text = status.getText();
        }

        return text;
    }
}
