/*
 * Keeps the tracks in a fixed list plus a separate order list of track indexes. currentIndex is a
 * track index or -1, and orderAt/positionOf translate between it and a play position, so
 * previous(), advance() and shuffle() behave the same in both shuffle modes. Builder gathers
 * AudioItems from string arrays or fetched RSS feeds, and build() copies them into a new Playlist.
 * Loader saves a Playlist's fields as one JSON object; read() rebuilds it after open() has parsed
 * the file. Builder and Loader expose volatile started, running and cancel flags so another thread
 * can poll or stop them between steps.
 */
package com.ixbelix.hitss.populer;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A screen's list of tracks with its details, the current track, the play order and the repeat
 * and shuffle modes. Built by {@link Builder} from a screen's string arrays (podcast feeds are
 * fetched by the playlist managers), stored and read back as JSON by {@link Loader}.
 */
public class Playlist {
	private static final String TAG = "Playlist";

	public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

	public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

	public enum ExpansionMode { AUTOMATIC }

	/**
	 * MANUAL = the user asked for the next track, TRACK_ENDED = the player reached the track's end.
	 */
	public enum AdvanceReason { MANUAL, TRACK_ENDED }

	/**
	 * The screen's class name.
	 */
	public String id;
	public String title;
	public String description;
	public String imageUrl;
	public String author;
	public String link;
	public String category;
	/**
	 * Asset folder of the bundled tracks: the key's part before '/'.
	 */
	public String folder;
	/**
	 * Identity of the playlist, e.g. "Audio612891/playlist_1056263_779295_612891".
	 */
	public String key;
	/**
	 * When the tracks were built (ms).
	 */
	public long expandedAt;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;

	/**
	 * Stored as passed and never changed by Playlist; build() passes in a copy, so later Builder
	 * additions do not reach a built playlist.
	 */
	private final List<AudioItem> items;
	/**
	 * Track indexes in shuffled play order; followed while shuffleMode is SHUFFLE.
	 */
	private List<Integer> order;
	/**
	 * An index into items, never a play position; -1 means no current track.
	 */
	private int currentIndex = -1;

	/**
	 * The order starts as the identity 0..size-1, so SEQUENTIAL play and an unshuffled order
	 * agree.
	 */
	Playlist(List<AudioItem> items) {
		this.items = items;
		order = new ArrayList<>();
		for (int i = 0; i < items.size(); i++) {
			order.add(i);
		}
	}

	/**
	 * True when an entry of the type array is a podcast feed, whose tracks must be fetched first.
	 */
	public static boolean isExpandable(Context context, int typesResId, int filesResId) {
		Resources resources = context.getResources();
		String[] types = resources.getStringArray(typesResId);
		String[] files = resources.getStringArray(filesResId);
		// The loop stops at the shorter array, and a podcast entry with an empty file does not
		// count.
		for (int i = 0; i < types.length && i < files.length; i++) {
			if (parseType(types[i]) == AudioItem.TrackType.PODCAST && !TextUtils.isEmpty(files[i])) {
				return true;
			}
		}
		return false;
	}

	static AudioItem.TrackType parseType(String word) {
		// Trims and upper-cases with Locale.ROOT, so " podcast " becomes PODCAST; an unknown word
		// throws IllegalArgumentException from valueOf.
		return AudioItem.TrackType.valueOf(word.trim().toUpperCase(java.util.Locale.ROOT));
	}

