/*
 * Tests the screens the way a user meets them, each test through its own AppHost. Tests launch
 * screens, wait for their rows, then act through clicks, menu item clicks and row long-presses.
 * The results are read back from toasts, the next started intent, the latest dialog, the
 * AudioService state and the screen's private playlist field. LocalWeb answers the HTTP requests a
 * screen makes, and its hit counts show how many requests came. The row helpers first call
 * AppHost.rowTitles, which must come before any view holder lookup by position.
 */
package com.ixbelix.hitss.populer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;
import android.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The screens as a user meets them: launcher entries, the control strip's shuffle and repeat
 * buttons, sharing, going to the current track and the rows' long-press menus.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
	/**
	 * JUnit builds a new instance for each test method, so no AppHost state carries over between
	 * tests.
	 */
	private final AppHost host = new AppHost();

	@Test
	public void launcherOpensEachScreenWithTitleTracksAndControls() throws Exception {
		List<String> entries = new ArrayList<>();
		Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(host.app.getPackageName());
		for (ResolveInfo info : host.app.getPackageManager().queryIntentActivities(main, 0)) {
			// The simple name is cut after the last dot. For example,
			// "com.ixbelix.hitss.populer.Audio612891" becomes "Audio612891"; a name without a dot
			// stays whole, since lastIndexOf returns -1.
			entries.add(info.activityInfo.name.substring(info.activityInfo.name.lastIndexOf('.') + 1));
		}
		// Sorting in natural order makes the check independent of the order the package manager
		// returns. It also makes index i below line up with row i of expected.
		entries.sort(null);
		assertEquals(Arrays.asList("Audio612891", "Audio612892", "Audio612893", "Audio612894"), entries);

		try (LocalWeb web = new LocalWeb()) {
			web.serve("/podcast/feed.xml", 200, "application/rss+xml", LocalWeb.feed("Channel", "Ep 1", "Ep 2"));
			// In each inner array, the first string is the toolbar title and the rest are the row
			// titles in order.
			String[][] expected = {{"Playlist 1", "Tone A", "Tone B", "Tone C", "Remote Track", "Live Stream"},
					{"Playlist 2", "Tone D", "Tone E", "Tone F", "Remote Track 2"}, {"Playlist 3", "Ep 1", "Ep 2"},
					{"Playlist 4", "Tone G", "Tone H", "Live Radio"}};
			for (int i = 0; i < 4; i++) {
				Activity screen = host.launch(entries.get(i), null).get();
				host.waitFor("the tracks of " + entries.get(i), () -> !AppHost.rowTitles(screen).isEmpty());
				Toolbar toolbar = screen.findViewById(R.id.toolbar);
				assertEquals(expected[i][0], toolbar.getTitle().toString());
				assertNull("no up arrow", toolbar.getNavigationIcon());
				assertEquals(Arrays.asList(expected[i]).subList(1, expected[i].length), AppHost.rowTitles(screen));
				// Every control must be visible, but pause must be GONE while nothing plays.
				for (int id : new int[] {R.id.play, R.id.prev, R.id.next, R.id.indicator_shuffle, R.id.indicator_repeat, R.id.seekbar}) {
					assertEquals(View.VISIBLE, screen.findViewById(id).getVisibility());
				}
				assertEquals(View.GONE, screen.findViewById(R.id.pause).getVisibility());
			}
		}
	}

	@Test
	public void shuffleAndRepeatButtonsToastAndTheModesSurviveARestart() throws Exception {
		// The controller is kept so the screen can be taken through pause, stop and destroy later.
		ActivityController<Activity> controller = host.launch("Audio612894", null);
		Activity screen = controller.get();
		ImageView shuffle = screen.findViewById(R.id.indicator_shuffle);
		shuffle.performClick();
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		shuffle.performClick();
		assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
		// A third click turns shuffle back on. The repeat button cycles single, all, off and back
		// to single, so after four clicks both modes are on (shuffle on, repeat single) for the
		// restart to show.
		shuffle.performClick();
		for (String toast : new String[] {"Repeating current song", "Repeating all songs", "Repeat is off", "Repeating current song"}) {
			screen.findViewById(R.id.indicator_repeat).performClick();
			assertEquals(toast, ShadowToast.getTextOfLatestToast());
		}
		// The tint is captured while shuffle is on, to be compared with the new screen's
		// indicator.
		Object shuffleOnTint = shuffle.getColorFilter();
		// Destroying the first screen means the modes on the next launch must come from stored
		// state, not from this activity.
		controller.pause().stop().destroy();

		Activity again = host.launch("Audio612894", null).get();
		host.waitFor("the tracks", () -> !AppHost.rowTitles(again).isEmpty());
		Menu menu = ((Toolbar) again.findViewById(R.id.toolbar)).getMenu();
		assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
		assertTrue(menu.findItem(R.id.repeat_mode_single).isChecked());
		assertEquals("the indicator shows shuffle on", shuffleOnTint, ((ImageView) again.findViewById(R.id.indicator_shuffle)).getColorFilter());
		// playlistOf reads the private playlist field, so this checks the model, not just the
		// menu.
		assertEquals(Playlist.ShuffleMode.SHUFFLE, playlistOf(again).shuffleMode);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, playlistOf(again).repeatMode);

		shadowOf(again).clickMenuItem(R.id.repeat_mode_all);
		assertEquals(Playlist.RepeatMode.ALL_TRACKS, playlistOf(again).repeatMode);
		// The check mark is asserted only after the overflow menu is opened and the main looper
		// drained. Any menu update that runs when the menu is shown will have happened by then.
		assertTrue("the menu opens", ((Toolbar) again.findViewById(R.id.toolbar)).showOverflowMenu());
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
	}

	@Test
	public void shareSendsWhatPlaysAndARowSharesItsTrack() throws Exception {
		Activity screen = host.launch("Audio612891", null).get();
		shadowOf(screen).clickMenuItem(R.id.share);
		// Before anything plays, sharing sends a fixed text instead of a track title.
		assertEquals("Listening to Audio Playlists", sharedText(screen));

		// Row 1 of this screen is "Tone B", per the titles checked in the first test.
		play(screen, 1);
		shadowOf(screen).clickMenuItem(R.id.share);
		assertEquals("Listening to Tone B", sharedText(screen));

		// Row 4 is the live stream. Sharing from its row appends the stream URL to the title.
		clickContextItem(screen, 4, "Share");
		assertEquals("Listening to Live Stream http://example.com:8000/stream", sharedText(screen));
	}

	@Test
	public void goToCurrentTrackScrollsToItOrToastsThatThereIsNone() throws Exception {
		Activity screen = host.launch("Audio612892", null).get();
		// Nothing has played yet on this fresh screen, hence the toast.
		shadowOf(screen).clickMenuItem(R.id.goto_current_track);
		assertEquals("No current track", ShadowToast.getTextOfLatestToast());

		play(screen, 2);
		RecyclerView recycler = screen.findViewById(R.id.recycler);
		recycler.scrollToPosition(0);
		// Row 2 is "Tone F". After scrolling to the top, the first row is "Tone D"; going to the
		// current track must bring "Tone F" to the top.
		assertEquals("Tone D", firstRowInAOneRowWindow(recycler));
		shadowOf(screen).clickMenuItem(R.id.goto_current_track);
		assertEquals("Tone F", firstRowInAOneRowWindow(recycler));
	}

	@Test
	public void longPressOffersTrackInfoShareAndTheEntriesOfTheRowsState() throws Exception {
		Activity screen = host.launch("Audio612892", null).get();
		// Row 3 is the remote file, so it gets the download entries, while the playing row 0 gets
		// pause, stop and restart.
		assertEquals(Arrays.asList("Track info", "Share", "Download and play", "Download", "Play"), contextMenu(screen, 3));
		play(screen, 0);
		assertEquals(Arrays.asList("Track info", "Share", "Pause", "Stop", "Start at beginning"), contextMenu(screen, 0));
		screen.findViewById(R.id.pause).performClick();
		// The click goes through the screen, but the test waits on the service to report pause
		// before reading the menu.
		host.waitFor("pause", () -> host.service(AudioService.class).isPaused());
		assertEquals(Arrays.asList("Track info", "Share", "Resume", "Stop", "Start at beginning"), contextMenu(screen, 0));
		// A row that is not the current track only offers Play after the shared entries.
		assertEquals(Arrays.asList("Track info", "Share", "Play"), contextMenu(screen, 1));
	}

	@Test
	public void downloadEntriesFollowTheTrackAndItsCacheState() throws Exception {
		try (LocalWeb web = new LocalWeb()) {
			// The body is 2048 zero bytes; only the download and the hit count matter.
			web.serve("/audio/remote-track.mp3", 200, "audio/mpeg", new byte[2048]);
			Activity screen = host.launch("Audio612891", null).get();
			// Row 4 is the live stream, which gets no download entries.
			assertEquals("a live stream is not downloaded", Arrays.asList("Track info", "Share", "Play"), contextMenu(screen, 4));
			clickContextItem(screen, 3, "Download");
			// The cache entry is keyed by the track's listed URL, while the request is counted at
			// LocalWeb's path.
			host.waitFor("the download", () -> AudioCacheService.getCacheMap("audio_cache.dat").getItem("http://example.com/audio/remote-track.mp3").locked);
			assertEquals(1, web.hits("/audio/remote-track.mp3"));
			AppHost.rowTitles(screen);
			// After the download, the row's icon must be the platform's download-done drawable.
			ImageView icon = rowView(screen, 3).findViewById(R.id.row_icon);
			assertEquals(android.R.drawable.stat_sys_download_done, shadowOf(icon.getDrawable()).getCreatedFromResId());
			assertEquals(Arrays.asList("Track info", "Share", "Delete download", "Play"), contextMenu(screen, 3));
		}
	}

	/** Taps a row and waits until the service plays it. */
	private void play(Activity screen, int row) {
		// Row positions are reached through findViewHolderForAdapterPosition, which returns null
		// for rows that are not laid out. That is why rowTitles runs first.
		AppHost.rowTitles(screen);
		rowView(screen, row).performClick();
		host.waitFor("playback", () -> host.service(AudioService.class).isPlaying());
	}

	private static View rowView(Activity screen, int row) {
		RecyclerView recycler = screen.findViewById(R.id.recycler);
		// If the row has no view holder, this throws a NullPointerException instead of a clear
		// assertion.
		return recycler.findViewHolderForAdapterPosition(row).itemView;
	}

	/** Long-presses a row and returns the titles of the menu it opens. */
	private static List<String> contextMenu(Activity screen, int row) {
		List<String> titles = new ArrayList<>();
		for (MenuItem item : openContextMenu(screen, row)) {
			titles.add(item.getTitle().toString());
		}
		// The menu is dismissed so it is not left open when the next long-press shows a new
		// dialog.
		ShadowDialog.getLatestDialog().dismiss();
		return titles;
	}

	private static List<MenuItem> openContextMenu(Activity screen, int row) {
		AppHost.rowTitles(screen);
		// The long-click must report itself handled, or no menu was opened.
		assertTrue(rowView(screen, row).performLongClick());
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// The dialog title must equal the pressed row's title, which proves the menu belongs to
		// that row.
		assertEquals(AppHost.rowTitles(screen).get(row), shadowOf(dialog).getTitle().toString());
		ListAdapter adapter = dialog.getListView().getAdapter();
		List<MenuItem> items = new ArrayList<>();
		for (int i = 0; i < adapter.getCount(); i++) {
			items.add((MenuItem) adapter.getItem(i));
		}
		return items;
	}

	/** Long-presses a row and picks the entry with the given title. */
	private static void clickContextItem(Activity screen, int row, String title) {
		List<MenuItem> items = openContextMenu(screen, row);
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).getTitle().toString().equals(title)) {
				// The index in the list matches the index in the dialog's list adapter, so
				// clicking by index picks the matched title.
				shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(i);
				return;
			}
		}
		// Reached only when no entry has the title, so a missing menu entry fails the test.
		throw new AssertionError("no entry " + title);
	}

	private static String sharedText(Activity screen) {
		// getNextStartedActivity takes the intent off the queue, so each call reads the share that
		// followed the last one.
		Intent intent = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, intent.getAction());
		return intent.getStringExtra(Intent.EXTRA_TEXT);
	}

	/** Lays the list out one row high and returns the title of the row on top. */
	private static String firstRowInAOneRowWindow(RecyclerView recycler) {
		// A window exactly 30 pixels high leaves room for about one row, so child 0 is the row at
		// the top of the scroll.
		recycler.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(30, View.MeasureSpec.EXACTLY));
		recycler.layout(0, 0, 1080, 30);
		return ((TextView) recycler.getChildAt(0).findViewById(R.id.title_text)).getText().toString();
	}

	private static Playlist playlistOf(Activity screen) throws ReflectiveOperationException {
		// getDeclaredField looks only at the screen's own class, not its superclasses. A playlist
		// field declared in a parent would throw NoSuchFieldException.
		java.lang.reflect.Field field = screen.getClass().getDeclaredField("playlist");
		field.setAccessible(true);
		return (Playlist) field.get(screen);
	}
}
