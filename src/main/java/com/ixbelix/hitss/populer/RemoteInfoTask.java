/*
 * Queries a stream server's status page on a background call and hands the parsed counts to a
 * listener or callback. doInBackground builds the status URL from the stream URL, checks that the
 * reply is text, strips tags and splits the fields into a ResolvedItem. Each failure records an
 * error code and the requested url in fields, and onPostExecute reads them afterwards. A task
 * built with a TrackLoadCallback reports a failure before the result; otherwise the result goes to
 * the base class.
 */
package com.ixbelix.hitss.populer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Asks a live stream's server for its status page, scheme://host:port/7.html, whose body
 * (inside html tags) is "current,status,peak,max,unique,bitrate,title" (Shoutcast v1). Any
 * failure gives ResolvedItem.empty(). Built with a TrackLoadCallback, a failure is first told
 * to onLoadFailed with the stream URL and a code: -1 I/O error, -3 not a status page,
 * -2 anything else.
 */
public class RemoteInfoTask extends MetadataTask<String> {
	/**
	 * Receives the lookup on the main thread; onTrackLoaded always follows, with
	 * ResolvedItem.empty() after a failure.
	 */
	public interface TrackLoadCallback {
		void onTrackLoaded(ResolvedItem result);

		void onLoadFailed(String url, int code);
	}

	static final int ERROR_IO = -1;
	private static final int ERROR_OTHER = -2;
	static final int ERROR_NOT_STATUS_PAGE = -3;
	private static final int TIMEOUT_MILLIS = 15000;

	private final TrackLoadCallback callback;
	/**
	 * Kept for onLoadFailed, which reports the URL the task was run with.
	 */
	private String url;
	/**
	 * 0 means the lookup succeeded; doInBackground sets it and onPostExecute reads it.
	 */
	private int errorCode;

	public RemoteInfoTask(OnMetadataListener listener) {
		super(listener);
		callback = null;
	}

	public RemoteInfoTask(TrackLoadCallback callback) {
		super(null);
		this.callback = callback;
	}

	@Override
	protected ResolvedItem doInBackground(String... params) {
		url = params[0];
		HttpURLConnection connection = null;
		try {
			URL streamUrl = new URL(url);
			URL statusUrl = new URL(streamUrl.getProtocol(), streamUrl.getHost(), streamUrl.getPort(), "/7.html");
			connection = (HttpURLConnection) statusUrl.openConnection();
			// The server sends the status page only to browsers; other clients get the stream.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			connection.setConnectTimeout(TIMEOUT_MILLIS);
			connection.setReadTimeout(TIMEOUT_MILLIS);
			// Reading the content type makes the request; a non-200 reply or a non-text body, such
			// as the audio stream itself, is not a status page.
			String contentType = connection.getContentType();
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK
					|| contentType == null || !contentType.startsWith("text/")) {
				errorCode = ERROR_NOT_STATUS_PAGE;
				return ResolvedItem.empty();
			}
			String body = readText(connection.getInputStream());
			// Tags are stripped and the split stops at 7 parts, so commas inside the title stay in
			// it: "5,1,12,100,9,128,Artist, Song" gives current 5, status 1, peak 12, max 100,
			// unique 9, bitrate 128, title "Artist, Song".
			String[] fields = body.replaceAll("<[^>]*>", "").trim().split(",", 7);
			// Six fields are enough and give an empty title; fewer means a different page.
			if (fields.length < 6) {
				errorCode = ERROR_NOT_STATUS_PAGE;
				return ResolvedItem.empty();
			}
			return new ResolvedItem(fields.length > 6 ? fields[6].trim() : "",
					parse(fields[1]), parse(fields[0]), parse(fields[4]),
					parse(fields[2]), parse(fields[3]), parse(fields[5]));
		} catch (NumberFormatException e) {
			errorCode = ERROR_NOT_STATUS_PAGE;
		} catch (MalformedURLException e) {
			errorCode = ERROR_OTHER;
		} catch (IOException e) {
			errorCode = ERROR_IO;
		} catch (RuntimeException e) {
			// A URL that is not http(s) (ClassCastException) or has no host.
			errorCode = ERROR_OTHER;
		} finally {
			if (connection != null)
				connection.disconnect();
		}
		// Reached only after one of the catches above.
		return ResolvedItem.empty();
	}

	private static int parse(String field) {
		return Integer.parseInt(field.trim());
	}

	private static String readText(InputStream in) throws IOException {
		StringBuilder text = new StringBuilder();
		// Reads the whole body as UTF-8 in 1 KB chunks; closing the reader also closes the
		// connection's stream.
		Reader reader = new InputStreamReader(in, "UTF-8");
		try {
			char[] buffer = new char[1024];
			int count;
			while ((count = reader.read(buffer)) != -1)
				text.append(buffer, 0, count);
		} finally {
			reader.close();
		}
		return text.toString();
	}

	@Override
	protected void onPostExecute(ResolvedItem result) {
		if (callback == null) {
			super.onPostExecute(result);
			return;
		}
		// The failure goes to the callback first, then the empty result follows.
		if (errorCode != 0)
			callback.onLoadFailed(url, errorCode);
		callback.onTrackLoaded(result);
	}
}
