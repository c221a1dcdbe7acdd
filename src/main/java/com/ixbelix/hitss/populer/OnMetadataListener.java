/*
 * Implementations should test cancelled first, since MetadataTask then always passes a null
 * result.
 */
package com.ixbelix.hitss.populer;

/**
 * Receives the result of a MetadataTask on the main thread. A cancelled task reports
 * cancelled = true with a null result.
 */
public interface OnMetadataListener {
	void onMetadata(boolean cancelled, ResolvedItem result);
}
