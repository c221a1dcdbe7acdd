/*
 * Runs playlist jobs in the background: loading a playlist file, expanding the current playlist
 * with tracks from string-array resources, saving it to a file, and cancelling whichever job is
 * running. Each job reports progress through setStatus, which keeps the status in a field and in
 * shared preferences so that the static helpers can query it from any ContextWrapper. Each job
 * ends with a local broadcast describing success or failure. A loaded or expanded playlist becomes
 * the static current playlist, which later EXPAND and SAVE requests read, so a LOAD or a call to
 * setCurrentPlaylist must come first. Cancellation arrives through onStartCommand, and the worker
 * checks for it between steps.
 */
package com.ixbelix.hitss.populer;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * As an IntentService, it runs onHandleIntent on one worker thread, one intent at a time, while
 * onStartCommand and onDestroy run on the main thread; the volatile fields below carry state
 * between those threads.
 */
public class Audio612892_PlaylistManager extends IntentService {

    /**
     * Static so that it outlives the service instance, which IntentService stops once its queue is
     * empty; it is replaced only after a successful load or expand, or through setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    /**
     * Written on the worker thread and read on the main thread when a cancel or destroy arrives;
     * loadPlaylist and savePlaylist both replace it, so it refers to the most recent load or save.
     */
    private volatile Playlist.Loader loader;
    private volatile Playlist.Builder expander;

    /**
     * Set only by a CANCEL intent and not cleared anywhere here, so after it is set, each later
     * LOAD or EXPAND handled by this instance ends as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * In-memory copy of the last status passed to setStatus; broadcastError and onDestroy read it
     * instead of going back to shared preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Set in onCreate; every broadcast goes through it, so broadcasts stay within this app's
     * process.
     */
    private android.support.v4.content.LocalBroadcastManager broadcaster;

    public Audio612892_PlaylistManager() {
        super("Audio612892_PlaylistManager");
    }

