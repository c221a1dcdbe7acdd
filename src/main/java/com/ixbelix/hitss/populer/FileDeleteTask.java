/*
 * Deletes a batch of files off the main thread and reports one combined outcome. The listener is
 * called without a check, so it must not be null.
 */
package com.ixbelix.hitss.populer;

import android.os.AsyncTask;

import java.io.File;

/**
 * Deletes the files at the given paths in the background and tells the listener, on the main
 * thread, whether all of them were deleted.
 */
public class FileDeleteTask extends AsyncTask<String, Void, Boolean> {
	public interface FileDeleteListener {
		void onDeleteFinished(boolean result);
	}

	private final FileDeleteListener listener;

	public FileDeleteTask(final FileDeleteListener listener) {
		this.listener = listener;
	}

	@Override
	protected Boolean doInBackground(final String... paths) {
		boolean deleted = true;
		for (String path : paths) {
			// &= does not short-circuit, so every path is still tried after a failure; e.g. one
			// deleted file and one missing file give true & false = false.
			deleted &= new File(path).delete();
		}
		return deleted;
	}

	@Override
	protected void onPostExecute(final Boolean result) {
		listener.onDeleteFinished(result);
	}
}
