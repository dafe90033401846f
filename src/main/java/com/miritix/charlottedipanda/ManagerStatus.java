/*
 * Names the states a playlist manager reports while loading, expanding and saving a playlist, with
 * each step's outcome.
 */
package com.miritix.charlottedipanda;

/**
 * Status of a playlist manager. The names are stored in preferences and sent in broadcasts, so a
 * renamed constant breaks saved values.
 */
public enum ManagerStatus {
    UNKNOWN,
    LOADING,
    FRESH,
    STALE,
    NOT_FOUND,
    ERROR_LOADING,
    CANCELLED_LOADING,
    EXPANDING,
    EXPANDED,
    ERROR_EXPANDING,
    CANCELLED_EXPANDING,
    SAVING,
    SAVED,
    ERROR_SAVING
}