    /**
     * Creates an intent that loads the playlist from the given file.
     *
     * @param context the parent context
     * @param filename the name of the playlist file
     * @return the load intent
     */
    static Intent createLoadIntent(Context context, String filename) {

        Intent intent = new Intent(
                "com.ixbelix.hitss.populer.Audio612892.PlaylistManager.action.LOAD",
                null,
                context,
                Audio612892_PlaylistManager.class
        );

        intent.putExtra("com.ixbelix.hitss.populer.PlaylistManager.extra.FILENAME", filename);
        // A max age of 0 turns off the staleness check in loadPlaylist; an intent without this
        // extra gets the one-day default instead.
        intent.putExtra("com.ixbelix.hitss.populer.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);

        return intent;
    }

    /**
     * Returns null when the loader is cancelled, leaving status unchanged, or when it fails or the
     * file is stale, missing or unreadable.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeInMilliSecs) {

        Playlist playlist = null;

        loader = new Playlist.Loader();

        if (loader != null) {
            try {

                // Age is measured from this instant, which is taken before the file is opened.
                long now = System.currentTimeMillis();

                loader.open(this, filename);

                if (loader.isCancelled() || loader.hasFailed()) {

                    if (loader.hasFailed())
                        setStatus(PlaylistStatus.ERROR_LOADING);

                    return playlist;
                }

                long age = now - loader.timestamp;

                // With the one-day default of 86,400,000 ms, a timestamp 36 hours old gives an age
                // of 129,600,000 and the file is STALE; a timestamp later than now gives a
                // negative age and is also STALE; a max age of 0 or less skips both checks.
                if (maxAgeInMilliSecs > 0 && (age < 0 || age > maxAgeInMilliSecs)) {

                   setStatus(PlaylistStatus.STALE);

                   return playlist;
                }

                // The file is read only after the staleness check passes, and FRESH is set only
                // once read returns without throwing.
                playlist = loader.read(this);

                setStatus(PlaylistStatus.FRESH);

                // AudioService is told about the new playlist here, before onHandleIntent stores
                // it in currentPlaylist, broadcasts it or runs its own cancel check.
                AudioService.onPlaylistLoaded(playlist);

            } catch (FileNotFoundException fnfe) {
                // A missing file gets its own status, NOT_FOUND, while other I/O failures become
                // ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads the status last written by writeStatus from the same preferences file and falls back
     * to UNKNOWN when nothing is stored, so callers without a service instance can see progress;
     * valueOf matches because writeStatus stores enum names.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {

        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences preferences = context.getSharedPreferences(
                "com.ixbelix.hitss.populer.Audio612892.PlaylistManager", Context.MODE_PRIVATE
        );

        if (preferences != null &&
                preferences.contains("STATUS")) {
            status = PlaylistStatus.valueOf(preferences.getString(
                    "STATUS",
                    PlaylistStatus.UNKNOWN.name()
            ));
        }

        return status;
    }

    /**
     * Prefix shared by the action and broadcast action strings; the extra keys use a different
     * prefix without "Audio612892.", so it cannot be used to build extra names.
     */
    public static String getActionPrefix() {
        return "com.ixbelix.hitss.populer.Audio612892.PlaylistManager.";
    }

    /**
     * Set the value of the 'currentPlaylist' field.
     *
     * @param playlist the new playlist
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    // Saves the playlist under the given filename and broadcasts the result
    private void savePlaylist(Playlist playlist, String filename) {

        // A null playlist or a null or empty filename skips the save and falls through to
        // ERROR_SAVING and an error broadcast.
        if (playlist != null && (filename != null) &&  !("".equals(filename))) {

            setStatus(PlaylistStatus.SAVING);

            // A Loader wrapping the playlist does the writing; it is stored in the field, where
            // onDestroy can see it.
            loader = new Playlist.Loader(playlist);

            if (loader == null) {
                return;
            }

            try {
                loader.save(this, filename);

                setStatus(PlaylistStatus.SAVED);

                broadcastSaved(filename);

                // Returning here keeps a successful save from falling through to the error path
                // below.
                return;

            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }

        // Reached on bad arguments or on an IOException from save.
        setStatus(PlaylistStatus.ERROR_SAVING);

        broadcastError(filename, null);
    }


    /**
     * Every status change goes through here, updating the field used by broadcastError and
     * onDestroy, and then the stored value read by readStatus.
     */
    private void setStatus(PlaylistStatus newStatus) {

        status = newStatus;

        writeStatus("STATUS", newStatus);
    }

    private void broadcastSaved(String filename) {

        Intent bcastIntent = new Intent();

        bcastIntent.setAction(
                "com.ixbelix.hitss.populer.Audio612892.PlaylistManager.broadcast.PLAYLIST_SAVED"
        );

        bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        bcastIntent.putExtra("com.ixbelix.hitss.populer.PlaylistManager.extra.FILENAME", filename);

        broadcaster.sendBroadcast(bcastIntent);
    }

    /**
     * commit writes synchronously, so once setStatus returns, readStatus already sees the new
     * value.
     */
    private void writeStatus(String key, PlaylistStatus value) {

        SharedPreferences preferences = getSharedPreferences(
                "com.ixbelix.hitss.populer.Audio612892.PlaylistManager", Context.MODE_PRIVATE);

        if (preferences != null) {

            SharedPreferences.Editor editor = preferences.edit();

            if (editor != null) {
                editor.putString(key, value.name());
                editor.commit();
            }
        }
    }

    /**
     * Error broadcasts carry the current status name, so receivers can tell which job failed and
     * why; the filename and playlist id are added only when they are known.
     */
    private void broadcastError(String filename, String playlistId) {

        Intent bcastIntent = new Intent();

        bcastIntent.setAction(
                "com.ixbelix.hitss.populer.Audio612892.PlaylistManager.broadcast.ERROR"
        );

        bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

        bcastIntent.putExtra("com.ixbelix.hitss.populer.PlaylistManager.extra.STATUS", status.name());

        if (filename != null) {
            bcastIntent.putExtra("com.ixbelix.hitss.populer.PlaylistManager.extra.FILENAME", filename);
        }

        if (playlistId != null) {
            bcastIntent.putExtra("com.ixbelix.hitss.populer.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        broadcaster.sendBroadcast(bcastIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * These checks read the persisted status, not the field, so they work from any component
     * without a running service instance.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {

        PlaylistStatus status = readStatus(context);

        return status == PlaylistStatus.LOADING ||
                status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {

        PlaylistStatus status = readStatus(context);

        return status == PlaylistStatus.SAVING ||
                status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {

        super.onCreate();

        // Obtained here because onCreate runs before any intent is handled, so every broadcast
        // path can use it.
        broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // A loader that is still running or pending is marked cancelled when the service is
        // destroyed, except while the status is SAVING.
        if (status != PlaylistStatus.SAVING &&
                loader != null && (loader.isRunning() || loader.isPending())) {
            loader.cancelReason = Playlist.Loader.CancelReason.CANCELLED;
        }

        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Load, expand, or save the playlist.
     *
     * The nature of the action depends on the contents of the supplied Intent.
     */
    @Override
    protected void onHandleIntent(final Intent intent) {

        Playlist playlist;

        if (intent != null) {

            String action = intent.getAction();

            if ("com.ixbelix.hitss.populer.Audio612892.PlaylistManager.action.LOAD".equals(action)) {

                // LOADING is stored before the filename is checked, so an invalid request shows as
                // loading until ERROR_LOADING replaces it.
                setStatus(PlaylistStatus.LOADING);

                String filename = intent.getStringExtra(
                        "com.ixbelix.hitss.populer.PlaylistManager.extra.FILENAME");

                long maxAgeInMilliSecs = intent.getLongExtra(
                        "com.ixbelix.hitss.populer.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        DateUtils.DAY_IN_MILLIS
                );

                if (filename == null || "".equals(filename)) {

                    setStatus(PlaylistStatus.ERROR_LOADING);

                    broadcastError(filename, null);

                    return;
                }

                playlist = loadPlaylist(filename, maxAgeInMilliSecs);

                // Cancellation takes precedence over the result: a playlist that did load is
                // dropped rather than stored in currentPlaylist, and FRESH is overwritten with
                // CANCELLED_LOADING.
                if (cancelled ||
                        (loader != null && loader.isCancelled()) ||
                        (expander != null && expander.isCancelled())) {

                    setStatus(PlaylistStatus.CANCELLED_LOADING);

                    broadcastError(filename, null);

                } else if (playlist != null) {

                    if (playlist != null) {

                        Intent bcastIntent = new Intent();

                        bcastIntent.setAction(
                                "com.ixbelix.hitss.populer.Audio612892.PlaylistManager.broadcast.PLAYLIST_LOADED"
                        );

                        bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                        // The new playlist becomes current before the broadcast is sent, so
                        // receivers that call getCurrentPlaylist see it.
                        currentPlaylist = playlist;

                        bcastIntent.putExtra(
                                "com.ixbelix.hitss.populer.PlaylistManager.extra.FILENAME",
                                filename
                        );

                        bcastIntent.putExtra(
                                "com.ixbelix.hitss.populer.PlaylistManager.extra.PLAYLIST_ID",
                                playlist.id
                        );

                        broadcaster.sendBroadcast(bcastIntent);
                    }
                } else {

                    Intent bcastIntent = new Intent();

                    bcastIntent.setAction(
                            "com.ixbelix.hitss.populer.Audio612892.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    );

                    bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                    // Carries whatever status loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
                    bcastIntent.putExtra(
                            "com.ixbelix.hitss.populer.PlaylistManager.extra.STATUS", status.name()
                    );

                    bcastIntent.putExtra("com.ixbelix.hitss.populer.PlaylistManager.extra.FILENAME", filename);


                    broadcaster.sendBroadcast(bcastIntent);
                }

            } else if ("com.ixbelix.hitss.populer.Audio612892.PlaylistManager.action.EXPAND".equals(action)) {

                // EXPANDING is stored first, so isExpanding and the combined checks report true
                // for the whole expansion.
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion starts from the shared current playlist; when there is none, it fails
                // with ERROR_EXPANDING and an error broadcast that has no filename or id.
                playlist = currentPlaylist;

                if (playlist != null) {

                    String playlistId = playlist.id;

                    Playlist original = playlist;

                    // Each of the four resource ids falls back to 0 when its extra is missing.
                    int filesResId = intent.getIntExtra(
                            "com.ixbelix.hitss.populer.PlaylistManager.extra.FILES_RES_ID", 0);

                    int titlesResId = intent.getIntExtra(
                            "com.ixbelix.hitss.populer.PlaylistManager.extra.TITLES_RES_ID", 0);

                    int descResId = intent.getIntExtra(
                            "com.ixbelix.hitss.populer.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);

                    int typeResId = intent.getIntExtra(
                            "com.ixbelix.hitss.populer.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

                    String filename =  intent.getStringExtra(
                            "com.ixbelix.hitss.populer.PlaylistManager.extra.FILENAME");

                    // Saving is requested only when the flag is true and the filename is not the
                    // empty string; savePlaylist checks for a null filename on its own.
                    boolean saveAfterExpanding = !("".equals(filename)) && intent.getBooleanExtra(
                        "com.ixbelix.hitss.populer.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false
                    );

                    // A cancel that arrived before this point stops the job before any resources
                    // are read.
                    if (cancelled) {

                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, playlist.id);

                        return;

                    } else if (playlist != null) {

                        Resources resources = getResources();

                        if (resources != null) {

                            // The builder is created with the current playlist's id and title, and
                            // the remaining metadata is copied from it below before the resource
                            // tracks are added.
                            expander = new Playlist.Builder(playlist.id, playlist.title);

                            if (expander != null) {

                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descResId);
                                String[] types = resources.getStringArray(typeResId);

                                expander.description = playlist.description;
                                expander.key = playlist.key;
                                expander.imageUrl = playlist.imageUrl;
                                expander.author = playlist.author;
                                expander.link = playlist.link;
                                expander.shuffleMode = playlist.shuffleMode;

                                playlist = expander.addTracks(files, titles, descriptions, types).build();

                            } else {
                                playlist = null;
                            }

                        } else {
                            playlist = null;
                        }
                    }

                    // A cancel delivered while tracks were being added is detected here through
                    // the builder, and the built playlist is discarded.
                    if (expander != null && expander.isCancelled()) {

                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);

                        broadcastError(null, playlistId);

                    } else if (playlist != null) {

                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService is handed the playlist as it was before expansion, while
                        // currentPlaylist is switched to the expanded one just after.
                        AudioService.onPlaylistExpanded(original);

                        if (playlist != null) {

                            Intent bcastIntent = new Intent();

                            bcastIntent.setAction(
                                    "com.ixbelix.hitss.populer.Audio612892.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                            );

                            bcastIntent.addCategory(Intent.CATEGORY_DEFAULT);

                            currentPlaylist = playlist;

                            bcastIntent.putExtra(
                                    "com.ixbelix.hitss.populer.PlaylistManager.extra.PLAYLIST_ID",
                                    playlist.id
                            );

                            broadcaster.sendBroadcast(bcastIntent);
                        }

                        // The save runs after the EXPANDED broadcast and uses the expanded
                        // playlist; it then sets its own status and sends its own broadcast.
                        if (saveAfterExpanding) {

                            savePlaylist(playlist, filename);
                        }

                    } else {

                        setStatus(PlaylistStatus.ERROR_EXPANDING);

                        broadcastError(null, playlistId);
                    }

                } else {

                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if ("com.ixbelix.hitss.populer.Audio612892.PlaylistManager.action.SAVE".equals(action)) {

                // SAVE always uses the shared current playlist; with none set, savePlaylist ends
                // in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                String filename = intent.getStringExtra("com.ixbelix.hitss.populer.PlaylistManager.extra.FILENAME");

                savePlaylist(currentPlaylist, filename);

            } else if ("com.ixbelix.hitss.populer.Audio612892.PlaylistManager.action.CANCEL".equals(action)) {

                // handled in onStartCommand

            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {

            String action = intent.getAction();

            if ("com.ixbelix.hitss.populer.Audio612892.PlaylistManager.action.CANCEL".equals(action)) {

                // onStartCommand runs on the main thread as soon as the intent arrives, even while
                // onHandleIntent is busy with an earlier job; setting these flags here is what
                // lets that job see the cancel.
                cancelled = true;

                if (loader != null) {
                    loader.cancelReason = Playlist.Loader.CancelReason.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                // The CANCEL intent is still passed to super below and queued, and onHandleIntent
                // then does nothing with it.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
