package com.ixbelix.hitss.populer;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Serves both as a started service (intents handled in onStartCommand) and as a bound service
 * whose AudioCacheControl methods callers use directly through the binder.
 */
public class AudioCacheService extends Service implements AudioCacheControl {
	/**
	 * Also names the SharedPreferences file that holds the not-found flags, so renaming the class
	 * moves those flags to a different preferences file.
	 */
	private static final String TAG = AudioCacheService.class.getSimpleName();

	/**
	 * Prefix for preference keys that flag cache files as missing; the key is this prefix followed
	 * by the cache file name.
	 */
	private static final String PREFS_PREFIX_NOTFOUND = "notfound_";
	/**
	 * The notification channel created in onCreate and the notification builder must use the same
	 * id, or the foreground notification has no channel on API 26 and later.
	 */
	private static final String AUDIO_CACHE_CHANNEL_ID = "audio_cache";

	/**
	 * Actions this service accepts in onStartCommand; START and SET_ITEM are accepted and return
	 * at once.
	 */
	private static final String ACTION_START = "com.ixbelix.hitss.populer.AudioCache.action.START";
	private static final String ACTION_SAVE_CACHE = "com.ixbelix.hitss.populer.AudioCache.action.SAVE_CACHE";
	private static final String ACTION_LOAD_CACHE = "com.ixbelix.hitss.populer.AudioCache.action.LOAD_CACHE";
	private static final String ACTION_SET_ITEM = "com.ixbelix.hitss.populer.AudioCache.action.SET_ITEM";
	private static final String ACTION_DOWNLOAD = "com.ixbelix.hitss.populer.AudioCache.action.DOWNLOAD";
	private static final String ACTION_DELETE = "com.ixbelix.hitss.populer.AudioCache.action.DELETE";

	/**
	 * Actions this service broadcasts locally to its listeners.
	 */
	private static final String ACTION_BROADCAST_STATUS_CHANGE = "com.ixbelix.hitss.populer.AudioCache.broadcast.STATUS_CHANGE";
	private static final String ACTION_BROADCAST_ALREADY_IN_CACHE = "com.ixbelix.hitss.populer.AudioCache.broadcast.ALREADY_IN_CACHE";
	private static final String ACTION_BROADCAST_DOWNLOADING = "com.ixbelix.hitss.populer.AudioCache.broadcast.DOWNLOADING";
	private static final String ACTION_BROADCAST_DOWNLOADED = "com.ixbelix.hitss.populer.AudioCache.broadcast.DOWNLOADED";
	private static final String ACTION_BROADCAST_CANCELLED = "com.ixbelix.hitss.populer.AudioCache.broadcast.CANCELLED";
	private static final String ACTION_BROADCAST_DELETED = "com.ixbelix.hitss.populer.AudioCache.broadcast.DELETED";
	private static final String ACTION_BROADCAST_LOADED = "com.ixbelix.hitss.populer.AudioCache.broadcast.LOADED";
	private static final String ACTION_BROADCAST_SAVED = "com.ixbelix.hitss.populer.AudioCache.broadcast.SAVED";
	private static final String ACTION_BROADCAST_ERROR = "com.ixbelix.hitss.populer.AudioCache.broadcast.ERROR";

	/**
	 * Actions shared with FileDownloader: CANCEL is sent to it, and the others are the results it
	 * broadcasts back to FileDownloaderReceiver.
	 */
	private static final String ACTION_CANCEL = "com.ixbelix.hitss.populer.FileDownloader.action.CANCEL";
	private static final String ACTION_DOWNLOADED = "com.ixbelix.hitss.populer.FileDownloader.broadcast.DOWNLOADED";
	private static final String ACTION_DOWNLOADING = "com.ixbelix.hitss.populer.FileDownloader.broadcast.DOWNLOADING";
	private static final String ACTION_PROGRESS = "com.ixbelix.hitss.populer.FileDownloader.broadcast.PROGRESS";
	private static final String ACTION_CANCELLED = "com.ixbelix.hitss.populer.FileDownloader.broadcast.CANCELLED";
	private static final String ACTION_ERROR = "com.ixbelix.hitss.populer.FileDownloader.broadcast.ERROR";

	/**
	 * Result actions from AudioCacheSaver, handled by AudioCacheSaverReceiver.
	 */
	private static final String ACTION_SAVER_SAVED = "com.ixbelix.hitss.populer.AudioCacheSaver.broadcast.SAVED";
	private static final String ACTION_SAVER_CANCELLED = "com.ixbelix.hitss.populer.AudioCacheSaver.broadcast.CANCELLED";
	private static final String ACTION_SAVER_ERROR = "com.ixbelix.hitss.populer.AudioCacheSaver.broadcast.ERROR";

	/**
	 * Result actions from AudioCacheLoader, handled by AudioCacheLoaderReceiver.
	 */
	private static final String ACTION_LOADER_LOADED = "com.ixbelix.hitss.populer.AudioCacheLoader.broadcast.LOADED";
	private static final String ACTION_LOADER_FILE_NOT_FOUND = "com.ixbelix.hitss.populer.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
	private static final String ACTION_LOADER_CANCELLED = "com.ixbelix.hitss.populer.AudioCacheLoader.broadcast.CANCELLED";
	private static final String ACTION_LOADER_ERROR = "com.ixbelix.hitss.populer.AudioCacheLoader.broadcast.ERROR";

	/**
	 * SET_DOWNLOADED asks AudioCacheUpdater to record a finished download in a cache file that is
	 * not the current one; the rest are its results.
	 */
	private static final String ACTION_SET_DOWNLOADED = "com.ixbelix.hitss.populer.AudioCacheUpdater.action.SET_DOWNLOADED";
	private static final String ACTION_UPDATER_SAVED = "com.ixbelix.hitss.populer.AudioCacheUpdater.broadcast.SAVED";
	private static final String ACTION_UPDATER_CANCELLED = "com.ixbelix.hitss.populer.AudioCacheUpdater.broadcast.CANCELLED";
	private static final String ACTION_UPDATER_ERROR = "com.ixbelix.hitss.populer.AudioCacheUpdater.broadcast.ERROR";

