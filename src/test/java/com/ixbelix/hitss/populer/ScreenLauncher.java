/*
 * Starts one launcher screen under Robolectric and prints a text picture of it: the title, each
 * playlist row and the control strip. The launch method serves the feed on LocalWeb, then launches
 * the screen through AppHost. It waits for the playlist adapter to fill and then calls print. The
 * text and shown helpers read single views by id and yield an empty string or false when a view is
 * missing.
 */
package com.ixbelix.hitss.populer;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts one screen in Robolectric through its launcher entry and prints what it shows:
 * mvn -q test -Dtest=ScreenLauncher -Dscreen=Audio612891
 * (not a test: its name keeps it out of the normal test run). The host has no network, so a
 * sample feed on 127.0.0.1 stands in for the placeholder podcast URL.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenLauncher {

	@Test
	public void launch() throws Exception {
		// With no -Dscreen given, the first launcher screen in sorted order is used.
		String screen = System.getProperty("screen", "Audio612891");
		try (LocalWeb web = new LocalWeb()) {
			// The first argument to LocalWeb.feed is not the screen's title: in ScreensTest a feed
			// named "Channel" still shows the toolbar title "Playlist 3", and its episodes become
			// the rows.
			web.serve("/podcast/feed.xml", 200, "application/rss+xml", LocalWeb.feed("Sample podcast", "First episode", "Second episode"));
			AppHost host = new AppHost();
			Activity activity = host.launch(screen, null).get();
			// The wait needs an adapter holding at least one item because print reads the rows
			// right after it. While the adapter is missing or empty, the condition stays false.
			host.waitFor("the playlist", () -> activity.<android.support.v7.widget.RecyclerView>findViewById(R.id.recycler).getAdapter() != null
					&& activity.<android.support.v7.widget.RecyclerView>findViewById(R.id.recycler).getAdapter().getItemCount() > 0);
			print(activity);
		}
	}

	private static void print(Activity activity) {
		StringBuilder out = new StringBuilder();
		// A screen without an action bar falls back to the activity title, so the header line is
		// never skipped.
		out.append("== ").append(activity.getActionBar() != null ? activity.getActionBar().getTitle() : activity.getTitle()).append('\n');
		android.support.v7.widget.RecyclerView recycler = activity.findViewById(R.id.recycler);
		// The result is dropped on purpose. It is called, as before every row lookup in the tests,
		// before the recycler's children are read.
		AppHost.rowTitles(activity);
		for (int i = 0; i < recycler.getChildCount(); i++) {
			View row = recycler.getChildAt(i);
			// Numbers start at 1 and are padded to two places, giving lines like " 1. First
			// episode — <description>".
			out.append(String.format("%2d. %s — %s%n", i + 1, text(row, R.id.title_text), text(row, R.id.description_text)));
		}
		// Only visible buttons are named. Before anything plays, pause is GONE, so the strip reads
		// "prev play next".
		out.append(String.format("[ %s ] %s / %s   prev%s%s next  shuffle repeat%n", text(activity.getWindow().getDecorView(), R.id.track_title),
				text(activity.getWindow().getDecorView(), R.id.time_current), text(activity.getWindow().getDecorView(), R.id.time_total),
				shown(activity, R.id.play) ? " play" : "", shown(activity, R.id.pause) ? " pause" : ""));
		System.out.print(out);
	}

	private static String text(View parent, int id) {
		View view = parent.findViewById(id);
		// A missing id or a view that is not a TextView gives "", so a row without a description
		// still prints.
		return view instanceof TextView ? ((TextView) view).getText().toString() : "";
	}

	private static boolean shown(Activity activity, int id) {
		View view = activity.findViewById(id);
		return view != null && view.getVisibility() == View.VISIBLE;
	}
}
