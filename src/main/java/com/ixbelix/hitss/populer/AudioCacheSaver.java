/*
 * Runs one save per intent on the IntentService worker thread, so saves queue one after another
 * and never overlap. onStartCommand posts the shared cache notification before handing the intent
 * on; onHandleIntent looks up the registered map, saves it, and reports the outcome by local
 * broadcast.
 */
package com.ixbelix.hitss.populer;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map registered under FILENAME (AudioCacheService.getCacheMap) to the private
 * file of that name and broadcasts SAVED, CANCELLED (no such map) or ERROR with FILENAME. It is
 * started with startForegroundService and goes to the foreground at once.
 */
public class AudioCacheSaver extends IntentService {
	private static final String AUDIO_CACHE_CHANNEL_ID = "audio_cache";

	private static final String ACTION_SAVED = "com.ixbelix.hitss.populer.AudioCacheSaver.broadcast.SAVED";
	private static final String ACTION_CANCELLED = "com.ixbelix.hitss.populer.AudioCacheSaver.broadcast.CANCELLED";
	private static final String ACTION_ERROR = "com.ixbelix.hitss.populer.AudioCacheSaver.broadcast.ERROR";

	private static final String EXTRA_FILENAME = "com.ixbelix.hitss.populer.extra.FILENAME";

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	/**
	 * The foreground notification of the cache services, on AudioCacheService's channel. It shares
	 * AudioCacheService's notification id, so one notification stands for the cache at a time.
	 */
	static Notification createNotification(@NonNull final Context context) {
		// Only-alert-once lets both cache services post it again under the same id without a new
		// sound; ongoing keeps it from being swiped away while they run.
		return new NotificationCompat.Builder(context, AUDIO_CACHE_CHANNEL_ID)
				.setContentTitle(context.getString(R.string.audio_manager_notification_channel))
				.setCategory(NotificationCompat.CATEGORY_SERVICE)
				.setSmallIcon(android.R.drawable.stat_sys_download)
				.setOnlyAlertOnce(true)
				.setOngoing(true)
				.setShowWhen(false)
				.build();
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// Runs on the main thread for every start, before the intent is queued, so each
		// startForegroundService call is answered at once.
		startForeground(R.id.audio_download_notification, createNotification(this));
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		final String filename = intent.getStringExtra(EXTRA_FILENAME);
		final AudioCacheMap map = AudioCacheService.getCacheMap(filename);
		// CANCELLED stays when no map is registered under the name; an IOException from save turns
		// it into ERROR.
		String action = ACTION_CANCELLED;
		if (map != null) {
			try {
				map.save(this, filename);
				action = ACTION_SAVED;
			} catch (IOException e) {
				action = ACTION_ERROR;
			}
		}
		final Intent result = new Intent(action);
		// A receiver's filter must also list the DEFAULT category for the broadcast to match it.
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra(EXTRA_FILENAME, filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}
}
