/*
 * Names a playlist manager's progress: load, expand and save each have an in-progress state and
 * their own outcomes.
 */
package com.ixbelix.hitss.populer;

/**
 * Progress of a playlist manager's load, expand and save requests. The managers store its name in
 * their preferences, so the screens can read it without binding.
 */
public enum PlaylistStatus {
	UNKNOWN, LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING, EXPANDING, EXPANDED,
	ERROR_EXPANDING, CANCELLED_EXPANDING, SAVING, SAVED, ERROR_SAVING
}
