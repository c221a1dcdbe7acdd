package android.support.v4.view;

import android.view.MenuItem;

import com.ixbelix.hitss.populer.R;

/**
 * Stand-in for the shrunk support-library menu-item helper the screens call under its short name:
 * it puts the refresh spinner on a menu item ({@link #b}) and takes it off again ({@link #a}).
 */
public final class g {

	public static void b(MenuItem item) {
		item.setActionView(R.layout.refresh_progress);
	}

	public static void a(MenuItem item) {
		item.setActionView(null);
	}
}
