package com.mivorio.dev128364.app129234;

import android.net.Uri;

/**
 * Simple class that wraps Android's Uri.Builder class and adds the ability for Uri.Builder
 * to recognize an empty fragment.
 *
 */
public final class UrlBuilder {
    /**
     * Log tag for the output of messages from this class.
     */
    public static final String TAG = "ey";

    private Uri.Builder builder;
    /**
     * Records that the fragment was present but empty, which Uri.Builder does not keep.
     */
    private boolean emptyFragment;

    /**
     * Constructor for UrlBuilder.
     */
    public UrlBuilder() {
        builder = new Uri.Builder();
    }

    /**
     * Constructor for UrlBuilder.
     *
     * @param uri Uri from which the builder will be initialized.
     */
    private UrlBuilder(Uri uri) {
        Uri.Builder builder = null;

        if (uri != null) {
            this.emptyFragment = false;

            String fragment = uri.getEncodedFragment();
            // A null fragment means there is none, so emptyFragment stays false and no "#" is
            // appended.
            if (fragment != null) {
                this.emptyFragment = fragment.isEmpty();
            }

            Uri newUri = uri;
            builder = newUri.buildUpon();
        } else {
            builder = new Uri.Builder();
        }

        this.builder = builder;
    }

    /**
     * Creates a new UrlBuilder from the supplied Uri.
     *
     * @param uri Uri that will be used as the starting point for building a new URL.
     * @return A new UrlBuilder instance.
     */
    public static UrlBuilder from(Uri uri) {
        return new UrlBuilder(uri);
    }

    /**
     * Sets the scheme.
     *
     * @param scheme Scheme to set.
     * @return The UrlBuilder.
     */
    public UrlBuilder scheme(String scheme) {
        builder.scheme(scheme);
        return this;
    }

    /**
     * Encodes the authority.
     *
     * @param authority Authority to be encoded.
     * @return The UrlBuilder.
     */
    public UrlBuilder encodedAuthority(String authority) {
        builder.encodedAuthority(authority);
        return this;
    }

    /**
     * Encodes the path.
     *
     * @param path Path to be encoded.
     * @return The UrlBuilder.
     */
    public UrlBuilder encodedPath(String path) {
        builder.encodedPath(path);
        return this;
    }

    /**
     * Encodes the query.
     *
     * @param query Query to be encoded.
     * @return The UrlBuilder.
     */
    public UrlBuilder encodedQuery(String query) {
        builder.encodedQuery(query);
        return this;
    }

    /**
     * Encodes the fragment.
     *
     * @param fragment Fragment to be encoded.
     * @return The UrlBuilder.
     */
    public UrlBuilder encodedFragment(String fragment) {
        // Reset on every call, so passing null after "" removes the restored "#".
        this.emptyFragment = false;

        if (fragment != null) {
            this.emptyFragment = fragment.isEmpty();
        }

        builder.encodedFragment(fragment);
        return this;
    }

    @Override
    public String toString() {
        String url = builder.toString();

        if (emptyFragment) {
            //Uri.Builder drops an empty fragment, so we restore it
            url += "#";
        }

        return url;
    }
}
