/*
 * Drives the Audio612893 screen end to end against a LocalWeb feed. The feed must show as two
 * rows, and a tap on the second row must start AudioService on that episode. The playlist file,
 * written after expansion and again on pause and stop, must be what a fresh launch reads back. The
 * feed's hit counter proves that the second launch takes its rows from the saved file and not from
 * the network.
 */
package com.ixbelix.hitss.populer;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;

/**
 * The podcast screen: its feed's episodes are listed, a tapped row plays, and its playlist is
 * saved on leaving and read back on the next open.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio612893Test {

	@Test
	public void listsEpisodesPlaysTappedRowAndKeepsItsPlaylist() throws Exception {
		// Try-with-resources closes LocalWeb, which clears the JVM proxy properties so later tests
		// are not routed to a stopped server.
		try (LocalWeb web = new LocalWeb()) {
			web.serve("/podcast/feed.xml", 200, "application/rss+xml", LocalWeb.feed("Channel", "Ep 1", "Ep 2"));
			AppHost host = new AppHost();
			ActivityController<Activity> screen = host.launch("Audio612893", null);
			Activity activity = screen.get();
			host.waitFor("the episodes", () -> AppHost.rowTitles(activity).equals(asList("Ep 1", "Ep 2")));

			// getChildAt(1) is the second row, "Ep 2", so the playlist's current index checked at
			// the end must be 1.
			activity.<RecyclerView>findViewById(R.id.recycler).getChildAt(1).performClick();
			host.waitFor("playback", () -> host.service(AudioService.class).isPlaying());
			assertTrue(activity.<TextView>findViewById(R.id.track_title).getText().toString().contains("Ep 2"));
			assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());

			File file = activity.getFileStreamPath("Audio612893_playlist.json");
			host.waitFor("the save after expanding", () -> Audio612893_PlaylistManager.readStatus(activity) == PlaylistStatus.SAVED);
			// Deleting the file written after expansion means the exists() check below can only
			// pass on a new write from the pause and stop save.
			assertTrue(file.delete());
			screen.pause().stop();
			host.waitFor("the save on leaving", () -> file.exists() && Audio612893_PlaylistManager.readStatus(activity) == PlaylistStatus.SAVED);
			screen.destroy();
			Activity again = host.launch("Audio612893", null).get();
			host.waitFor("the reload", () -> AppHost.rowTitles(again).equals(asList("Ep 1", "Ep 2")));
			// One hit in total; had the second launch fetched the feed again, the count would be
			// 2.
			assertEquals(1, web.hits("/podcast/feed.xml"));
			// Index 1 is the tapped row; it must survive the save on leaving and the reload.
			assertEquals(1, Audio612893_PlaylistManager.getCurrentPlaylist().getCurrentIndex());
		}
	}
}
