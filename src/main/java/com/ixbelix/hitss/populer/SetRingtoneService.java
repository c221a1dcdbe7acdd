/*
 * Sets a track as a system sound on a single background thread. onStartCommand reads the three
 * extras and queues one job per start. The job runs setRingtone, broadcasts the outcome and stops
 * the service with that start's id. setRingtone picks the folder from the type, copies the track
 * there through copy, registers the copy in MediaStore and makes it the default. Any failure
 * becomes a false result rather than an exception.
 */
package com.ixbelix.hitss.populer;

import android.app.Service;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.IBinder;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Makes a track the default ringtone, notification or alarm sound. Started with the track
 * (AUDIO_ITEM), its playlist's asset folder (AUDIO_FOLDER) and the RingtoneManager type
 * (RINGTONE_TYPE). On a worker thread, one request after another, it copies the track (a
 * bundled asset, else downloaded from its uri) to the shared Ringtones, Notifications or
 * Alarms folder, adds the copy to MediaStore as that kind of sound and sets it as the type's
 * default. Then it broadcasts RINGTONE_SET or ERROR locally and stops once the last request
 * is done.
 */
public class SetRingtoneService extends Service {
	private static final String TAG = SetRingtoneService.class.getSimpleName();

	private static final String EXTRA_AUDIO_ITEM = "com.ixbelix.hitss.populer.SetRingtoneService.AUDIO_ITEM";
	private static final String EXTRA_AUDIO_FOLDER = "com.ixbelix.hitss.populer.SetRingtoneService.AUDIO_FOLDER";
	private static final String EXTRA_RINGTONE_TYPE = "com.ixbelix.hitss.populer.SetRingtoneService.RINGTONE_TYPE";

	private static final String ACTION_BROADCAST_RINGTONE_SET = "com.ixbelix.hitss.populer.SetRingtoneService.RINGTONE_SET";
	private static final String ACTION_BROADCAST_ERROR = "com.ixbelix.hitss.populer.SetRingtoneService.ERROR";

	/**
	 * One thread, so requests run one after another in the order they arrive.
	 */
	private final ExecutorService worker = Executors.newSingleThreadExecutor();

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, final int startId) {
		final AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
		final String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
		// A missing type reads as -1, which setRingtone rejects, so the ERROR broadcast goes out.
		final int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, -1);
		worker.execute(new Runnable() {
			@Override
			public void run() {
				boolean set = setRingtone(item, folder, type);
				LocalBroadcastManager.getInstance(SetRingtoneService.this)
						.sendBroadcast(new Intent(set ? ACTION_BROADCAST_RINGTONE_SET : ACTION_BROADCAST_ERROR));
				// Requests run in order, so this stops the service only after the last one.
				stopSelf(startId);
			}
		});
		// If the process is killed, queued requests are not delivered again.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		// Jobs already queued still finish; new ones are refused.
		worker.shutdown();
		super.onDestroy();
	}

	private boolean setRingtone(AudioItem item, String folder, int type) {
		String directory;
		// Only the three RingtoneManager types have a folder; any other type fails before storage
		// is touched.
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				directory = Environment.DIRECTORY_RINGTONES;
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				directory = Environment.DIRECTORY_NOTIFICATIONS;
				break;
			case RingtoneManager.TYPE_ALARM:
				directory = Environment.DIRECTORY_ALARMS;
				break;
			default:
				return false;
		}
		if (item == null)
			return false;

		try {
			File dir = Environment.getExternalStoragePublicDirectory(directory);
			// The result is ignored; if the folder can't be made, opening the file below throws
			// and the request fails.
			dir.mkdirs();
			// The copy takes the uri's last segment as its name ("music/song.mp3" gives
			// "song.mp3") and falls back to the title; a file of that name is overwritten.
			String name = Uri.parse(item.uri).getLastPathSegment();
			if (name == null)
				name = item.title;
			File file = new File(dir, name);
			// Asset uris are relative to the playlist folder when one is set.
			String assetPath = folder != null && folder.length() > 0 ? folder + "/" + item.uri : item.uri;
			copy(item.isAsset() ? getAssets().open(assetPath) : new URL(item.uri).openStream(), file);

			String path = file.getAbsolutePath();
			// Guessed from the file extension; an unknown extension is stored as audio/mpeg.
			String mimeType = URLConnection.guessContentTypeFromName(name);
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.DATA, path);
			values.put(MediaStore.MediaColumns.TITLE, item.title);
			values.put(MediaStore.MediaColumns.SIZE, file.length());
			values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/mpeg");
			// Exactly one sound flag is true, matching the requested type; IS_MUSIC false keeps
			// the copy out of music listings.
			values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
			values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
			values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
			values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);

			// A copy set before is registered again, not twice.
			ContentResolver resolver = getContentResolver();
			// Picks the media table for the storage the file is on, and the delete and insert
			// below both use it.
			Uri table = MediaStore.Audio.Media.getContentUriForPath(path);
			resolver.delete(table, MediaStore.MediaColumns.DATA + "=?", new String[]{path});
			Uri sound = resolver.insert(table, values);
			// A failed insert returns false before the default is changed.
			if (sound == null)
				return false;
			RingtoneManager.setActualDefaultRingtoneUri(this, type, sound);
			return true;
		} catch (IOException | RuntimeException e) {
			// No storage or source, or no permission to write settings or media.
			Log.w(TAG, "Unable to set sound " + item.uri, e);
			return false;
		}
	}

	private static void copy(InputStream in, File to) throws IOException {
		try {
			// The outer finally closes the input even when the output file can't be opened.
			OutputStream out = new FileOutputStream(to);
			try {
				byte[] buffer = new byte[8192];
				int count;
				while ((count = in.read(buffer)) != -1)
					out.write(buffer, 0, count);
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
	}
}