	/**
	 * Extra keys shared by every intent this service sends or receives; the other services must
	 * read and write the same strings.
	 */
	private static final String EXTRA_STATUS = "com.ixbelix.hitss.populer.extra.STATUS";
	private static final String EXTRA_FILE = "com.ixbelix.hitss.populer.extra.FILE";
	private static final String EXTRA_FILENAME = "com.ixbelix.hitss.populer.extra.FILENAME";
	private static final String EXTRA_FROM_URI = "com.ixbelix.hitss.populer.extra.FROM_URI";
	private static final String EXTRA_TO_PATH = "com.ixbelix.hitss.populer.extra.TO_PATH";
	private static final String EXTRA_AUDIO_CACHE_FILENAME = "com.ixbelix.hitss.populer.extra.AUDIO_CACHE_FILENAME";
	private static final String EXTRA_KEY = "com.ixbelix.hitss.populer.extra.KEY";
	private static final String EXTRA_PATH = "com.ixbelix.hitss.populer.extra.PATH";
	private static final String EXTRA_ACCEPT_HEADER = "com.ixbelix.hitss.populer.extra.ACCEPT_HEADER";
	private static final String EXTRA_AUTOPLAY = "com.ixbelix.hitss.populer.extra.AUTOPLAY";
	private static final String EXTRA_AUTOPLAY_INTENT = "com.ixbelix.hitss.populer.extra.AUTOPLAY_INTENT";
	private static final String EXTRA_TIMESTAMP = "com.ixbelix.hitss.populer.extra.TIMESTAMP";
	private static final String EXTRA_OVERWRITE = "com.ixbelix.hitss.populer.extra.OVERWRITE";
	private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.ixbelix.hitss.populer.extra.UNACCEPTABLE_MIME_TYPES";
	private static final String EXTRA_MERGE_AND_DELETE = "com.ixbelix.hitss.populer.extra.MERGE_AND_DELETE";
	private static final String EXTRA_ERROR_MESSAGE = "com.ixbelix.hitss.populer.extra.ERROR_MESSAGE";
	private static final String EXTRA_ONLY_IF_CHANGED = "com.ixbelix.hitss.populer.extra.ONLY_IF_CHANGED";
	private static final String EXTRA_PROGRESS_BYTES = "com.ixbelix.hitss.populer.extra.PROGRESS_BYTES";
	private static final String EXTRA_TOTAL_BYTES = "com.ixbelix.hitss.populer.extra.TOTAL_BYTES";

	/**
	 * Default size passed to newly created cache maps.
	 */
	static int getDefaultCacheSize() {
		// Used as the first AudioCacheMap constructor argument for each map this service creates
		// itself.
		return 1024;
	}

	/**
	 * Assigned only in onCreate, and every broadcast helper and the status listener call through
	 * it, so nothing may broadcast before onCreate runs.
	 */
	LocalBroadcastManager localBroadcastManager;
	/**
	 * Name of the cache file the current map belongs to; empty means no file is chosen yet, and
	 * switchFile then merges instead of saving first.
	 */
	private String currentFileName = "";
	/**
	 * A name waiting to be loaded once the running save finishes; the saver receiver loads it and
	 * clears it, and startLoader clears it when it loads that same name.
	 */
	private String queuedFileName = "";
	/**
	 * Name of the save now running; startSaver will not start a second save of the same name until
	 * a saver result for it clears this back to empty.
	 */
	private String savingFileName;
	/**
	 * Name of the load now running; startLoader ignores repeated requests for it, and loader
	 * results for other names are not treated as the current load.
	 */
	private String loadingFileName;

	/**
	 * Time of the last status change or load; compared with lastSaveTime in isDirty.
	 */
	private long lastChangeTime;
	/**
	 * Set only when the saver reports SAVED for savingFileName, which clears the dirty state.
	 */
	private long lastSaveTime;
	/**
	 * Optional listener that receives every status change after the local broadcast is sent.
	 */
	private AudioCacheControl.StatusListener externalListener;

