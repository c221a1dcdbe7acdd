/*
 * Application.onCreate runs before any activity or service is created, so NetworkUtils and the
 * cache directory are set up first.
 */
package com.ixbelix.hitss.populer;

import android.app.Application;
import android.os.Environment;

import java.io.File;

/**
 * The application: sets up NetworkUtils and the download cache directory (the app's external
 * music folder, else its private files folder).
 */
public class AudioApplication extends Application {
	@Override
	public void onCreate() {
		super.onCreate();
		NetworkUtils.init(this);
		File dir = getExternalFilesDir(Environment.DIRECTORY_MUSIC);
		// getExternalFilesDir returns null when shared storage is unavailable, hence the fallback.
		if (dir == null) {
			dir = getFilesDir();
		}
		AudioCacheMap.setDirectory(dir.getAbsolutePath() + "/audio_cache");
	}
}
