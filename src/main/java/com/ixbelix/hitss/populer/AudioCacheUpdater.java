/*
 * Handles one request at a time on the IntentService worker thread, after onStartCommand has put
 * the service in the foreground under AudioCacheSaver's notification. The map comes from the
 * registry, its file or a fresh one, is edited through its setters and saved under the same name,
 * and the outcome is broadcast.
 */
package com.ixbelix.hitss.populer;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file that is not the current one (SET_DOWNLOADED with
 * AUDIO_CACHE_FILENAME, KEY, PATH): takes that map from AudioCacheService's registry, else from
 * its file, else a new one, marks KEY locked and DOWNLOADED with PATH's file name and saves it.
 * Broadcasts SAVED or ERROR with the request's extras (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT). It
 * is started with startForegroundService and goes to the foreground at once.
 */
public class AudioCacheUpdater extends IntentService {
	private static final String ACTION_SET_DOWNLOADED = "com.ixbelix.hitss.populer.AudioCacheUpdater.action.SET_DOWNLOADED";
	private static final String ACTION_SAVED = "com.ixbelix.hitss.populer.AudioCacheUpdater.broadcast.SAVED";
	private static final String ACTION_ERROR = "com.ixbelix.hitss.populer.AudioCacheUpdater.broadcast.ERROR";

	private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.ixbelix.hitss.populer.extra.AUDIO_CACHE_FILENAME";
	private static final String EXTRA_KEY = "com.ixbelix.hitss.populer.extra.KEY";
	private static final String EXTRA_PATH = "com.ixbelix.hitss.populer.extra.PATH";

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		startForeground(R.id.audio_download_notification, AudioCacheSaver.createNotification(this));
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		String action = ACTION_ERROR;
		// Any other action broadcasts ERROR right away with the request's extras.
		if (ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
			final String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
			final String key = intent.getStringExtra(EXTRA_KEY);
			try {
				AudioCacheMap map = AudioCacheService.getCacheMap(filename);
				if (map == null) {
					try {
						map = AudioCacheMap.load(this, filename);
					} catch (FileNotFoundException e) {
						map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
					}
				}
				// The first setter creates the entry if needed and trims with this key kept;
				// locking it next keeps later trims from dropping it. Only the last name of PATH
				// is stored, since getFilePath joins it to the cache directory again.
				map.setFilename(key, new File(intent.getStringExtra(EXTRA_PATH)).getName());
				map.setLocked(key, true);
				// For a map taken from the registry, each of these three setters notifies its
				// statusListener.
				map.setState(key, CacheItem.CacheState.DOWNLOADED);
				map.save(this, filename);
				action = ACTION_SAVED;
			} catch (IOException e) {
				action = ACTION_ERROR;
			}
		}
		final Intent result = new Intent(action);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		// Every extra of the request is copied, so the receiver can match the result to its
		// request.
		result.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}
}
