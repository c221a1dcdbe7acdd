/*
 * Keeps per-URI download state (state, lock, file name, progress) in insertion order behind the
 * object's own lock, so several services and screens can share one instance. Every setter goes
 * through edit, which creates a missing entry and trims the oldest unlocked ones past the size,
 * then reports the entry's state to statusListener. save and load share one binary layout, so the
 * two must change together. A loaded map has no listeners until a caller sets them.
 */
package com.ixbelix.hitss.populer;

import android.content.Context;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * The download cache: one CacheItem per track URI, oldest first. Every change is told to
 * statusListener. Past the size the oldest unlocked entry is dropped and its file deleted, which
 * deleteListener is told of. AudioCacheSaver and AudioCacheUpdater write it to a private file
 * (save), AudioCacheLoader reads it back (load).
 */
public class AudioCacheMap {
	/**
	 * A shared map with no entries; it gets no listener.
	 */
	public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	/**
	 * Folder of the downloaded files, set by AudioApplication.
	 */
	private static String directory = "";

	public interface DeleteListener {
		void onFileDeleted(String key, String filePath, boolean deleted);
	}

	/**
	 * Called from inside the synchronized setters, so it runs while this map's lock is held; it
	 * gets the state even when only the progress or the file name changed.
	 */
	public AudioCacheControl.StatusListener statusListener;
	public DeleteListener deleteListener;

	private final int size;
	/**
	 * Insertion order is creation order: edit only puts missing keys, and put on an existing key
	 * keeps its place, so "oldest" means first added, not least recently used.
	 */
	private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>();

	public AudioCacheMap(final int size, @Nullable final DeleteListener deleteListener) {
		this.size = size;
		this.deleteListener = deleteListener;
	}

	public static String getDirectory() {
		return directory;
	}

	public static void setDirectory(@NonNull final String directory) {
		AudioCacheMap.directory = directory;
	}

	/**
	 * Adds the entries of the other map whose keys this map lacks.
	 */
	public void merge(@NonNull final AudioCacheMap other) {
		// The other map is copied under its own lock and merged under this one's, so merge never
		// holds both locks at once. The CacheItem objects are not copied: after a merge both maps
		// hold the same instances, so a later setter on either map changes both.
		final Map<String, CacheItem> entries;
		synchronized (other) {
			entries = new LinkedHashMap<>(other.items);
		}
		synchronized (this) {
			for (Map.Entry<String, CacheItem> entry : entries.entrySet()) {
				if (!items.containsKey(entry.getKey())) {
					items.put(entry.getKey(), entry.getValue());
				}
			}
			// Merged entries can push the map past its size; with no key to keep, any unlocked
			// entry may go, earliest first.
			trim(null);
		}
	}

	public synchronized void setState(@NonNull final String key, final CacheItem.CacheState state) {
		final CacheItem item = edit(key);
		item.state = state;
		changed(key, item);
	}

	public synchronized void setLocked(@NonNull final String key, final boolean locked) {
		final CacheItem item = edit(key);
		item.locked = locked;
		changed(key, item);
	}

	public synchronized void updateItem(@NonNull final String key, final int progress, final CacheItem.CacheState state) {
		final CacheItem item = edit(key);
		item.progress = progress;
		item.state = state;
		changed(key, item);
	}

	public synchronized void setProgress(@NonNull final String key, final int progress) {
		final CacheItem item = edit(key);
		item.progress = progress;
		changed(key, item);
	}

	public synchronized void setFilename(@NonNull final String key, @Nullable final String fileName) {
		final CacheItem item = edit(key);
		item.fileName = fileName;
		changed(key, item);
	}

	public CacheItem.CacheState getState(@Nullable final String key) {
		return getItem(key).state;
	}

	/**
	 * The entry of the key, or a fresh NONE item when there is none.
	 */
	@NonNull
	public synchronized CacheItem getItem(@Nullable final String key) {
		final CacheItem item = items.get(key);
		return (item != null) ? item : CacheItem.getDefault();
	}

	public synchronized boolean isPresent(@Nullable final String key) {
		return items.containsKey(key);
	}

	public boolean hasFile(@Nullable final String key) {
		// An empty name counts as no file, which matters because save writes a null name as "" and
		// load reads it back as "".
		final String fileName = getItem(key).fileName;
		return (fileName != null) && (fileName.length() > 0);
	}

	/**
	 * Full path of the key's downloaded file, or "" when it has none.
	 */
	public String getFilePath(@Nullable final String key) {
		return hasFile(key) ? directory + "/" + getItem(key).fileName : "";
	}

	/**
	 * Path the key's file is downloaded to before it is complete, or "".
	 */
	public String getDownloadPath(@Nullable final String key) {
		final String path = getFilePath(key);
		// Example: directory "d" and file name "x.mp3" give the path "d/x.mp3" and here
		// "d/x.mp3.part".
		return (path.length() > 0) ? path + ".part" : "";
	}

