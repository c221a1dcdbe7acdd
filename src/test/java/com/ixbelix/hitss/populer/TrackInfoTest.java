/*
 * Tests the track info dialog that a row's context entry opens, and the ringtone service. Each
 * info test opens a screen and waits for its rows. It then selects the track info entry by calling
 * onContextItemSelected with a RoboMenuItem of group 6, whose item id is the row position. The
 * test waits for a showing AlertDialog that is not the ProgressDialog, and reads the dialog's text
 * views. Tags come from ShadowMediaMetadataRetriever, keyed by DataSource. Stream status and
 * remote headers come from LocalWeb. The ringtone test starts SetRingtoneService with extras and
 * collects the actions it broadcasts locally.
 */
package com.ixbelix.hitss.populer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.AsyncTask;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * Track info (a row's context entry) on the screens, and the ringtone service.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
	/**
	 * The expected dialog texts join their lines with the platform separator.
	 */
	private static final String NL = System.getProperty("line.separator");
	/**
	 * The action and extra names all share this prefix; for example, the error action is SERVICE +
	 * "ERROR".
	 */
	private static final String SERVICE = "com.ixbelix.hitss.populer.SetRingtoneService.";

	private AppHost host;

	@Before
	public void setUp() {
		host = new AppHost();
	}

	@Test
	public void bundledTrackInfoShowsItsTags() throws Exception {
		// The shadow keys a descriptor by its object and offset; the task opens its own descriptor.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		AssetFileDescriptor afd = host.app.getAssets().openFd("Audio612892/tone-d.wav");
		// The key is built from the same start offset the task will see when it opens the same
		// asset, so the metadata below attaches to that file.
		DataSource source = DataSource.toDataSource("asset@" + afd.getStartOffset());
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "The Band");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "First Album");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
		Activity screen = open("Audio612892");

		// Row 0 of this screen is "Tone D", the asset whose tags were just registered.
		Dialog info = trackInfo(screen, 0);
		assertEquals("Tone D", text(info, R.id.title_text));
		assertEquals("The Band", text(info, R.id.artist_text));
		assertEquals("First Album", text(info, R.id.album_text));
		assertEquals("1999", text(info, R.id.year_text));
		// The description is the entry of the string array at the row's position, 0 here.
		assertEquals(screen.getResources().getStringArray(R.array.Audio612892_track_descriptions)[0], text(info, R.id.description_text));
		// The dialog is cancelled so the next wait finds the new info dialog, not this one.
		info.cancel();

		// A file the retriever can't read shows its title and description only.
		afd = host.app.getAssets().openFd("Audio612892/tone-e.wav");
		// Registering an exception for tone-e's key makes the retriever fail on that file.
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("asset@" + afd.getStartOffset()), new IllegalArgumentException());
		info = trackInfo(screen, 1);
		assertEquals("Tone E", text(info, R.id.title_text));
		// With no tags read, the artist line is hidden while the description stays.
		assertEquals(View.GONE, info.findViewById(R.id.artist_text).getVisibility());
		assertEquals(View.VISIBLE, info.findViewById(R.id.description_text).getVisibility());
	}

	@Test
	public void streamAndRemoteFileInfoShowWhatTheServerTells() throws Exception {
		try (LocalWeb web = new LocalWeb()) {
			// The asserts show how the fields are read. For "3,1,9,50,4,128,Song X", the fields
			// map to 3 current, 9 peak, 50 max, 4 unique and 128 kbps, and Song X is the title.
			// The second field, 1, goes with "Stream online", where 0 in the offline test goes
			// with "Stream offline".
			web.serve("/7.html", 200, "text/html", "<html><body>3,1,9,50,4,128,Song X</body></html>");
			// The remote file answers with icy headers only; icy-name and icy-br give the title
			// suffix and the bitrate.
			web.serveHeaders("/audio/remote-track.mp3", "icy-name", "Radio Y", "icy-br", "192");
			Activity screen = open("Audio612891");

			Dialog info = trackInfo(screen, 4);
			// The stream's name is followed by a blank line and then the song title from the
			// status page.
			assertEquals("Live Stream" + NL + NL + "Song X", text(info, R.id.title_text));
			assertEquals("Stream online" + NL + "Listeners: 3 current, 4 unique" + NL + "Peak listeners: 9" + NL
					+ "Max listeners: 50" + NL + "Bitrate: 128 kbps", text(info, R.id.shoutcast_text));
			// Robolectric prepares a managed dialog only when it creates it: a new screen shows the next one.
			info = trackInfo(open("Audio612891"), 3);
			// Row 3 is the remote file, and its icy-name is appended the same way as a stream's
			// song title.
			assertEquals("Remote Track" + NL + NL + "Radio Y", text(info, R.id.title_text));
			assertTrue(text(info, R.id.shoutcast_text), text(info, R.id.shoutcast_text).endsWith("Bitrate: 192 kbps"));
			// One hit means the headers were read in a single request.
			assertEquals(1, web.hits("/audio/remote-track.mp3"));
		}
	}

	@Test
	public void cancellingTheProgressDialogCancelsTheLookup() throws Exception {
		// The gate holds the response back until the dialog has been cancelled.
		CountDownLatch gate = new CountDownLatch(1);
		try (LocalWeb web = new LocalWeb()) {
			web.serveAfter(gate, "/audio/remote-track-2.mp3", 200, "audio/mpeg", "");
			Audio612892 screen = open("Audio612892");
			// Row 3 of this screen is the remote file, so its lookup blocks on the gate.
			screen.onContextItemSelected(entry(6, 3));
			// The running task is read straight from the screen's trackInfoTask field before the
			// dialog is cancelled.
			MetadataTask task = screen.trackInfoTask;
			ShadowDialog.getLatestDialog().cancel();
			host.pump();
			// Only now can the held response finish, letting the cancelled task run to FINISHED.
			gate.countDown();
			host.waitFor("the cancelled lookup", () -> task.getStatus() == AsyncTask.Status.FINISHED);

			assertTrue(task.isCancelled());
			// Only the progress dialog was ever shown; no info dialog follows the cancel.
			assertEquals(1, ShadowDialog.getShownDialogs().size());
			assertFalse(ShadowDialog.getLatestDialog().isShowing());
		}
	}

	@Test
	public void failedStreamLookupIsNotRepeated() throws Exception {
		try (LocalWeb web = new LocalWeb()) {
			// A 404 status page makes the stream lookup fail.
			web.serve("/7.html", 404, "text/html", "<html>Not found</html>");
			Activity screen = open("Audio612894");

			// No status page: the info shows the title without stream status, and the next time comes at once.
			Dialog info = trackInfo(screen, 2);
			assertEquals("Live Radio", text(info, R.id.title_text));
			assertEquals(View.GONE, info.findViewById(R.id.shoutcast_text).getVisibility());
			info.cancel();
			// Opening the info again must not fetch the page again: the hit count stays at 1.
			trackInfo(screen, 2);
			assertEquals(1, web.hits("/7.html"));
		}
	}

	@Test
	public void offlineStreamWithoutTitleShowsOffline() throws Exception {
		try (LocalWeb web = new LocalWeb()) {
			// This line reads as 0 current, 2 peak, 32 max, 1 unique and 64 kbps. The second
			// field, 0, goes with "Stream offline", and with no seventh field the title gets no
			// song line.
			web.serve("/7.html", 200, "text/html", "<html><body>0,0,2,32,1,64</body></html>");
			Dialog info = trackInfo(open("Audio612894"), 2);
			assertEquals("Live Radio", text(info, R.id.title_text));
			assertEquals("Stream offline" + NL + "Listeners: 0 current, 1 unique" + NL + "Peak listeners: 2" + NL
					+ "Max listeners: 32" + NL + "Bitrate: 64 kbps", text(info, R.id.shoutcast_text));
		}
	}

	@Test
	public void ringtoneServiceSetsABundledTrackOrReportsError() {
		// Robolectric's fake MediaStore follows scoped storage, which this app predates: record instead.
		ShadowContentResolver.registerProviderInternal("media", null);
		// The received actions are stored in order, so told.size() counts the service's replies.
		List<String> told = new ArrayList<>();
		IntentFilter filter = new IntentFilter(SERVICE + "RINGTONE_SET");
		filter.addAction(SERVICE + "ERROR");
		LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				told.add(intent.getAction());
			}
		}, filter);

		// The asset is looked up in the folder passed by setRingtone, "Audio612891".
		setRingtone(new AudioItem("Tone A", "", "tone-a.wav", AudioItem.TrackType.ASSET));
		host.waitFor("the ringtone", () -> told.size() == 1);
		assertEquals(SERVICE + "RINGTONE_SET", told.get(0));
		// The copy lands in the public ringtones directory under the asset's file name and must
		// not be empty.
		File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_RINGTONES), "tone-a.wav");
		assertTrue(copy.length() > 0);
		// The recorded insert must point at the copy's path and mark the row as a ringtone.
		ContentValues row = shadowOf(host.app.getContentResolver()).getInsertStatements().get(0).getContentValues();
		assertEquals(copy.getAbsolutePath(), row.getAsString(MediaStore.MediaColumns.DATA));
		assertTrue(row.getAsBoolean(MediaStore.Audio.AudioColumns.IS_RINGTONE));
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_RINGTONE));

		// An asset that cannot be found must end in the ERROR action instead of RINGTONE_SET.
		setRingtone(new AudioItem("Missing", "", "missing.wav", AudioItem.TrackType.ASSET));
		host.waitFor("the error", () -> told.size() == 2);
		assertEquals(SERVICE + "ERROR", told.get(1));
	}

	private void setRingtone(AudioItem item) {
		host.app.startService(new Intent(host.app, SetRingtoneService.class).putExtra(SERVICE + "AUDIO_ITEM", item)
				.putExtra(SERVICE + "AUDIO_FOLDER", "Audio612891").putExtra(SERVICE + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE));
		// The pump after startService lets the service run the request before the test waits for
		// its broadcast.
		host.pump();
	}

	private <A extends Activity> A open(String screen) throws Exception {
		// The type parameter lets a caller assign the result to Audio612892 without a cast. A
		// wrong type fails with a ClassCastException at that assignment.
		A activity = host.<A>launch(screen, null).get();
		host.waitFor("the playlist", () -> {
			RecyclerView recycler = activity.findViewById(R.id.recycler);
			return recycler.getAdapter() != null && recycler.getAdapter().getItemCount() > 0;
		});
		return activity;
	}

	private static RoboMenuItem entry(int group, int position) {
		// The row position is passed as the item id and group 6 is set, which is the entry the
		// screens take as track info.
		RoboMenuItem item = new RoboMenuItem(position);
		item.setGroupId(group);
		return item;
	}

	/** Picks the row's track info entry and waits for the info dialog. */
	private Dialog trackInfo(Activity screen, int position) {
		screen.onContextItemSelected(entry(6, position));
		host.waitFor("the track info", () -> {
			Dialog dialog = ShadowDialog.getLatestDialog();
			// ProgressDialog extends AlertDialog and is shown during a lookup, so it is excluded;
			// only a showing, non-progress AlertDialog ends the wait.
			return dialog instanceof AlertDialog && !(dialog instanceof ProgressDialog) && dialog.isShowing();
		});
		return ShadowDialog.getLatestDialog();
	}

	private static String text(Dialog dialog, int id) {
		// A missing view or one that is not a TextView fails here with an exception instead of an
		// assertion message.
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}
}
