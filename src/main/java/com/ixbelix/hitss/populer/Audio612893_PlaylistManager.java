/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. Every step records a PlaylistStatus both in a
 * field and in private SharedPreferences, so the static readStatus helpers can report progress
 * without a service instance. Load replaces the static current playlist. Expand rebuilds that
 * playlist with tracks taken from string-array resources, so a load or setCurrentPlaylist must
 * come first. Save writes the current playlist. Cancel intents are caught in onStartCommand on the
 * main thread and set volatile state that the worker checks after each load or build.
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

public class Audio612893_PlaylistManager
    extends IntentService
{
    /**
     * Action names share this prefix, but the extra keys use a different one, so receivers must
     * use these constants rather than build the strings.
     */
    private static final String PREFIX = "com.ixbelix.hitss.populer.Audio612893.PlaylistManager.";
    protected static final String ACTION_LOAD = PREFIX + "action.LOAD";
    protected static final String ACTION_EXPAND = PREFIX + "action.EXPAND";
    protected static final String ACTION_SAVE = PREFIX + "action.SAVE";
    protected static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
    /**
     * Sent only through LocalBroadcastManager, so only receivers registered in this app's process
     * get them.
     */
    public static final String ACTION_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
    public static final String ACTION_ERROR = PREFIX + "broadcast.ERROR";
    protected static final String EXTRA_FILENAME = "com.ixbelix.hitss.populer.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_STATUS = "com.ixbelix.hitss.populer.PlaylistManager.extra.STATUS";
    /**
     * Zero or a negative value turns the age check in loadPlaylist off.
     */
    protected static final String EXTRA_MAX_AGE_MILLISECS = "com.ixbelix.hitss.populer.PlaylistManager.extra.MAX_AGE_MILLISECS";
    protected static final String EXTRA_FILES_RES_ID = "com.ixbelix.hitss.populer.PlaylistManager.extra.FILES_RES_ID";
    protected static final String EXTRA_TITLES_RES_ID = "com.ixbelix.hitss.populer.PlaylistManager.extra.TITLES_RES_ID";
    protected static final String EXTRA_DESCRIPTIONS_RES_ID = "com.ixbelix.hitss.populer.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    protected static final String EXTRA_TRACK_TYPES_RES_ID = "com.ixbelix.hitss.populer.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    protected static final String EXTRA_SAVE_AFTER_EXPANDING = "com.ixbelix.hitss.populer.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    protected static final String EXTRA_PLAYLIST_ID = "com.ixbelix.hitss.populer.PlaylistManager.extra.PLAYLIST_ID";
    /**
     * Static, so a loaded or expanded playlist outlives the service instance and is shared with
     * callers of the static accessors.
     */
    private static Playlist currentPlaylist;
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Set on the main thread by onStartCommand and read on the worker thread, so it needs volatile
     * visibility.
     */
    private volatile boolean cancelled;
    /**
     * Holds the value last passed to updateStatus; broadcasts read it to fill EXTRA_STATUS.
     */
    private volatile PlaylistStatus status;
    /**
     * Expander and loader point at the operation in progress, so a cancel or onDestroy can reach
     * it from another thread.
     */
    private volatile Playlist.Builder expander;
    private volatile Playlist.Loader loader;

    public Audio612893_PlaylistManager()
    {
        super("Audio612893_PlaylistManager");
        status = PlaylistStatus.UNKNOWN;
    }

    /**
     * A maximum age of 0 makes loadPlaylist accept a stored playlist of any age, for example one
     * saved three days ago.
     */
    static Intent createLoadIntent(Context context, String filename)
    {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio612893_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when the playlist is missing, stale, unreadable, cancelled or failed. Only the
     * missing, stale, failed and IOException cases set a status here; the caller checks
     * cancellation afterwards.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds)
    {
        Playlist playlist = null;
        // Stored in the field before open, so a cancel arriving during open can set its
        // cancelReason.
        loader = new Playlist.Loader();
        if(loader == null)
            return playlist;
        PlaylistStatus notLoadedStatus;
        try
        {
            // Taken before open, so the age is measured from the start of the request and not
            // after the file is read.
            long startTime = System.currentTimeMillis();
            loader.open(this, filename);
            // A cancelled loader that has not failed falls through with a null playlist and no
            // status change here.
            if(!loader.isCancelled() && !loader.hasFailed())
            {
                // Example: start 10,000 and timestamp 4,000 give an age of 6,000 ms, which is STALE
                // under a 5,000 ms maximum.
                long timeOnDisk = startTime - loader.timestamp;
                // A positive maximum age rejects playlists expanded too long ago or with a future time.
                if(maxAgeMilliseconds > 0L && (timeOnDisk < 0L || timeOnDisk > maxAgeMilliseconds))
                {
                    updateStatus(PlaylistStatus.STALE);
                    return playlist;
                }
                // FRESH and the player notification only follow a successful read. An IOException
                // from read ends as ERROR_LOADING.
                playlist = loader.read(this);
                updateStatus(PlaylistStatus.FRESH);
                // The player is notified before onHandleIntent sends PLAYLIST_LOADED.
                AudioService.onPlaylistLoaded(playlist);
            }
            else if(loader.hasFailed())
                updateStatus(PlaylistStatus.ERROR_LOADING);
            return playlist;
        }
        catch(FileNotFoundException e)
        {
            // NOT_FOUND later reaches receivers through the EXTRA_STATUS of the
            // PLAYLIST_NOT_LOADED broadcast.
            notLoadedStatus = PlaylistStatus.NOT_FOUND;
        }
        catch(IOException e)
        {
            e.printStackTrace();
            notLoadedStatus = PlaylistStatus.ERROR_LOADING;
        }
        updateStatus(notLoadedStatus);
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename)
    {
        // Null or empty input skips the loader and ends as ERROR_SAVING with an ACTION_ERROR
        // broadcast; a null filename is left out of that broadcast.
        if(playlist == null || filename == null || "".equals(filename))
        {
            updateStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        updateStatus(PlaylistStatus.SAVING);
        // The field now holds a saving loader, and onDestroy leaves it alone while status is
        // SAVING.
        loader = new Playlist.Loader(playlist);
        if(loader == null)
            return;
        try
        {
            loader.save(this, filename);
            updateStatus(PlaylistStatus.SAVED);
            broadcastPlaylistSaved(filename);
            return;
        }
        catch(IOException ioException)
        {
            ioException.printStackTrace();
        }
        updateStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void updateStatus(PlaylistStatus newStatus)
    {
        // The field is set before the preference write, so a broadcast sent right after reads the
        // new status.
        status = newStatus;
        saveStatus("STATUS", newStatus);
    }

    private void broadcastPlaylistLoaded(String filename, String playlistId)
    {
        Intent broadcast = new Intent();
        broadcast.setAction(ACTION_PLAYLIST_LOADED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastPlaylistNotLoaded(String filename)
    {
        Intent broadcast = new Intent();
        broadcast.setAction(ACTION_PLAYLIST_NOT_LOADED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers can tell why nothing loaded, for example STALE against NOT_FOUND.
        broadcast.putExtra(EXTRA_STATUS, status.name());
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastPlaylistExpanded(String playlistId)
    {
        Intent broadcast = new Intent();
        broadcast.setAction(ACTION_PLAYLIST_EXPANDED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastPlaylistSaved(String filename)
    {
        Intent broadcast = new Intent();
        broadcast.setAction(ACTION_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastError(String filename, String playlistId)
    {
        Intent broadcast = new Intent();
        broadcast.setAction(ACTION_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if(filename != null)
            broadcast.putExtra(EXTRA_FILENAME, filename);
        if(playlistId != null)
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(broadcast);
    }

    public static String getPrefix()
    {
        return PREFIX;
    }

    static Playlist getCurrentPlaylist()
    {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist newCurrentPlaylist)
    {
        currentPlaylist = newCurrentPlaylist;
    }

    /**
     * commit writes synchronously on the worker thread, so the stored status is in place before
     * the broadcast that follows.
     */
    private void saveStatus(String key, PlaylistStatus aStatus)
    {
        // The file name and the "STATUS" key must match readStatus.
        SharedPreferences settings = getSharedPreferences("com.ixbelix.hitss.populer.Audio612893.PlaylistManager", Context.MODE_PRIVATE);
        if(settings == null)
            return;
        SharedPreferences.Editor editor = settings.edit();
        if(editor != null)
        {
            editor.putString(key, aStatus.name());
            editor.commit();
        }
    }

    /**
     * Returns UNKNOWN until a status has been stored; the stored string goes through valueOf, and
     * saveStatus only writes enum constant names.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper)
    {
        SharedPreferences settings = contextWrapper.getSharedPreferences("com.ixbelix.hitss.populer.Audio612893.PlaylistManager", Context.MODE_PRIVATE);
        if(settings == null || !settings.contains("STATUS"))
            return PlaylistStatus.UNKNOWN;
        else
            return PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }

    /**
     * These checks read the stored status, which keeps its last value until the next updateStatus,
     * even after the service has stopped.
     */
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus savedStatus = readStatus(contextWrapper);
        return savedStatus == PlaylistStatus.LOADING || savedStatus == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper)
    {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
    {
        PlaylistStatus savedStatus = readStatus(contextWrapper);
        return savedStatus == PlaylistStatus.SAVING || savedStatus == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();
        // Every broadcast helper depends on this manager, and onCreate runs before any
        // onHandleIntent call.
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy()
    {
        // A save in progress is not cancelled here; a running or pending load is marked cancelled,
        // and a running or pending expansion is cancelled.
        if(status != PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending()))
            loader.cancelReason = Playlist.Loader.CancelReason.CANCELLED;
        if(expander != null && (expander.isRunning() || expander.isPending()))
            expander.cancel();
        super.onDestroy();
    }

    /**
     * Intents are handled in arrival order; an action with no branch, including a queued
     * ACTION_CANCEL, does nothing.
     */
    @Override
    protected void onHandleIntent(Intent intent)
    {
        if(intent != null)
        {
            String action = intent.getAction();
            if(ACTION_LOAD.equals(action))
            {
                // LOADING is stored before the filename check, so isLoadingOrExpanding reports
                // true as soon as the request starts.
                updateStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // If the extra is absent, the default maximum age is one day.
                long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if(filename == null || "".equals(filename))
                {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMilliseconds);
                // Cancellation is checked after loadPlaylist and overrides any status it set,
                // FRESH included; currentPlaylist is then left unchanged.
                if(cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled())
                {
                    updateStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                if(loadedPlaylist != null)
                {
                    if(loadedPlaylist != null)
                    {
                        currentPlaylist = loadedPlaylist;
                        broadcastPlaylistLoaded(filename, loadedPlaylist.id);
                    }
                } else
                {
                    // The reason is already stored by loadPlaylist as NOT_FOUND, STALE or
                    // ERROR_LOADING.
                    broadcastPlaylistNotLoaded(filename);
                }
            } else
            if(ACTION_EXPAND.equals(action))
            {
                updateStatus(PlaylistStatus.EXPANDING);
                // The static is read once, so a concurrent setCurrentPlaylist cannot change the
                // playlist partway through expansion.
                Playlist previousPlaylist = currentPlaylist;
                if(previousPlaylist != null)
                {
                    String playlistId = previousPlaylist.id;
                    // An absent extra gives 0, which is not a valid resource id, so callers must
                    // supply all four arrays.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    boolean saveAfterExpanding = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist expandedPlaylist;
                    // Only an empty filename turns saving off; with the flag set, a null filename
                    // gives true, and savePlaylist then reports ERROR_SAVING.
                    boolean doSave = !"".equals(filename) && saveAfterExpanding;
                    // A cancel received before this point stops the expansion before any resources
                    // are read.
                    if(cancelled)
                    {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, previousPlaylist.id);
                        return;
                    } else
                    {
                        Resources appResources = getResources();
                        if(previousPlaylist != null && appResources != null)
                        {
                            // The builder keeps the previous id, title and metadata, so the
                            // expanded playlist has the same id as the one it replaces.
                            expander = new Playlist.Builder(previousPlaylist.id, previousPlaylist.title);
                            if(expander != null)
                            {
                                String[] fileUrls = appResources.getStringArray(filesResId);
                                String[] titles = appResources.getStringArray(titlesResId);
                                String[] descriptions = appResources.getStringArray(descriptionsResId);
                                String[] trackTypes = appResources.getStringArray(trackTypesResId);
                                expander.description = previousPlaylist.description;
                                expander.key = previousPlaylist.key;
                                expander.category = previousPlaylist.category;
                                expander.author = previousPlaylist.author;
                                expander.imageUrl = previousPlaylist.imageUrl;
                                expander.shuffleMode = previousPlaylist.shuffleMode;
                                expandedPlaylist = expander.addTracks(fileUrls, titles, descriptions, trackTypes).build();
                            } else
                            {
                                expandedPlaylist = null;
                            }
                        } else
                        {
                            expandedPlaylist = null;
                        }
                    }
                    // A cancel that arrives during addTracks or build is caught here, and the
                    // built playlist is discarded.
                    if(expander != null && expander.isCancelled())
                    {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }
                    if(expandedPlaylist != null)
                    {
                        updateStatus(PlaylistStatus.EXPANDED);
                        // The player gets the previous playlist, before currentPlaylist is
                        // replaced.
                        AudioService.onPlaylistExpanded(previousPlaylist);
                        if(expandedPlaylist != null)
                        {
                            currentPlaylist = expandedPlaylist;
                            broadcastPlaylistExpanded(expandedPlaylist.id);
                        }
                        // When saving follows, the status moves EXPANDED, then SAVING, then SAVED
                        // or ERROR_SAVING.
                        if(doSave)
                            savePlaylist(expandedPlaylist, filename);
                    } else
                    {
                        updateStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else
                {
                    // No playlist has been loaded or set yet, so there is nothing to expand, and
                    // neither a filename nor an id is broadcast.
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else
            if(ACTION_SAVE.equals(action))
            {
                // savePlaylist sets SAVING again after its checks, or replaces it with
                // ERROR_SAVING when the playlist or filename is missing.
                updateStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Cancel requests are handled here, before queueing, so they reach work already in progress.
        if(intent != null && ACTION_CANCEL.equals(intent.getAction()))
        {
            // This flag is checked by the load and expand branches of onHandleIntent; the loader
            // and expander also get their own cancel signals.
            cancelled = true;
            if(loader != null)
                loader.cancelReason = Playlist.Loader.CancelReason.CANCELLED;
            if(expander != null)
                expander.cancel();
            // Stopping the service makes onDestroy run its own cancellation of a running load or
            // expansion.
            stopSelf();
        }
        // The cancel intent is still passed to the superclass, which queues it; onHandleIntent
        // then ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

}