	/**
	 * onFileDeleted with deleted false is reported as an error naming filePath.
	 */
	private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {
		// Called by the map for each delete it performs; a failed delete is reported as a
		// broadcast error rather than a DELETED broadcast.
		public final void onFileDeleted(
				@NonNull final String key,
				@Nullable final String filePath,
				final boolean deleted
		) {
			if (deleted) {
				broadcastDeleted(key, filePath);
			} else {
				// Send error
				broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, filePath));
			}
		}
	};
	/**
	 * Declared after deleteListener because field initializers run in order; moved above it, the
	 * map would be built with a null listener. Its status listener is attached only in onCreate.
	 */
	private AudioCacheMap cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
	/**
	 * Installed as statusListener on each map this service makes current, so each state change
	 * becomes one STATUS_CHANGE broadcast carrying the state name and key.
	 */
	private AudioCacheControl.StatusListener cacheStatusListener = new AudioCacheControl.StatusListener() {
		public final void onStatusChanged(final String key, final CacheItem.CacheState state) {
			// Stamping the time here makes isDirty true, so the next saveIfChanged writes the map.
			lastChangeTime = System.currentTimeMillis();

			Intent intent = new Intent();
			intent.setAction(ACTION_BROADCAST_STATUS_CHANGE);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_STATUS, state.name());
			intent.putExtra(EXTRA_FILE, key);
			localBroadcastManager.sendBroadcast(intent);

			// The external listener is told after the broadcast, and only when one is set.
			if (externalListener != null) {
				externalListener.onStatusChanged(key, state);
			}
		}
	};

	/**
	 * URIs whose downloads this service started or saw begin; created on first add and set back to
	 * null whenever it becomes empty, so null means nothing is in progress.
	 */
	private Set<String> inProgressKeys;
	/**
	 * Counts foreground notifications shown for downloads; each finished, cancelled or failed
	 * in-progress download lowers it, and at zero the service saves if changed and leaves the
	 * foreground.
	 */
	private int activeDownloads;

	private NotificationManager notificationManager;
	/**
	 * Built once and reused, so progress updates only change the text and progress bar of the same
	 * notification.
	 */
	private NotificationCompat.Builder notificationBuilder;

	/**
	 * Each receiver is created and registered in onCreate, and unregistered and set to null in
	 * onDestroy.
	 */
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;

	/**
	 * Every call counts one more active download, so each call must be matched by one completion,
	 * cancel or error that lowers activeDownloads; each call reuses the same notification id, so
	 * only one download notification shows.
	 */
	private void showForegroundNotification(@NonNull final Notification notification) {
		++activeDownloads;
		startForeground(R.id.audio_download_notification, notification);
	}

	/**
	 * Static, so maps registered here outlive this service instance and can be found by file name
	 * from other code in the process; a ConcurrentHashMap allows lookups from other threads.
	 */
	static private Map<String, AudioCacheMap> cacheRegistry;

	/**
	 * An empty or null name is ignored, and a null map removes the entry; the guards also keep
	 * nulls out of the ConcurrentHashMap, which rejects null keys and values.
	 */
	public static void registerCacheMap(@Nullable final String filename, @Nullable final AudioCacheMap cacheMap) {
		if ((filename == null) || (filename.length() <= 0)) {
			return;
		}
		if (cacheRegistry == null) {
			cacheRegistry = new ConcurrentHashMap<>();
		}
		if (cacheRegistry != null) {
			if (cacheMap != null) {
				cacheRegistry.put(filename, cacheMap);
			} else {
				cacheRegistry.remove(filename);
			}
		}
	}

	/**
	 * Locate the cacheMap associated with the filename.
	 * If there is no cacheMap, then return null.
	 *
	 * @param filename
	 */
	@Nullable
	public static AudioCacheMap getCacheMap(@Nullable final String filename) {
		// Returns null for a null or empty name, before any map is registered, or when the name is
		// not registered.
		AudioCacheMap map = null;

		if ((filename != null) && (filename.length() > 0)) {
			if (cacheRegistry != null) {
				map = cacheRegistry.get(filename);
			}
		}
		return map;
	}

	/**
	 * Stores a persistent flag so that mergeAndDelete never asks to load this file again; nothing
	 * in this class clears the flag.
	 */
	private static void markNotFound(
			@NonNull final Context context,
			@Nullable final String name
	) {
		if ((name != null) && (name.length() > 0)) {
			SharedPreferences prefs =
					context.getSharedPreferences(TAG, MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					// apply writes asynchronously, but the in-memory preferences change at once,
					// so isMarkedNotFound called right after sees the flag.
					editor.putBoolean(PREFS_PREFIX_NOTFOUND + name, true);
					editor.apply();
				}
			}
		}
	}

	/**
	 * Returns false for a null or empty name and for any name never passed to markNotFound.
	 */
	private static boolean isMarkedNotFound(
			@NonNull final Context context,
			@Nullable final String name
	) {
		boolean notPresent = false;
		if ((name != null) && (name.length() > 0)) {
			SharedPreferences prefs =
					context.getSharedPreferences(TAG, MODE_PRIVATE);
			if (prefs != null) {
				notPresent = prefs.getBoolean(PREFS_PREFIX_NOTFOUND + name, false);
			}
		}
		return notPresent;
	}

	/**
	 * Starts the saver service to save the given cache map.
	 *
	 * @param cacheMap the cache map.
	 */
	private void startSaver(@Nullable final String saveFileName, @Nullable final AudioCacheMap cacheMap) {
		// Does nothing for a missing name or map, and does not start a second save while one for
		// the same name is running.
		if ((saveFileName == null) || (saveFileName.length() <= 0)) {
			return;
		}
		if (cacheMap == null) {
			return;
		}
		if (!saveFileName.equals(savingFileName)) {
			Intent intent = new Intent(this, AudioCacheSaver.class);
			// The saver gets only the file name in its intent, so the map has to be registered
			// under that name before the saver starts.
			registerCacheMap(saveFileName, cacheMap);
			intent.putExtra(EXTRA_FILENAME, saveFileName);
			// Set before the service starts so that a repeated request arriving meanwhile is
			// dropped by the equality check.
			savingFileName = saveFileName;
			// Started as a foreground service because startService from the background can be
			// refused on API 26 and later.
			ContextCompat.startForegroundService(this, intent);
		}
	}

	/**
	 * Switches to the cache map for the given filename, loading it if it isn't registered yet.
	 *
	 * @param filename the filename containing the saved cache map.
	 */
	private void switchToFile(
			@NonNull final String filename,
			final boolean merge
	) {
		// An unregistered name gets a new empty map that becomes current at once and is filled
		// when the loader reports LOADED for this name, which calls this method again and then
		// finds the registered map.
		AudioCacheMap map = getCacheMap(filename);
		if (map == null) {
			cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
			// Without this listener the new map's changes would neither be broadcast nor mark the
			// cache dirty.
			cacheMap.statusListener = cacheStatusListener;
			registerCacheMap(filename, cacheMap);
			startLoader(filename);
		} else {
			// Rebinding the listeners makes a reused map report to this service again, since
			// onDestroy sets them to null.
			map.deleteListener = deleteListener;
			map.statusListener = cacheStatusListener;
			// With merge true, the previous current map is passed to merge on the registered map
			// before the registered one replaces it; merge is skipped when both are the same
			// object, and also when merge is false.
			if (merge && (cacheMap != null)) {
				if (map != cacheMap) {
					map.merge(cacheMap);
				}
			}
			cacheMap = map;
		}
		// Set after the loader starts but before its result arrives; the loader receiver accepts a
		// plain load only when its file name equals this value.
		currentFileName = filename;
	}

	/**
	 * Saves the current media cache if it has been modified since the last save.
	 */
	private void saveIfChanged() {
		// Example: a state change at time 2000 after a save at 1500 makes isDirty true and starts
		// a save; if nothing changed since 1500, nothing is saved.
		if (isDirty()) {
			startSaver(currentFileName, cacheMap);
		}
	}

	/**
	 * Broadcast status of download that was already cached,
	 * so that user can be notified.
	 *
	 * @param from the URL to download.
	 * @param to   the path to which it will be downloaded.
	 */
	private void broadcastAlreadyInCache(
			@NonNull final String from,
			@NonNull final String to
	) {
		// Sent instead of DOWNLOADING and DOWNLOADED when startDownload finds the file already on
		// disk.
		Intent intent = new Intent();
		intent.setAction(ACTION_BROADCAST_ALREADY_IN_CACHE);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, from);
		intent.putExtra(EXTRA_TO_PATH, to);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Saves the current cache.
	 */
	private void saveCurrent() {
		// Registering first keeps the registry entry for the current name pointing at the current
		// map, which the saver looks up by name.
		registerCacheMap(currentFileName, cacheMap);
		saveFile(currentFileName);
	}

	/**
	 * Saves the current cache map under the given filename.
	 *
	 * @param filename the filename to save to.
	 */
	private void saveFile(@Nullable final String filename) {
		startSaver(filename, cacheMap);
	}

	/**
	 * @return true if data changed since the last save.
	 */
	private boolean isDirty() {
		// Both times start at zero, so a fresh service is not dirty until the first status change
		// or load stamps lastChangeTime.
		return (lastChangeTime > lastSaveTime);
	}

	/**
	 * Adding a URI that is already present changes nothing, so the downloader's DOWNLOADING result
	 * can add a key that startDownload added already.
	 */
	private void addInProgress(@NonNull final String fromUri) {
		if (inProgressKeys == null) {
			inProgressKeys = new ArraySet<>();
		}
		inProgressKeys.add(fromUri);
	}

	/**
	 * Created on first use with the download icon, ongoing and alerting only once, so later
	 * progress updates replace the notification silently.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), AUDIO_CACHE_CHANNEL_ID)
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(NotificationCompat.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}
		return notificationBuilder;
	}

	/**
	 * Starts the loader service to load the given file.
	 *
	 * @param filename the filename to be loaded.
	 */
	final void startLoader(@Nullable final String filename) {
		// An empty or null name is ignored, and a load already running for the same name is not
		// restarted.
		if ((filename == null) || (filename.length() <= 0)) {
			return;
		}
		if (!filename.equals(loadingFileName)) {
			Intent intent = new Intent(this, AudioCacheLoader.class);
			intent.putExtra(EXTRA_FILENAME, filename);
			// Set before the service starts so that LOADED, CANCELLED and error results can be
			// matched to this request.
			loadingFileName = filename;
			startService(intent);
			// A queued request for the same name is satisfied by this load, so the queue is
			// cleared to avoid loading twice.
			if (filename.equals(queuedFileName)) {
				queuedFileName = "";
			}
		}
	}

	/**
	 * False when the set is null, which happens when nothing is in progress.
	 */
	final boolean isInProgress(@Nullable final String fromUri) {
		return ((inProgressKeys != null) && (fromUri != null) && inProgressKeys.contains(fromUri));
	}

	/**
	 * Broadcast that the download has started.
	 *
	 * @param from the URL to download.
	 * @param to   the path to which it will be downloaded.
	 */
	private void broadcastDownloading(
			@NonNull final String from,
			@NonNull final String to
	) {
		// Sent when the downloader reports it has begun writing the file.
		Intent intent = new Intent();
		intent.setAction(ACTION_BROADCAST_DOWNLOADING);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, from);
		intent.putExtra(EXTRA_TO_PATH, to);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Broadcast status of download that completed.
	 *
	 * @param from the URL to download.
	 * @param to   the path to which it will be downloaded.
	 */
	final void broadcastDownloaded(
			@NonNull final String from,
			@NonNull final String to
	) {
		// Sent for completions seen by FileDownloaderReceiver and by AudioCacheUpdaterReceiver.
		Intent intent = new Intent();
		intent.setAction(ACTION_BROADCAST_DOWNLOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, from);
		intent.putExtra(EXTRA_TO_PATH, to);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Broadcast that loading or saving of a cache file was cancelled.
	 *
	 * @param filename the cache filename.
	 */
	final void broadcastCancelled(@NonNull final String filename) {
		// Used only for saver and loader results whose file name matches the running save or load.
		Intent intent = new Intent();
		intent.setAction(ACTION_BROADCAST_CANCELLED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Broadcast that a cached file was deleted.
	 *
	 * @param fromUri the data URI of the deleted file.
	 * @param toPath  the path of deleted file.
	 */
	final void broadcastDeleted(@NonNull final String fromUri, @NonNull final String toPath) {
		// Used both by the map's delete listener and by deleteCachedFile after its own delete task
		// succeeds.
		Intent intent = new Intent();
		intent.setAction(ACTION_BROADCAST_DELETED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, fromUri);
		intent.putExtra(EXTRA_TO_PATH, toPath);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Broadcasts that the file was loaded.
	 *
	 * @param filename the filename containing the saved cache map.
	 */
	final void broadcastLoaded(@NonNull final String filename) {
		// Sent after a plain load of the current file and after a successful merge-and-delete
		// load.
		Intent intent = new Intent();
		intent.setAction(ACTION_BROADCAST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Broadcast error result from the file downloader, loader or saver.
	 */
	final void broadcastError() {
		// Carries an empty file extra because the failure is not tied to one item;
		// broadcastErrorMessage sends a message and key when they are known.
		Intent intent = new Intent();
		intent.setAction(ACTION_BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILE, "");
		localBroadcastManager.sendBroadcast(intent);
	}

	@Override
	public IBinder onBind(Intent intent) {
		// A new binder for each bind hands callers this instance so they can call the
		// AudioCacheControl methods directly.
		return new LocalBinder<>(this);
	}

	/**
	 * Runs before any start or bind call reaches the service, so every receiver and the broadcast
	 * manager are ready before onStartCommand or a binder call uses them.
	 */
	@Override
	public void onCreate() {
		super.onCreate();

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// Notification channels exist only from API 26 onward; earlier versions use the builder's
		// settings alone.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel(
					AUDIO_CACHE_CHANNEL_ID,
					getString(R.string.audio_manager_notification_channel),
					NotificationManager.IMPORTANCE_LOW);
			// Low importance with lights, vibration, badge and lock-screen display off keeps the
			// download notification silent.
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}
		// The field initializer normally supplies a map, but the check also covers a null map and
		// the shared EMPTY map, so a writable map is always current after onCreate.
		if ((cacheMap == null) || (cacheMap == AudioCacheMap.EMPTY)) {
			cacheMap = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
		}
		// Attaching the listener here, not in the field initializer, keeps status broadcasts from
		// running before localBroadcastManager is set.
		cacheMap.statusListener = cacheStatusListener;

		// Each receiver listens only to local broadcasts inside this app process, filtered by
		// action and the default category that every sender here adds.
		if (downloaderReceiver == null) {
			final IntentFilter intentFilter = new IntentFilter(ACTION_DOWNLOADED);
			intentFilter.addAction(ACTION_DOWNLOADING);
			intentFilter.addAction(ACTION_PROGRESS);
			intentFilter.addAction(ACTION_CANCELLED);
			intentFilter.addAction(ACTION_ERROR);
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null) {
				localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
			}
		}

		if (saverReceiver == null) {
			final IntentFilter intentFilter = new IntentFilter(ACTION_SAVER_SAVED);
			intentFilter.addAction(ACTION_SAVER_CANCELLED);
			intentFilter.addAction(ACTION_SAVER_ERROR);
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				localBroadcastManager.registerReceiver(saverReceiver, intentFilter);
				// Starts with an empty name so that the first startSaver always passes its
				// equality check.
				savingFileName = "";
			}
		}

		if (loaderReceiver == null) {
			final IntentFilter intentFilter = new IntentFilter(ACTION_LOADER_LOADED);
			intentFilter.addAction(ACTION_LOADER_FILE_NOT_FOUND);
			intentFilter.addAction(ACTION_LOADER_CANCELLED);
			intentFilter.addAction(ACTION_LOADER_ERROR);
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);
				// Starts with an empty name so that the first startLoader always passes its
				// equality check.
				loadingFileName = "";
			}
		}

		if (updaterReceiver == null) {
			final IntentFilter intentFilter = new IntentFilter(ACTION_UPDATER_SAVED);
			intentFilter.addAction(ACTION_UPDATER_CANCELLED);
			intentFilter.addAction(ACTION_UPDATER_ERROR);
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) {
				localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
			}
		}
	}

	/**
	 * START_NOT_STICKY on each path means Android will not recreate the service with a null intent
	 * after killing it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		final String action = intent.getAction();
		if (action.equals(ACTION_START)) {
			return START_NOT_STICKY;
		} else if (action.equals(ACTION_SAVE_CACHE)) {
			// With no name in the intent the current cache file is used; if both are empty,
			// startSaver does nothing.
			String saveFileName = intent.getStringExtra(EXTRA_FILENAME);
			if (((saveFileName == null) || (saveFileName.length() == 0)) &&
					(currentFileName != null) && (currentFileName.length() > 0)) {
				saveFileName = currentFileName;
			}
			// With ONLY_IF_CHANGED set, an unchanged cache is not saved; without it the save runs
			// even if nothing changed.
			if (intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false) && !isDirty()) {
				return START_NOT_STICKY;
			}
			// The current map is saved under whichever name was chosen, even if that name differs
			// from currentFileName.
			saveFile(saveFileName);
			return START_NOT_STICKY;
		} else if (action.equals(ACTION_LOAD_CACHE)) {
			// Falls back to the current file name, as SAVE_CACHE does; startLoader ignores an
			// empty name and a load already running.
			String loadFilename = intent.getStringExtra(EXTRA_FILENAME);
			if (((loadFilename == null) || (loadFilename.length() == 0)) &&
					(currentFileName != null) && (currentFileName.length() > 0)) {
				loadFilename = currentFileName;
			}
			startLoader(loadFilename);
			return START_NOT_STICKY;
		} else if (action.equals(ACTION_SET_ITEM)) {
			return START_NOT_STICKY;

		} else if (action.equals(ACTION_DOWNLOAD)) {
			// Extract the downloading filename and other info from intentExtra
			final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
			// Overwrite makes startDownload skip the check for an existing file; autoplay and the
			// pending intent are passed on so playback can start when the file is ready.
			final boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
			final boolean autoplay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
			final PendingIntent pendingIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
			startDownload(fromUri, overwrite, autoplay, pendingIntent);
			return START_NOT_STICKY;
		} else if (action.equals(ACTION_DELETE)) {
			// A missing URI extra gives null, which deleteCachedFile rejects by returning false.
			final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
			deleteCachedFile(fromUri);
			return START_NOT_STICKY;
		}
		return START_NOT_STICKY;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true asks Android to call onRebind when clients bind again after all have
		// unbound.
		return true;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	/**
	 * Receivers are unregistered first so that no result arrives after cacheMap is cleared below.
	 */
	@Override
	public void onDestroy() {
		if (downloaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			localBroadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFileName = "";
		}
		if (loaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFileName = "";
		}
		if (updaterReceiver != null) {
			localBroadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		// A last save of unsaved changes is started while the map is still set, before the
		// listeners are detached.
		saveIfChanged();
		// Detaching the listeners stops the map, which stays in the static registry, from
		// broadcasting through this destroyed instance.
		if (cacheMap != null) {
			cacheMap.statusListener = null;
			cacheMap.deleteListener = null;
		}
		// Prevent any further progress
		cacheMap = null;
		super.onDestroy();
	}

	/**
	 * Returns true when the download is already running, already cached on disk or newly started;
	 * false for a null or empty URI, no current map, or no network.
	 */
	public final boolean startDownload(
			@Nullable final String uri,
			final boolean overwrite,
			final boolean autoPlayWhenReady,
			final PendingIntent onReadyIntent
	) {
		// A URI already in progress is not started again and does not count as a new active
		// download.
		if (isInProgress(uri)) {
			return true;
		}
		if ((cacheMap != null) && (uri != null) && (uri.length() > 0)) {
			// The cached copy is used only when the map knows a file for the URI and that file
			// still exists; a known file missing from disk falls through to a fresh download.
			if (!overwrite && cacheMap.hasFile(uri)) {
				String path = cacheMap.getFilePath(uri);
				File downloadedFile = new File(path);
				if (downloadedFile.exists()) {
					// READY marks the item as playable without any download, and the autoplay
					// intent is sent right away if requested.
					cacheMap.setState(uri, CacheItem.CacheState.READY);
					if (autoPlayWhenReady && onReadyIntent != null) {
						try {
							onReadyIntent.send();
						} catch (final PendingIntent.CanceledException cancelled) {
						}
					}
					// Broadcast that the file is already downloaded.
					broadcastAlreadyInCache(uri, path);
					return true;
				}
			}

			// Without a network the item is left unchanged and the method returns false.
			if (NetworkUtils.isNetworkAvailable()) {
				// Save the new state for the file
				cacheMap.setState(uri, CacheItem.CacheState.QUEUED);
				// The cache directory is created on demand; mkdirs does nothing when it already
				// exists.
				new File(AudioCacheMap.getDirectory()).mkdirs();
				// Compute the name for the downloaded file
				String filename = cacheMap.createFilename(uri);
				// The file name is stored in the map before getFilePath is called, so the path
				// passed to the downloader is built from it.
				cacheMap.setFilename(uri, filename);
				// Start download of file
				Intent downloadIntent = new Intent(this, FileDownloader.class);
				downloadIntent.putExtra(EXTRA_FROM_URI, uri);
				downloadIntent.putExtra(EXTRA_TO_PATH,
						cacheMap.getFilePath(uri));
				// Asks the server for audio content; the text/html entry below is passed to the
				// downloader as a MIME type to refuse.
				downloadIntent.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
				downloadIntent.putExtra(EXTRA_AUTOPLAY, autoPlayWhenReady);
				// Records which cache file the download belongs to, so FileDownloaderReceiver can
				// tell whether its result is for the current map or must go to the updater.
				downloadIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFileName);
				downloadIntent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
				if (onReadyIntent != null) {
					downloadIntent.putExtra(EXTRA_AUTOPLAY_INTENT, onReadyIntent);
				}
				// The download must not replace an existing file
				downloadIntent.putExtra(EXTRA_OVERWRITE, false);
				ArrayList<String> unacceptableMimeTypes =
						new ArrayList<>();
				unacceptableMimeTypes.add("text/html");
				downloadIntent.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, unacceptableMimeTypes);
				// Signal to Android that the service cannot be stopped.
				showForegroundNotification(getNotificationBuilder()
						.setContentText("")
						.build());
				// The foreground notification is shown before the downloader starts, and the URI
				// is marked in progress right after.
				startService(downloadIntent);
				addInProgress(uri);
				return true;
			}
		}
		return false;
	}

	/**
	 * Delete the file and reset the item.
	 *
	 * @param fromUri the data URI whose cached file is deleted.
	 */
	public final boolean deleteCachedFile(@Nullable final String fromUri) {
		// Returns true when the map knows a file for the URI, even though deletion finishes later
		// and its outcome arrives only as a broadcast; false when there is no map, no URI or no
		// file entry.
		if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
			if (cacheMap.hasFile(fromUri)) {
				final String path = cacheMap.getFilePath(fromUri);
				// An empty path is skipped without a broadcast, but the method still returns true.
				if ((path != null) && (path.length() > 0)) {
					File file = new File(path);
					if (file.exists()) {
						// The delete runs as a task, and the item is reset only if the file was
						// actually removed; a failure leaves the item locked and its state
						// unchanged.
						FileDeleteTask deleteTask = new FileDeleteTask(
								new FileDeleteTask.FileDeleteListener() {
									public final void onDeleteFinished(boolean result) {
										if (result) {
											// Reset the cacheItem now that its file is gone
											cacheMap.setLocked(fromUri, false);
											cacheMap.setState(fromUri, CacheItem.CacheState.NONE);
											// Notify subscribers that the delete completed
											broadcastDeleted(fromUri, path);
										} else {
											broadcastErrorMessage(fromUri, getString(R.string.unable_to_delete_file, path));
										}
									}
								}
						);
						deleteTask.execute(path);
					} else {
						// A file already gone from disk just needs its item reset; no DELETED
						// broadcast is sent in this case.
						cacheMap.setLocked(fromUri, false);
						cacheMap.setState(fromUri, CacheItem.CacheState.NONE);
					}
				}
				return true;
			}
		}
		return false;
	}

	/**
	 * This and the following AudioCacheControl methods forward to the current map and do nothing
	 * after onDestroy has cleared it.
	 */
	@Override
	public final void setState(@NonNull final String key, final CacheItem.CacheState state) {
		if (cacheMap != null) {
			cacheMap.setState(key, state);
		}
	}

	@Override
	public final void setLocked(@NonNull final String key, final boolean locked) {
		if (cacheMap != null) {
			cacheMap.setLocked(key, locked);
		}
	}

	@Override
	public final void updateItem(
			@NonNull final String key,
			final int progress,
			final CacheItem.CacheState state
	) {
		if (cacheMap != null) {
			cacheMap.updateItem(key, progress, state);
		}
	}

	@Override
	public final void setProgress(@NonNull final String key, final int progress) {
		if (cacheMap != null) {
			cacheMap.setProgress(key, progress);
		}
	}

	@Override
	public final void mergeAndDelete(@NonNull final String filename) {
		// Only merge a file that isn't the current one and
		// isn't already marked as not found
		if ((filename.length() > 0) &&
				!isMarkedNotFound(this, filename) &&
				!filename.equals(currentFileName)) {
			// The loader loads the other file with the merge flag, and AudioCacheLoaderReceiver
			// merges it into the current map, deletes the file and flags it as not found.
			Intent intent = new Intent(
					this,
					AudioCacheLoader.class);
			intent.putExtra(EXTRA_FILENAME, filename);
			intent.putExtra(EXTRA_MERGE_AND_DELETE, true);
			startService(intent);
		}
	}

	/**
	 * Broadcast an error message.
	 *
	 * @param fromUri the data URI of the file involved.
	 * @param msg  the message to broadcast.
	 */
	final void broadcastErrorMessage(@NonNull final String fromUri, @NonNull final String msg) {
		// Unlike broadcastError, names the item and carries a readable message.
		Intent intent = new Intent();
		intent.setAction(ACTION_BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_ERROR_MESSAGE, msg);
		intent.putExtra(EXTRA_FILE, fromUri);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Switching to the file already current does nothing, and an empty name is ignored.
	 */
	@Override
	public final void switchFile(final @NonNull String filename) {
		if (filename.length() > 0) {
			if (cacheMap != null) {
				if (filename.equals(currentFileName)) {
					return;
				}
				// With no current file name, the entries gathered so far are merged into the new
				// file's map instead of being saved under an empty name.
				if ((currentFileName == null) || (currentFileName.length() <= 0)) {
					switchToFile(filename, true);
				} else {
					// The current map is saved under its old name before switching, and the switch
					// does not merge, so the two files keep separate entries.
					saveCurrent();
					switchToFile(filename, false);
				}
			} else {
				// After onDestroy cleared the map there is nothing to save or merge, so the file
				// is simply made current.
				switchToFile(filename, false);
			}
		}
	}

	/**
	 * Plain download: no overwrite, no autoplay, no ready intent.
	 */
	@Override
	public final boolean downloadFile(@Nullable final String fromURL) {
		return startDownload(fromURL, false, false, null);
	}

	@Override
	public final void cancelDownload(@Nullable final String fromUri) {
		if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
			// Only QUEUED and DOWNLOADING items have a download the downloader can stop; any other
			// state leaves the request unsent.
			CacheItem.CacheState cacheState = cacheMap.getState(fromUri);
			if (cacheState == CacheItem.CacheState.QUEUED ||
					cacheState == CacheItem.CacheState.DOWNLOADING) {
				Intent intent = new Intent(ACTION_CANCEL, null,
						getApplicationContext(), FileDownloader.class);
				intent.putExtra(EXTRA_FROM_URI, fromUri);
				intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
				// The current file name is sent along, as startDownload does, so the cancel result
				// can be matched to a map.
				intent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFileName);
				startService(intent);
			}
		}
	}

	/**
	 * Retrieves the cache directory
	 */
	public final String getCacheDirectory() {
		// Returns an empty string after onDestroy cleared the map.
		if (cacheMap != null) {
			return AudioCacheMap.getDirectory();
		}
		return "";
	}

	@NonNull
	@Override
	public final CacheItem getItem(@NonNull final String key) {
		// After onDestroy the default item is returned, so callers never get null.
		if (cacheMap != null) {
			return cacheMap.getItem(key);
		}
		return CacheItem.getDefault();
	}

	@Override
	public final boolean isPresent(@Nullable final String key) {
		if (cacheMap != null) {
			return cacheMap.isPresent(key);
		}
		return false;
	}

	@Override
	public final boolean hasFile(@Nullable final String uri) {
		if (cacheMap != null) {
			return cacheMap.hasFile(uri);
		}
		return false;
	}

	@Override
	public final String getFilePath(@Nullable final String fromUri) {
		if (cacheMap != null) {
			return cacheMap.getFilePath(fromUri);
		}
		return "";
	}

	/**
	 * Returns an empty string after onDestroy; otherwise the map builds the path.
	 */
	@Override
	public final String getDownloadPath(@Nullable final String fromUrl) {
		if (cacheMap != null) {
			return cacheMap.getDownloadPath(fromUrl);
		}
		return "";
	}

	/**
	 * Handles broadcast intents published by the file downloader
	 * within the application and posts a notification
	 * regarding the status of the download started by {@link #startDownload(String, boolean, boolean, PendingIntent)}.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		/**
		 * The first action test stands apart from the else-if chain that follows; a DOWNLOADING
		 * intent also runs through that chain but matches none of its actions.
		 */
		@SuppressWarnings("ConstantConditions")
		@Override
		public final void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			final String filename = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
			// Results for a URI are handled here when they belong to the current cache file or
			// when the current map already holds the URI.
			final boolean isCurrent = (filename != null) && filename.equals(currentFileName);
			if (ACTION_DOWNLOADING.equals(action)) {
				String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				if ((fromUri != null) && (fromUri.length() > 0)) {
					if (isCurrent || cacheMap.isPresent(fromUri)) {
						String toPath = intent.getStringExtra(EXTRA_TO_PATH);
						// The key is added to the in-progress set here as well, so a download that
						// startDownload did not add still has its completion counted.
						cacheMap.setState(fromUri, CacheItem.CacheState.DOWNLOADING);
						addInProgress(fromUri);
						broadcastDownloading(fromUri, toPath);
					}
				}
			}
			if (ACTION_DOWNLOADED.equals(action)) {
				final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				if ((fromUri != null) && (fromUri.length() > 0)) {
					if (isCurrent || cacheMap.isPresent(fromUri)) {
						String toPath = intent.getStringExtra(EXTRA_TO_PATH);
						// The finished file is locked and set to DOWNLOADED before autoplay fires,
						// so the item is already marked as downloaded when playback is requested.
						cacheMap.setLocked(fromUri, true);
						cacheMap.setState(fromUri, CacheItem.CacheState.DOWNLOADED);
						// Play media if indicated
						if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
							final PendingIntent playIntent =
									intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
							if (playIntent != null) {
								// Send the play intent
								try {
									playIntent.send();
								} catch (final PendingIntent.CanceledException cancelled) {
									// Just swallow exception.
								}
							}
						}
						// Checked before the key is removed below; removing it first would always
						// give false and the active count would never go down for downloads from
						// other files.
						final boolean inProgress = isCurrent || isInProgress(fromUri);
						if (inProgressKeys != null) {
							inProgressKeys.remove(fromUri);
							if (inProgressKeys.isEmpty()) {
								inProgressKeys = null;
							}
						}
						// Sent after the key leaves the in-progress set, so listeners that call
						// isInProgress in response get false.
						broadcastDownloaded(fromUri, toPath);

						if (inProgress) {
							--activeDownloads;
							// Discontinue the notification if there are no more downloads in progress
							if (activeDownloads <= 0) {
								// Clamping to zero keeps extra results from driving the count
								// negative, so a later download again starts from one.
								activeDownloads = 0;
								// Saving before leaving the foreground writes the finished state
								// while the service is still protected from being stopped.
								saveIfChanged();
								stopForeground(true);
							}
						}
					}

					// Runs whether or not the block above did, so a download recorded in the
					// current map but started for another file is also handed to the updater.
					if (!isCurrent) {
						// The download belongs to another cache file: let the updater record it there
						final String to = intent.getStringExtra(EXTRA_TO_PATH);
						// The updater needs the cache file name, key and path; any one missing
						// drops the hand-off.
						if ((filename == null) || filename.isEmpty() ||
								(fromUri == null) || fromUri.isEmpty() ||
								(to == null) || to.isEmpty()) {
							return;
						}
						Intent updaterIntent = new Intent(
								ACTION_SET_DOWNLOADED,
								null,
								getApplicationContext(),
								AudioCacheUpdater.class);
						if (intent != null) {
							// Copies every downloader extra, including the autoplay flag and its
							// pending intent, so AudioCacheUpdaterReceiver can start playback
							// after saving.
							updaterIntent.putExtras(intent.getExtras());
						}
						updaterIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, filename);
						updaterIntent.putExtra(EXTRA_KEY, fromUri);
						updaterIntent.putExtra(EXTRA_PATH, to);
						// The updater's SAVED, CANCELLED or ERROR result later returns to
						// AudioCacheUpdaterReceiver, which lowers the active count.
						ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
					}
				}
			} else if (ACTION_PROGRESS.equals(action)) {
				final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				if ((fromUri != null) && (fromUri.length() > 0)) {
					if (isCurrent || cacheMap.isPresent(fromUri)) {
						// Both counts default to zero when missing, which gives an empty
						// determinate progress bar.
						final long bytesDownloaded = intent.getLongExtra(EXTRA_PROGRESS_BYTES, 0);
						final long bytesToDownload = intent.getLongExtra(EXTRA_TOTAL_BYTES, 0);
						String filenameToDownload = intent.getStringExtra(EXTRA_TO_PATH);
						// Only the last path segment is shown; for example, /x/cache/song.mp3
						// shows as song.mp3.
						if (filenameToDownload == null) {
							filenameToDownload = "";
						} else {
							// Exclude leading path
							// Posix: / is directory separator
							int pos = filenameToDownload.lastIndexOf('/');
							// A backslash is looked for only when the path has no slash; for
							// example, C:\cache\song.mp3 gives song.mp3.
							if (pos < 0) {
								// Windows: \ is directory separator
								pos = filenameToDownload.lastIndexOf('\\');
							}
							if (pos >= 0) {
								filenameToDownload = filenameToDownload.substring(pos+1);
							}
						}
						Notification notification =
								getNotificationBuilder()
										.setContentText(filenameToDownload)
										.setProgress((int) bytesToDownload, (int) bytesDownloaded, false)
										.build();
						// Reuses the id passed to startForeground, so this updates the foreground
						// notification rather than adding another.
						notificationManager.notify(R.id.audio_download_notification, notification);
					}
				}
			} else if (ACTION_CANCELLED.equals(action)) {
				final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				if ((fromUri != null) && (fromUri.length() > 0)) {
					if (isCurrent || cacheMap.isPresent(fromUri)) {
						// Only an in-progress download lowers the active count, so a cancel for an
						// unknown download leaves the foreground notification in place.
						cacheMap.setState(fromUri, CacheItem.CacheState.CANCELLED);
						final boolean inProgress = isCurrent || isInProgress(fromUri);
						if (inProgress) {
							if (inProgressKeys != null) {
								inProgressKeys.remove(fromUri);
								if (inProgressKeys.isEmpty()) {
									inProgressKeys = null;
								}
							}
							--activeDownloads;
							// Discontinue the notification if there are no more downloads in progress
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			} else if (ACTION_ERROR.equals(action)) {
				final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
				if ((fromUri != null) && (fromUri.length() > 0)) {
					if (isCurrent || cacheMap.isPresent(fromUri)) {
						cacheMap.setState(fromUri, CacheItem.CacheState.ERROR);

						// The downloader's message is passed on when present; otherwise the
						// generic error broadcast with an empty file is sent.
						String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
						if ((errorMessage != null) && (errorMessage.length() > 0)) {
							Intent errorIntent = new Intent();
							errorIntent.setAction(ACTION_BROADCAST_ERROR);
							errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
							errorIntent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
							localBroadcastManager.sendBroadcast(errorIntent);
						} else {
							broadcastError();
						}
						// The count is lowered only for downloads that were in progress, as in the
						// cancel branch.
						final boolean inProgress = isCurrent || isInProgress(fromUri);
						if (inProgress) {
							if (inProgressKeys != null) {
								inProgressKeys.remove(fromUri);
								if (inProgressKeys.isEmpty()) {
									inProgressKeys = null;
								}
							}
							--activeDownloads;
							// Discontinue the notification if there are no more downloads in progress
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Handles saver results; any result for a name other than savingFileName is ignored.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@SuppressWarnings("ConstantConditions")
		@Override
		public final void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (ACTION_SAVER_SAVED.equals(action)) {
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				if ((filename != null) && (filename.equals(savingFileName))) {
					// Stamping the save time clears isDirty until the next status change.
					lastSaveTime = System.currentTimeMillis();
					Intent savedIntent = new Intent();
					savedIntent.setAction(ACTION_BROADCAST_SAVED);
					savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					savedIntent.putExtra(EXTRA_FILENAME, filename);
					localBroadcastManager.sendBroadcast(savedIntent);
					// Clearing the name lets the next startSaver for this file run; the cancel and
					// error branches clear it too, so a failed save does not block later saves.
					savingFileName = "";
					// A load that waited for this save is started only now, after the save has
					// finished, been cancelled or failed.
					if (queuedFileName != null && queuedFileName.length() > 0) {
						startLoader(queuedFileName);
						queuedFileName = "";
					}
				}
			} else if (ACTION_SAVER_CANCELLED.equals(action)) {
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				if ((filename != null) && (filename.equals(savingFileName))) {
					broadcastCancelled(filename);
					savingFileName = "";
					if (queuedFileName != null && queuedFileName.length() > 0) {
						startLoader(queuedFileName);
						queuedFileName = "";
					}
				}
			} else if (ACTION_SAVER_ERROR.equals(action)) {
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				if ((filename != null) && (filename.equals(savingFileName))) {
					broadcastError();
					savingFileName = "";
					if (queuedFileName != null && queuedFileName.length() > 0) {
						startLoader(queuedFileName);
						queuedFileName = "";
					}
				}
			}
		}
	}

	/**
	 * In response to a loader loaded broadcast, indicate the file load has
	 * completed.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@SuppressWarnings("ConstantConditions")
		@Override
		public final void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (ACTION_LOADER_LOADED.equals(action)) {
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				if ((filename != null) && (filename.length() > 0)) {
					// A merge-and-delete load is handled regardless of loadingFileName, because
					// mergeAndDelete starts the loader without setting it.
					if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
						boolean success = false;
						// The current file is never merged into itself or deleted.
						if ((filename != null) && (filename.length() > 0) &&
								!filename.equals(currentFileName)) {
							// An unregistered name leaves success false, so no LOADED broadcast is
							// sent.
							AudioCacheMap map = AudioCacheService.getCacheMap(filename);
							if (map != null) {
								map.deleteListener = deleteListener;
								map.statusListener = cacheStatusListener;
								// The current map's entries are passed to the loaded map's merge,
								// and the loaded map then replaces the current one.
								if ((map != cacheMap) && (cacheMap != null)) {
									map.merge(cacheMap);
								}
								// The merged map is registered under the current file name so the
								// next save of that name writes it.
								cacheMap = map;
								// Associate existing map with current filename
								registerCacheMap(currentFileName, cacheMap);
								// Try to delete actual file
								File file = getFileStreamPath(filename);
								// getFileStreamPath resolves the name in the app's private files
								// directory; the result of the delete task is not used.
								String path = file.getAbsolutePath();
								if (file.exists()) {
									FileDeleteTask deleteTask = new FileDeleteTask(
											new FileDeleteTask.FileDeleteListener() {
												public final void onDeleteFinished(boolean result) {
													// Nothing to do.
												}
											}
									);
									deleteTask.execute(path);
								}
								// The flag keeps later mergeAndDelete calls from loading this name
								// again, even if the delete failed.
								markNotFound(AudioCacheService.this, filename);
								// The merged file's registry entry is dropped so getCacheMap no
								// longer returns it under the old name.
								if (filename != null && filename.length() > 0) {
									// Remove association for the merged file
									if (cacheRegistry != null) {
										cacheRegistry.remove(filename);
									}
								}
								success = true;
							}
						}
						// Notify listeners that the merged data is loaded.
						if (success) {
							// Stamping the change time makes isDirty true, so the merged entries
							// are written by the next saveIfChanged.
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(filename);
						}
					} else {
						// A load finishing after the user has switched to another file is ignored
						// and does not replace the current map.
						if (filename.equals(currentFileName)) {
							// Switch to the file
							switchToFile(filename, true);
							if (filename.equals(queuedFileName)) {
								queuedFileName = "";
							}
							// The load counts as a change, so the reloaded map is saved again by
							// the next saveIfChanged.
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(filename);
							// Cleared after the switch so that a later request for the same file
							// starts a new load.
							loadingFileName = "";
						}
					}
				}
			} else if (ACTION_LOADER_CANCELLED.equals(action)) {
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Only the running load's cancel is broadcast; a cancel for any other name is
				// dropped.
				if ((filename != null) && (filename.equals(loadingFileName))) {
					broadcastCancelled(filename);
					loadingFileName = "";
				}
			} else if (ACTION_LOADER_FILE_NOT_FOUND.equals(action)) {
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing merge file is flagged so mergeAndDelete skips it from then on; a
				// missing plain load is reported as an error.
				if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
					markNotFound(AudioCacheService.this, filename);
				} else if ((filename != null) && (filename.equals(loadingFileName))) {
					broadcastError();
					loadingFileName = "";
				}
			} else if (ACTION_LOADER_ERROR.equals(action)) {
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Errors from merge loads are ignored, so no flag is set and a later
				// mergeAndDelete may try the same file again.
				if (!intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
					if ((filename != null) && (filename.equals(loadingFileName))) {
						broadcastError();
						loadingFileName = "";
					}
				}
			}
		}
	}

	/**
	 * Handles results of recording a download in a cache file other than the current one, which
	 * FileDownloaderReceiver started.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@SuppressWarnings("ConstantConditions")
		@Override
		public final void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if (ACTION_UPDATER_SAVED.equals(action)) {
				final String key = intent.getStringExtra(EXTRA_KEY);
				if ((key != null) && (key.length() > 0)) {
					String path = intent.getStringExtra(EXTRA_PATH);
					// The autoplay flag and pending intent come from the downloader extras that
					// were copied into the updater intent.
					final boolean autoPlay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
					if (autoPlay) {
						final PendingIntent playIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
						if (playIntent != null) {
							try {
								playIntent.send();
							} catch (final PendingIntent.CanceledException cancelled) {
							}
						}
					}
					// Only a download still counted as in progress lowers the active count;
					// otherwise DOWNLOADED is still broadcast so listeners learn the file exists.
					if (isInProgress(key)) {
						if (inProgressKeys != null) {
							inProgressKeys.remove(key);
							if (inProgressKeys.isEmpty()) {
								inProgressKeys = null;
							}
						}
						// The key is removed before the broadcast, as in FileDownloaderReceiver,
						// so listeners see it as no longer in progress.
						broadcastDownloaded(key, path);
						--activeDownloads;
						// Discontinue the notification if there are no more downloads in progress
						if (activeDownloads <= 0) {
							// The same clamp, save and stopForeground sequence as in
							// FileDownloaderReceiver ends the foreground state when the last
							// download finishes.
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					} else {
						broadcastDownloaded(key, path);
					}
				}
			} else if (ACTION_UPDATER_CANCELLED.equals(action)) {
				final String key = intent.getStringExtra(EXTRA_KEY);
				if ((key != null) && (key.length() > 0)) {
					// A cancelled update only releases the in-progress slot; no broadcast is sent.
					if (isInProgress(key)) {
						if (inProgressKeys != null) {
							inProgressKeys.remove(key);
							if (inProgressKeys.isEmpty()) {
								inProgressKeys = null;
							}
						}
						--activeDownloads;
						// Discontinue the notification if there are no more downloads in progress
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			} else if (ACTION_UPDATER_ERROR.equals(action)) {
				final String key = intent.getStringExtra(EXTRA_KEY);
				if ((key != null) && (key.length() > 0)) {
					// A failed update only releases the in-progress slot and sends no error
					// broadcast.
					if (isInProgress(key)) {
						if (inProgressKeys != null) {
							inProgressKeys.remove(key);
							if (inProgressKeys.isEmpty()) {
								inProgressKeys = null;
							}
						}
						--activeDownloads;
						// Discontinue the notification if there are no more downloads in progress
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}
}
