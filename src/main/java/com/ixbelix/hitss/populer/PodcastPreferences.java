/*
 * Gives the screens a fixed player type; nothing is stored or read.
 */
package com.ixbelix.hitss.populer;

import android.content.Context;

/**
 * Player settings the screens read when they start.
 */
public class PodcastPreferences {
	/**
	 * There is no setting to choose another player, so this is always STREAM.
	 */
	public static PlayerType getPlayerType(final Context context) {
		return PlayerType.STREAM;
	}
}
