/*
 * Runs the tag read off the main thread. doInBackground fills the metadata field, and
 * onPostExecute, back on the main thread, hands it to the callback or defers to MetadataTask's
 * listener handling. The field is the only hand-off between the two steps and stays null if
 * reading threw.
 */
package com.ixbelix.hitss.populer;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the artist, album and year tags of a bundled file, given the AssetFileDescriptor
 * from openFd, and closes the descriptor. Built with a MetadataCallback it hands on the tags
 * (null when the file could not be read); built with an OnMetadataListener it reports
 * ResolvedItem.empty(), since a bundled file has no server.
 */
public class AssetMetadataTask extends MetadataTask<AssetFileDescriptor> {
	private final MetadataCallback callback;
	private TrackMetadata metadata;

	public AssetMetadataTask(OnMetadataListener listener) {
		super(listener);
		callback = null;
	}

	public AssetMetadataTask(MetadataCallback callback) {
		super(null);
		this.callback = callback;
	}

	@Override
	protected ResolvedItem doInBackground(AssetFileDescriptor... params) {
		AssetFileDescriptor afd = params[0];
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// Offset and length confine the read to this asset's bytes within the package file.
			retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
			metadata = new TrackMetadata(getTag(retriever, MediaMetadataRetriever.METADATA_KEY_ARTIST),
					getTag(retriever, MediaMetadataRetriever.METADATA_KEY_ALBUM),
					getTag(retriever, MediaMetadataRetriever.METADATA_KEY_YEAR));
		} catch (RuntimeException e) {
			// setDataSource throws IllegalArgumentException or RuntimeException for a file it
			// cannot read: no tags.
			e.printStackTrace();
		} finally {
			try {
				// Both releases sit in finally, so the descriptor closes even when reading threw.
				retriever.release();
			} catch (IOException e) {
				e.printStackTrace();
			}
			try {
				afd.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return ResolvedItem.empty();
	}

	private static String getTag(MediaMetadataRetriever retriever, int key) {
		String value = retriever.extractMetadata(key);
		// A missing tag becomes "", so, for example, a file with no album still yields a
		// TrackMetadata.
		return value != null ? value : "";
	}

	@Override
	protected void onPostExecute(ResolvedItem result) {
		if (callback != null)
			callback.onMetadataLoaded(metadata);
		else
			super.onPostExecute(result);
	}
}
