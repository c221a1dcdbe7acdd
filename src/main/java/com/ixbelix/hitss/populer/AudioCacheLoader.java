/*
 * This IntentService loads one saved cache map per request on its worker thread. It reports the
 * outcome by local broadcast, so only receivers in this process see it.
 */
package com.ixbelix.hitss.populer;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache map saved in the private file FILENAME, registers it with
 * AudioCacheService.registerCacheMap under that name and broadcasts LOADED, FILE_NOT_FOUND or
 * ERROR with FILENAME and the request's MERGE_AND_DELETE flag.
 */
public class AudioCacheLoader extends IntentService {
	private static final String ACTION_LOADED = "com.ixbelix.hitss.populer.AudioCacheLoader.broadcast.LOADED";
	private static final String ACTION_FILE_NOT_FOUND = "com.ixbelix.hitss.populer.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
	private static final String ACTION_ERROR = "com.ixbelix.hitss.populer.AudioCacheLoader.broadcast.ERROR";

	/**
	 * These extra keys are shared by the request and the result intents.
	 */
	private static final String EXTRA_FILENAME = "com.ixbelix.hitss.populer.extra.FILENAME";
	private static final String EXTRA_MERGE_AND_DELETE = "com.ixbelix.hitss.populer.extra.MERGE_AND_DELETE";

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		final String filename = intent.getStringExtra(EXTRA_FILENAME);
		String action;
		try {
			// The map is registered only if load returns. On an exception, nothing is registered.
			AudioCacheService.registerCacheMap(filename, AudioCacheMap.load(this, filename));
			action = ACTION_LOADED;
		} catch (FileNotFoundException e) {
			action = ACTION_FILE_NOT_FOUND;
		} catch (IOException e) {
			action = ACTION_ERROR;
		}
		final Intent result = new Intent(action);
		// An IntentFilter matches only if it lists every category of the intent, so receivers must
		// add CATEGORY_DEFAULT to their filter.
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra(EXTRA_FILENAME, filename);
		// The flag is echoed back unchanged, and is false when the request omitted it.
		result.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}
}
