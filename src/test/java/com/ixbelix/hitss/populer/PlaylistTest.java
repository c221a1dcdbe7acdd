/*
 * Checks playlists at two levels. Screen tests launch Audio612892 or Audio612893 and follow
 * Audio612893_PlaylistManager's status as the feed is fetched from LocalWeb, expanded, saved to
 * the playlist file, reloaded, refreshed, cancelled or failed. The feed's hit count shows each
 * time the network was used. Unit tests build a Playlist with tracks and check advance and
 * previous under each repeat mode, the shuffled order, and the Loader's save and read, including
 * unreadable and missing files.
 */
package com.ixbelix.hitss.populer;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.MenuItem;
import android.widget.ProgressBar;
import android.widget.Toolbar;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * Playlists as the screens build, expand, save and reload them through their managers, and the
 * play-order rules of {@link Playlist}.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
	private static final String FEED = "/podcast/feed.xml";
	private static final String FILE = "Audio612893_playlist.json";

	private static MenuItem refreshItem(Activity activity) {
		return activity.<Toolbar>findViewById(R.id.toolbar).getMenu().findItem(R.id.refresh);
	}

	private static boolean spinning(Activity activity) {
		// While an expansion runs, the refresh item's action view is a ProgressBar; that is how
		// tests see the spinner.
		return refreshItem(activity).getActionView() instanceof ProgressBar;
	}

	private static PlaylistStatus status(Activity activity) {
		return Audio612893_PlaylistManager.readStatus(activity);
	}

	/** Waits for the save the screen asked for on leaving: the file is written anew. */
	private static void savedAgain(AppHost host, Activity activity, File file) {
		// Deleting first means exists() can only turn true on a new write, not on the earlier
		// save.
		assertTrue(file.delete());
		host.waitFor("the save on leaving", () -> file.exists() && status(activity) == PlaylistStatus.SAVED);
	}

	@Test
	public void assetScreenListsItsArrays() throws Exception {
		Activity activity = new AppHost().launch("Audio612892", null).get();
		// The rows must equal the screen's title array from resources, in order.
		assertEquals(asList(activity.getResources().getStringArray(R.array.Audio612892_track_titles)), AppHost.rowTitles(activity));
	}

	@Test
	public void feedIsExpandedSavedReloadedAndExpandedAgain() throws Exception {
		CountDownLatch gate = new CountDownLatch(1);
		try (LocalWeb web = new LocalWeb()) {
			// The gate keeps the feed request open so the spinner can be seen before the answer.
			web.serveAfter(gate, FEED, 200, "application/rss+xml", LocalWeb.feed("Channel", "Ep 1", "Ep 2"));
			AppHost host = new AppHost();
			// First open: no file, so the feed is fetched with the spinner on.
			ActivityController<Activity> first = host.launch("Audio612893", null);
			Activity activity = first.get();
			host.waitFor("the feed request", () -> web.hits(FEED) == 1 && spinning(activity));
			gate.countDown();
			host.waitFor("the episodes", () -> AppHost.rowTitles(activity).equals(asList("Ep 1", "Ep 2")) && !spinning(activity));
			// Expansion ends with its own save, before the screen is left.
			host.waitFor("the save after expanding", () -> status(activity) == PlaylistStatus.SAVED);
			// Leaving the screen saves the playlist.
			File file = activity.getFileStreamPath(FILE);
			first.pause().stop();
			savedAgain(host, activity, file);
			first.destroy();
			// Within 24 hours the file is read back; the feed is not asked again.
			ActivityController<Activity> again = host.launch("Audio612893", null);
			Activity second = again.get();
			host.waitFor("the reload", () -> status(second) == PlaylistStatus.SAVED && AppHost.rowTitles(second).equals(asList("Ep 1", "Ep 2")));
			// Still one hit, so this reload came from the file.
			assertEquals(1, web.hits(FEED));
			// Refresh expands again.
			second.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
			// Refresh fetches again: the second hit, followed by a new save.
			host.waitFor("the refresh", () -> web.hits(FEED) == 2 && status(second) == PlaylistStatus.SAVED);
			again.pause().stop();
			savedAgain(host, second, file);
			again.destroy();
			// A playlist expanded more than 24 hours ago is stale: expanded again.
			JSONObject json = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
			// 25 * 3600 * 1000 = 90,000,000 ms, one hour past the 24-hour limit, so the next open
			// must fetch again.
			json.put("expandedAt", System.currentTimeMillis() - 25 * 3600 * 1000L);
			Files.write(file.toPath(), json.toString().getBytes(StandardCharsets.UTF_8));
			Activity third = host.launch("Audio612893", null).get();
			host.waitFor("the stale expansion", () -> web.hits(FEED) == 3 && status(third) == PlaylistStatus.SAVED);
			assertEquals(asList("Ep 1", "Ep 2"), AppHost.rowTitles(third));
		}
	}

	@Test
	public void unreadableFeedEndsInErrorAndCancelInCancelled() throws Exception {
		CountDownLatch gate = new CountDownLatch(1);
		try (LocalWeb web = new LocalWeb()) {
			// Nothing served at the feed's path yet: the server answers 404.
			AppHost host = new AppHost();
			Activity activity = host.launch("Audio612893", null).get();
			// With the feed answering 404, expansion must end in ERROR_EXPANDING with the spinner
			// off and no rows.
			host.waitFor("the error", () -> status(activity) == PlaylistStatus.ERROR_EXPANDING && !spinning(activity));
			assertTrue(AppHost.rowTitles(activity).isEmpty());
			// Refresh with the feed held back, then the manager's own cancel request (no screen sends it).
			web.serveAfter(gate, FEED, 200, "application/rss+xml", LocalWeb.feed("Channel", "Ep 1"));
			activity.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
			host.waitFor("the feed request", () -> web.hits(FEED) == 1 && spinning(activity));
			// The test sends ACTION_CANCEL to the manager itself while the feed request waits at
			// the gate.
			activity.startService(new Intent(Audio612893_PlaylistManager.ACTION_CANCEL, null, activity, Audio612893_PlaylistManager.class));
			host.pump();
			// The feed arrives only after the cancel, so its episodes must not show and the status
			// must end CANCELLED_EXPANDING.
			gate.countDown();
			host.waitFor("the cancel", () -> status(activity) == PlaylistStatus.CANCELLED_EXPANDING && !spinning(activity));
			assertTrue(AppHost.rowTitles(activity).isEmpty());
		}
	}

	@Test
	public void corruptSavedPlaylistIsALoadErrorAndTheScreenExpandsTheFeed() throws Exception {
		try (LocalWeb web = new LocalWeb()) {
			web.serve(FEED, 200, "application/rss+xml", LocalWeb.feed("Channel", "Ep 1"));
			AppHost host = new AppHost();
			try (OutputStream out = host.app.openFileOutput(FILE, Context.MODE_PRIVATE)) {
				out.write("not a playlist".getBytes(StandardCharsets.UTF_8));
			}
			// A load with no screen open, as a finished download's play asks for.
			host.app.startService(Audio612893_PlaylistManager.createLoadIntent(host.app, FILE));
			// The status is read through the application, since no screen exists yet.
			host.waitFor("the failed load", () -> Audio612893_PlaylistManager.readStatus(host.app) == PlaylistStatus.ERROR_LOADING);
			Activity activity = host.launch("Audio612893", null).get();
			// After the failed load, opening the screen must fall back to fetching the feed.
			host.waitFor("the episodes", () -> AppHost.rowTitles(activity).equals(asList("Ep 1")));
		}
	}

	@Test
	public void expansionUnderShuffleIsShuffled() throws Exception {
		try (LocalWeb web = new LocalWeb()) {
			web.serve(FEED, 200, "application/rss+xml", LocalWeb.feed("Channel", "1", "2", "3", "4", "5", "6", "7", "8", "9", "10"));
			AppHost host = new AppHost();
			Activity activity = host.launch("Audio612893", null).get();
			host.waitFor("the episodes", () -> status(activity) == PlaylistStatus.SAVED);
			// Shuffle is turned on before the refresh so that the new expansion is built shuffled.
			activity.onOptionsItemSelected(new RoboMenuItem(R.id.shuffle_mode_on));
			activity.onOptionsItemSelected(new RoboMenuItem(R.id.refresh));
			host.waitFor("the refresh", () -> web.hits(FEED) == 2 && status(activity) == PlaylistStatus.SAVED);
			JSONObject json = new JSONObject(new String(Files.readAllBytes(activity.getFileStreamPath(FILE).toPath()), StandardCharsets.UTF_8));
			assertEquals("SHUFFLE", json.getString("shuffleMode"));
			// The saved order lists track indices in play order. Ten tracks could shuffle back to
			// [0..9] with probability 1/10! = 1/3,628,800.
			assertNotEquals("[0,1,2,3,4,5,6,7,8,9]", json.getJSONArray("order").toString());
		}
	}

	private static Playlist tracks(int count) {
		// Parallel arrays, one entry per track: trackN.wav, Track N, an empty description and type
		// asset.
		String[] files = new String[count], titles = new String[count], descriptions = new String[count], types = new String[count];
		for (int i = 0; i < count; i++) {
			files[i] = "track" + i + ".wav";
			titles[i] = "Track " + i;
			descriptions[i] = "";
			types[i] = "asset";
		}
		Playlist.Builder builder = new Playlist.Builder("Audio612891", "Tracks");
		builder.key = "Audio612891/playlist_1";
		return builder.addTracks(files, titles, descriptions, types).build();
	}

	@Test
	public void advanceAndPreviousFollowRepeatMode() {
		Playlist playlist = tracks(3);
		// A manual advance on a fresh playlist lands on 0, and previous from 0 wraps to the last
		// index, 2.
		assertTrue(playlist.advance(Playlist.AdvanceReason.MANUAL));
		assertEquals(0, playlist.getCurrentIndex());
		playlist.previous();
		assertEquals(2, playlist.getCurrentIndex());
		// OFF: a manual step wraps, a finished last track stops.
		assertTrue(playlist.advance(Playlist.AdvanceReason.MANUAL));
		assertEquals(0, playlist.getCurrentIndex());
		playlist.setCurrentIndex(2);
		// With repeat OFF, an end at the last index returns false and sets the index to -1,
		// leaving no current track.
		assertFalse(playlist.advance(Playlist.AdvanceReason.TRACK_ENDED));
		assertEquals(-1, playlist.getCurrentIndex());
		// ONE_TRACK: a finished track repeats, a manual step moves on.
		playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		playlist.setCurrentIndex(1);
		playlist.advance(Playlist.AdvanceReason.TRACK_ENDED);
		assertEquals(1, playlist.getCurrentIndex());
		// A manual step ignores ONE_TRACK: index 1 moves to 2.
		playlist.advance(Playlist.AdvanceReason.MANUAL);
		assertEquals(2, playlist.getCurrentIndex());
		// ALL_TRACKS: a finished last track starts over.
		playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		// From index 2, the last of three, an end under ALL_TRACKS wraps to 0 and returns true.
		assertTrue(playlist.advance(Playlist.AdvanceReason.TRACK_ENDED));
		assertEquals(0, playlist.getCurrentIndex());
	}

	@Test
	public void shuffleKeepsCurrentTrackAndPlaysEachOnce() {
		Playlist playlist = tracks(6);
		playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		playlist.setCurrentIndex(4);
		// Shuffling must keep the current track, index 4, current.
		playlist.shuffle();
		assertEquals(4, playlist.getCurrentIndex());
		List<Integer> played = new ArrayList<>(asList(4));
		// Loops until advance returns false with repeat OFF. Index 4 plus five more ends must give
		// six distinct indices, each track once.
		while (playlist.advance(Playlist.AdvanceReason.TRACK_ENDED)) {
			played.add(playlist.getCurrentIndex());
		}
		assertEquals(6, played.size());
		assertEquals(6, new HashSet<>(played).size());
		// Back from the first of the order is the last of the order.
		playlist.setCurrentIndex(4);
		playlist.previous();
		// previous from the first of the shuffled order wraps to its last, played.get(5).
		assertEquals((int) played.get(5), playlist.getCurrentIndex());
	}

	@Test
	public void loaderRoundTripBadDataAndMissingFile() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Playlist playlist = tracks(4);
		playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		playlist.setCurrentIndex(2);
		playlist.shuffle();
		// Any marker value works here; it only has to come back unchanged.
		playlist.expandedAt = 1234L;
		// One Loader saves the playlist. A fresh Loader must open the file before read.
		new Playlist.Loader(playlist).save(context, "p.json");
		Playlist.Loader loader = new Playlist.Loader();
		loader.open(context, "p.json");
		Playlist read = loader.read(context);
		// The read copy must match on both equality checks and on index, both modes, the folder
		// from the Builder's first argument, and expandedAt.
		assertTrue(read.isEqualTo(playlist));
		assertTrue(read.isSamePlaylist(playlist));
		assertEquals(2, read.getCurrentIndex());
		assertEquals(Playlist.ShuffleMode.SHUFFLE, read.shuffleMode);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, read.repeatMode);
		assertEquals("Audio612891", read.folder);
		assertEquals(1234L, read.expandedAt);

		try (OutputStream out = context.openFileOutput("bad.json", Context.MODE_PRIVATE)) {
			out.write("not a playlist".getBytes(StandardCharsets.UTF_8));
		}
		Playlist.Loader bad = new Playlist.Loader();
		bad.open(context, "bad.json");
		// For a file that exists but is not a playlist, open does not throw: hasFailed becomes
		// true and read returns null.
		assertTrue(bad.hasFailed());
		assertNull(bad.read(context));

		try {
			// A missing file, by contrast, makes open throw FileNotFoundException.
			new Playlist.Loader().open(context, "missing.json");
			fail();
		} catch (FileNotFoundException expected) {
		}
	}
}
