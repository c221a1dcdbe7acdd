/*
 * Runs playlist work on an IntentService worker thread, one queued intent at a time: loading a
 * playlist from a file, expanding the current playlist with tracks from string-array resources,
 * and saving it. Callers send LOAD, EXPAND, SAVE or CANCEL intents, and outcomes go out as local
 * broadcasts carrying filename, playlist id or status extras. The static currentPlaylist links the
 * steps: a successful load sets it, EXPAND reads and replaces it, and SAVE writes it out. Every
 * status change goes through setStatus, which also stores it in SharedPreferences so the static
 * helpers can query progress from any context. CANCEL is acted on in onStartCommand on the main
 * thread, so it can reach a loader or expander while the worker is busy.
 */
package com.ixbelix.hitss.populer;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link android.app.IntentService} that loads, expands and saves playlists on its worker thread
 * and reports the results as local broadcasts.
 */
public class Audio612891_PlaylistManager extends IntentService {
    /**
     * Actions that start work; each shares the prefix returned by getActionPrefix, and CANCEL
     * takes effect in onStartCommand rather than in the queue.
     */
    private static final String ACTION_LOAD = "com.ixbelix.hitss.populer.Audio612891.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.ixbelix.hitss.populer.Audio612891.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.ixbelix.hitss.populer.Audio612891.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.ixbelix.hitss.populer.Audio612891.PlaylistManager.action.CANCEL";
    /**
     * Local broadcast actions reporting outcomes; they are sent through LocalBroadcastManager, so
     * only receivers registered with it in this process get them.
     */
    private static final String ACTION_PLAYLIST_LOADED = "com.ixbelix.hitss.populer.Audio612891.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String ACTION_PLAYLIST_NOT_LOADED = "com.ixbelix.hitss.populer.Audio612891.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String ACTION_PLAYLIST_EXPANDED = "com.ixbelix.hitss.populer.Audio612891.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String ACTION_PLAYLIST_SAVED = "com.ixbelix.hitss.populer.Audio612891.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String ACTION_ERROR = "com.ixbelix.hitss.populer.Audio612891.PlaylistManager.broadcast.ERROR";
    /**
     * Extra keys; the public ones can be filled by callers outside this class, while PLAYLIST_ID,
     * SAVE_AFTER_EXPANDING and STATUS are private.
     */
    public static final String EXTRA_FILENAME = "com.ixbelix.hitss.populer.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.ixbelix.hitss.populer.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.ixbelix.hitss.populer.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID = "com.ixbelix.hitss.populer.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.ixbelix.hitss.populer.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixbelix.hitss.populer.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixbelix.hitss.populer.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixbelix.hitss.populer.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS = "com.ixbelix.hitss.populer.PlaylistManager.extra.STATUS";
    /**
     * SharedPreferences file and key under which setStatus stores the status name for readStatus.
     */
    private static final String PREFS_NAME = "com.ixbelix.hitss.populer.Audio612891.PlaylistManager";
    private static final String STATUS = "STATUS";
    /**
     * Set in onCreate; every broadcast in this class goes through it.
     */
    private LocalBroadcastManager broadcaster;
    /**
     the status should be set via setStatus() to ensure its persistence
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Written by onStartCommand on the main thread and read by onHandleIntent on the worker
     * thread; volatile keeps the write visible across them.
     */
    private volatile boolean cancelled;
    /**
     * Static, so it outlives a single service instance and is shared with getCurrentPlaylist and
     * setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * The latest loader, used for reading in loadPlaylist or writing in savePlaylist; held in a
     * field so onDestroy and onStartCommand can mark it stopped.
     */
    private volatile Playlist.Loader loader;
    /**
     * Builder for the running expansion, held so a cancel from the main thread can reach it.
     */
    private volatile Playlist.Builder expander;

