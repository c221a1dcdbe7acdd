/*
 * Turns a playback position in milliseconds into clock text.
 */
package com.ixbelix.hitss.populer;

import java.util.Locale;

/**
 * Formats playback times for the control strip.
 */
public class TimeFormat {
	/**
	 * Milliseconds as "m:ss", or "h:mm:ss" from one hour on. Example: 65000 gives "1:05", 3723000
	 * gives "1:02:03".
	 */
	public static String format(final int millis) {
		// Integer division drops partial seconds, so 1999 ms shows as "0:01".
		final int seconds = millis / 1000;
		final int hours = seconds / 3600;
		if (hours > 0) {
			// Minutes wrap at 60 only when hours are shown; below an hour 600000 gives "10:00".
			return String.format(Locale.US, "%d:%02d:%02d", hours, (seconds / 60) % 60, seconds % 60);
		}
		return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
	}
}
