package com.calvaro.dance.monkey;

/**
 * The status of the playlist manager's last load, expand or save, as kept in its preferences.
 */
public enum PlaylistStatus
{
	/**
	 * Stored by name, so renaming a constant makes getStatus throw on a value saved under the old
	 * name.
	 */
	UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
	EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
