package com.mivorio.dev128364.app129234;

/** What a playlist manager last did with its playlist; kept by name in the manager's preferences. */
public enum PlaylistStatus {
	/**
	 * Values are kept by name, so renaming one leaves earlier saved names unmatched.
	 */
	UNKNOWN, LOADING, EXPANDING, SAVING, SAVED, STALE, FRESH, NOT_FOUND, ERROR_LOADING, ERROR_SAVING,
	ERROR_EXPANDING, EXPANDED, CANCELLED_LOADING, CANCELLED_EXPANDING
}