	/**
	 * A file name for the URI: a hash of it plus the extension of its last path segment.
	 */
	public String createFilename(@NonNull final String uri) {
		String extension = "";
		final String segment = Uri.parse(uri).getLastPathSegment();
		// A URI without a path gives a null segment and so no extension.
		final int dot = (segment != null) ? segment.lastIndexOf('.') : -1;
		// Only a dot followed by 1 to 5 letters or digits counts: "song.mp3" yields ".mp3", while
		// "song.backup" (six letters) or "a.b-c" yields none.
		if ((dot >= 0) && segment.substring(dot).matches("\\.[A-Za-z0-9]{1,5}")) {
			extension = segment.substring(dot);
		}
		// nameUUIDFromBytes makes a name-based (MD5) UUID, so the same URI always maps to the same
		// name; getBytes uses the platform's default charset.
		return UUID.nameUUIDFromBytes(uri.getBytes()).toString() + extension;
	}

	/**
	 * Writes the entries, oldest first, to the app's private file of that name.
	 */
	public synchronized void save(@NonNull final Context context, @NonNull final String name) throws IOException {
		final DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
				context.openFileOutput(name, Context.MODE_PRIVATE)));
		try {
			// Layout: entry count, then per entry the key, state name, locked flag, file name (""
			// for none) and progress; load reads exactly this order. writeUTF throws an
			// IOException for a string over 65535 encoded bytes.
			out.writeInt(items.size());
			for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
				final CacheItem item = entry.getValue();
				out.writeUTF(entry.getKey());
				out.writeUTF(item.state.name());
				out.writeBoolean(item.locked);
				out.writeUTF((item.fileName != null) ? item.fileName : "");
				out.writeInt(item.progress);
			}
		} finally {
			// Closing flushes the buffered stream; without it the file could stay short.
			out.close();
		}
	}

	/**
	 * Reads a map written by save, with the default size and no listeners. A missing file throws
	 * FileNotFoundException, bad data an IOException.
	 */
	public static AudioCacheMap load(@NonNull final Context context, @NonNull final String name) throws IOException {
		final AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
		final DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(name)));
		try {
			// A count of zero or less yields an empty map; a file cut short throws EOFException.
			for (int count = in.readInt(); count > 0; --count) {
				final String key = in.readUTF();
				final CacheItem item = new CacheItem();
				// valueOf throws IllegalArgumentException for a name that is not a CacheState,
				// which is rewrapped below as an IOException.
				item.state = CacheItem.CacheState.valueOf(in.readUTF());
				item.locked = in.readBoolean();
				item.fileName = in.readUTF();
				item.progress = in.readInt();
				// Entries go straight into the map, skipping trim and the listeners, so a loaded
				// map may hold more than its size until its next new entry.
				map.items.put(key, item);
			}
		} catch (IllegalArgumentException e) {
			throw new IOException(e);
		} finally {
			in.close();
		}
		return map;
	}

	/**
	 * The key's entry, created (and the map trimmed) if absent. Call with the lock held.
	 */
	private CacheItem edit(@NonNull final String key) {
		CacheItem item = items.get(key);
		if (item == null) {
			item = new CacheItem();
			items.put(key, item);
			// The new key is kept, so a setter never drops the entry it just made.
			trim(key);
		}
		return item;
	}

	/**
	 * Drops the oldest unlocked entries but keep, and their files, while the map is past its size.
	 */
	private void trim(@Nullable final String keep) {
		final Iterator<Map.Entry<String, CacheItem>> iterator = items.entrySet().iterator();
		// Stops when back within size or after the last entry; if all that is left is locked or
		// kept, the map stays over size. Example: size 2 with A locked, B and C: A is skipped, B
		// is removed with its file, and the loop ends at two entries.
		while ((items.size() > size) && iterator.hasNext()) {
			final Map.Entry<String, CacheItem> entry = iterator.next();
			final CacheItem item = entry.getValue();
			if (!item.locked && !entry.getKey().equals(keep)) {
				// Removing through the iterator is required; items.remove here would make the next
				// iterator.next throw ConcurrentModificationException.
				iterator.remove();
				if ((item.fileName != null) && (item.fileName.length() > 0)) {
					final File file = new File(directory, item.fileName);
					// A missing file is not reported to deleteListener; deleted is false when
					// delete failed.
					if (file.exists()) {
						final boolean deleted = file.delete();
						if (deleteListener != null) {
							deleteListener.onFileDeleted(entry.getKey(), file.getPath(), deleted);
						}
					}
				}
			}
		}
	}

	private void changed(@NonNull final String key, @NonNull final CacheItem item) {
		if (statusListener != null) {
			statusListener.onStatusChanged(key, item.state);
		}
	}
}
