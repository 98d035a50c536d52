package com.LanmeZo.sansinternet;

/**
 * Where a playlist manager is with its load, expand or save; the managers store the name in
 * shared preferences, so the names must stay as they are.
 */
public enum LoadStatus {
    /**
     * Each phase moves from its -ING state to a success, error or cancelled state.
     */
    UNKNOWN,
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
