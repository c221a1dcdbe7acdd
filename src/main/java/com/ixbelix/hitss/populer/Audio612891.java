/*
 * Runs a playlist screen that lists audio tracks, shows transport controls and passes playback to
 * a bound AudioService and download state to a bound AudioCacheService. The playlist is either
 * built at once from resource arrays in onCreate or, when expandable, loaded or expanded by the
 * Audio612891_PlaylistManager service, which hands it back through its static current playlist and
 * a local broadcast caught by PlaylistManagerReceiver. onStart binds both services and registers
 * four local receivers, and onStop undoes each of these, so serviceBound, bindPending, cacheBound
 * and the receiver fields must stay in step with those two methods. Shuffle and repeat modes live
 * in shared preferences and are pushed to both the screen's playlist and the service's playlist.
 * Context menu groups lead to ringtone setting behind permission prompts, sharing, a track info
 * dialog and cache actions, while PlaylistCacheTask reconciles cache entry states with the
 * playlist on a background thread.
 */
package com.ixbelix.hitss.populer;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * The activity is its own click, item click and item context menu listener, so the buttons and the
 * PlaylistAdapter are all given this as their callback target.
 */
public class Audio612891 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener {
    private TextView timeCurrentView;
    private TextView timeTotalView;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private LocalBroadcastManager localBroadcastManager;
    private SetRingtoneReceiver setRingtoneReceiver;
    private Playlist playlist;
    private AudioCacheService audioCacheService;
    private AudioService audioService;
    /**
     * serviceBound turns true in onServiceConnected, while bindPending covers the gap between
     * bindService and that callback, so onStart does not bind twice and onStop still unbinds a
     * bind that has not connected yet.
     */
    private boolean serviceBound = false;
    private boolean bindPending = false;
    private AudioCacheControl pendingLoader;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * -1 means not yet looked up; onCreate fills it from AppInfo, and both share actions use the
     * app name it names as fallback text.
     */
    int appNameResId = -1;
    private boolean playlistExpandable;
    /**
     * These flags decide which entries onCreateItemContextMenu adds and which groups
     * onContextItemSelected acts on; the ringtone entry also needs hasPhoneRadio to be true.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationSoundEnabled = false;
    private boolean alarmSoundEnabled = false;
    private boolean shareContextEnabled = true;
    private boolean shareOptionEnabled = true;
    /**
     * Stays -1 until onCreate reads the default display's rotation.
     */
    private int rotation = -1;
    private PlaylistCacheTask cacheSyncTask;
    /**
     * Carry the ringtone request (1 ringtone, 2 notification, 3 alarm) and the track position
     * across the permission dialogs and the system settings screen; -1 in both means nothing is
     * pending, and a denied, cancelled or completed request puts both back to -1.
     */
    private int pendingRequestCode = -1;
    private int pendingTrackIndex = -1;
    /**
     * Set when the refresh spinner is wanted before the options menu exists; onCreateOptionsMenu
     * then shows it once refreshMenuItem is known.
     */
    private boolean startProgressWhenReady;
    /**
     * Decides whether onCreateOptionsMenu keeps the refresh item; it follows playlistExpandable
     * and survives recreation through the saved state.
     */
    private boolean needRefreshAction;
    /**
     * Flipped on each blinker tick so the current time alternates between visible and invisible
     * while paused.
     */
    private boolean timeBlinkVisible = false;
    /**
     * Static, so one checker is shared by every instance of this activity.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
    /**
     * Built with the activity on the main thread, so runnables posted here can touch views and
     * dialogs.
     */
    private final Handler handler = new Handler();

    /**
     * Runs the storage permission step of a ringtone request. The code and position are stored
     * first because the answer may come back later through onRequestPermissionsResult. If the
     * permission is already held, the code is mapped straight to a RingtoneManager type and the
     * pending values are cleared; codes other than 1 to 3 do nothing.
     */
    private void setRingtoneWithPermission(int requestCode, int trackIndex){
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // When the system says a rationale should be shown, the request waits for the user's
            // OK in our own dialog; otherwise it is made at once.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(message,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Uses the stored pendingRequestCode so
                                        // onRequestPermissionsResult receives 1, 2 or 3 and can
                                        // pick the ringtone type.
                                        ActivityCompat.requestPermissions(Audio612891.this,
                                                new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                    // Cancel, and any other button, drops the pending request so a
                                    // later settings or permission result cannot act on it.
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener(){
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        }
                );
            } else {
                // The request code passes through unchanged, so the result arrives under the same
                // case in onRequestPermissionsResult.
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        } else {
            switch (requestCode) {
                case 1:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            // The request has run, so the pending slots are freed for the next one.
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        }
    }

