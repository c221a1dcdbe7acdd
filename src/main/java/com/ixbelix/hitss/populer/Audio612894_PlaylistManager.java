package com.ixbelix.hitss.populer;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Android service that loads and saves playlists using asynchronous workers. It can be started with
 * the following intent actions:
 *
 * <ul>
 *   <li>{@link #ACTION_LOAD}
 *   <li>{@link #ACTION_SAVE}
 *   <li>{@link #ACTION_EXPAND}
 *   <li>{@link #ACTION_CANCEL}
 * </ul>
 */
public class Audio612894_PlaylistManager extends IntentService {

  /**
   * The common prefix of all intent actions for this service.
   */
  private static final String ACTION_PREFIX =
      "com.ixbelix.hitss.populer.Audio612894.PlaylistManager.action.";

  /**
   * The common prefix of all in-app broadcasts for this service.
   */
  private static final String BROADCAST_PREFIX =
      "com.ixbelix.hitss.populer.Audio612894.PlaylistManager.broadcast.";

  /**
   * Shared-preferences name.
   */
  private static final String PREFS_PREFIX =
      "com.ixbelix.hitss.populer.Audio612894.PlaylistManager";

  /**
   * Shared-preferences key name for the playlist status.
   */
  private static final String PREFS_KEY_STATUS = "STATUS";

  /**
   * Intent action to load an existent playlist into memory.
   *
   * <p>Parameters:
   *
   * <ul>
   *   <li>{@link #EXTRA_FILENAME} (required)</li>
   *   <li>{@link #EXTRA_MAX_AGE_MILLISECS} (optional)</li>
   * </ul>
   */
  private static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";

  /**
   * Intent action to save the playlist in memory into internal storage.
   *
   * <p>Parameters:
   *
   * <ul>
   *   <li>{@link #EXTRA_FILENAME} (required)</li>
   * </ul>
   */
  private static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";

  /**
   * Intent action to expand tracks on the playlist in memory.
   *
   * <p>Parameters:
   *
   * <ul>
   *   <li>{@link #EXTRA_FILES_RES_ID} (required)</li>
   *   <li>{@link #EXTRA_TITLES_RES_ID} (required)</li>
   *   <li>{@link #EXTRA_DESCRIPTIONS_RES_ID} (required)</li>
   *   <li>{@link #EXTRA_TRACK_TYPES_RES_ID} (required)</li>
   *   <li>{@link #EXTRA_FILENAME} (optional)</li>
   *   <li>{@link #EXTRA_SAVE_AFTER_EXPANDING} (optional)</li>
   * </ul>
   */
  private static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";

  /**
   * Intent action to cancel running load or expand operations.
   */
  private static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";

  /**
   * The total number of milliseconds in a day. Used as the default max age in milliseconds for
   * playlists being loaded.
   */
  private static final long MILLISECS_IN_A_DAY = 86400000L;

  /**
   * Intent parameter used by {@link #ACTION_LOAD}, {@link #ACTION_SAVE} and {@link #ACTION_EXPAND}
   * to specify the name of the playlist file on internal storage.
   */
  private static final String EXTRA_FILENAME =
      "com.ixbelix.hitss.populer.PlaylistManager.extra.FILENAME";

  /**
   * Intent parameter used by {@link #ACTION_LOAD} to specify the max age of a playlist being
   * loaded.
   */
  private static final String EXTRA_MAX_AGE_MILLISECS =
      "com.ixbelix.hitss.populer.PlaylistManager.extra.MAX_AGE_MILLISECS";

  /**
   * Intent parameter used by {@link #ACTION_EXPAND} to specify an XML string-array that specifies
   * playlist file names.
   */
  private static final String EXTRA_FILES_RES_ID =
      "com.ixbelix.hitss.populer.PlaylistManager.extra.FILES_RES_ID";

  /**
   * Intent parameter used by {@link #ACTION_EXPAND} to specify an XML string-array that specifies
   * titles.
   */
  private static final String EXTRA_TITLES_RES_ID =
      "com.ixbelix.hitss.populer.PlaylistManager.extra.TITLES_RES_ID";

  /**
   * Intent parameter used by {@link #ACTION_EXPAND} to specify an XML string-array that specifies
   * descriptions.
   */
  private static final String EXTRA_DESCRIPTIONS_RES_ID =
      "com.ixbelix.hitss.populer.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

  /**
   * Intent parameter used by {@link #ACTION_EXPAND} to specify an XML string-array that specifies
   * track types.
   */
  private static final String EXTRA_TRACK_TYPES_RES_ID =
      "com.ixbelix.hitss.populer.PlaylistManager.extra.TRACK_TYPES_RES_ID";

  /**
   * Intent parameter used by {@link #ACTION_EXPAND} to tell whether the expanded playlist has to be
   * saved into the file given by {@link #EXTRA_FILENAME}.
   */
  private static final String EXTRA_SAVE_AFTER_EXPANDING =
      "com.ixbelix.hitss.populer.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

  /**
   * Intent parameter broadcast by this service to indicate the status of a playlist.
   */
  private static final String EXTRA_STATUS =
      "com.ixbelix.hitss.populer.PlaylistManager.extra.STATUS";

  /**
   * Intent parameter broadcast by this service to indicate the id of a playlist.
   */
  private static final String EXTRA_PLAYLIST_ID =
      "com.ixbelix.hitss.populer.PlaylistManager.extra.PLAYLIST_ID";

  /**
   * Default constructor.
   */
  public Audio612894_PlaylistManager() {
    // The name passed to the superclass names its worker thread.
    super("Audio612894_PlaylistManager");
  }

  /**
   * Gets the common name prefix of this service.
   */
  public static String getPrefix() {
    // The prefix is the preferences name followed by a dot.
    return PREFS_PREFIX + ".";
  }

  /**
   * Creates an intent to trigger loading the given playlist.
   *
   * @param context The context to be used to create the intent.
   * @param name The name of playlist to be loaded.
   */
  static Intent createLoadIntent(Context context, String name) {
    // The intent is explicit, targets this service and has no data URI.
    Intent intent = new Intent(ACTION_LOAD, null, context, Audio612894_PlaylistManager.class);
    intent.putExtra(EXTRA_FILENAME, name);
    // A max age of 0 means no age limit. Without this extra, onHandleIntent would fall back to one
    // day (86400000 ms).
    intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
    return intent;
  }

  /**
   * Private method to load a playlist file, rejecting it when it is older than the given max age.
   *
   * @param name The name of the file to be loaded.
   * @param maxAgeInMillis The max age of the file; zero or less means no limit.
   */
  private Playlist loadPlaylist(String name, long maxAgeInMillis) {
    Playlist playlist = null;

    // initialize a new loader
    loader = new Playlist.Loader();
    if (loader != null) {
      try {
        // The clock is read before opening, so the time spent opening does not count towards the
        // file's age.
        final long now = System.currentTimeMillis();
        loader.open(this, name);
        // A cancelled or failed open returns null. A cancel leaves the status LOADING, as set by
        // onHandleIntent; a failed open sets ERROR_LOADING.
        if (loader.isCancelled() || loader.hasFailed()) {
          if (loader.hasFailed()) {
            setStatus(PlaylistStatus.ERROR_LOADING);
          }
        } else {
          final long age = now - loader.timestamp;
          // Zero or a negative max age accepts a file of any age. Otherwise the age must lie
          // between 0 and the max age inclusive. For example, with a max age of 86400000 a file
          // stamped 90000000 ms before now is STALE, and a timestamp later than now also gives a
          // negative age and is STALE.
          if ((maxAgeInMillis <= 0) || (age >= 0 && age <= maxAgeInMillis)) {
            playlist = loader.read(this);
            setStatus(PlaylistStatus.FRESH);
            AudioService.onPlaylistLoaded(playlist);
          } else {
            setStatus(PlaylistStatus.STALE);
          }
        }
      } catch (FileNotFoundException e) {
        // This catch has to stay above the IOException one because FileNotFoundException is its
        // subclass. A missing file is reported as NOT_FOUND rather than ERROR_LOADING.
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }

  /**
   * Gets the current playlist status.
   *
   * @param context The context being used.
   *
   * @return The current playlist status.
   */
  static PlaylistStatus getStatus(ContextWrapper context) {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;

    final SharedPreferences preferences =
        context.getSharedPreferences(PREFS_PREFIX, Context.MODE_PRIVATE);
    // UNKNOWN is returned only when no status has ever been stored. A stored status outlives this
    // service instance.
    if (preferences != null && preferences.contains(PREFS_KEY_STATUS)) {
      final String storedName = preferences.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
      // valueOf throws IllegalArgumentException when the stored text matches no constant. Renaming
      // or removing a PlaylistStatus constant therefore breaks reading a status persisted under
      // the old name.
      status = PlaylistStatus.valueOf(storedName);
    }

    return status;
  }

  /**
   * Sets the current loaded playlist instance.
   *
   * @param playlist The loaded playlist instance.
   */
  static void setCurrentPlaylist(Playlist playlist) {
    Audio612894_PlaylistManager.currentPlaylist = playlist;
  }

  /**
   * Private method to save the current playlist into internal storage.
   *
   * @param playlist The playlist instance to be saved in internal storage.
   * @param name The name of the file where the playlist will be stored.
   */
  private void savePlaylist(Playlist playlist, String name) {
    // A null or empty name fails before any loader is created. The status is set first because
    // broadcastError reports it.
    if (playlist == null || name == null || "".equals(name)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(name, null);
    } else {
      // notify saving in progress
      setStatus(PlaylistStatus.SAVING);

      // initialize a new loader wrapping a loaded playlist
      loader = new Playlist.Loader(playlist);
      if (loader != null) {
        try {
          loader.save(this, name);
          setStatus(PlaylistStatus.SAVED);

          // broadcast the name of the saved file
          broadcastPlaylistSaved(name);
        } catch (IOException e) {
          e.printStackTrace();
          setStatus(PlaylistStatus.ERROR_SAVING);
          broadcastError(name, null);
        }
      }
    }
  }

  /**
   * Notifies the current playlist status.
   *
   * @param status The current status to be set.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    // The field is what error broadcasts report. The preferences copy is what the static getStatus
    // reads from other components.
    saveStatus(PREFS_KEY_STATUS, status);
  }

  /**
   * Broadcasts a message with the name of the file where a playlist has been saved.
   *
   * @param name The name of the file where a playlist has been saved.
   */
  private void broadcastPlaylistSaved(String name) {
    final Intent intent = new Intent();
    intent.setAction(BROADCAST_PREFIX + "PLAYLIST_SAVED");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FILENAME, name);
    broadcastManager.sendBroadcast(intent);
  }

  /**
   * Saves the name of a status under a given key name.
   *
   * @param key The key name to be associated with the status.
   * @param value The status to be saved on shared preferences.
   */
  private void saveStatus(String key, PlaylistStatus value) {
    final SharedPreferences preferences =
        getSharedPreferences(PREFS_PREFIX, Context.MODE_PRIVATE);
    if (preferences != null) {
      final SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString(key, value.name());
        // commit writes synchronously on the calling thread, so the stored status is current
        // before the next step runs.
        editor.commit();
      }
    }
  }

  /**
   * Broadcasts an error.
   *
   * @param name The name of the file involved in the error.
   * @param playlistId The id of the playlist involved in the error.
   */
  private void broadcastError(String name, String playlistId) {
    final Intent intent = new Intent();
    intent.setAction(BROADCAST_PREFIX + "ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // This reads the status field, so every caller sets the status before calling this method.
    intent.putExtra(EXTRA_STATUS, status.name());
    if (name != null) {
      intent.putExtra(EXTRA_FILENAME, name);
    }
    if (playlistId != null) {
      intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    broadcastManager.sendBroadcast(intent);
  }

  /**
   * Gets the current loaded playlist instance.
   *
   * @return The current loaded playlist instance.
   */
  static Playlist getCurrentPlaylist() {
    return currentPlaylist;
  }

  /**
   * Checks if the stored status is EXPANDING.
   *
   * @return {@code true} if a playlist is being expanded, otherwise {@code false}.
   */
  static boolean isExpanding(ContextWrapper context) {
    // This reads persisted state, so it works from any component with a context.
    return (getStatus(context) == PlaylistStatus.EXPANDING);
  }
  /**
   * Checks if the stored status is LOADING or EXPANDING.
   *
   * @return {@code true} if a playlist is being loaded or expanded, otherwise {@code false}.
   */
  static boolean isLoadingOrExpanding(ContextWrapper context) {
    final PlaylistStatus status = getStatus(context);
    return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
  }
  /**
   * Checks if the stored status is SAVING or EXPANDING.
   *
   * @return {@code true} if a playlist is being saved or expanded, otherwise {@code false}.
   */
  static boolean isSavingOrExpanding(ContextWrapper context) {
    final PlaylistStatus status = getStatus(context);
    return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
  }

  /**
   * Called by the system when the service is first created.
   */
  @Override
  public void onCreate() {
    // The manager is created here because onCreate runs before any intent is handled.
    super.onCreate();

    // get a local broadcast manager to send in-app messages to other components
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  /**
   * Called by the system to notify a Service that it is no longer used and is being removed.
   */
  @Override
  public void onDestroy() {
    // before destroying the service we cancel any running task, except a running save
    if (status != PlaylistStatus.SAVING && loader != null
        && (loader.isPending() || loader.isRunning())) {
      loader.cancelReason = Playlist.Loader.CancelReason.CANCELLED;
    }
    if (expander != null && (expander.isPending() || expander.isRunning())) {
      expander.cancel();
    }

    super.onDestroy();
  }

  /**
   * This method is invoked on the worker thread with a request to process.
   *
   * @param intent The value passed to {@link
   * Context#startService(Intent)}.
   */
  @Override
  protected void onHandleIntent(Intent intent) {

    // nothing to do without an intent
    if (intent == null) {
      return;
    }

    // get the action name of incoming intent
    final String action = intent.getAction();

    // load the given playlist name
    if (ACTION_LOAD.equals(action)) {
      setStatus(PlaylistStatus.LOADING);
      // get the name of the playlist file and its max age in milliseconds
      final String name = intent.getStringExtra(EXTRA_FILENAME);
      // The one-day default applies only when the extra is absent.
      final long maxAgeInMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, MILLISECS_IN_A_DAY);

      // check for valid parameters
      if (name == null || "".equals(name)) {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(name, null);
        return;
      }

      // try to load the data
      final Playlist playlist = loadPlaylist(name, maxAgeInMillis);
      // The cancel check comes after loading, so a cancelled request reports CANCELLED_LOADING
      // even when a playlist was read. In that case it never becomes the current playlist, though
      // loadPlaylist has already passed it to AudioService.
      if (cancelled || ((loader != null && loader.isCancelled())
          || (expander != null && expander.isCancelled()))) {
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(name, null);
        return;
      }

      // still fine?
      if (playlist != null) { // yes!!

        // broadcast the playlist id loaded
        if (playlist != null) {
          final Intent intentLoaded = new Intent();
          intentLoaded.setAction(BROADCAST_PREFIX + "PLAYLIST_LOADED");
          intentLoaded.addCategory(Intent.CATEGORY_DEFAULT);
          // add the given playlist as the current one on memory
          Audio612894_PlaylistManager.currentPlaylist = playlist;
          intentLoaded.putExtra(EXTRA_FILENAME, name);
          intentLoaded.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
          broadcastManager.sendBroadcast(intentLoaded);
        }

      } else { // no ...
        final Intent intentLoaded = new Intent();
        intentLoaded.setAction(BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED");
        intentLoaded.addCategory(Intent.CATEGORY_DEFAULT);
        // The status tells receivers why nothing was loaded: STALE, NOT_FOUND or ERROR_LOADING.
        intentLoaded.putExtra(EXTRA_STATUS, status.name());
        intentLoaded.putExtra(EXTRA_FILENAME, name);
        broadcastManager.sendBroadcast(intentLoaded);
      }

      // expand tracks on the playlist loaded in memory
    } else if (ACTION_EXPAND.equals(action)) {
      setStatus(PlaylistStatus.EXPANDING);

      int filesResId = 0;
      int titlesResId = 0;
      int descriptionsResId = 0;
      int trackTypesResId = 0;
      String name = null;

      // final playlist to be expanded
      final Playlist playlist = Audio612894_PlaylistManager.getCurrentPlaylist();
      // The original id is kept so that error broadcasts name the playlist that was asked to
      // expand.
      final String playlistId = playlist != null ? playlist.id : null;

      boolean saveAfterExpanding = false;
      Playlist newPlaylist = null;
      if (playlist != null) {

        // All four resource ids are required. A missing one leaves 0, which getStringArray rejects
        // with Resources.NotFoundException.
        filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
        titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
        descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
        trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
        name = intent.getStringExtra(EXTRA_FILENAME);
        // An empty name turns saving off. A null name passes this test, and savePlaylist then
        // reports ERROR_SAVING.
        saveAfterExpanding =
            !("".equals(name)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

        // process tracks expansion based on the given parameters
        if (cancelled) {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          // The playlist id identifies what was cancelled. No file name is involved in an
          // expansion.
          broadcastError(null, playlist.id);
          return;
        } else if (playlist != null) {
          final Resources resources = getResources();
          if (resources != null) {
            expander = new Playlist.Builder(playlist.id, playlist.title);
            if (expander != null) {
              final String[] files = resources.getStringArray(filesResId);
              final String[] titles = resources.getStringArray(titlesResId);
              final String[] descriptions = resources.getStringArray(descriptionsResId);
              final String[] trackTypes = resources.getStringArray(trackTypesResId);
              expander.description = playlist.description;
              expander.key = playlist.key;
              expander.category = playlist.category;
              expander.imageUrl = playlist.imageUrl;
              expander.author = playlist.author;
              expander.shuffleMode = playlist.shuffleMode;
              // Expand the tracks given in the parameters (resources)
              newPlaylist = expander.addTracks(files, titles, descriptions, trackTypes)
                  .build();
            }
          }
        }
      } else {
        // there is no playlist in memory to expand
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, null);
        return;
      }

      // expanding task has been cancelled?
      if (expander != null && expander.isCancelled()) {
        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
        broadcastError(null, playlistId);
        return;
      }

      // still fine?
      if (newPlaylist != null) { // yes!!

        // set the current status and tell the UI thread that the expansion has finished
        setStatus(PlaylistStatus.EXPANDED);

        // notify AudioService about the playlist that has been expanded
        AudioService.onPlaylistExpanded(playlist);

        // broadcast the playlist id expanded
        if (newPlaylist != null) {
          final Intent intentExpanded = new Intent();
          intentExpanded.setAction(BROADCAST_PREFIX + "PLAYLIST_EXPANDED");
          intentExpanded.addCategory(Intent.CATEGORY_DEFAULT);
          // replace the current loaded playlist with the new one just created
          Audio612894_PlaylistManager.currentPlaylist = newPlaylist;
          intentExpanded.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
          broadcastManager.sendBroadcast(intentExpanded);
        }

        // should this expanded playlist be saved into internal storage?
        if (saveAfterExpanding) {
          // yes, save the new playlist
          savePlaylist(newPlaylist, name);
        }
      } else {  // no :(
        // just notify the result
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, playlistId);
      }

      // save the given playlist name
    } else if (ACTION_SAVE.equals(action)) {
      // SAVING is stored before the save starts, so isSavingOrExpanding is true from the moment
      // the request is handled.
      setStatus(PlaylistStatus.SAVING);
      // get the playlist file name from the intent parameters
      savePlaylist(Audio612894_PlaylistManager.currentPlaylist,
          intent.getStringExtra(EXTRA_FILENAME));
      // cancel current tasks
    } else if (ACTION_CANCEL.equals(action)) {
      // nothing to do here because cancelling is handled in onStartCommand
    }
  }

  /**
   * The system calls this method when another component, such as an activity, requests that the
   * service be started, by calling {@link android.content.Context#startService(Intent)}.
   *
   * <p>A cancel request is handled here directly; every intent is then queued to be handled in a
   * worker thread.
   *
   * @param intent The intent supplied to {@link
   * android.content.Context#startService(Intent)}, as given. This may be {@code null}.
   * @param flags Additional data about this start request.
   * @param startId A unique integer representing this specific request to start.
   * @return The return value indicates what semantics the system should use for the service's
   * current started state.
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    // cancel current loading tasks
    if (intent != null) {
      final String action = intent.getAction();
      if (ACTION_CANCEL.equals(action)) {
        // This runs on the main thread before the intent is queued, so a cancel reaches a load or
        // expand while the worker thread is busy. Nothing in this class clears the flag, so later
        // load and expand requests on this instance report cancellation.
        cancelled = true;
        if (loader != null) {
          loader.cancelReason = Playlist.Loader.CancelReason.CANCELLED;
        }
        if (expander != null) {
          expander.cancel();
        }
        // stop this service now
        stopSelf();

      }
    }

    // The superclass call queues the intent for onHandleIntent on the worker thread. A cancel
    // intent is queued too and does nothing there.
    return super.onStartCommand(intent, flags, startId);
  }

  /** The playlist loader instance of the current load or save task. */
  private volatile Playlist.Loader loader = null;

  /** The playlist expander instance of the current expand task. */
  private volatile Playlist.Builder expander = null;

  /** The playlist currently held in memory. */
  private static Playlist currentPlaylist = null;

  /** The status of the current task. */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  /** The local broadcast manager to send in-app messages */
  private LocalBroadcastManager broadcastManager;

  /** Cancelled condition */
  private volatile boolean cancelled = false;
}