    /**
     * Uses a max age of 0, which loadPlaylist treats as no age limit, so a file of any age is
     * accepted; without this extra the default would be one day.
     */
    static Intent createLoadIntent(final Context context, final String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context, Audio612891_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * IntentService uses this name for its worker thread.
     */
    public Audio612891_PlaylistManager() {
        super("Audio612891_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A save in progress is not interrupted: the loader is marked stopped only when the status
        // is not SAVING and it is still running or pending.
        if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isRunning() || loader.isPending())) {
            loader.cancelReason = Playlist.Loader.CancelReason.STOPPED;
        }
        if ((expander != null) && (expander.isRunning() || expander.isPending()))
        {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Runs on the main thread before the intent is queued, so a CANCEL can flag the loader and
     * expander while onHandleIntent is still busy with earlier work; the CANCEL intent still
     * reaches the queue, where onHandleIntent ignores it.
     */
    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (loader != null) {
                    loader.cancelReason = Playlist.Loader.CancelReason.STOPPED;
                }
                if (expander != null) {
                    expander.cancel();
                }

                // Stopping leads to onDestroy, which repeats the checks on the loader and
                // expander.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Handles one queued intent on the worker thread; each error broadcast carries status.name(),
     * so each is preceded by the setStatus that names its cause.
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            Playlist playlist = null;
            String filename;
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // defaults to one day
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                // A null or empty filename skips loading and reports ERROR_LOADING.
                if ((filename != null) && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeMillisecs);
                    // The result is discarded if a CANCEL arrived or the loader or an earlier
                    // expander reports cancellation, even when a playlist was read.
                    if (!cancelled && ((loader == null) || !loader.isCancelled()) && ((expander == null) || !expander.isCancelled())) {
                        Intent localIntent;
                        if (playlist != null) {
                            localIntent = new Intent();
                            localIntent.setAction(ACTION_PLAYLIST_LOADED);
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Only a successful, uncancelled load replaces the shared current
                            // playlist.
                            currentPlaylist = playlist;
                            localIntent.putExtra(EXTRA_FILENAME, filename);
                            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcaster.sendBroadcast(localIntent);
                        }
                        else {
                            localIntent = new Intent();
                            localIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status left by loadPlaylist tells receivers why nothing was
                            // loaded, such as STALE, NOT_FOUND or ERROR_LOADING.
                            localIntent.putExtra(EXTRA_STATUS, status.name());
                            localIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcaster.sendBroadcast(localIntent);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                // Expands the (already loaded, i.e. current) playlist.
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion starts from the current playlist and copies its id, title and metadata
                // into a new builder; with no current playlist it ends in ERROR_EXPANDING with no
                // id.
                final Playlist previousPlaylist = currentPlaylist;
                if (previousPlaylist != null) {
                    final String playlistId = previousPlaylist.id;
                    // Callers must supply all four ids, since each is passed to getStringArray.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving follows only when the flag is set and the filename is not empty; a
                    // null filename still passes this test and is then rejected inside
                    // savePlaylist with ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expandedPlaylist;
                    // A CANCEL received before the builder is made stops here without touching
                    // currentPlaylist.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, previousPlaylist.id);
                        return;
                    }
                    else if (previousPlaylist != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.Builder(previousPlaylist.id, previousPlaylist.title);
                            if (expander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // The same object as the expander field, so a cancel during
                                // addTracks or build shows up through expander.isCancelled below.
                                final Playlist.Builder builder = expander;
                                builder.description = previousPlaylist.description;
                                builder.key = previousPlaylist.key;
                                builder.imageUrl = previousPlaylist.imageUrl;
                                builder.author = previousPlaylist.author;
                                builder.link = previousPlaylist.link;
                                builder.shuffleMode = previousPlaylist.shuffleMode;
                                expandedPlaylist = builder.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                            else {
                                expandedPlaylist = null;
                            }
                        }
                        else {
                            expandedPlaylist = null;
                        }
                    }
                    else {
                        expandedPlaylist = null;
                    }
                    // Cancellation is checked before the result, so a playlist built while a
                    // cancel arrived is dropped and currentPlaylist keeps the previous one.
                    if ((expander != null) && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the playlist as it was before expansion, while the
                        // broadcast below carries the expanded playlist's id.
                        AudioService.onPlaylistExpanded(previousPlaylist);
                        if (expandedPlaylist != null) {

                            Intent localIntent = new Intent();
                            localIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Replaced before the broadcast is sent, so a receiver calling
                            // getCurrentPlaylist sees the expanded version.
                            currentPlaylist = expandedPlaylist;
                            localIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            broadcaster.sendBroadcast(localIntent);
                        }

                        // savePlaylist moves the status on from EXPANDED to SAVING and then SAVED
                        // or ERROR_SAVING, and sends its own broadcast.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // SAVE writes whatever currentPlaylist holds when this intent is handled; a null
                // playlist ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                // cancelling is handled in onStartCommand()
            }
        }
    }

    /**
     * Saves the given playlist to the given file and broadcasts the result.
     * @param filename
     */
    private void savePlaylist(final Playlist playlist, final String filename) {
        // A null playlist, a null or empty filename, or an IOException from save all fall through
        // to the error at the end; only a completed save returns early after broadcasting
        // PLAYLIST_SAVED.
        if ((playlist != null) && (filename != null) && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Stored in the loader field so onDestroy, seeing status SAVING, leaves this save
            // running.
            loader = new Playlist.Loader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastPlaylistSaved(filename);
                return;
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Returns null unless the file exists, the loader is neither cancelled nor failed, and the
     * data is fresh. The status records which case applied.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillisecs) {
        Playlist playlist = null;

        loader = new Playlist.Loader();
        if (loader != null) {
            try {
                // The clock is read before opening, and age is measured against the loader's
                // timestamp.
                final long now = System.currentTimeMillis();
                loader.open(this, filename);
                // When the loader is cancelled without failing, no status is set here, so it stays
                // LOADING.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    // With the default one day (86,400,000 ms), a file stamped two days ago has
                    // age 172,800,000 and is STALE, so null is returned; a timestamp later than
                    // now gives a negative age and is also STALE unless maxAgeMillisecs is 0 or
                    // less.
                    long age = now - loader.timestamp;
                    if ((maxAgeMillisecs <= 0) || ((age >= 0) && (age <= maxAgeMillisecs))) {
                        playlist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears about the playlist here, before onHandleIntent
                        // decides whether to broadcast it.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
                else if (loader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (final FileNotFoundException e) {
                // A missing file gets its own status, kept apart from other read errors.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (final IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Keeps the in-memory value used by broadcasts and the stored copy used by readStatus in step;
     * commit writes synchronously on the worker thread, so the stored value is current before the
     * following broadcast.
     */
    private void setStatus(final PlaylistStatus newStatus) {
        status = newStatus;
        saveStatus(STATUS, newStatus);
    }

    /**
     * Used for every failure or cancellation; filename and playlist id are added only when
     * non-null.
     */
    private void broadcastError(final String filename, final String expandingPlaylistId) {
        Intent localIntent = new Intent();
        localIntent.setAction(ACTION_ERROR);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);

        localIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            localIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (expandingPlaylistId != null) {
            localIntent.putExtra(EXTRA_PLAYLIST_ID, expandingPlaylistId);
        }
        broadcaster.sendBroadcast(localIntent);
    }

    private void broadcastPlaylistSaved(final String filename) {
        Intent localIntent = new Intent();
        localIntent.setAction(ACTION_PLAYLIST_SAVED);
        localIntent.addCategory(Intent.CATEGORY_DEFAULT);

        localIntent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(localIntent);
    }

    /**
     * Stores the enum name, which readStatus turns back into a value with valueOf.
     */
    private void saveStatus(final String key, final PlaylistStatus value) {
        final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    /**
     * Matches the prefix of the ACTION constants and PREFS_NAME, not the EXTRA keys, which use a
     * different prefix.
     */
    public static String getActionPrefix() {
        return "com.ixbelix.hitss.populer.Audio612891.PlaylistManager.";
    }

    /**
     * Reads or replaces the shared playlist without a running service; no locking is applied.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(final Playlist newPlaylist) {
        currentPlaylist = newPlaylist;
    }

    /**
     * Returns UNKNOWN when nothing is stored yet; otherwise it reflects the last setStatus, even
     * after the service has stopped.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(STATUS)) {
                status = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }

        return status;
    }

    /**
     * These helpers read the stored status rather than a live instance, so they work from any
     * context without binding to the service.
     */
    static boolean isExpanding(final ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }
}
