/*
 * Resolves what a remote file's server announces by reading response headers only. Asking for the
 * first header makes the request. Once the headers are read, the connection is dropped, so the
 * body is never downloaded. A reply with a name or a bitrate becomes a ResolvedItem with status 1,
 * no listener counts and the first bitrate value.
 */
package com.ixbelix.hitss.populer;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asks the server of a remote file what it announces about it: the icy-name and icy-br
 * response headers, read without downloading the body. A server that sends neither, or
 * cannot be reached, gives ResolvedItem.empty().
 */
public class ShoutcastTask extends MetadataTask<String> {
	private static final int TIMEOUT_MILLIS = 15000;

	public ShoutcastTask(OnMetadataListener listener) {
		super(listener);
	}

	@Override
	protected ResolvedItem doInBackground(String... params) {
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(params[0]).openConnection();
			connection.setConnectTimeout(TIMEOUT_MILLIS);
			connection.setReadTimeout(TIMEOUT_MILLIS);
			// Asking for a header sends the request and waits only for the response headers.
			String name = connection.getHeaderField("icy-name");
			String bitrate = connection.getHeaderField("icy-br");
			if (name == null && bitrate == null)
				return ResolvedItem.empty();
			int kbps = 0;
			if (bitrate != null) {
				// Some servers list one rate per quality, e.g. "128,128".
				try {
					// A bitrate that is not a number becomes 0 and the name is still returned.
					kbps = Integer.parseInt(bitrate.split(",")[0].trim());
				} catch (NumberFormatException e) {
					kbps = 0;
				}
			}
			// The server answered for the stream, so it counts as online.
			return new ResolvedItem(name, 1, 0, 0, 0, 0, kbps);
		} catch (IOException | RuntimeException e) {
			// I/O failure, or a uri that is not http(s).
			e.printStackTrace();
		} finally {
			// Drops the connection on every path, so the unread body is never fetched.
			if (connection != null)
				connection.disconnect();
		}
		return ResolvedItem.empty();
	}
}
