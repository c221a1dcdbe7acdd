/*
 * Callers address cache entries by key strings and downloads by source URI. mergeAndDelete and
 * switchFile take a filename instead of a key.
 */
package com.ixbelix.hitss.populer;

/**
 * The download cache as the screens and AudioCacheService use it: per track URI, the cache state,
 * the kept flag, the stored playback position and the downloaded file.
 */
public interface AudioCacheControl {
	/**
	 * Told of every change to an entry of the cache map.
	 */
	interface StatusListener {
		void onStatusChanged(String key, CacheItem.CacheState state);
	}

	void setState(String key, CacheItem.CacheState state);

	void setLocked(String key, boolean locked);

	/**
	 * This sets progress and state in one call, whereas setProgress and setState set them
	 * separately.
	 */
	void updateItem(String key, int progress, CacheItem.CacheState state);

	void setProgress(String key, int progress);

	void mergeAndDelete(String filename);

	void switchFile(String filename);

	boolean downloadFile(String fromUri);

	void cancelDownload(String fromUri);

	CacheItem getItem(String key);

	boolean isPresent(String key);

	boolean hasFile(String key);

	String getFilePath(String key);

	String getDownloadPath(String key);
}
