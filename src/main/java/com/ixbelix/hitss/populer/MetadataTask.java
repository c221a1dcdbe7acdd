/*
 * Subclasses implement doInBackground for parameter type P and return a ResolvedItem; this base
 * only routes the outcome. AsyncTask calls onCancelled instead of onPostExecute once cancelled, so
 * a listener hears exactly one of the two.
 */
package com.ixbelix.hitss.populer;

import android.os.AsyncTask;

/**
 * Base of the track-info lookups. The result goes to the listener on the main thread; a task
 * stopped with cancel(true) reports onMetadata(true, null). Subclasses that report through
 * their own callback pass a null listener.
 */
public abstract class MetadataTask<P> extends AsyncTask<P, Void, ResolvedItem> {
	private final OnMetadataListener listener;

	protected MetadataTask(OnMetadataListener listener) {
		this.listener = listener;
	}

	@Override
	protected void onPostExecute(ResolvedItem result) {
		if (listener != null)
			listener.onMetadata(false, result);
	}

	@Override
	protected void onCancelled() {
		if (listener != null)
			listener.onMetadata(true, null);
	}
}
