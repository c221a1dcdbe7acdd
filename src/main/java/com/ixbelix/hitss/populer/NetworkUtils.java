/*
 * Static helpers over one ConnectivityManager taken from the application context, so no Activity
 * is held. Before init, isNetworkAvailable returns true while isAutoDownloadEnabled returns false,
 * because the latter also needs a metered check.
 */
package com.ixbelix.hitss.populer;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network checks for the download cache. AudioApplication calls init; before that the network
 * counts as available.
 */
public class NetworkUtils {
	private static ConnectivityManager connectivityManager;

	public static void init(final Context context) {
		connectivityManager = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
	}

	/**
	 * True when a network is connected.
	 */
	public static boolean isNetworkAvailable() {
		if (connectivityManager == null) {
			return true;
		}
		final NetworkInfo info = connectivityManager.getActiveNetworkInfo();
		// getActiveNetworkInfo() returns null when there is no default network, which counts as
		// unavailable.
		return (info != null) && info.isConnected();
	}

	/**
	 * Downloaded files are always used.
	 */
	public static boolean isCacheEnabled() {
		return true;
	}

	/**
	 * Queued downloads start by themselves only on a connected unmetered network.
	 */
	public static boolean isAutoDownloadEnabled() {
		return (connectivityManager != null) && isNetworkAvailable() && !connectivityManager.isActiveNetworkMetered();
	}
}
