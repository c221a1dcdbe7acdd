/*
 * Mutable record of one track's cache entry whose public fields callers read and write directly.
 * getDefault() returns a new object each time (state NONE, locked false, fileName null, progress
 * 0), so no two callers share an instance.
 */
package com.ixbelix.hitss.populer;

/**
 * One entry of the download cache: the track's cache state, whether its downloaded file is kept,
 * the file's name in the cache directory and the stored playback position.
 */
public class CacheItem {
	public enum CacheState {
		NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
	}

	public CacheState state = CacheState.NONE;
	/**
	 * The downloaded file is complete and kept.
	 */
	public boolean locked;
	/**
	 * Name of the downloaded file in AudioCacheMap.getDirectory(), or null.
	 */
	public String fileName;
	/**
	 * Stored playback position (ms); 0 starts at the beginning.
	 */
	public int progress;

	/**
	 * A fresh entry: state NONE, no file.
	 */
	public static CacheItem getDefault() {
		return new CacheItem();
	}
}
