/*
 * Exercises AudioService through the Audio6128xx screens under Robolectric. Each test launches a
 * screen, acts on its rows, buttons, seek bar, menu or notification, and then checks the service's
 * state (isPlaying, isPaused, isStopped) and what the screen shows. Main-looper time is advanced
 * by hand with idleFor, so track ends and the blinking paused time happen only when a test asks
 * for them. The helpers read row views and compare icons by the resource id their drawable was
 * created from.
 */
package com.ixbelix.hitss.populer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

/**
 * Playback through the screens: AudioService plays what the controls ask and reports back.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

	private static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	private static boolean shown(Activity activity, int id) {
		return activity.findViewById(id).getVisibility() == View.VISIBLE;
	}

	/**
	 * The rowTitles result is dropped; the call runs only for its effects before the child is
	 * read. position counts the RecyclerView's current children.
	 */
	private static View row(Activity activity, int position) {
		AppHost.rowTitles(activity);
		return activity.<RecyclerView>findViewById(R.id.recycler).getChildAt(position);
	}

	private static int rowIcon(Activity activity, int position) {
		// Robolectric records which resource each drawable came from, so a row's icon can be
		// compared with android.R.drawable ids.
		return shadowOf(((ImageView) row(activity, position).findViewById(R.id.row_icon)).getDrawable()).getCreatedFromResId();
	}

	/** Lets the playing track (10 s long) run to its end. */
	private static void trackEnds(AppHost host) {
		// Ten seconds of main-looper time covers a whole 10 s track. The pump after it lets the
		// checks see whatever follows the end: the next track, a repeat or a stop.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
		host.pump();
	}

	@Test
	public void tapOnRowPlaysTrack() throws Exception {
		AppHost host = new AppHost();
		Activity activity = host.launch("Audio612891", null).get();
		row(activity, 1).performClick();
		host.waitFor("playing", () -> host.service(AudioService.class).isPlaying());
		assertEquals("Tone B", text(activity, R.id.track_title));
		// The track's 10 s length shown as minutes and two-digit seconds.
		assertEquals("0:10", text(activity, R.id.time_total));
		assertTrue(shown(activity, R.id.pause));
		// A playing row shows the play icon, a paused one shows ic_media_pause (next test), and a
		// stopped one shows no icon at all.
		assertEquals(android.R.drawable.ic_media_play, rowIcon(activity, 1));
	}

	@Test
	public void controlsPauseResumeSkipAndSeek() throws Exception {
		AppHost host = new AppHost();
		AudioService service = host.service(AudioService.class);
		Activity activity = host.launch("Audio612892", null).get();
		row(activity, 0).performClick();
		host.waitFor("playing", service::isPlaying);
		activity.findViewById(R.id.pause).performClick();
		host.pump();
		assertTrue(service.isPaused() && shown(activity, R.id.play));
		assertEquals(android.R.drawable.ic_media_pause, rowIcon(activity, 0));
		// 500 ms of looper time puts the blinking current time into its hidden phase, which the
		// next assertion relies on.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertFalse(shown(activity, R.id.time_current)); // the paused time blinks
		activity.findViewById(R.id.play).performClick();
		host.pump();
		assertTrue(service.isPlaying() && shown(activity, R.id.pause) && shown(activity, R.id.time_current));
		activity.findViewById(R.id.next).performClick();
		// Starting from row 0, next gives Tone E and prev returns to Tone D, so row 0 of
		// Audio612892 is Tone D.
		host.waitFor("next track", () -> service.isPlaying() && text(activity, R.id.track_title).equals("Tone E"));
		activity.findViewById(R.id.prev).performClick();
		host.waitFor("previous track", () -> service.isPlaying() && text(activity, R.id.track_title).equals("Tone D"));
		SeekBar seekBar = activity.findViewById(R.id.seekbar);
		// Calls the listener directly with progress 6000 and fromUser true. The service takes it
		// as milliseconds: 6000 / 1000 = 6, shown as 0:06.
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 6000, true);
		host.pump();
		assertEquals(6, service.getCurrentPosition() / 1000);
		assertEquals("0:06", text(activity, R.id.time_current));
	}

	@Test
	public void repeatAndShuffleChooseWhatFollowsATrack() throws Exception {
		AppHost host = new AppHost();
		AudioService service = host.service(AudioService.class);
		Activity activity = host.launch("Audio612894", null).get();
		View repeat = activity.findViewById(R.id.indicator_repeat);
		// Each click moves repeat on by one step: this first click gives one-track repeat, the
		// second all tracks, and the third turns it off.
		repeat.performClick(); // one track
		row(activity, 1).performClick();
		host.waitFor("playing", service::isPlaying);
		trackEnds(host);
		assertTrue(service.isPlaying());
		// Under one-track repeat the ended track plays again, so row 1 of Audio612894 is Tone H.
		assertEquals("Tone H", text(activity, R.id.track_title));
		repeat.performClick(); // all tracks
		row(activity, 2).performClick();
		// Live Radio in row 2 is the last track. When it ends under all-track repeat, play wraps
		// to Tone G, the first.
		host.waitFor("the last track", () -> service.isPlaying() && text(activity, R.id.track_title).equals("Live Radio"));
		trackEnds(host);
		assertTrue(service.isPlaying());
		assertEquals("Tone G", text(activity, R.id.track_title));
		// Repeat off, shuffle on while the last track plays: the shuffled order goes on past it,
		// playing every track once.
		row(activity, 2).performClick();
		host.waitFor("the last track", () -> service.isPlaying() && text(activity, R.id.track_title).equals("Live Radio"));
		repeat.performClick();
		activity.findViewById(R.id.indicator_shuffle).performClick();
		Set<String> played = new HashSet<>();
		// From the last track, two ends play the other two tracks in shuffled order; a set is used
		// because that order is random.
		for (int i = 0; i < 2; i++) {
			trackEnds(host);
			assertTrue(service.isPlaying());
			played.add(text(activity, R.id.track_title));
		}
		assertEquals(new HashSet<>(Arrays.asList("Tone G", "Tone H")), played);
		trackEnds(host);
		// A third end finds the shuffled order used up with repeat off, so the service stops
		// instead of wrapping.
		assertTrue(service.isStopped());
	}

	@Test
	public void stopFromMenuLeavesNoTrack() throws Exception {
		AppHost host = new AppHost();
		AudioService service = host.service(AudioService.class);
		Activity activity = host.launch("Audio612892", null).get();
		row(activity, 2).performClick();
		host.waitFor("playing", service::isPlaying);
		assertTrue(shadowOf(activity).clickMenuItem(R.id.stop));
		host.pump();
		assertTrue(service.isStopped());
		assertEquals("No track", text(activity, R.id.track_title));
		assertEquals("0:00", text(activity, R.id.time_current));
		assertTrue(shown(activity, R.id.play));
		// After a stop the row's drawable is null, unlike a pause, which keeps ic_media_pause.
		assertEquals(null, ((ImageView) row(activity, 2).findViewById(R.id.row_icon)).getDrawable());
	}

	@Test
	public void launchWithAutoPlayTrackPlaysIt() throws Exception {
		AppHost host = new AppHost();
		Bundle extras = new Bundle();
		// AutoPlayTrack is a zero-based row index: 2 selects the third row, Tone C.
		extras.putInt("AutoPlayTrack", 2);
		Activity activity = host.launch("Audio612891", new Intent().putExtras(extras)).get();
		host.waitFor("playing", () -> host.service(AudioService.class).isPlaying());
		assertEquals("Tone C", text(activity, R.id.track_title));
		assertEquals(android.R.drawable.ic_media_play, rowIcon(activity, 2));
	}

	@Test
	public void notificationWhilePlayingReopensScreen() throws Exception {
		AppHost host = new AppHost();
		AudioService service = host.service(AudioService.class);
		ActivityController<Activity> first = host.launch("Audio612894", null);
		row(first.get(), 1).performClick();
		host.waitFor("playing", service::isPlaying);
		// Destroying the screen leaves only the service and its last foreground notification to
		// inspect.
		first.pause().stop().destroy();
		Notification notification = shadowOf(service).getLastForegroundNotification();
		assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
		// The tap intent must carry fromNotification and target Audio612894. A screen built from
		// it must show the playing Tone H with the pause button.
		Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
		assertTrue(tap.getBooleanExtra("fromNotification", false));
		assertEquals(Audio612894.class.getName(), tap.getComponent().getClassName());
		Activity reopened = Robolectric.buildActivity(Audio612894.class, tap).setup().get();
		host.pump();
		assertEquals("Tone H", text(reopened, R.id.track_title));
		assertTrue(shown(reopened, R.id.pause));
	}

	@Test
	public void trackThatCannotBePreparedShowsError() throws Exception {
		AppHost host = new AppHost();
		// ShadowMediaPlayer throws this IOException when given the live URL as a data source, so
		// row 2 fails to prepare. The service must end stopped and show the track's name in the
		// error title.
		ShadowMediaPlayer.addException(DataSource.toDataSource("http://example.com:8000/live"), new IOException("offline"));
		Activity activity = host.launch("Audio612894", null).get();
		row(activity, 2).performClick();
		host.pump();
		assertTrue(host.service(AudioService.class).isStopped());
		assertEquals("Unable to play Live Radio", text(activity, R.id.track_title));
		assertTrue(shown(activity, R.id.play));
	}

	@Test
	public void finishedDownloadPlaysWithNoScreenOpen() throws Exception {
		// The gate holds back the episode's body so the download is still open while both screens
		// close.
		CountDownLatch gate = new CountDownLatch(1);
		try (LocalWeb web = new LocalWeb()) {
			web.serve("/podcast/feed.xml", 200, "application/rss+xml", LocalWeb.feed("Channel", "Ep 1", "Ep 2"));
			web.serveAfter(gate, "/episodes/2.mp3", 200, "audio/mpeg", "ID3 sound");
			AppHost host = new AppHost();
			AudioService service = host.service(AudioService.class);
			ActivityController<Activity> podcast = host.launch("Audio612893", null);
			host.waitFor("the episodes", () -> AppHost.rowTitles(podcast.get()).size() == 2);
			// Group 11 is the download-and-play entry (CacheTest's DOWNLOAD_AND_PLAY), and item id
			// 1 is the row position, the second episode.
			RoboMenuItem downloadAndPlay = new RoboMenuItem(1);
			downloadAndPlay.setGroupId(11);
			podcast.get().onContextItemSelected(downloadAndPlay);
			host.waitFor("the download request", () -> web.hits("/episodes/2.mp3") == 1);
			podcast.pause().stop().destroy();
			// Another screen plays and closes: the service holds its playlist now.
			ActivityController<Activity> other = host.launch("Audio612892", null);
			row(other.get(), 0).performClick();
			host.waitFor("playing", service::isPlaying);
			other.pause().stop().destroy();
			// The body arrives only now. Playing Ep 2 must switch the service from Audio612892's
			// playlist back to Audio612893's and play the downloaded file, so isStreaming is
			// false.
			gate.countDown();
			host.waitFor("the downloaded episode", () -> service.isPlaying() && service.getCurrentItem().title.equals("Ep 2"));
			assertEquals(Audio612893.class.getName(), service.getPlaylist().id);
			assertFalse(service.isStreaming());
		}
	}
}
