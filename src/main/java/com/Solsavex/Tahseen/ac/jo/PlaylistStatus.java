package com.Solsavex.Tahseen.ac.jo;

/**
 * The states a playlist passes through while the PlaylistManagers load, expand and save it. The
 * managers store the name of the current state in their SharedPreferences.
 */
public enum PlaylistStatus {
	UNKNOWN, LOADING, STALE, FRESH, NOT_FOUND, ERROR_LOADING, SAVING, SAVED, ERROR_SAVING, EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_LOADING, CANCELLED_EXPANDING
}
