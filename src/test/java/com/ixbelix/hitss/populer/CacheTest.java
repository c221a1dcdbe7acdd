/*
 * Tests the offline audio cache through the screens' row context menus and through AudioCacheMap
 * directly. A test launches a screen, long-presses a row and picks a menu entry by its group id.
 * It then checks the cache map registered as CACHE (item state, lock flag, file and download
 * paths), the files on disk, the row's icon and progress view, and LocalWeb's request counts. The
 * media-info provider set in setUp records every data source the player is given, which proves
 * whether a track played from its cached file or from its URL.
 */
package com.ixbelix.hitss.populer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;

/**
 * The offline cache through the screens' row menus: download, download and play, cancel, delete,
 * start at beginning and refused downloads, against files served on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class CacheTest {
	/**
	 * The name the cache map is registered and looked up under; the restart in the first test
	 * registers it again under the same name.
	 */
	private static final String CACHE = "audio_cache.dat";
	/**
	 * Track URLs are the cache keys. LocalWeb answers them through the proxy by path alone.
	 */
	private static final String TRACK = "http://example.com/audio/remote-track.mp3";
	private static final String TRACK_2 = "http://example.com/audio/remote-track-2.mp3";
	/**
	 * Context-menu group ids, matched against MenuItem.getGroupId by choose and menu.
	 */
	private static final int DOWNLOAD_AND_PLAY = 11, DOWNLOAD = 12, CANCEL = 13, PLAY = 14, STOP = 17, START_AT_BEGINNING = 18, DELETE = 19;

	private AppHost host;
	/**
	 * Every data source the shadow player asked about, in order; the last entry is the one played
	 * most recently.
	 */
	private final List<DataSource> played = new CopyOnWriteArrayList<>();

	@Before
	public void setUp() {
		AudioCacheService.registerCacheMap(CACHE, null); // maps live as long as the process
		host = new AppHost();
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			played.add(source);
			// Every medium reports a 10000 ms duration and no preparation delay.
			return new ShadowMediaPlayer.MediaInfo(10000, 0);
		});
	}

	@Test
	public void downloadKeepsTheFileAndANewServiceLoadsIt() throws Exception {
		try (LocalWeb web = new LocalWeb()) {
			web.serve("/audio/remote-track.mp3", 200, "audio/mpeg", new byte[20000]);
			CountDownLatch saved = new CountDownLatch(1);
			LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent intent) {
					saved.countDown();
				}
			}, filter("com.ixbelix.hitss.populer.AudioCache.broadcast.SAVED"));
			Activity screen = open("Audio612891", 5);
			setOnline(false);
			// Picked while offline, DOWNLOAD must not put the cache service in the foreground, so
			// it has no notification.
			choose(screen, 3, DOWNLOAD); // nothing starts offline, nor shows as a download
			assertNull(shadowOf(host.service(AudioCacheService.class)).getLastForegroundNotification());
			setOnline(true);
			choose(screen, 3, DOWNLOAD);
			// A finished download shows as the item's locked flag; the checks below take locked to
			// mean the file is in place.
			host.waitFor("the download", () -> map().getItem(TRACK).locked);
			assertEquals(1, web.hits("/audio/remote-track.mp3"));
			File file = new File(map().getFilePath(TRACK));
			// The file must sit directly in the cache directory and hold all 20000 bytes that were
			// served.
			assertEquals(new File(AudioCacheMap.getDirectory()), file.getParentFile());
			assertEquals(20000, file.length());
			assertEquals(android.R.drawable.stat_sys_download_done, iconOf(screen, 3));

			// The map is saved; the process ends and a new one's cache service reads it back.
			host.waitFor("the save", () -> saved.getCount() == 0);
			// The service's onDestroy, a fresh registration under CACHE and a new service's
			// switchFile act as a restart. The locked item and its path must come back from the
			// saved map alone.
			host.service(AudioCacheService.class).onDestroy();
			AudioCacheService.registerCacheMap(CACHE, null);
			Robolectric.buildService(AudioCacheService.class).create().get().switchFile(CACHE);
			host.waitFor("the saved map", () -> map().getItem(TRACK).locked);
			assertEquals(file.getPath(), map().getFilePath(TRACK));
		}
	}

	@Test
	public void downloadAndPlayPlaysTheDownloadedFile() throws Exception {
		try (LocalWeb web = new LocalWeb()) {
			web.serve("/audio/remote-track-2.mp3", 200, "audio/mpeg", new byte[20000]);
			Activity screen = open("Audio612892", 4);
			choose(screen, 3, DOWNLOAD_AND_PLAY);
			AudioService player = host.service(AudioService.class);
			host.waitFor("playback", player::isPlaying);
			DataSource file = DataSource.toDataSource(map().getFilePath(TRACK_2));
			// The last source played must be the cached file's path, not TRACK_2's URL.
			assertEquals(file, played.get(played.size() - 1));
			assertEquals("Remote Track 2", player.getCurrentItem().title);

			// Already downloaded: it plays at once, without a second request.
			choose(screen, 3, STOP);
			host.waitFor("stop", player::isStopped);
			// Delivers the entry straight to onContextItemSelected, with item id = row 3 and group
			// = DOWNLOAD_AND_PLAY, skipping the long-press dialog.
			screen.onContextItemSelected(item(DOWNLOAD_AND_PLAY, 3));
			host.waitFor("playback", player::isPlaying);
			assertEquals(file, played.get(played.size() - 1));
			// Still one request: the cached copy plays without a new download, and the cache
			// service has left the foreground.
			assertEquals(1, web.hits("/audio/remote-track-2.mp3"));
			assertTrue(shadowOf(host.service(AudioCacheService.class)).isForegroundStopped());
		}
	}

	@Test
	public void cancelStopsTheDownloadAndDeleteRemovesTheFileOffline() throws Exception {
		CountDownLatch gate = new CountDownLatch(1);
		try (LocalWeb web = new LocalWeb()) {
			web.serveAfter(gate, "/audio/remote-track.mp3", 200, "audio/mpeg", "ID3 audio data");
			Activity screen = open("Audio612891", 5);
			choose(screen, 3, DOWNLOAD);
			// With the body held at the gate, the item stays DOWNLOADING long enough for the row's
			// progress view to show and for CANCEL to be picked.
			host.waitFor("the download", () -> map().getState(TRACK) == CacheItem.CacheState.DOWNLOADING);
			assertEquals(View.VISIBLE, row(screen, 3).findViewById(R.id.row_progress).getVisibility());
			choose(screen, 3, CANCEL);
			// The gate opens only after the cancel, so the body arrives for a cancelled download.
			// Neither the file nor its .part may remain.
			gate.countDown();
			host.waitFor("the cancel", () -> map().getState(TRACK) == CacheItem.CacheState.CANCELLED);
			File file = new File(map().getFilePath(TRACK));
			assertFalse(file.exists());
			assertFalse(new File(file.getPath() + ".part").exists());
			assertEquals(View.GONE, row(screen, 3).findViewById(R.id.row_progress).getVisibility());

			choose(screen, 3, DOWNLOAD);
			host.waitFor("the download", () -> map().getItem(TRACK).locked);
			assertTrue(file.exists());
			// Deleting must work offline: the item unlocks, its state returns to NONE, the file
			// goes and the row loses its icon (iconOf gives 0).
			setOnline(false);
			choose(screen, 3, DELETE);
			host.waitFor("the delete", () -> !map().getItem(TRACK).locked);
			assertFalse(file.exists());
			assertEquals(CacheItem.CacheState.NONE, map().getState(TRACK));
			assertEquals(0, iconOf(screen, 3));
		}
	}

	@Test
	public void startAtBeginningResetsTheStoredPosition() throws Exception {
		Activity screen = open("Audio612894", 3);
		String tone = "tone-g.wav";
		choose(screen, 0, PLAY);
		AudioService player = host.service(AudioService.class);
		host.waitFor("playback", player::isPlaying);
		// Seeks 4000 ms into Tone G. Switching to row 1 must store at least that position in the
		// item keyed by the file name tone-g.wav.
		player.seekTo(4000);
		choose(screen, 1, PLAY); // the first track's position is kept
		host.waitFor("the next track", () -> "Tone H".equals(player.getCurrentItem().title));
		assertTrue(map().getItem(tone).progress >= 4000);
		choose(screen, 0, START_AT_BEGINNING);
		// Checked without waiting, so START_AT_BEGINNING must reset progress to 0 at once; the
		// menu then stops offering it.
		assertEquals(0, map().getItem(tone).progress);
		assertFalse(menu(screen, 0).contains(START_AT_BEGINNING));
	}

	@Test
	public void refusedDownloadsEndInErrorWithNoFile() throws Exception {
		try (LocalWeb web = new LocalWeb()) {
			// Two refusals: a 200 whose type is not audio, and a 404 with an empty body. Both must
			// end in ERROR with no file at either path, and DOWNLOAD must be offered again.
			web.serve("/audio/remote-track.mp3", 200, "text/html", "<html>Not found</html>");
			web.serve("/audio/remote-track-2.mp3", 404, "audio/mpeg", "");
			Activity first = open("Audio612891", 5);
			choose(first, 3, DOWNLOAD);
			host.waitFor("the refusal", () -> map().getState(TRACK) == CacheItem.CacheState.ERROR);
			Activity second = open("Audio612892", 4);
			choose(second, 3, DOWNLOAD);
			host.waitFor("the 404", () -> map().getState(TRACK_2) == CacheItem.CacheState.ERROR);
			for (String track : new String[] {TRACK, TRACK_2}) {
				assertFalse(new File(map().getFilePath(track)).exists());
				assertFalse(new File(map().getDownloadPath(track)).exists());
			}
			assertTrue(menu(second, 3).contains(DOWNLOAD));
		}
	}

	@Test
	public void pastItsSizeTheMapDropsTheOldestUnlockedEntryAndItsFile() throws Exception {
		File dir = new File(AudioCacheMap.getDirectory());
		assertTrue(dir.mkdirs() && new File(dir, "a.mp3").createNewFile() && new File(dir, "b.mp3").createNewFile());
		List<String> deleted = new ArrayList<>();
		// Capacity 2; the listener records each dropped entry's key, file name and removed flag.
		AudioCacheMap map = new AudioCacheMap(2, (key, path, removed) -> deleted.add(key + " " + new File(path).getName() + " " + removed));
		map.setFilename("a", "a.mp3");
		map.setLocked("a", true);
		map.setFilename("b", "b.mp3");
		// Adding c makes three entries against a size of 2. a is locked, so b, the oldest unlocked
		// entry, is dropped together with b.mp3.
		map.setState("c", CacheItem.CacheState.QUEUED); // b goes: a is kept, c is new
		assertEquals(Arrays.asList("b b.mp3 true"), deleted);
		assertFalse(map.isPresent("b") || new File(dir, "b.mp3").exists());
		map.setLocked("c", true);
		// a and c are locked and d is new, so nothing is dropped and the map holds three entries,
		// past its size of 2.
		map.setState("d", CacheItem.CacheState.QUEUED); // nothing to drop: the map grows
		assertTrue(map.isPresent("a") && map.isPresent("c") && map.isPresent("d"));
		assertTrue(new File(dir, "a.mp3").exists());
	}

	private Activity open(String screen, int rows) throws Exception {
		Activity activity = host.launch(screen, null).get();
		// Also waits until map() finds the map registered as CACHE, since the menu picks below act
		// on it.
		host.waitFor("the rows", () -> AppHost.rowTitles(activity).size() == rows && map() != null);
		return activity;
	}

	private void setOnline(boolean online) {
		ConnectivityManager network = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// The last argument sets isConnected, so CONNECTED or DISCONNECTED over Wi-Fi is what the
		// app's connectivity checks read.
		shadowOf(network).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(online ? NetworkInfo.DetailedState.CONNECTED
				: NetworkInfo.DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, online));
	}

	private static AudioCacheMap map() {
		return AudioCacheService.getCacheMap(CACHE);
	}

	private static View row(Activity screen, int position) {
		AppHost.rowTitles(screen);
		return screen.<RecyclerView>findViewById(R.id.recycler).getChildAt(position);
	}

	private static int iconOf(Activity screen, int position) {
		ImageView icon = row(screen, position).findViewById(R.id.row_icon);
		// A row with no drawable gives 0, which is how a cleared icon is compared.
		return icon.getDrawable() == null ? 0 : shadowOf(icon.getDrawable()).getCreatedFromResId();
	}

	/** Long-presses the row and returns the context menu it shows, closed again. */
	private static AlertDialog showMenu(Activity screen, int position) {
		row(screen, position).performLongClick();
		// The cast takes the context menu to be an AlertDialog whose list items are MenuItems, the
		// shape menu and choose read.
		return (AlertDialog) ShadowDialog.getLatestDialog();
	}

	private static List<Integer> menu(Activity screen, int position) {
		AlertDialog dialog = showMenu(screen, position);
		List<Integer> groups = new ArrayList<>();
		ListAdapter entries = dialog.getListView().getAdapter();
		for (int i = 0; i < entries.getCount(); i++) {
			groups.add(((MenuItem) entries.getItem(i)).getGroupId());
		}
		// Dismissed so that reading the groups leaves no menu open on the screen.
		dialog.dismiss();
		return groups;
	}

	/** Picks the row's context-menu entry of the group, as a user would. */
	private void choose(Activity screen, int position, int group) {
		AlertDialog dialog = showMenu(screen, position);
		ListAdapter entries = dialog.getListView().getAdapter();
		for (int i = 0; i < entries.getCount(); i++) {
			if (((MenuItem) entries.getItem(i)).getGroupId() == group) {
				// Clicks by list position after finding the group, so it works when a row's
				// entries change with its state, as START_AT_BEGINNING does.
				shadowOf(dialog).clickOnItem(i);
				host.pump();
				return;
			}
		}
		// No entry of that group for this row in its current state fails the test, naming both.
		throw new AssertionError("no entry " + group + " for row " + position);
	}

	private static IntentFilter filter(String action) {
		IntentFilter filter = new IntentFilter(action);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		return filter;
	}

	private static MenuItem item(int group, int position) {
		// The item id carries the row position and the group id the action, the same pair a click
		// through choose delivers.
		org.robolectric.fakes.RoboMenuItem item = new org.robolectric.fakes.RoboMenuItem(position);
		item.setGroupId(group);
		return item;
	}
}