	public int size() {
		return items.size();
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	/**
	 * The track's uri, which is its key in the download cache.
	 */
	public String getUri(int index) {
		AudioItem item = getItem(index);
		return item != null ? item.uri : null;
	}

	public int getCurrentIndex() {
		return currentIndex;
	}

	/**
	 * A bad index sets -1 (no current track).
	 */
	public void setCurrentIndex(int index) {
		currentIndex = isValidIndex(index) ? index : -1;
	}

	public boolean isCurrentIndex(int index) {
		// The -1 test keeps isCurrentIndex(-1) false when there is no current track.
		return index != -1 && index == currentIndex;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	/**
	 * Maps a play position to a track index; in SEQUENTIAL mode the two are the same.
	 */
	private int orderAt(int position) {
		return shuffleMode == ShuffleMode.SHUFFLE ? order.get(position) : position;
	}

	/**
	 * The inverse of orderAt. Example: with order [2, 0, 1], track 0 is at position 1.
	 */
	private int positionOf(int index) {
		return shuffleMode == ShuffleMode.SHUFFLE ? order.indexOf(index) : index;
	}

	/**
	 * Moves to the previous track in play order, from the first to the last.
	 */
	public void previous() {
		if (items.isEmpty()) {
			currentIndex = -1;
		} else if (currentIndex == -1) {
			currentIndex = orderAt(0);
		} else {
			int position = positionOf(currentIndex) - 1;
			// Moving back from position 0 wraps to the last position whatever the repeat mode;
			// e.g. with 3 tracks, position 0 goes to position 2.
			currentIndex = orderAt(position < 0 ? items.size() - 1 : position);
		}
	}

	/**
	 * Moves to the next track in play order. MANUAL always moves, from the last track to the first.
	 * TRACK_ENDED stays on the track under ONE_TRACK, wraps under ALL_TRACKS and, after the last
	 * track under OFF, stops: no current track. Returns true when there is a current track to play.
	 */
	public boolean advance(AdvanceReason reason) {
		if (items.isEmpty()) {
			currentIndex = -1;
		} else if (currentIndex == -1) {
			currentIndex = orderAt(0);
		} else if (reason == AdvanceReason.MANUAL || repeatMode != RepeatMode.ONE_TRACK) {
			int position = positionOf(currentIndex) + 1;
			if (position < items.size()) {
				currentIndex = orderAt(position);
			} else if (reason == AdvanceReason.TRACK_ENDED && repeatMode == RepeatMode.OFF) {
				currentIndex = -1;
			} else {
				currentIndex = orderAt(0);
			}
		}
		return currentIndex != -1;
	}

	/**
	 * Makes a new random play order that starts with the current track.
	 */
	public void shuffle() {
		// Shuffles the current order rather than the identity; after the move to the front, the
		// next advance goes to position 1.
		List<Integer> newOrder = new ArrayList<>(order);
		Collections.shuffle(newOrder);
		if (currentIndex != -1) {
			newOrder.remove(Integer.valueOf(currentIndex));
			newOrder.add(0, currentIndex);
		}
		// A new list object is assigned, so a playlist that shared the old order no longer shares
		// it.
		order = newOrder;
	}

	/**
	 * True when both use one play order list, as one playlist object does with itself.
	 */
	public boolean sharesOrderWith(Playlist other) {
		// Compares references, not contents: two orders with equal contents still return false.
		return other != null && order == other.order;
	}

	/**
	 * Same identity: key and id.
	 */
	public boolean isSamePlaylist(Playlist other) {
		return other != null && TextUtils.equals(key, other.key) && TextUtils.equals(id, other.id);
	}

	/**
	 * Same key, tracks and play order.
	 */
	public boolean isEqualTo(Playlist other) {
		// The order is compared even in SEQUENTIAL mode, while the modes, currentIndex and the
		// other details are not compared.
		if (other == null || !TextUtils.equals(key, other.key) || other.size() != size() || !order.equals(other.order)) {
			return false;
		}
		for (int i = 0; i < items.size(); i++) {
			if (!AudioItem.areSame(items.get(i), other.items.get(i))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Index of the track with the item's uri and title, or -1.
	 */
	public int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			if (items.get(i).isSameTrack(item)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Index of the first track with the uri, or -1.
	 */
	public int indexOfUri(String uri) {
		for (int i = 0; i < items.size(); i++) {
			if (TextUtils.equals(items.get(i).uri, uri)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * Builds a playlist: a screen adds the tracks of its four string arrays (one track per index);
	 * a playlist manager adds them on its worker thread, fetching podcast feeds into remote tracks.
	 */
	public static class Builder {
		public String key;
		public String id;
		public String title;
		public String description;
		public String imageUrl;
		public String author;
		public String link;
		public String category;
		public ExpansionMode expansionMode = ExpansionMode.AUTOMATIC;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;

		/**
		 * Compared with parser.getNamespace() to pick out itunes:image and itunes:author.
		 */
		private static final String ITUNES_NAMESPACE = "http://www.itunes.com/dtds/podcast-1.0.dtd";

		private final List<AudioItem> items = new ArrayList<>();
		/**
		 * cancelled, started and running are volatile because other threads poll them; failed is
		 * only set and read by the thread that adds and builds.
		 */
		private volatile boolean cancelled;
		private volatile boolean started;
		private volatile boolean running;
		private boolean failed;

		/**
		 * A screen's builder; the title is the screen's.
		 */
		public Builder(Context context) {
			// Any context that is not an Activity leaves the title null.
			if (context instanceof Activity) {
				CharSequence activityTitle = ((Activity) context).getTitle();
				title = activityTitle != null ? activityTitle.toString() : null;
			}
		}

		public Builder(String id, String title) {
			this.id = id;
			this.title = title;
		}

		/**
		 * Adds one track per entry of the string arrays; feed entries are not fetched here.
		 */
		public Builder addTracks(Context context, int filesResId, int titlesResId, int descriptionsResId, int typesResId) {
			Resources resources = context.getResources();
			// With expand false, a podcast entry becomes an ordinary AudioItem of type PODCAST
			// whose uri is the feed address.
			add(resources.getStringArray(filesResId), resources.getStringArray(titlesResId),
					resources.getStringArray(descriptionsResId), resources.getStringArray(typesResId), false);
			return this;
		}

		/**
		 * Adds one track per entry; a podcast feed entry is downloaded and its items' enclosures
		 * become remote tracks, its channel details the playlist's. Runs on a worker thread.
		 */
		public Builder addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
			add(files, titles, descriptions, types, true);
			return this;
		}

		private void add(String[] files, String[] titles, String[] descriptions, String[] types, boolean expand) {
			started = true;
			running = true;
			try {
				// titles, descriptions and types must have at least files.length entries. Once
				// failed is set, this and every later add call stop adding.
				for (int i = 0; i < files.length && !failed; i++) {
					// Cancel is checked once per entry, so a feed already being fetched is
					// finished first.
					if (isCancelled()) {
						return;
					}
					AudioItem.TrackType type = parseType(types[i]);
					if (expand && type == AudioItem.TrackType.PODCAST) {
						try {
							addFeed(files[i]);
						}
						catch (IOException | XmlPullParserException e) {
							Log.w(TAG, "Unable to read feed " + files[i], e);
							// A failed feed makes build() return null; the entry is not simply
							// skipped.
							failed = true;
						}
					}
					else {
						items.add(new AudioItem(titles[i], descriptions[i], files[i], type));
					}
				}
			}
			finally {
				// Cleared in finally, so an IllegalArgumentException from a bad type word still
				// leaves the builder not running.
				running = false;
			}
		}

		private void addFeed(String url) throws IOException, XmlPullParserException {
			// No response code check is made; getInputStream() throws an IOException for HTTP
			// error statuses, and that fails the build.
			HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
			try {
				InputStream in = connection.getInputStream();
				XmlPullParser parser = Xml.newPullParser();
				parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
				// A null encoding lets the parser take the charset from the XML declaration.
				parser.setInput(in, null);
				// Depth 3 = the channel's elements, depth 4 = those of an item or of the image.
				String section = null;
				AudioItem item = null;
				String text = "";
				String channelTitle = null, channelDescription = null, channelLink = null, channelAuthor = null;
				String itunesImage = null, rssImage = null;
				// The section field remembers which RSS element at depth 3 is open. Example: rss >
				// channel > item > title puts the title at depth 4 inside section "item".
				for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
					if (event == XmlPullParser.TEXT) {
						// The text is kept until the next end tag, where it is assigned to that
						// element.
						text = parser.getText();
						continue;
					}
					if (event != XmlPullParser.START_TAG && event != XmlPullParser.END_TAG) {
						continue;
					}
					String name = parser.getName();
					// With namespace processing on, plain RSS elements have the empty namespace.
					boolean rss = "".equals(parser.getNamespace());
					boolean itunes = ITUNES_NAMESPACE.equals(parser.getNamespace());
					int depth = parser.getDepth();
					if (event == XmlPullParser.START_TAG) {
						text = "";
						if (depth == 3) {
							// Any non-RSS element at depth 3 clears the section, so its children
							// are not mistaken for item or image fields.
							section = rss ? name : null;
							if (rss && "item".equals(name)) {
								item = new AudioItem(null, null, null, AudioItem.TrackType.REMOTE);
							}
							else if (itunes && "image".equals(name)) {
								itunesImage = parser.getAttributeValue(null, "href");
							}
						}
						else if (depth == 4 && rss && "enclosure".equals(name) && item != null) {
							// Only the enclosure's url attribute becomes the track uri; a later
							// enclosure in the same item replaces an earlier one.
							item.uri = parser.getAttributeValue(null, "url");
						}
						continue;
					}
					text = text.trim();
					if (depth == 3 && rss) {
						if ("item".equals(name)) {
							// Items without an enclosure url are dropped, so a feed can yield
							// fewer tracks than it has items.
							if (item != null && !TextUtils.isEmpty(item.uri)) {
								items.add(item);
							}
							item = null;
						}
						else if ("title".equals(name)) {
							// Only titles at depth 3 are taken, so item and image titles at depth
							// 4 never overwrite the channel title.
							channelTitle = text;
						}
						else if ("description".equals(name)) {
							channelDescription = text;
						}
						else if ("link".equals(name)) {
							channelLink = text;
						}
					}
					else if (depth == 3 && itunes && "author".equals(name)) {
						channelAuthor = text;
					}
					else if (depth == 4 && rss && "item".equals(section) && item != null) {
						if ("title".equals(name)) {
							item.title = text;
						}
						else if ("description".equals(name)) {
							item.description = text;
						}
					}
					else if (depth == 4 && rss && "image".equals(section) && "url".equals(name)) {
						rssImage = text;
					}
					// Resetting here keeps an element's text from being reused at a following end
					// tag, e.g. </item> right after </title>.
					text = "";
				}
				// The builder's details change only where the feed supplied them; with several
				// feeds, the last one to supply a detail wins.
				if (channelTitle != null) {
					title = channelTitle;
				}
				if (channelDescription != null) {
					description = channelDescription;
				}
				if (itunesImage != null || rssImage != null) {
					// The itunes:image href wins over the RSS image url when both are present.
					imageUrl = itunesImage != null ? itunesImage : rssImage;
				}
				if (channelAuthor != null) {
					author = channelAuthor;
				}
				if (channelLink != null) {
					link = channelLink;
				}
			}
			finally {
				connection.disconnect();
			}
		}

		/**
		 * The playlist of the added tracks (none is fine); null when a feed could not be read or
		 * the build was cancelled.
		 */
		public Playlist build() {
			started = true;
			running = true;
			try {
				// null here means failed or cancelled, unlike an empty playlist, which is returned
				// normally.
				if (failed || isCancelled()) {
					return null;
				}
				// Copying the list means later add calls cannot change the built playlist.
				Playlist playlist = new Playlist(new ArrayList<>(items));
				playlist.key = key;
				playlist.id = id;
				playlist.title = title;
				playlist.description = description;
				playlist.imageUrl = imageUrl;
				playlist.author = author;
				playlist.link = link;
				playlist.category = category;
				playlist.folder = folderOf(key);
				playlist.shuffleMode = shuffleMode;
				playlist.repeatMode = repeatMode;
				playlist.expandedAt = System.currentTimeMillis();
				// shuffle() runs while currentIndex is -1, so no track is moved to the front.
				if (shuffleMode == ShuffleMode.SHUFFLE) {
					playlist.shuffle();
				}
				return playlist;
			}
			finally {
				running = false;
			}
		}

		public void cancel() {
			cancelled = true;
		}

		public boolean isCancelled() {
			return cancelled;
		}

		/**
		 * Adding tracks or building.
		 */
		public boolean isRunning() {
			return running;
		}

		/**
		 * Neither adding tracks nor building has started.
		 */
		public boolean isPending() {
			return !started;
		}
	}

	static String folderOf(String key) {
		// A null key or one without '/' gives null; "A/B/C" gives "A", cut at the first slash.
		int slash = key != null ? key.indexOf('/') : -1;
		return slash >= 0 ? key.substring(0, slash) : null;
	}

	/**
	 * Writes a playlist as JSON to the app's private files, and reads one back. The stored time is
	 * the playlist's expandedAt, so saving again does not make the tracks look newer.
	 */
	public static class Loader {
		public enum CancelReason { STOPPED, CANCELLED }

		/**
		 * Set from another thread to stop between steps.
		 */
		public volatile CancelReason cancelReason;
		/**
		 * The stored playlist's expandedAt (ms).
		 */
		public long timestamp;

		/**
		 * Set only by the saving constructor; a loader made for opening has no playlist, so save()
		 * must not be called on it.
		 */
		private Playlist playlist;
		/**
		 * Filled by open() and read by read(), so read() returns null until a successful open().
		 */
		private JSONObject json;
		private volatile boolean started;
		private volatile boolean running;
		private volatile boolean failed;

		/**
		 * A loader that opens and reads a file.
		 */
		public Loader() {
		}

		/**
		 * A loader that saves the playlist.
		 */
		public Loader(Playlist playlist) {
			this.playlist = playlist;
		}

		/**
		 * Reads and parses the file; a missing file throws FileNotFoundException, bad data sets
		 * hasFailed().
		 */
		public void open(Context context, String name) throws IOException {
			// started is set before the cancel check, so even a cancelled open leaves the loader
			// no longer pending.
			started = true;
			running = true;
			try {
				if (isCancelled()) {
					return;
				}
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				// openFileInput throws FileNotFoundException for a missing file, which leaves
				// open(); try-with-resources closes the stream.
				try (InputStream in = context.openFileInput(name)) {
					byte[] buffer = new byte[8192];
					for (int n = in.read(buffer); n != -1; n = in.read(buffer)) {
						bytes.write(buffer, 0, n);
					}
				}
				if (isCancelled()) {
					return;
				}
				try {
					json = new JSONObject(bytes.toString("UTF-8"));
					// A missing or non-numeric expandedAt throws JSONException, so json is dropped
					// and hasFailed() turns true.
					timestamp = json.getLong("expandedAt");
				}
				catch (JSONException e) {
					json = null;
					failed = true;
				}
			}
			finally {
				running = false;
			}
		}

		/**
		 * The opened playlist, or null when nothing was opened or the loader is cancelled.
		 */
		public Playlist read(Context context) throws IOException {
			// read() does not set started; it depends on open() having run and parsed the file.
			if (json == null || isCancelled()) {
				return null;
			}
			running = true;
			try {
				JSONArray tracks = json.getJSONArray("tracks");
				List<AudioItem> items = new ArrayList<>();
				for (int i = 0; i < tracks.length(); i++) {
					JSONObject track = tracks.getJSONObject(i);
					AudioItem item = new AudioItem(getString(track, "title"), getString(track, "description"),
							getString(track, "uri"), AudioItem.TrackType.valueOf(track.getString("type")));
					item.artist = getString(track, "artist");
					item.album = getString(track, "album");
					item.year = getString(track, "year");
					item.songTitle = getString(track, "songTitle");
					items.add(item);
				}
				Playlist loaded = new Playlist(items);
				JSONArray order = json.getJSONArray("order");
				// Only the length is checked; the index values are taken as they are.
				if (order.length() != items.size()) {
					throw new JSONException("order and tracks differ in length");
				}
				// Replaces the identity order that the constructor built.
				loaded.order.clear();
				for (int i = 0; i < order.length(); i++) {
					loaded.order.add(order.getInt(i));
				}
				loaded.id = getString(json, "id");
				loaded.key = getString(json, "key");
				loaded.title = getString(json, "title");
				loaded.description = getString(json, "description");
				loaded.imageUrl = getString(json, "imageUrl");
				loaded.author = getString(json, "author");
				loaded.link = getString(json, "link");
				loaded.category = getString(json, "category");
				loaded.folder = getString(json, "folder");
				loaded.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
				loaded.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
				// setCurrentIndex turns an out-of-range stored index into -1.
				loaded.setCurrentIndex(json.getInt("currentIndex"));
				// The stored build time is kept, not the load time.
				loaded.expandedAt = timestamp;
				return loaded;
			}
			catch (JSONException | IllegalArgumentException e) {
				failed = true;
				throw new IOException("Bad playlist data", e);
			}
			finally {
				running = false;
			}
		}

		/**
		 * Writes the playlist to the private file (MODE_PRIVATE); timestamp = its expandedAt.
		 */
		public void save(Context context, String name) throws IOException {
			started = true;
			running = true;
			try {
				JSONObject out = new JSONObject();
				// JSONObject.put with a null value stores no key, and getString() reads a missing
				// key back as null, so null fields round-trip.
				out.put("id", playlist.id);
				out.put("key", playlist.key);
				out.put("title", playlist.title);
				out.put("description", playlist.description);
				out.put("imageUrl", playlist.imageUrl);
				out.put("author", playlist.author);
				out.put("link", playlist.link);
				out.put("category", playlist.category);
				out.put("folder", playlist.folder);
				// The playlist's build time is written, not the save time, so read() restores it
				// unchanged.
				out.put("expandedAt", playlist.expandedAt);
				out.put("shuffleMode", playlist.shuffleMode.name());
				out.put("repeatMode", playlist.repeatMode.name());
				out.put("currentIndex", playlist.currentIndex);
				out.put("order", new JSONArray(playlist.order));
				JSONArray tracks = new JSONArray();
				for (AudioItem item : playlist.items) {
					JSONObject track = new JSONObject();
					track.put("title", item.title);
					track.put("description", item.description);
					track.put("uri", item.uri);
					track.put("type", item.type.name());
					track.put("artist", item.artist);
					track.put("album", item.album);
					track.put("year", item.year);
					track.put("songTitle", item.songTitle);
					tracks.put(track);
				}
				out.put("tracks", tracks);
				// MODE_PRIVATE replaces any existing file of that name.
				try (OutputStream os = context.openFileOutput(name, Context.MODE_PRIVATE)) {
					os.write(out.toString().getBytes("UTF-8"));
				}
				// timestamp is updated only after the write succeeded.
				timestamp = playlist.expandedAt;
			}
			catch (JSONException e) {
				throw new IOException("Unable to write playlist", e);
			}
			finally {
				running = false;
			}
		}

		private static String getString(JSONObject object, String name) {
			// isNull() is true for a missing key or a JSON null; otherwise optString() returns the
			// value as text, numbers included.
			return object.isNull(name) ? null : object.optString(name);
		}

		public boolean isCancelled() {
			return cancelReason != null;
		}

		/**
		 * The opened or read data was not a playlist.
		 */
		public boolean hasFailed() {
			return failed;
		}

		public boolean isRunning() {
			return running;
		}

		/**
		 * Not yet opened or saving.
		 */
		public boolean isPending() {
			return !started;
		}
	}
}
