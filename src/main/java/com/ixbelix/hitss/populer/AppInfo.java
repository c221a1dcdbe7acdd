/*
 * Two lookups: getNameResId reads the label's string resource id from the application info, and
 * getAppName resolves such an id to its text.
 */
package com.ixbelix.hitss.populer;

import android.content.Context;

/**
 * The application's name, for share texts.
 */
public class AppInfo {
	/**
	 * The string resource id of the application's label.
	 */
	public static int getNameResId(Context context) {
		return context.getApplicationInfo().labelRes;
	}

	public static String getAppName(Context context, int nameResId) {
		return context.getString(nameResId);
	}
}
