package com.music.HarinderSamraSongs;

/**
 * Progress of Audio534745_PlaylistManager, stored by name in its preferences.
 */
public enum PlaylistState {
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
