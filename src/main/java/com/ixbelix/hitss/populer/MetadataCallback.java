/*
 * Single-method callback; implementations must handle a null metadata argument.
 */
package com.ixbelix.hitss.populer;

/**
 * Receives the tags an AssetMetadataTask read, on the main thread; null when the file could
 * not be read.
 */
public interface MetadataCallback {
	void onMetadataLoaded(TrackMetadata metadata);
}