    /**
     * One listener serves both buttons and tells them apart by the which argument; a back-press or
     * outside touch goes to the separate cancel listener instead.
     */
    private void showPermissionDialog(String message,
                                      DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener){
        new android.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    /**
     * Shows exactly one of play and pause. The service's playing flag counts only when it is
     * playing this screen's playlist, so while another screen's playlist plays, play stays visible
     * here.
     */
    private void updatePlayPauseButtons(boolean isPlaying){
        boolean playing = isPlaying && isPlayingThisPlaylist();
        // Views are looked up lazily because these fields can be null before onCreate has set them
        // or after the layout changes.
        if(playButton == null){
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if(playButton != null){
            if(playing){
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if(pauseButton == null){
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if(pauseButton != null){
            if(playing){
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Applies the mode to our playlist and to the service's playlist, then stores it under
     * PLAYLIST_MODE. When both fields point to one object it is already shuffled above.
     * sharesOrderWith then stops a second shuffle. The service's playlist gets the mode even when it
     * belongs to another screen.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message){
        if(playlist != null){
            playlist.shuffleMode = shuffleMode;
            if(shuffleMode == Playlist.ShuffleMode.SHUFFLE){
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if(audioService != null){
            servicePlaylist = audioService.getPlaylist();
        }
        if(servicePlaylist != null){
            servicePlaylist.shuffleMode = shuffleMode;
            if(shuffleMode == Playlist.ShuffleMode.SHUFFLE){
                boolean needShuffle = true;
                if(playlist != null){
                    needShuffle = !servicePlaylist.sharesOrderWith(playlist);
                }
                if(needShuffle) {
                    servicePlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences prefs = getPrefs();
        if(prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null) {
                String mode = shuffleMode.name();
                editor.putString("PLAYLIST_MODE", mode);
                // commit writes synchronously; getShuffleMode reads this preference first, so the
                // stored value outranks both playlists' fields from now on.
                editor.commit();
            }
        }
        if(message != null && message.length() > 0){
            showToast(message);
        }
    }

    /**
     * Sets the repeat mode on the service, our playlist, the indicator and the REPEAT_MODE
     * preference, then shows the optional toast. The service is told through its own setRepeatMode
     * rather than through its playlist, and even when it holds another screen's playlist.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message){
        if(audioService != null){
            audioService.setRepeatMode(repeatMode);
        }
        if(playlist != null){
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences prefs = getPrefs();
        if(prefs != null){
            SharedPreferences.Editor editor = prefs.edit();
            if(editor != null){
                String mode = repeatMode.name();
                editor.putString("REPEAT_MODE", mode);
                editor.commit();
            }
        }
        if(message != null && message.length() > 0){
            showToast(message);
        }
    }

    /**
     * The preference is read first. loadShufflePref returns non-null whenever getPrefs does, so
     * the fallbacks to the playlist, then the service, then SEQUENTIAL take effect only when
     * getPrefs returns null. Example: with nothing stored, the preference default gives SEQUENTIAL
     * even if the playlist field says SHUFFLE.
     */
    private Playlist.ShuffleMode getShuffleMode(){
        Playlist.ShuffleMode shuffleMode = loadShufflePref();
        if(shuffleMode == null){
            shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            if(playlist != null){
                shuffleMode = playlist.shuffleMode;
            } else if(audioService != null){
                shuffleMode = audioService.getShuffleMode();
            }
        }
        return shuffleMode;
    }

    /**
     * Same order as getShuffleMode: stored REPEAT_MODE first, then the playlist, the service and
     * finally OFF, and the later sources count only when getPrefs returns null.
     */
    private Playlist.RepeatMode getRepeatMode(){
        Playlist.RepeatMode repeatMode = loadRepeatPref();
        if(repeatMode == null){
            if(playlist != null){
                repeatMode = playlist.repeatMode;
            } else if(audioService != null){
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * A missing key yields SEQUENTIAL; a stored string that matches no ShuffleMode constant makes
     * valueOf throw IllegalArgumentException.
     */
    private Playlist.ShuffleMode loadShufflePref(){
        SharedPreferences prefs = getPrefs();
        Playlist.ShuffleMode shuffleMode = null;
        if(prefs != null){
            shuffleMode = Playlist.ShuffleMode.valueOf(
                    prefs.getString("PLAYLIST_MODE",
                            Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return shuffleMode;
    }

    /**
     * Mirrors loadShufflePref: a missing key gives OFF, and an unknown stored name makes valueOf
     * throw.
     */
    private Playlist.RepeatMode loadRepeatPref(){
        SharedPreferences prefs = getPrefs();
        Playlist.RepeatMode repeatMode = null;
        if(prefs != null){
            repeatMode = Playlist.RepeatMode.valueOf(
                    prefs.getString("REPEAT_MODE",
                            Playlist.RepeatMode.OFF.name()));
        }
        return repeatMode;
    }

    /**
     * Named preferences file holding PLAYLIST_MODE and REPEAT_MODE; it is separate from
     * getPreferences, which saveListState and restoreListScroll use for the per-activity scroll
     * data.
     */
    private SharedPreferences getPrefs(){
        return getSharedPreferences("com.ixbelix.hitss.populer.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Records the first fully visible row, plus the player state and current track when a playlist
     * exists. Nothing is written if the layout manager is not set yet.
     */
    private void saveListState(){
        if(layoutManager != null){
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            // No fully visible row (for example an empty list) gives INVALID_POSITION, -1, which
            // is stored as 0 so restoreListScroll lands on the top row.
            if(index == ListView.INVALID_POSITION){
                index = 0;
            }
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if(prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if(playlist != null){
                        String state = playlist.playerState.name();
                        editor.putString("playerState", state);
                        int trackIndex = playlist.getCurrentIndex();
                        editor.putInt("currentTrack", trackIndex);
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Reads back only listIndex; with nothing saved it scrolls to row 0.
     */
    private void restoreListScroll(){
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if(prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if(layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    /**
     * True only when the service is bound, a playlist exists and the service holds the same
     * playlist; many controls use it to decide between steering the service and moving the local
     * index.
     */
    private boolean isPlayingThisPlaylist(){
        boolean result = false;
        if(audioService != null && playlist != null) {
            if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                result = true;
            }
        }
        return result;
    }

    /**
     * From API 23 the write-settings grant is checked at run time with Settings.System.canWrite;
     * on earlier versions it is treated as granted.
     */
    private boolean canWriteSettings(){
        boolean result = false;
        if(Build.VERSION.SDK_INT >= 23){
            result = Settings.System.canWrite(this);
        } else {
            result = true;
        }
        return result;
    }

    /**
     * Defaults to true when no TelephonyManager is available; only an explicit PHONE_TYPE_NONE
     * counts as having no radio.
     */
    private boolean hasPhoneRadio(){
        boolean result = true;
        TelephonyManager manager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
        if(manager != null){
            if(manager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                result = false;
            }
        }
        return result;
    }

    /**
     * Ringtone setting needs mounted external storage; any other state, such as read-only or
     * removed, makes this false.
     */
    private static boolean isExternalStorageMounted() {
        String state = Environment.getExternalStorageState();
        boolean result = Environment.MEDIA_MOUNTED.equals(state);
        return result;
    }

    /**
     * Swaps the refresh item's view for a progress layout; if the menu is not built yet, the wish
     * is recorded and onCreateOptionsMenu applies it.
     */
    private void showRefreshAction(){
        if(refreshMenuItem != null){
            refreshMenuItem.setActionView(R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Clears the spinner and the deferred flag together, so a menu rebuilt later does not bring
     * the spinner back.
     */
    private void hideRefreshAction(){
        if(refreshMenuItem != null){
            refreshMenuItem.setActionView(null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Brings the seek bar, times, title and play/pause buttons in line with the service. When the
     * service is playing this playlist and is prepared, the bar gets the duration as its maximum
     * and the current position as its progress; otherwise everything returns to an idle look and
     * the list is redrawn.
     */
    private void updateControls(){
        // Looked up again on each call because onStop nulls seekBar.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if(seekBar != null){
            if(audioService != null && isPlayingThisPlaylist()){
                seekBar.setEnabled(true);
                if(audioService.isPrepared()){
                    seekBar.setMax(audioService.getDuration());
                    // The title is replaced with the service's text only when no title view is
                    // known or the current text is empty or the no-track text, so an error or
                    // metadata title already shown is kept.
                    if(trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    String text = "";
                    int position = audioService.getCurrentPosition();
                    // -1 from the service means no position is known; the bar and label fall back
                    // to 0 and 0:00.
                    if(position != -1) {
                        seekBar.setProgress(position);
                        text = TimeFormat.format(position);
                    } else {
                        seekBar.setProgress(0);
                        text = "0:00";
                    }
                    setCurrentTimeText(text);
                    text = "";
                    int duration = audioService.getDuration();
                    if(duration != -1) {
                        text = TimeFormat.format(duration);
                    } else {
                        text = "0:00";
                    }
                    setTotalTimeText(text);
                    // Starts the once-a-second progress loop; progressRunnable reposts itself
                    // while the service keeps playing. Example: at 65000 ms of a 180000 ms track
                    // the label shows TimeFormat of 65000, and a second later the next tick moves
                    // it on.
                    if(audioService.isPlaying()){
                        seekBar.postDelayed(progressRunnable, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A fresh listener is set on every call. Only user drags seek, and only while this
                // playlist is the one playing; the time label still follows the drag otherwise.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){
                    @Override
                    public void onProgressChanged(SeekBar seekBar,
                                                  int progress,
                                                  boolean fromUser) {
                        if(fromUser) {
                            if(audioService != null) {
                                if (isPlayingThisPlaylist()) {
                                    audioService.seekTo(progress);
                                }
                                setCurrentTimeText(TimeFormat.format(progress));
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {}

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {}
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                showTimeBlink();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The playlist object goes to the manager through its static setCurrentPlaylist, and the
     * intent carries only the action and file name, so the static must be set before startService.
     */
    private void savePlaylist(){
        Intent intent = new Intent("com.ixbelix.hitss.populer.Audio612891.PlaylistManager.action.SAVE",
                null,
                this,
                Audio612891_PlaylistManager.class);
        intent.putExtra("com.ixbelix.hitss.populer.PlaylistManager.extra.FILENAME", "Audio612891_playlist.json");
        Audio612891_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Asks the manager to read the saved playlist file; an age of 0 or one day is passed from
     * callers. The answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED to
     * PlaylistManagerReceiver.
     */
    private void loadPlaylist(long maxAgeMillis){
        Intent intent = new Intent("com.ixbelix.hitss.populer.Audio612891.PlaylistManager.action.LOAD",
                null,
                this,
                Audio612891_PlaylistManager.class);
        intent.putExtra("com.ixbelix.hitss.populer.PlaylistManager.extra.FILENAME", "Audio612891_playlist.json");
        intent.putExtra("com.ixbelix.hitss.populer.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Runs when the playback service binds. It takes the service reference, refreshes the
     * controls, restarts blinking if this playlist is paused, reconciles playlists and then
     * consumes any pending autoplay request.
     */
    private ServiceConnection playbackConnection = new ServiceConnection(){
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The service is reached through the binder's serviceReference; the null checks below
            // allow for get() returning null.
            LocalBinder binder = (LocalBinder)service;
            audioService = (AudioService)binder.serviceReference.get();
            serviceBound = true;
            updateControls();
            if(audioService != null) {
                if (isPlayingThisPlaylist()) {
                    if(audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                        if(blinker != null) {
                            blinker.start();
                        }
                    }
                }
            }
            // If the service already holds this playlist, the screen adopts the service's object
            // so both share one index and state; if the service has no tracks, our playlist is
            // handed to it. A service holding another screen's playlist keeps it.
            if(playlist != null) {
                if(audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist != null && servicePlaylist.size() != 0) {
                        if (playlist.isSamePlaylist(servicePlaylist)) {
                            playlist = servicePlaylist;
                            audioService.startPosition = 0;
                            audioService.setResumePosition(false);
                            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.setPlaylist(servicePlaylist);
                            }
                        }
                    } else {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                        audioService.setResumePosition(false);
                    }
                    // Autoplay is consumed once: a launch position wins over autoPlayPending, and
                    // both are reset so a later rebind does not play again.
                    if(autoPlayTrack >= 0) {
                        playTrack(autoPlayTrack);
                        autoPlayTrack = -1;
                        autoPlayPending = false;
                    } else if(autoPlayPending) {
                        playTrack(0);
                        autoPlayPending = false;
                    }
                }
            }
            // The indicators are set after the service is known because getShuffleMode and
            // getRepeatMode may fall back to it.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Runs when the cache service binds. switchFile runs before mergeAndDelete, which takes the
     * entries of this screen's file; then a cache sync starts, since startCacheSync needs
     * audioCacheService.
     */
    private ServiceConnection cacheConnection = new ServiceConnection(){
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            LocalBinder binder = (LocalBinder)service;
            audioCacheService = (AudioCacheService)binder.serviceReference.get();
            cacheBound = true;
            audioCacheService.switchFile("audio_cache.dat");
            audioCacheService.mergeAndDelete("Audio612891_cache.dat");
            startCacheSync();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // A lost connection also drops pendingLoader.
            cacheBound = false;
            pendingLoader = null;
        }
    };

    /**
     * Stops blinking and leaves the current time visible; it does nothing until timeCurrentView
     * has been found.
     */
    private void showTimeBlink(){
        if(blinker != null){
            if(timeCurrentView != null){
                blinker.stop();
                timeCurrentView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Each tick applies the current timeBlinkVisible value and then flips it. Example: starting
     * from false the first tick hides the time and the next shows it again.
     */
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if(timeCurrentView != null){
                if(timeBlinkVisible){
                    timeCurrentView.setVisibility(View.VISIBLE);
                } else {
                    timeCurrentView.setVisibility(View.INVISIBLE);
                }
                timeBlinkVisible = !timeBlinkVisible;
            }
        }
    });

    /**
     * Moves the seek bar and current time once per second. It stops rescheduling itself when the
     * service is gone or not playing, so pausing or stopping ends the loop without an explicit
     * removal.
     */
    private Runnable progressRunnable = new Runnable(){
        @Override
        public void run() {
            if(audioService == null) {
                return;
            }
            if(seekBar != null) {
                int progress = audioService.getCurrentPosition();
                // -1 means no position; the label shows 0:00 while the bar is still given the raw
                // value.
                if(progress != -1) {
                    seekBar.setProgress(progress);
                    setCurrentTimeText(TimeFormat.format(progress));
                } else {
                    seekBar.setProgress(progress);
                    setCurrentTimeText("0:00");
                }
                if(audioService.isPlaying()){
                    seekBar.postDelayed(progressRunnable, 1000);
                }
            }
        }
    };

    /**
     * Looks up the view the first time it is needed; if the layout lacks it the text is dropped.
     */
    private void setCurrentTimeText(String text){
        if(timeCurrentView == null){
            timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if(timeCurrentView != null){
            timeCurrentView.setText(text);
        }
    }

    private void setTotalTimeText(String text){
        if(timeTotalView == null){
            timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if(timeTotalView != null){
            timeTotalView.setText(text);
        }
    }

    /**
     * statusText is updated even if no title view exists, because updateControls, the receivers
     * and onSaveInstanceState read it.
     */
    private void setTrackTitle(String title){
        statusText = title;
        if(trackTitleView == null){
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if(trackTitleView != null){
            trackTitleView.setText(title);
        }
    }

    /**
     * Only the bar and current time return to zero; the total time label keeps its last value.
     */
    private void resetProgress(){
        if(seekBar == null){
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        if(seekBar != null){
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    /**
     * Last title text shown; saved in onSaveInstanceState and compared against the no-track string
     * to decide whether a title should be kept or blanked.
     */
    private String statusText;
    /**
     * Set from onToolbarSwatchReady and used as the controls bar background.
     */
    private int toolbarColor;

    /**
     * Asks the playlist manager service to rebuild the playlist from the resource arrays. The
     * query playlist goes through the manager's static setCurrentPlaylist before startService, with the
     * same key, id and current modes as onCreate. SAVE_AFTER_EXPANDING makes the manager store the
     * result, so the receiver does not save it again.
     */
    private void expandPlaylist(){
        Intent intent = new Intent("com.ixbelix.hitss.populer.Audio612891.PlaylistManager.action.EXPAND",
                null,
                this.getApplicationContext(),
                Audio612891_PlaylistManager.class);
        Playlist.Builder builder = new Playlist.Builder(this);
        builder.key = "Audio612891/playlist_1056263_779295_612891";
        builder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.id = this.getClass().getName();
        Playlist queryPlaylist = builder.build();
        Audio612891_PlaylistManager.setCurrentPlaylist(queryPlaylist);
        intent.putExtra("com.ixbelix.hitss.populer.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio612891_track_files);
        intent.putExtra("com.ixbelix.hitss.populer.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio612891_track_titles);
        intent.putExtra("com.ixbelix.hitss.populer.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio612891_track_descriptions);
        intent.putExtra("com.ixbelix.hitss.populer.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio612891_track_types);
        intent.putExtra("com.ixbelix.hitss.populer.PlaylistManager.extra.FILENAME",
                "Audio612891_playlist.json");
        intent.putExtra("com.ixbelix.hitss.populer.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        // The spinner stays until PlaylistManagerReceiver sees PLAYLIST_EXPANDED or an expansion
        // error or cancellation.
        showRefreshAction();
    }

    /**
     * Points the list at the current playlist, building the adapter on first use, then restores
     * the scroll, starts a cache sync and handles autoplay. Autoplay here needs both a playlist
     * and the service; otherwise it waits for onServiceConnected.
     */
    private void refreshPlaylistAdapter(){
        if(recyclerView == null){
            return;
        }
        if(recyclerView.getAdapter() == null){
            recyclerView.setAdapter(new PlaylistAdapter(this,
                    this,
                    this,
                    playlist,
                    R.layout.audio_list_row_audio612891));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if(adapter != null){
                adapter.setPlaylist(playlist);
            }
        }
        // Scroll is restored after the adapter has rows, so the saved index can be reached.
        restoreListScroll();
        startCacheSync();
        if (playlist != null && audioService != null) {
            if(autoPlayTrack >= 0) {
                boolean isSameAsCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                // Autoplay starts only when the service is stopped, or paused on a different
                // playlist; a track already playing, or this playlist paused, is left alone.
                // Either way the request is cleared.
                if (audioService.isStopped() || (audioService.isPaused() && !isSameAsCurrent)) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoPlayPending = false;
            } else if(autoPlayPending) {
                boolean isSameAsCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isSameAsCurrent)) {
                    playTrack(0);
                }
                autoPlayPending = false;
            }
        }
    }

    // Brings the service's playlist in line with a newly loaded one, keeping the current track.
    private void syncServicePlaylist(Playlist newPlaylist){
        if(audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                // When the service's playlist equals ours, the index step is skipped and only the
                // player state is copied over.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    // A service playlist from another screen is left in the service untouched.
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's own index is trusted only if it points at the item really
                    // playing; otherwise the playing item is searched for in the new list, first
                    // as an item, then by URI. Example: after a reload that moved the playing
                    // track from row 3 to row 5, indexOf finds 5.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index not found (-1) leaves the new playlist's own current index as it
                    // is.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playerState = audioService.getPlayerState();
            }
            // From here the service plays the new object; resetting startPosition keeps it from
            // seeking to an old offset.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Starting tints until applyThemeColors replaces them from the theme or the toolbar swatch.
     */
    private int defaultTint = 0xdfffffff;
    private int inactiveTint = 0xdfffffff;

    /**
     * Contents of the track info dialog, held in fields so onSaveInstanceState can store them and
     * onPrepareDialog case 2 can refill the views after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    /**
     * Track whose info is being fetched; non-null while dialog 3 is up, and saved under
     * GettingTrackInfo so the fetch can be started again after recreation.
     */
    AudioItem pendingTrack;
    /**
     * Running info fetch; cancelled from the progress dialog's cancel listener and in onDestroy.
     */
    MetadataTask currentTask;
    /**
     * hasNewHtml compares a live stream's URI with this value; an equal URI skips the remote fetch
     * and shows empty info.
     */
    volatile String lastBadHtml;
    /**
     * When true, track 0 plays once both the playlist and the service are ready; cleared when
     * handled.
     */
    private boolean autoPlayPending;
    private boolean retainingInstance;
    /**
     * True while the track info dialog is showing; cleared by its OK button or cancel, and used in
     * onCreate to force a fresh playlist load.
     */
    boolean showingTrackInfo;

    /**
     * Builds the share text for a track. With a title, metadata goes in brackets in the order
     * album, artist, song title, each only if non-empty, and a web link adds its URI. Example:
     * title Radio, no album, artist A, song S gives Radio (A, S). Without a title the URI is used.
     * The result is always formatted through listening_to.
     */
    private String buildNowPlayingText(AudioItem track){
        String nowPlaying = "";
        if(track != null) {
            String stationName = track.title;
            if (stationName != null && stationName.length() > 0) {
                String album = track.album;
                String artist = track.artist;
                String title = track.songTitle;
                boolean hasAlbum = false;
                boolean hasArtist = false;
                boolean hasTitle = false;
                if(album != null && album.length() > 0){
                    hasAlbum = true;
                }
                if(artist != null && artist.length() > 0){
                    hasArtist = true;
                }
                if(title != null && title.length() > 0){
                    hasTitle = true;
                }
                boolean hasMetadata = false;
                if(hasAlbum || hasArtist || hasTitle){
                    hasMetadata = true;
                }
                nowPlaying = stationName;
                if(hasMetadata){
                    nowPlaying += " ";
                    nowPlaying += "(";
                    if(hasAlbum){
                        nowPlaying += album;
                        if(hasArtist){
                            nowPlaying += ", ";
                            nowPlaying += artist;
                        }
                        if(hasTitle){
                            nowPlaying += ", ";
                            nowPlaying += title;
                        }
                    } else if(hasArtist){
                        nowPlaying += artist;
                        if(hasTitle){
                            nowPlaying += ", ";
                            nowPlaying += title;
                        }
                    } else if(hasTitle){
                        nowPlaying += title;
                    }
                    nowPlaying += ")";
                }
                if(track.isWebLink()){
                    if(nowPlaying.length() > 0){
                        nowPlaying += " ";
                    }
                    nowPlaying += track.uri;
                }
            } else {
                // A track with neither a title nor a URI leaves the text empty before the final
                // format.
                String uri = track.uri;
                if(uri != null && uri.length() > 0){
                    nowPlaying = track.uri;
                }
            }
        }
        nowPlaying = getString(R.string.listening_to, nowPlaying);
        return nowPlaying;
    }

    /**
     * Saves the list position and player data each time the screen leaves the foreground.
     */
    @Override
    public void onPause(){
        super.onPause();
        saveListState();
        retainingInstance = false;
    }

    /**
     * Stores the track info dialog contents, the pending fetch, the refresh spinner state and the
     * title so onCreate can restore them after recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle outState){
        super.onSaveInstanceState(outState);
        if(pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        // The info dialog's scroll offset is read from the live view only while it is showing;
        // otherwise the last stored trackInfoScrollY is not written.
        if(showingTrackInfo && trackInfoView != null) {
            View scrollview = trackInfoView.findViewById(R.id.scrollview);
            if (scrollview != null) {
                trackInfoScrollY = scrollview.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState){
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Marks that the activity is being kept across a configuration change; onPause clears the
     * mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance(){
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public void onBackPressed(){
        super.onBackPressed();
    }

    /**
     * Request 50 returns from the system write-settings screen opened by
     * showWriteSettingsPermission. If the grant is now held and a request is pending, it continues
     * into the storage permission step; otherwise the request is dropped. The base class sees
     * every result.
     */
    @Override
    public void onActivityResult(int requestCode,
                                 int resultCode,
                                 Intent data){
        switch(requestCode){
            case 50:
                if(canWriteSettings()){
                    if(pendingRequestCode != -1 && pendingTrackIndex != -1){
                        setRingtoneWithPermission(pendingRequestCode,
                                pendingTrackIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }
                break;
        }
        super.onActivityResult(requestCode,
                resultCode,
                data);
    }

    /**
     * Codes 1 to 3 are the storage permission requests made in setRingtoneWithPermission. The
     * saved position comes from pendingTrackIndex, not from the callback. An empty grantResults
     * array, as when the prompt is dismissed, counts as a denial.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String[] permissions,
                                           int[] grantResults){
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] ==
                        PackageManager.PERMISSION_GRANTED) {
                    setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        // The pending request is cleared whatever the outcome, including denials and codes handled
        // by the base class.
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * Binds both services and registers the four local receivers. It needs localBroadcastManager,
     * which onCreate sets before onStart can run. Each receiver is registered only while its field
     * is null, and onStop nulls them, so a stop and start pair registers each one once.
     */
    @Override
    public void onStart() {
        super.onStart();
        // The player type is read from preferences on each start.
        playerType = PodcastPreferences.getPlayerType(this);
        if(!serviceBound && !bindPending) {
            bindPending = true;
            Intent intent = new Intent("com.ixbelix.hitss.populer.audio.action.START",
                    null,
                    this,
                    AudioService.class);
            // The bind intent carries the START action and player type 0; BIND_AUTO_CREATE creates
            // the service if it is not running.
            intent.putExtra("com.ixbelix.hitss.populer.extra.PLAYER_TYPE", 0);
            bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
        }
        if(!cacheBound) {
            bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
        }
        if(audioServiceReceiver == null) {
            IntentFilter audioFilter = new IntentFilter("com.ixbelix.hitss.populer.broadcast.STATE_CHANGED");
            audioFilter.addAction("com.ixbelix.hitss.populer.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioFilter.addAction("com.ixbelix.hitss.populer.broadcast.POSITION_CHANGED");
            audioFilter.addAction("com.ixbelix.hitss.populer.broadcast.TRACK_CHANGED");
            audioFilter.addAction("com.ixbelix.hitss.populer.broadcast.ERROR");
            audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if(audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioFilter);
            }
        }
        if(audioCacheServiceReceiver == null) {
            IntentFilter cacheFilter = new IntentFilter("com.ixbelix.hitss.populer.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("com.ixbelix.hitss.populer.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("com.ixbelix.hitss.populer.AudioCache.broadcast.DELETED");
            cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();
            localBroadcastManager.registerReceiver(audioCacheServiceReceiver, cacheFilter);
        }
        if(setRingtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.ixbelix.hitss.populer.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.ixbelix.hitss.populer.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if(setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
            }
        }
        if(playlistManagerReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.ixbelix.hitss.populer.Audio612891.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.ixbelix.hitss.populer.Audio612891.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.ixbelix.hitss.populer.Audio612891.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.ixbelix.hitss.populer.Audio612891.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.ixbelix.hitss.populer.Audio612891.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if(playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistFilter);
            }
        }
        // Draws the controls at once from whatever service state is known, before the connection
        // callback arrives.
        updateControls();
    }

    /**
     * Undoes onStart in reverse. It saves an expandable playlist unless the manager is saving or expanding,
     * cancels the cache task, unbinds and unregisters.
     */
    @Override
    public void onStop() {
        super.onStop();
        // The playlist is saved here unless the manager is still working on it.
        if(playlistExpandable && !Audio612891_PlaylistManager.isSavingOrExpanding(this)) {
            savePlaylist();
        }
        if(cacheSyncTask != null){
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }
        // bindPending counts too, so a bind that never connected is still released.
        if(serviceBound || bindPending){
            unbindService(playbackConnection);
            serviceBound = false;
            bindPending = false;
        }
        if(cacheBound){
            unbindService(cacheConnection);
            cacheBound = false;
        }
        if(audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if(audioCacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }
        if(setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if(playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // View references are dropped so later calls find them again in the current layout.
        trackTitleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    /**
     * Cancels any running info fetch and drops the track and service references before the base
     * class tears down.
     */
    @Override
    public void onDestroy(){
        if(currentTask != null){
            currentTask.cancel(true);
            currentTask = null;
        }
        pendingTrack = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * When coming back to the screen, an expanded playlist is rebuilt from resources and a saved
     * one is reloaded. The load uses a maximum age of one day.
     */
    @Override
    protected void onRestart(){
        super.onRestart();
        if(playlistExpandable) {
            AdHelper.onActivityRestart();
            PlaylistStatus status = Audio612891_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if(status == PlaylistStatus.SAVED) {
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    /**
     * Asks the shared checker whether a parent screen is reachable, passing material as its second
     * argument.
     */
    @Override
    protected boolean isParentReachable(){
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Parent activity class names come from a string array resource.
     */
    @Override
    public String[] getParentClassNamesArray(){
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled(){
        return true;
    }

    /**
     * -1 means no toolbar colour was found, so only the text colour is passed on. The indicators
     * are redrawn afterwards because applyThemeColors sets both to the inactive tint whatever the
     * mode.
     */
    @Override
    protected void onToolbarSwatchReady(int toolbarColor,
                                        int bodyTextColor){
        if(toolbarColor != -1) {
            this.toolbarColor = toolbarColor;
            LinearLayout layout =
                    (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyThemeColors(bodyTextColor);
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    @Override
    protected boolean isDetailActivity(){
        return false;
    }

    @Override
    protected boolean getHandleCustomWindowColor(){
        return false;
    }

    @Override
    protected void setContentView(){
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTypeForAnalytics(){
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics(){
        return getString(R.string.Audio612891_activity_title);
    }

    @Override
    public void onDelayedAdLoad(){
        super.onDelayedAdLoad();
        AdHelper.showContentAd(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }

    /**
     * With -1 the main tint comes from the toolbar theme's text colour, else from the given
     * colour; the inactive tint is derived from it, so defaultTint must be set first. Play, pause,
     * previous, next and both time and title texts get the main tint, while shuffle and repeat get
     * the inactive one.
     */
    private void applyThemeColors(int themeColor){
        if(themeColor == -1) {
            int toolbarThemeResId = ThemeUtils.resolveResourceId(this,
                    R.attr.toolbar_theme);
            if(toolbarThemeResId != 0) {
                defaultTint = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, toolbarThemeResId));
            }
        } else {
            defaultTint = themeColor;
        }
        // If no toolbar theme resolves, inactiveTint stays equal to defaultTint.
        inactiveTint = defaultTint;
        int toolbarThemeResId = ThemeUtils.resolveResourceId(this,
                R.attr.toolbar_theme);
        if(toolbarThemeResId != 0){
            inactiveTint = ThemeUtils.getInactiveColor(ThemeUtils.createThemedContext(this, toolbarThemeResId), defaultTint);
        }
        ImageView playControl = (ImageView) findViewById(R.id.play);
        if(playControl != null){
            playControl.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseControl = (ImageView) findViewById(R.id.pause);
        if(pauseControl != null){
            pauseControl.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if(trackTitle != null){
            trackTitle.setTextColor(defaultTint);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if(currentTime != null){
            currentTime.setTextColor(defaultTint);
        }
        ImageView prevControl = (ImageView) findViewById(R.id.prev);
        if(prevControl != null){
            prevControl.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextControl = (ImageView) findViewById(R.id.next);
        if(nextControl != null){
            nextControl.setColorFilter(defaultTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if(shuffleIndicator != null){
            shuffleIndicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if(repeatIndicator != null){
            repeatIndicator.setColorFilter(inactiveTint, PorterDuff.Mode.SRC_IN);
        }
        TextView totalTime = (TextView) findViewById(R.id.time_total);
        if(totalTime != null){
            totalTime.setTextColor(defaultTint);
        }
    }

    /**
     * Handles the options menu. The shuffle items change the mode but leave processed false, so
     * the item also goes to the base class; repeat items count only when a playlist exists.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item){
        boolean processed = false;
        String message = "";
        switch (item.getItemId()){
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    processed = true;
                }
                break;
            case R.id.repeat_mode_single:
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    processed = true;
                }
                break;
            case R.id.repeat_mode_all:
                if(playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    processed = true;
                }
                break;
            // The scroll is saved before expanding so the refreshed list can come back to the same
            // row.
            case R.id.refresh:
                saveListState();
                expandPlaylist();
                processed = true;
                break;
            case R.id.share:
                String nowPlaying = "";
                // A prepared service gives the now-playing text and, for a web link, its URI;
                // otherwise the playlist's current item is formatted.
                if(audioService != null && audioService.isPrepared()) {
                    String title = audioService.getNowPlayingText();
                    if(title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
                        nowPlaying = getString(R.string.listening_to, title);
                    }
                    AudioItem streamInfo = audioService.getCurrentItem();
                    if(streamInfo != null && streamInfo.isWebLink()){
                        if(nowPlaying.length() > 0){
                            nowPlaying += " ";
                        }
                        nowPlaying += streamInfo.uri;
                    }
                } else if(playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlaying = buildNowPlayingText(playlist.getCurrentItem());
                }
                // Nothing usable gives a listening-to line with the app's name.
                if (nowPlaying.length() == 0) {
                    nowPlaying = getString(R.string.listening_to,
                            AppInfo.getAppName(this, appNameResId));
                }
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                startActivity(intent);
                processed = true;
                break;
            case R.id.stop:
                if(audioService != null) {
                    String stopAction = audioService.getStopAction();
                    Intent stopIntent = new Intent(stopAction,
                            null,
                            this,
                            audioService.getClass());
                    startService(stopIntent);
                }
                processed = true;
                break;
            // Scrolls so the current track sits at the top; with no current track a long toast
            // explains why.
            case R.id.goto_current_track:
                if(playlist != null && playlist.getCurrentIndex() != -1) {
                    layoutManager.scrollToPositionWithOffset(playlist.getCurrentIndex(), 0);
                } else {
                    message = getString(R.string.no_current_track);
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                }
                processed = true;
                break;
            default:
                break;
        }
        if(!processed){
            processed = super.onOptionsItemSelected(item);
        }
        return processed;
    }

    /**
     * Inflates the options menu. The share item is pinned to the bar when enabled and removed
     * otherwise. The refresh item is kept and remembered only when needRefreshAction is true, so a
     * spinner requested earlier can be shown now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu){
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if(shareOptionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if(needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        // The base class's three-argument overload finishes the menu with the same inflater.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Runs each time the menu opens, so the checked shuffle and repeat entries reflect
     * getShuffleMode and getRepeatMode at that moment.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu){
        MenuItem shuffleParent = menu.findItem(R.id.shuffle_mode);
        if(shuffleParent != null){
            SubMenu shuffleMenu = shuffleParent.getSubMenu();
            if(shuffleMenu != null){
                int shuffleModeChecked = R.id.shuffle_mode_off;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                switch(shuffleMode){
                    case SHUFFLE:
                        shuffleModeChecked = R.id.shuffle_mode_on;
                        break;
                    case SEQUENTIAL:
                    default:
                        break;
                }
                MenuItem shuffleItem = shuffleMenu.findItem(shuffleModeChecked);
                if(shuffleItem != null){
                    shuffleItem.setChecked(true);
                }
            }
        }
        MenuItem repeatParent = menu.findItem(R.id.repeat_mode);
        if(repeatParent != null){
            SubMenu repeatMenu = repeatParent.getSubMenu();
            if(repeatMenu != null){
                int repeatModeChecked = R.id.repeat_mode_off;
                Playlist.RepeatMode repeatMode = getRepeatMode();
                switch(repeatMode){
                    case ONE_TRACK:
                        repeatModeChecked = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatModeChecked = R.id.repeat_mode_all;
                        break;
                    case OFF:
                    default:
                        break;
                }
                MenuItem repeatItem = repeatMenu.findItem(repeatModeChecked);
                if(repeatItem != null){
                    repeatItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Builds the screen: local broadcasts, toolbar title, controls, list and restored state, then
     * the playlist from resources or through the manager.
     */
    @Override
    public void onCreate(Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        // Set before anything else here because onStart registers receivers on it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio612891_activity_title);
        // The music controls layout lives in a stub that is inflated here; if inflation returns
        // null the stub is hidden.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflatedView = stub.inflate();
            if (inflatedView == null) {
                stub.setVisibility(View.GONE);
            }
        }
        if(playButton == null){
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if(playButton != null){
            playButton.setOnClickListener(this);
        }
        if(pauseButton == null){
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if(pauseButton != null){
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if(prevButton != null){
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if(nextButton != null){
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if(shuffleButton != null){
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if(repeatButton != null){
            repeatButton.setOnClickListener(this);
        }

        // The list uses a vertical LinearLayoutManager that saveListState and restoreListScroll
        // read and scroll.
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if(appNameResId == -1){
            appNameResId = AppInfo.getNameResId(this);
        }
        boolean needGetTrackInfo = false;
        // A non-null pendingTrack means an info fetch was under way, which later forces a fresh
        // playlist load.
        if(savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
            if(pendingTrack != null){
                needGetTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The restored title is pushed to the view at once so it does not flash back to empty.
            if(statusText != null){
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if(intent != null) {
            // The launching intent may name a track to play; -1 means none.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        }
        autoPlayPending = false;
        // Unless the manager is still loading or expanding, there are two ways in. An expandable playlist is
        // loaded (or expanded) in the background and arrives through PlaylistManagerReceiver. A
        // fixed one is built from the resource arrays right away.
        if(!Audio612891_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this,
                    R.array.Audio612891_track_types,
                    R.array.Audio612891_track_files);
            if(playlistExpandable) {
                needRefreshAction = true;
                // The maximum age for the load is one day, or 0 when a track info
                // dialog is open or being restored.
                long maxAgeMillis = DateUtils.DAY_IN_MILLIS;
                if(showingTrackInfo || needGetTrackInfo){
                    maxAgeMillis = 0L;
                }
                loadPlaylist(maxAgeMillis);
            } else {
                Playlist.Builder builder = new Playlist.Builder(this);
                builder.key = "Audio612891/playlist_1056263_779295_612891";
                Playlist.Builder resourceBuilder = builder.addTracks(
                        this,
                        R.array.Audio612891_track_files,
                        R.array.Audio612891_track_titles,
                        R.array.Audio612891_track_descriptions,
                        R.array.Audio612891_track_types);
                resourceBuilder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.id = getClass().getName();
                playlist = resourceBuilder.build();
                refreshPlaylistAdapter();
            }
        } else {
            // While the manager is still loading or expanding, the flags come from saved state after a
            // recreate. They are only worked out from resources on a fresh start.
            if(savedInstanceState == null){
                playlistExpandable = Playlist.isExpandable(this,
                        R.array.Audio612891_track_types,
                        R.array.Audio612891_track_files);
                needRefreshAction = playlistExpandable;
            }
            if(Audio612891_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        // Volume keys on this screen change the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LinearLayout contentAdLayout = (LinearLayout)findViewById(R.id.contentAdLayout);
        AdHelper.showContentAd(this, contentAdLayout);
        WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if(display != null){
            rotation = display.getRotation();
        }
        // Initial tints come from the toolbar theme; onToolbarSwatchReady may replace them later.
        applyThemeColors(-1);
    }

    /**
     * Checks in order: mounted storage, a playlist, a valid position, not a live stream, and for
     * the ringtone type a phone radio. Each failure shows a toast naming the sound type. On
     * success SetRingtoneService gets the item, the playlist folder and the RingtoneManager type.
     */
    private void setAsRingtone(int position, int type){
        if(isExternalStorageMounted()){
            if(playlist != null){
                AudioItem track = null;
                if(playlist.isValidIndex(position)) {
                    track = playlist.getItem(position);
                }
                if(track != null){
                    String message;
                    if(track.type.isLiveStream()){
                        message = getString(R.string.unable_to_set_live_stream,
                                getTypeLabel(type));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else {
                        if(!hasPhoneRadio() && type == RingtoneManager.TYPE_RINGTONE) {
                            Toast.makeText(
                                    this,
                                    R.string.unable_to_set_ringtone_on_wifi,
                                    Toast.LENGTH_LONG
                            ).show();
                        } else {
                            String playlistFolder = playlist.folder;
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.ixbelix.hitss.populer.SetRingtoneService.AUDIO_ITEM", track);
                            intent.putExtra("com.ixbelix.hitss.populer.SetRingtoneService.AUDIO_FOLDER", playlistFolder);
                            intent.putExtra("com.ixbelix.hitss.populer.SetRingtoneService.RINGTONE_TYPE", type);
                            startService(intent);
                        }
                    }
                } else {
                    String message = getString(R.string.error_could_not_get_selected_item);
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                }
            } else {
                String message = getString(R.string.error_no_playlist);
                Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            }
        } else {
            String message = getString(R.string.unable_to_set_no_external_storage,
                    getTypeLabel(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Stores the request, then offers to open the system write-settings screen for this package
     * with request code 50, which onActivityResult picks up.
     */
    private void showWriteSettingsPermission(int requestCode, int trackIndex){
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;
        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.ixbelix.hitss.populer"));
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },

                new DialogInterface.OnCancelListener(){
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                }
        );
    }

    /**
     * Maps a RingtoneManager type to its label; any other value throws IllegalArgumentException.
     */
    private String getTypeLabel(int type){
        int resId;
        switch(type){
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
            case RingtoneManager.TYPE_RINGTONE:
                resId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                resId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                resId = R.string.alarm_sound;
                break;
        }
        return getString(resId);
    }

    /**
     * One Toast is reused, so quick successive messages replace the text instead of queueing.
     */
    private Toast toast = null;

    private void showToast(String text) {
        if(text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if(toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * False for a null URI, true for any URI that differs from lastBadHtml.
     */
    private boolean hasNewHtml(String uri){
        boolean result = false;
        if(uri != null) {
            if (!uri.equals(lastBadHtml)) {
                result = true;
            }
        }
        return result;
    }

    /**
     * Inflated in onCreateDialog case 2 and read by onPrepareDialog and onSaveInstanceState.
     */
    private View trackInfoView;

    /**
     * Receives a fetch result, clears the fetch state and on the main thread swaps the progress
     * dialog for the info dialog. With real info the title gets the server title on a new
     * paragraph and the text lists status, listeners, peak, maximum and bitrate; with empty info
     * only the title and description are shown.
     */
    private void showTrackInfo(AudioItem pendingTrack,
                               ResolvedItem info){
        currentTask = null;
        this.pendingTrack = null;
        if(handler != null){
            handler.post(
                    new Runnable(){
                        @Override
                        public void run(){
                            removeDialog(3);
                            String trackInfo = "";
                            // ResolvedItem.empty() is compared by identity, so only that exact
                            // object counts as no info.
                            if(info != null && info != ResolvedItem.empty()){
                                String newline = System.getProperty("line.separator");
                                if(info.getServerTitle().length() > 0){
                                    trackInfoTitle = pendingTrack.title +
                                            newline + newline +
                                            info.getServerTitle();
                                } else {
                                    trackInfoTitle = pendingTrack.title;
                                }
                                String statusText;
                                // A non-zero status reads as online, zero as offline.
                                if(info.status != 0){
                                    statusText = getString(R.string.metadata_status_online);
                                } else {
                                    statusText = getString(R.string.metadata_status_offline);
                                }
                                trackInfo = statusText + newline +
                                        getString(R.string.metadata_current_listeners,
                                                info.currentListeners, info.uniqueListeners) + newline +
                                        getString(R.string.metadata_peak_listeners,
                                                info.peakListeners) + newline +
                                        getString(R.string.metadata_max_listeners,
                                                info.maxListeners) + newline +
                                        getString(R.string.metadata_bitrate,
                                                info.bitrate);
                            } else {
                                trackInfoTitle = pendingTrack.title;
                            }
                            // Artist, album and year are blanked so onPrepareDialog hides those
                            // sections.
                            trackInfoShoutcast = trackInfo;
                            trackInfoArtist = "";
                            trackInfoAlbum = "";
                            trackInfoYear = "";
                            trackInfoDescription = pendingTrack.description;
                            trackInfoScrollY = 0;
                            showingTrackInfo = true;
                            showDialog(2);
                        }
                    }
            );
        }
    }

    /**
     * Case 3 starts the info fetch for pendingTrack, and case 2 fills the info dialog.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog){
        super.onPrepareDialog(id, dialog);
        switch(id){
            // Picks the fetch by track type: a live stream uses RemoteInfoTask unless its URI
            // equals lastBadHtml, an asset reads its own file, and other tracks use ShoutcastTask.
            // A cancelled result only clears the fetch state.
            case 3:
                if(this.pendingTrack != null) {
                    final AudioItem pendingTrack = this.pendingTrack;
                    if(pendingTrack.type.isLiveStream()) {
                        boolean fetchNewHtml = hasNewHtml(pendingTrack.uri);
                        if(fetchNewHtml) {
                            OnMetadataListener listener = new OnMetadataListener() {
                                @Override
                                public void onMetadata(boolean cancelled,
                                                       ResolvedItem result) {
                                    if (cancelled) {
                                        currentTask = null;
                                        Audio612891.this.pendingTrack = null;
                                        return;
                                    }
                                    showTrackInfo(pendingTrack, result);
                                }
                            };
                            RemoteInfoTask remoteTask = new RemoteInfoTask(listener);
                            currentTask = remoteTask;
                            remoteTask.execute(pendingTrack.uri);
                        } else {
                            showTrackInfo(pendingTrack, ResolvedItem.empty());
                        }
                    } else {
                        OnMetadataListener listener = new OnMetadataListener() {
                            @Override
                            public void onMetadata(boolean cancelled,
                                                   ResolvedItem result) {
                                if(cancelled){
                                    currentTask = null;
                                    Audio612891.this.pendingTrack = null;
                                    return;
                                }
                                showTrackInfo(pendingTrack, result);
                            }
                        };
                        // Asset paths are joined to the playlist folder when it is set. Example:
                        // folder music and URI a.mp3 open music/a.mp3.
                        if(pendingTrack.isAsset()) {
                            AssetMetadataTask metadataTask = new AssetMetadataTask(listener);
                            currentTask = metadataTask;
                            try {
                                String fromPath = pendingTrack.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                if(folder != null && !"".equals(folder)) {
                                    fromPath = folder + "/" + fromPath;
                                }
                                AssetFileDescriptor afd = getAssets().openFd(fromPath);
                                metadataTask.execute(afd);
                            } catch (IOException e1) {
                                e1.printStackTrace();
                                // A file that cannot be opened clears the fetch and removes the
                                // progress dialog through a post, after the current show has
                                // finished.
                                currentTask = null;
                                this.pendingTrack = null;
                                if(handler != null) {
                                    handler.post(
                                            new Runnable() {
                                                @Override
                                                public void run() {
                                                    removeDialog(3);
                                                }
                                            }
                                    );
                                }
                            }
                        } else {
                            ShoutcastTask shoutcastTask = new ShoutcastTask(listener);
                            currentTask = shoutcastTask;
                            shoutcastTask.execute(pendingTrack.uri);
                        }
                    }
                } else {
                    // Without a pending track, as after recreation without one, the progress
                    // dialog is removed on the next loop pass.
                    if(handler != null) {
                        handler.post(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        removeDialog(3);
                                    }
                                }
                        );
                    }
                }
                break;
            // Fills the info dialog from the trackInfo fields. Each section's heading, rule and
            // text are shown only when its text is non-empty, and a missing title shows the
            // no-title string.
            case 2:
                if(showingTrackInfo && trackInfoView != null) {
                    TextView textviewtitle = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (textviewtitle != null) {
                        String titleText;
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            titleText = trackInfoTitle;
                        } else {
                            titleText = getString(R.string.track_has_no_title);
                        }
                        textviewtitle.setText(titleText);
                    }
                    TextView textviewdescription = null;
                    View artistheading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistline = trackInfoView.findViewById(R.id.artist_line);
                    TextView textviewartist = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (artistheading != null) {
                            artistheading.setVisibility(View.VISIBLE);
                        }
                        if (artistline != null) {
                            artistline.setVisibility(View.VISIBLE);
                        }
                        if (textviewartist != null) {
                            textviewartist.setText(trackInfoArtist);
                            textviewartist.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (artistheading != null) {
                            artistheading.setVisibility(View.GONE);
                        }
                        if (artistline != null) {
                            artistline.setVisibility(View.GONE);
                        }
                        if (textviewartist != null) {
                            textviewartist.setVisibility(View.GONE);
                        }
                    }
                    View albumheading = trackInfoView.findViewById(R.id.album_heading);
                    View albumline = trackInfoView.findViewById(R.id.album_line);
                    TextView textviewalbum = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (albumheading != null) {
                            albumheading.setVisibility(View.VISIBLE);
                        }
                        if (albumline != null) {
                            albumline.setVisibility(View.VISIBLE);
                        }
                        if (textviewalbum != null) {
                            textviewalbum.setText(trackInfoAlbum);
                            textviewalbum.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (albumheading != null) {
                            albumheading.setVisibility(View.GONE);
                        }
                        if (albumline != null) {
                            albumline.setVisibility(View.GONE);
                        }
                        if (textviewalbum != null) {
                            textviewalbum.setVisibility(View.GONE);
                        }
                    }
                    View yearheading = trackInfoView.findViewById(R.id.year_heading);
                    View yearline = trackInfoView.findViewById(R.id.year_line);
                    TextView textviewyear = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (yearheading != null) {
                            yearheading.setVisibility(View.VISIBLE);
                        }
                        if (yearline != null) {
                            yearline.setVisibility(View.VISIBLE);
                        }
                        if (textviewyear != null) {
                            textviewyear.setText(trackInfoYear);
                            textviewyear.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (yearheading != null) {
                            yearheading.setVisibility(View.GONE);
                        }
                        if (yearline != null) {
                            yearline.setVisibility(View.GONE);
                        }
                        if (textviewyear != null) {
                            textviewyear.setVisibility(View.GONE);
                        }
                    }
                    View shoutcastheading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    View shoutcastline = trackInfoView.findViewById(R.id.shoutcast_line);
                    TextView textviewshoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (shoutcastheading != null) {
                            shoutcastheading.setVisibility(View.VISIBLE);
                        }
                        if (shoutcastline != null) {
                            shoutcastline.setVisibility(View.VISIBLE);
                        }
                        if (textviewshoutcast != null) {
                            textviewshoutcast.setText(trackInfoShoutcast);
                            textviewshoutcast.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (shoutcastheading != null) {
                            shoutcastheading.setVisibility(View.GONE);
                        }
                        if (shoutcastline != null) {
                            shoutcastline.setVisibility(View.GONE);
                        }
                        if (textviewshoutcast != null) {
                            textviewshoutcast.setVisibility(View.GONE);
                        }
                    }
                    View descriptionheading = trackInfoView.findViewById(R.id.description_heading);
                    View descriptionline = trackInfoView.findViewById(R.id.description_line);
                    textviewdescription = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (descriptionheading != null) {
                            descriptionheading.setVisibility(View.VISIBLE);
                        }
                        if (descriptionline != null) {
                            descriptionline.setVisibility(View.VISIBLE);
                        }
                        if (textviewdescription != null) {
                            textviewdescription.setText(trackInfoDescription);
                            textviewdescription.setVisibility(View.VISIBLE);
                            final ScrollView scrollview = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (scrollview != null) {
                                // Scrolling is posted so it runs after the dialog is laid out; a
                                // restored offset then lands where it was.
                                scrollview.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollview.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (descriptionheading != null) {
                            descriptionheading.setVisibility(View.GONE);
                        }
                        if (descriptionline != null) {
                            descriptionline.setVisibility(View.GONE);
                        }
                        if (textviewdescription != null) {
                            textviewdescription.setVisibility(View.GONE);
                        }
                    }
                }
                return;
        }
    }

    /**
     * Dialog 2 is the track info view, and both OK and cancel clear showingTrackInfo. Dialog 3 is
     * an indeterminate progress dialog whose cancel stops the running fetch.
     */
    @Override
    protected Dialog onCreateDialog(int id){
        Dialog dialog = null;
        switch(id) {
            case 2:
                LayoutInflater layoutInflater = LayoutInflater.from(this);
                trackInfoView = layoutInflater.inflate(R.layout.audio_track_info, null);
                dialog = new android.app.AlertDialog.Builder(this)
                        .setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener(){
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancel acts only while a fetch exists; the dialog is then removed rather
                        // than just dismissed.
                        if(currentTask != null){
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingTrack = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Handles the control buttons. Play hands this playlist to the service and starts it at the
     * current index. Previous and next steer the service when it plays this playlist, and
     * otherwise only move the local index and redraw. Shuffle toggles, and repeat cycles OFF,
     * ONE_TRACK, ALL_TRACKS, then OFF.
     */
    @Override
    public void onClick(View view) {
        if(view == null){
            return;
        }
        int viewId = view.getId();
        if(viewId == R.id.play) {
            if(audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                String action = audioService.getPlayAction();
                Intent intent = new Intent(action,
                        null,
                        this,
                        audioService.getClass());
                // The current index goes to the service as the track to play.
                int trackindex = 0;
                if(playlist != null){
                    trackindex = playlist.getCurrentIndex();
                }
                intent.putExtra("com.ixbelix.hitss.populer.extra.TRACK_INDEX", trackindex);
                intent.putExtra("com.ixbelix.hitss.populer.extra.PLAYER_TYPE", 0);
                startService(intent);
            }
        } else if(viewId == R.id.pause) {
            if(audioService != null) {
                String action = audioService.getPauseAction();
                Intent intent = new Intent(action,
                        null,
                        this,
                        audioService.getClass());
                startService(intent);
            }
        } else if(viewId == R.id.stop) {
            if(audioService != null) {
                String action = audioService.getStopAction();
                Intent intent = new Intent(action,
                        null,
                        this,
                        audioService.getClass());
                startService(intent);
            }
        } else if(viewId == R.id.prev) {
            if(isPlayingThisPlaylist()){
                String action = audioService.getPreviousAction();
                Intent intent = new Intent(action,
                        null,
                        this,
                        audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    String text = getString(R.string.error_no_playlist);
                    Toast.makeText(this, text, Toast.LENGTH_LONG).show();
                }
            }
        } else if(viewId == R.id.next) {
            if(isPlayingThisPlaylist()){
                String action = audioService.getNextAction();
                Intent intent = new Intent(action,
                        null,
                        this,
                        audioService.getClass());
                startService(intent);
            } else {
                if (playlist != null) {
                    playlist.advance(Playlist.AdvanceReason.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if(adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    String text = getString(R.string.error_no_playlist);
                    Toast.makeText(this, text, Toast.LENGTH_LONG).show();
                }
            }
        } else if(viewId == R.id.indicator_shuffle) {
            if(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL){
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if(viewId == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch(repeatMode){
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    /**
     * Each entry's item id is the row position and its group id is the action: 6 info, 1 ringtone,
     * 2 notification, 3 alarm, 4 share. The info entry is added only when the row has a track.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int position){
        if(playlist != null && playlist.isValidIndex(position)) {
            AudioItem track = playlist.getItem(position);
            if(track != null) {
                menu.setHeaderTitle(track.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if(ringtoneEnabled && hasPhoneRadio()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if(notificationSoundEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if(alarmSoundEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if(shareContextEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Reads the row position from the item id and the action from the group id. Ringtone groups 1
     * to 3 ask for write-settings first and storage after. Groups 11 to 19 cover download and
     * play, download, cancel, play, pause, stop, rewind and delete of the cached copy.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item){
        int position = item.getItemId();
        if(position == -1) {
            return super.onContextItemSelected(item);
        }
        int groupId = item.getGroupId();
        // Showing dialog 3 makes onPrepareDialog start the fetch for pendingTrack.
        if(groupId == 6) {
            if(playlist != null) {
                AudioItem track = playlist.getItem(position);
                if(track != null) {
                    pendingTrack = track;
                    showDialog(3);
                }
            }
            return true;
        }
        switch(groupId) {
            case 1:
                if(ringtoneEnabled) {
                    if(canWriteSettings()) {
                        setRingtoneWithPermission(1, position);
                    } else {
                        showWriteSettingsPermission(1, position);
                    }
                }
                break;
            case 2:
                if(notificationSoundEnabled) {
                    if(canWriteSettings()) {
                        setRingtoneWithPermission(2, position);
                    } else {
                        showWriteSettingsPermission(2, position);
                    }
                }
                break;
            case 3:
                if(alarmSoundEnabled) {
                    if(canWriteSettings()) {
                        setRingtoneWithPermission(3, position);
                    } else {
                        showWriteSettingsPermission(3, position);
                    }
                }
                break;
            case 4:
                if(shareContextEnabled) {
                    Intent shareIntent = null;
                    if(playlist != null) {
                        AudioItem track = playlist.getItem(position);
                        if(track != null) {
                            String nowPlaying = buildNowPlayingText(track);
                            if(nowPlaying.length() == 0) {
                                nowPlaying = getString(R.string.listening_to,
                                        AppInfo.getAppName(this, appNameResId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, nowPlaying);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if(shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            // Downloads the track and plays it afterwards. The play intent names the track, this
            // playlist and a pending load intent, so the service can rebuild the playlist; fresh
            // IdGenerator codes keep the pending intents from replacing each other. A bound cache
            // service starts the download directly, otherwise a DOWNLOAD intent with autoplay is
            // sent.
            case 11:
                if(playlist != null) {
                    AudioItem track = playlist.getItem(position);
                    if(track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                        int requestCode = IdGenerator.nextId();
                        Playlist currentPlaylist = playlist;
                        String title = track.title;
                        Intent playIntent = new Intent("com.ixbelix.hitss.populer.audio.action.PLAY",
                                null, this, AudioService.class);
                        playIntent.putExtra("com.ixbelix.hitss.populer.extra.TRACK_INDEX", position);
                        playIntent.putExtra("com.ixbelix.hitss.populer.extra.PLAYER_TYPE", 0);
                        if(currentPlaylist != null) {
                            playIntent.putExtra("com.ixbelix.hitss.populer.extra.PLAYLIST_ID", currentPlaylist.id);
                        }
                        playIntent.putExtra("com.ixbelix.hitss.populer.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio612891_PlaylistManager.getActionPrefix());
                        if(title != null && !title.isEmpty()) {
                            playIntent.putExtra("com.ixbelix.hitss.populer.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio612891_PlaylistManager.createLoadIntent(this, "Audio612891_playlist.json");
                        playIntent.putExtra("com.ixbelix.hitss.populer.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.nextId(), loadIntent, 0));
                        PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                        if(playPendingIntent != null) {
                            if(audioCacheService != null) {
                                audioCacheService.startDownload(track.uri, false, true, playPendingIntent);
                            } else {
                                Intent downloadIntent = new Intent("com.ixbelix.hitss.populer.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.ixbelix.hitss.populer.extra.FROM_URI", track.uri);
                                downloadIntent.putExtra("com.ixbelix.hitss.populer.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.ixbelix.hitss.populer.extra.AUTOPLAY_INTENT", playPendingIntent);
                                startService(downloadIntent);
                            }
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            // Download only: through the bound service when available, otherwise through a
            // DOWNLOAD intent with autoplay false.
            case 12:
                if(playlist != null) {
                    AudioItem track = playlist.getItem(position);
                    if(track != null && track.isDownloadable() && !track.type.isLiveStream()) {
                        if(audioCacheService == null) {
                            Intent downloadIntent = new Intent("com.ixbelix.hitss.populer.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.ixbelix.hitss.populer.extra.FROM_URI", track.uri);
                            downloadIntent.putExtra("com.ixbelix.hitss.populer.extra.AUTOPLAY", false);
                            startService(downloadIntent);
                        } else {
                            audioCacheService.downloadFile(track.uri);
                        }
                    }
                }
                break;
            case 13:
                if(playlist != null && audioCacheService != null) {
                    AudioItem track = playlist.getItem(position);
                    if(track != null) {
                        audioCacheService.cancelDownload(track.uri);
                    }
                }
                break;
            case 14:
            case 15:
                playTrack(position);
                break;
            // Pause and stop act only on this playlist's current row in the service; startPosition
            // and the resume flag are cleared first.
            case 16:
                if(audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startPosition = 0;
                    audioService.setResumePosition(false);
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
                break;
            case 17:
                if(audioService != null && playlist != null
                        && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                    audioService.startPosition = 0;
                    audioService.setResumePosition(false);
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                break;
            // Rewinds a row's saved position to 0. The current row of the playing playlist also
            // seeks the player; any other row only resets the cache progress, which needs the
            // cache service.
            case 18:
                if(audioService != null && playlist != null) {
                    boolean changed = false;
                    if(playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                        audioService.startPosition = 0;
                        audioService.setResumePosition(false);
                        audioService.seekTo(0);
                        if(audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(position), 0);
                        }
                        changed = true;
                    } else if(audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(position), 0);
                        changed = true;
                    }
                    if(changed) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if(adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Deletes the cached copy, directly or through a DELETE intent when the cache service
            // is not bound.
            case 19:
                if(playlist != null) {
                    AudioItem track = playlist.getItem(position);
                    if(track != null) {
                        if(audioCacheService == null) {
                            Intent deleteIntent = new Intent("com.ixbelix.hitss.populer.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            deleteIntent.putExtra("com.ixbelix.hitss.populer.extra.FROM_URI", track.uri);
                            startService(deleteIntent);
                        } else {
                            audioCacheService.deleteCachedFile(track.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Sequential, and any other value, resets the plain shuffle icon with the inactive tint;
     * SHUFFLE only changes the tint to the main colour.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode){
        ImageButton button = (ImageButton)findViewById(R.id.indicator_shuffle);
        if(button != null){
            switch (shuffleMode){
                case SEQUENTIAL:
                default:
                    button.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_shuffle_black_24dp
                            )
                    );
                    button.setColorFilter(inactiveTint,
                            PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(defaultTint,
                            PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF and unknown modes show the plain icon dimmed; ONE_TRACK shows the repeat-one icon and
     * ALL_TRACKS the plain icon, both in the main tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode){
        ImageView imageview = (ImageView)findViewById(R.id.indicator_repeat);
        if(imageview != null){
            switch (repeatMode){
                case OFF:
                    imageview.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_repeat_black_24dp
                            )
                    );
                    imageview.setColorFilter(inactiveTint,
                            PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    imageview.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_repeat_one_black_24dp
                            )
                    );
                    imageview.setColorFilter(defaultTint,
                            PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    imageview.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_repeat_black_24dp
                            )
                    );
                    imageview.setColorFilter(ThemeUtils.resolveColor(this,
                            R.attr.colorPrimary));
                    imageview.setColorFilter(defaultTint,
                            PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    imageview.setImageDrawable(
                            getResources().getDrawable(
                                    R.drawable.ic_repeat_black_24dp
                            )
                    );
                    imageview.setColorFilter(inactiveTint,
                            PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Negative positions are ignored; any other tap plays the row.
     */
    @Override
    public void onItemClick(int position){
        if(position < 0) {
            return;
        }
        playTrack(position);
    }

    /**
     * Position from the launching intent; -1 means none, and it is reset once autoplay has run.
     */
    private int autoPlayTrack = -1;
    private PlayerType playerType = PlayerType.STREAM;
    private AudioServiceReceiver audioServiceReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;
    private boolean cacheBound;
    /**
     * Found again by updateControls and resetProgress after onStop nulls it.
     */
    private SeekBar seekBar;

    /**
     * Makes the row current, then asks the service to play it. The row must exist in the adapter,
     * and nothing happens while the service is unbound.
     */
    private void playTrack(int position){
        if(playlist != null){
            playlist.setCurrentIndex(position);
        }
        AudioItem item = null;
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if(adapter != null) {
            item = ((PlaylistAdapter)adapter).getItem(position);
            if(item != null) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setResumePosition(false);
                    String playAction = audioService.getPlayAction();
                    Intent intent = new Intent(playAction,
                            null,
                            this,
                            audioService.getClass());
                    intent.putExtra("com.ixbelix.hitss.populer.extra.TRACK_INDEX", position);
                    startService(intent);
                    // Clearing the title view makes updateControls refill the title from the
                    // service's now-playing text.
                    trackTitleView = null;
                    // If not yet bound, the same intent is used to bind, and onServiceConnected
                    // will update the controls.
                    if (!serviceBound) {
                        bindPending = true;
                        bindService(intent, playbackConnection, Context.BIND_AUTO_CREATE);
                    } else {
                        updateControls();
                    }
                }
            }
        }
    }

    /**
     * Reacts to the playback service's broadcasts, but only while it is playing this screen's
     * playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context,
                              Intent intent){
            String action = intent.getAction();
            if(!isPlayingThisPlaylist()){
                return;
            }
            boolean redrawList = false;
            if("com.ixbelix.hitss.populer.broadcast.STATE_CHANGED".equals(action)){
                String stateName =
                        intent.getStringExtra("com.ixbelix.hitss.populer.extra.STATE");
                // valueOf throws for a state name it does not know.
                AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);
                switch(state) {
                    // Stopped resets progress, shows play and a steady time, and blanks the title
                    // unless it already reads no track.
                    case Stopped:
                        resetProgress();
                        updatePlayPauseButtons(false);
                        showTimeBlink();
                        if(statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Preparing:
                        if(audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        showTimeBlink();
                        if(seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        updateControls();
                        updatePlayPauseButtons(true);
                        showTimeBlink();
                        break;
                    // Paused shows play and starts the time blinking.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if(blinker != null) {
                            blinker.start();
                        }
                        break;
                    default:
                        break;
                }
                // Any state change redraws the list and reruns the cache sync so row cache states
                // follow.
                redrawList = true;
                startCacheSync();
            } else if("com.ixbelix.hitss.populer.broadcast.POSITION_CHANGED".equals(action)) {
                // The new position comes in the broadcast; 0 is used if it is missing.
                if(seekBar != null) {
                    int position = intent.getIntExtra("com.ixbelix.hitss.populer.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTimeText(TimeFormat.format(position));
                }
            } else if("com.ixbelix.hitss.populer.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // An empty text shows no track. A real text arriving while stopped blanks the
                // title instead, unless it already reads no track.
                String newStatus = intent.getStringExtra("com.ixbelix.hitss.populer.extra.NOW_PLAYING_TEXT");
                if (newStatus == null || newStatus.length() == 0) {
                    newStatus = getString(R.string.no_track);
                } else if(audioService != null) {
                    AudioService.PlayerState state = audioService.getPlayerState();
                    if(state == AudioService.PlayerState.Stopped) {
                        if(statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            newStatus = "";
                        }
                    }
                }
                setTrackTitle(newStatus);
            } else if("com.ixbelix.hitss.populer.broadcast.ERROR".equals(action)) {
                // A null error message leaves the title as it is.
                String error = intent.getStringExtra("com.ixbelix.hitss.populer.extra.ERROR_MESSAGE");
                if (error != null) {
                    setTrackTitle(error);
                }
            }
            if(redrawList){
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Any cache broadcast, whether status change, download or delete, just redraws the list.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context,
                              Intent intent){
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if(adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Takes playlists delivered by the manager. LOADED and EXPANDED both adopt the manager's
     * static playlist, reapply the stored modes, sync the service and refresh the list. NOT_LOADED
     * starts an expansion, and PLAYLIST_SAVED has no branch here.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context,
                              Intent intent){
            String action = intent.getAction();
            if("com.ixbelix.hitss.populer.Audio612891.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before playlist is replaced, so it compares the service with the old
                // playlist; an empty service also counts.
                boolean isSameAsCurrent = false;
                if(audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist)) {
                        isSameAsCurrent = true;
                    }
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist =
                        Audio612891_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // A loaded playlist is saved again straight away.
                    savePlaylist();
                    // isSameAsCurrent can only be true when audioService was non-null above.
                    if(isSameAsCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateControls();
                    if(audioService != null) {
                        if (isPlayingThisPlaylist()) {
                            if(audioService.getPlayerState() == AudioService.PlayerState.Paused) {
                                if(blinker != null) {
                                    blinker.start();
                                }
                            }
                        }
                    }
                }
            } else if("com.ixbelix.hitss.populer.Audio612891.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the playlist is rebuilt from resources.
                expandPlaylist();
            } else if("com.ixbelix.hitss.populer.Audio612891.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isSameAsCurrent = false;
                if(audioService != null) {
                    Playlist servicePlaylist = audioService.getPlaylist();
                    if (servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist)) {
                        isSameAsCurrent = true;
                    }
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedPlaylist =
                        Audio612891_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    if(isSameAsCurrent) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The spinner goes away even if no playlist object came back.
                hideRefreshAction();
            } else if("com.ixbelix.hitss.populer.Audio612891.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusName = intent.getStringExtra("com.ixbelix.hitss.populer.PlaylistManager.extra.STATUS");
                if(statusName != null){
                    // valueOf throws for a status name it does not know. Only a failed or cancelled
                    // expansion clears the busy state here.
                    PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    if(status == PlaylistStatus.ERROR_EXPANDING || status == PlaylistStatus.CANCELLED_EXPANDING){
                        hideRefreshAction();
                    }
                }
            }
        }
    }

    /**
     * Registered in onStart for the ringtone service's RINGTONE_SET and ERROR broadcasts; its
     * onReceive takes no action.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver{

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Starts a cache update pass unless one is running. It needs the cache service and a playlist.
     */
    private void startCacheSync(){
        if(audioCacheService != null && playlist != null
                && (cacheSyncTask == null || cacheSyncTask.getStatus() == AsyncTask.Status.FINISHED)) {
            // A finished task is replaced by a new one; onStop cancels a running one and nulls the
            // field.
            cacheSyncTask = new PlaylistCacheTask();
            cacheSyncTask.activity = this;
            cacheSyncTask.execute();
        }
    }

    /**
     * Reconciles cache entries with the playlist on a background thread. It reads the activity's
     * fields through the activity reference, so they may change while it runs. The result says
     * whether anything changed.
     */
    final class PlaylistCacheTask extends AsyncTask{
        Audio612891 activity;

        @Override
        protected Object doInBackground(Object[] params) {
            boolean updated = false;
            final Audio612891 theActivity = activity;
            if(theActivity.playlist != null &&
                    theActivity.audioCacheService != null){
                // The cache and auto-download settings are read once per pass.
                boolean cacheEnabled = NetworkUtils.isCacheEnabled();
                boolean mayDownload = NetworkUtils.isAutoDownloadEnabled();
                // With the service known, a pass also marks the current track's play state and
                // stops stale PLAYING or STREAMING marks.
                if(theActivity.audioService != null) {
                    boolean isSameAsCurrent = theActivity.playlist.isSamePlaylist(theActivity.audioService.getPlaylist());
                    AudioItem currentTrack = null;
                    if(isSameAsCurrent){
                        currentTrack = theActivity.audioService.getCurrentItem();
                    } else {
                        // If the service plays another playlist the current track is
                        // AudioItem.empty(); isCurrentTrack matters only together with
                        // isSameAsCurrent, which is false then.
                        currentTrack = AudioItem.empty();
                    }
                    int count = theActivity.playlist.size();
                    for(int i = 0; i < count; i++){
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = theActivity.playlist.getItem(i);
                        if (item != null) {
                            String key = item.uri;
                            boolean isCurrentTrack = item.isSameTrack(currentTrack);
                            if (theActivity.audioCacheService.isPresent(key)) {
                                CacheItem cacheItem = theActivity.audioCacheService.getItem(key);
                                // A locked entry stays locked only while the cache is enabled, with a non-empty file
                                // name whose file still exists. Otherwise it is unlocked.
                                if (cacheItem.locked) {
                                    // Same tests as the locked case; a passing downloaded entry
                                    // becomes locked, and a failing one goes back to NONE.
                                    boolean canLock = cacheEnabled;
                                    if (canLock) {
                                        if (theActivity.audioCacheService == null) {
                                            canLock = false;
                                        }
                                        else if (cacheItem.fileName == null || cacheItem.fileName.length() <= 0){
                                            canLock = false;
                                        } else {
                                            String path = theActivity.audioCacheService.getFilePath(key);
                                            File file = new File(path);
                                            if(!file.exists()){
                                                canLock = false;
                                            }
                                        }
                                    }
                                    if (!canLock) {
                                        theActivity.audioCacheService.setLocked(key, false);
                                        updated = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean canLock = cacheEnabled;
                                    if (canLock) {
                                        if (theActivity.audioCacheService == null) {
                                            canLock = false;
                                        }
                                        else if (cacheItem.fileName == null || cacheItem.fileName.length() <= 0){
                                            canLock = false;
                                        } else {
                                            String path = theActivity.audioCacheService.getFilePath(key);
                                            File file = new File(path);
                                            if(!file.exists()){
                                                canLock = false;
                                            }
                                        }
                                    }
                                    if (canLock) {
                                        theActivity.audioCacheService.setLocked(key, true);
                                    } else {
                                        theActivity.audioCacheService.setState(
                                                key,
                                                CacheItem.CacheState.NONE
                                        );
                                    }
                                    updated = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                // Queued entries are downloaded only when auto-download is allowed
                                // and the track is downloadable and not a live stream.
                                if (mayDownload && state == CacheItem.CacheState.QUEUED) {
                                    if (item.isDownloadable() && !item.type.isLiveStream()) {
                                        theActivity.audioCacheService.downloadFile(item.uri);
                                    }
                                } else if (state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) {
                                    // A PLAYING or STREAMING mark on any track other than the
                                    // service's current one is set to STOPPED.
                                    if (!isSameAsCurrent || !isCurrentTrack) {
                                        theActivity.audioCacheService.setState(
                                                key,
                                                CacheItem.CacheState.STOPPED
                                        );
                                        updated = true;
                                    }
                                }

                            }
                            // The current track is marked even if the cache had no entry for it:
                            // STREAMING or PLAYING while playing, PAUSED while paused.
                            if (isSameAsCurrent && isCurrentTrack) {
                                if (theActivity.audioService.isPlaying()) {
                                    if (theActivity.audioService.isStreaming()) {
                                        theActivity.audioCacheService.setState(
                                                key,
                                                CacheItem.CacheState.STREAMING
                                        );
                                    } else {
                                        theActivity.audioCacheService.setState(
                                                key,
                                                CacheItem.CacheState.PLAYING
                                        );
                                    }
                                    updated = true;
                                } else if(theActivity.audioService.isPaused()){
                                    theActivity.audioCacheService.setState(
                                            key,
                                            CacheItem.CacheState.PAUSED
                                    );
                                    updated = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the service only the lock rules run; no play-state marks are set.
                    int count = theActivity.playlist.size();
                    for(int i = 0; i < count; i++){
                        if (isCancelled()) {
                            break;
                        }
                        AudioItem item = theActivity.playlist.getItem(i);
                        if (item != null) {
                            String key = item.uri;
                            if (theActivity.audioCacheService.isPresent(key)) {
                                CacheItem cacheItem = theActivity.audioCacheService.getItem(key);
                                if (cacheItem.locked) {
                                    boolean canLock = cacheEnabled;
                                    if (canLock) {
                                        if (theActivity.audioCacheService == null) {
                                            canLock = false;
                                        }
                                        else if (cacheItem.fileName == null || cacheItem.fileName.length() <= 0){
                                            canLock = false;
                                        } else {
                                            String path = theActivity.audioCacheService.getFilePath(key);
                                            File file = new File(path);
                                            if(!file.exists()){
                                                canLock = false;
                                            }
                                        }
                                    }
                                    // A lock that still holds needs no change, so continue skips
                                    // setting updated.
                                    if (canLock) {
                                        continue;
                                    }
                                    theActivity.audioCacheService.setLocked(key, false);
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean canLock = cacheEnabled;
                                    if (canLock) {
                                        if (theActivity.audioCacheService == null) {
                                            canLock = false;
                                        }
                                        else if (cacheItem.fileName == null || cacheItem.fileName.length() <= 0){
                                            canLock = false;
                                        } else {
                                            String path = theActivity.audioCacheService.getFilePath(key);
                                            File file = new File(path);
                                            if(!file.exists()){
                                                canLock = false;
                                            }
                                        }
                                    }
                                    if (canLock) {
                                        theActivity.audioCacheService.setLocked(key, true);
                                    } else {
                                        theActivity.audioCacheService.setState(
                                                key,
                                                CacheItem.CacheState.NONE
                                        );
                                    }
                                } else {
                                    // Entries neither locked nor downloaded are left alone and do
                                    // not count as a change.
                                    continue;
                                }
                                updated = true;
                            }
                        }
                    }
                }
            }
            // Boxed so onPostExecute can cast it back.
            return Boolean.valueOf(updated);
        }

        @Override
        protected void onCancelled() {
        }

        /**
         * Runs on the main thread; the list is redrawn only when the pass changed something and
         * was not cancelled.
         */
        @Override
        protected void onPostExecute(Object result) {
            Boolean updated = (Boolean)result;
            if(!isCancelled()) {
                if(updated){
                    if (activity.recyclerView != null) {
                        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
        }
    }
}
