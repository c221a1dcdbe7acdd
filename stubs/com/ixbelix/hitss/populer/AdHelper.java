package com.ixbelix.hitss.populer;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Ad stand-in: the app ships no ad library, so the content-ad container stays hidden and a
 * restart has nothing to refresh.
 */
public final class AdHelper {

	public static void showContentAd(Activity activity, LinearLayout contentAdLayout) {
		if (contentAdLayout != null) {
			contentAdLayout.setVisibility(View.GONE);
		}
	}

	public static void onActivityRestart() {
	}
}
