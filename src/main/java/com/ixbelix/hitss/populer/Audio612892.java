/*
 * Runs an audio playlist screen: a RecyclerView of tracks plus play, pause, previous, next,
 * shuffle and repeat controls that drive AudioService through intents and a bound reference, with
 * AudioCacheService tracking downloaded copies. The playlist is built at once from resource
 * arrays, or loaded and expanded in the background by Audio612892_PlaylistManager, whose results
 * come back as local broadcasts that swap the playlist field and hand it to the service. onStart
 * binds both services and registers four local receivers, and onStop undoes all of it, so playback
 * and cache state only reach the UI between those two calls. A CacheSyncTask pass reconciles each
 * track's cache entry with the files on disk and the player state whenever the cache service
 * connects, the player state changes or the adapter is refreshed. Shuffle and repeat modes persist
 * in shared preferences, and track-info, share, ringtone and download actions come from a
 * per-track context menu.
 */
package com.ixbelix.hitss.populer;

import android.Manifest;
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
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Listens to its own control buttons, and to item clicks and context-menu requests from the
 * PlaylistAdapter it creates in refreshPlaylistAdapter.
 */
public class Audio612892 extends AndromoActivity
	implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener {

	// ======================================================================
	// ACTIVITY CONSTANTS
	// ======================================================================

	private static final int DEFAULT_ORDER = 0;
	/**
	 * Context-menu group ids: onCreateItemContextMenu adds items under these groups with the track
	 * offset as the item id, and onContextItemSelected switches on the group to pick the action.
	 * Groups 11 to 19 are handled separately in that method's default branch.
	 */
	private static final int CONTEXT_GROUP_ID_RINGTONE = 1;
	private static final int CONTEXT_GROUP_ID_NOTIFICATION_SOUND = 2;
	private static final int CONTEXT_GROUP_ID_ALARM_SOUND = 3;
	private static final int CONTEXT_GROUP_ID_SHARE = 4;
	private static final int CONTEXT_GROUP_ID_TRACK_INFO = 6;

	/**
	 * Older cache file name; when the cache service connects it is merged into the shared cache
	 * file and deleted.
	 */
	private static final String CACHE_FILENAME = "Audio612892_cache.dat";
	/**
	 * Key given to both the statically built playlist and the placeholder handed to the manager
	 * before expansion.
	 */
	private static final String PLAYLIST_NAME = "Audio612892/playlist_1056263_779295_612892";

	// Request codes
	private static final int REQUEST_GET_AUDIO_FOR_RINGTONE = 1;
	/**
	 * These codes are kept in pendingRequestCode and passed to requestPermissions, so
	 * onRequestPermissionsResult can tell which sound type was asked for; REQUEST_CHANGE_SETTINGS
	 * is only for returning from the system write-settings page.
	 */
	private static final int REQUEST_GET_AUDIO_FOR_NOTIFICATION = 2;
	private static final int REQUEST_GET_AUDIO_FOR_ALARM = 3;
	private static final int REQUEST_CHANGE_SETTINGS = 50;

	// Dialog IDs
	static final int AUDIO_METADATA_DIALOG = 2;
	/**
	 * Ids passed to showDialog, then built in onCreateDialog and filled in onPrepareDialog.
	 */
	static final int AUDIO_SCANNING_DIALOG = 3;
	
	// ======================================================================
	// ACTIVITY MEMBERS - CONFIGURATION OPTIONS
	// ======================================================================
	
	private boolean ringtoneEnabled = false;				// Get audio for ringtone option
	/**
	 * When a flag is false, its menu entry is never added and the matching onContextItemSelected
	 * branch does nothing.
	 */
	private boolean notificationEnabled = false; 			// Get audio for notification option
	private boolean alarmEnabled = false;					// Get audio for alarm option
	private boolean shareEnabled = true;					// Share audio option
	
	/** Keys for preferences */
	private static final String PREF_KEY_AUDIO_PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String PREF_KEY_AUDIO_REPEAT_MODE = "REPEAT_MODE";

	// Theme color options
	private int toolbarSwatch;
	/**
	 * -1 means the app name resource has not been resolved yet; onCreate resolves it once, and the
	 * share texts use it as a fallback.
	 */
	int appNameResId = -1;
	
	// ======================================================================
	// ACTIVITY MEMBERS - MISC
	// ======================================================================

	private int pendingRequestCode = -1;
	/**
	 * pendingRequestCode and pendingTrackIndex carry a ringtone request across the permission
	 * dialogs and the settings page; -1 in either means nothing is pending, and every path that
	 * ends a request sets both back to -1.
	 */
	private int pendingTrackIndex = -1;
	/**
	 * Refreshed from PodcastPreferences in onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * Looked up lazily; updatePlayPauseButtons keeps exactly one of play and pause visible.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;

	/**
	 * Contents of the track info dialog, filled by fillTrackInfo and written to and read from the
	 * saved instance state, so the dialog shows the same data after recreation.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Track whose info is being fetched; set before the scanning dialog is shown and cleared when
	 * the fetch ends, is cancelled, or the activity is destroyed.
	 */
	AudioItem pendingTrackItem;
	/**
	 * Running metadata fetch; the scanning dialog's cancel listener and onDestroy cancel it with
	 * interruption.
	 */
	MetadataTask trackInfoTask;

	/**
	 * A live-stream uri equal to this value makes hasNewHtml false, so onPrepareDialog skips the
	 * remote request. volatile makes writes to it visible across threads.
	 */
	volatile String lastBadHtml;
	/**
	 * True while the metadata dialog is up; onPrepareDialog fills the dialog only when it is set,
	 * and its OK and cancel handlers clear it.
	 */
	boolean showingTrackInfo;
	/**
	 * Inflated in onCreateDialog; null until the metadata dialog has been built once.
	 */
	private View trackInfoView;
	
	// ======================================================================
	// ACTIVITY MEMBERS - PLAYLIST
	// ======================================================================

	protected RecyclerView playlistView;
	/**
	 * Used for saving and restoring the scroll position and for jumping to the current track.
	 */
	protected LinearLayoutManager layoutManager;
	private Playlist playlist;								// Main playlist
	private boolean playlistExpandable;						// True if user can expand playlist
	private boolean shouldRefreshPlaylist;					// True if first track should start when playlist is shown
	private boolean retainingConfig;						// True while retaining non-config instance

	// Offset of track to autoplay when entering activity. If < 0, no autoplay.
	private int autoPlayTrack = -1;
	
	// ======================================================================
	// ACTIVITY MEMBERS - REFRESH SPINNER
	// ======================================================================
	
	private MenuItem refreshMenuItem;
	/**
	 * Records a spinner request made before the options menu existed; onCreateOptionsMenu starts
	 * the spinner once the refresh item is found.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; set for expandable playlists and
	 * saved across recreation.
	 */
	private boolean needRefreshAction;
	/**
	 * Last text put in the title view, whether or not the view was found; several places compare
	 * it with the no_track string to decide whether to overwrite it.
	 */
	private String statusText;

	// ======================================================================
	// ACTIVITY MEMBERS - PLAYBACK CONTROLS
	// ======================================================================

	private static boolean defaultEnabled = true;
	/**
	 * Static, so all instances share one checker; used only by isParentReachable.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	/**
	 * When true the share item is shown as an action icon; otherwise it is removed from the menu.
	 */
	private boolean showShareAction = true;
	/**
	 * Toggled by the blinker runnable, so successive ticks alternate the elapsed-time view between
	 * visible and invisible.
	 */
	private boolean blinkVisible = false;
	/**
	 * Read from the default display in onCreate.
	 */
	private int displayRotation = -1;						// Display rotation
	/**
	 * Cleared when the cache service disconnects.
	 */
	private AudioCacheControl pendingTask;

	private boolean audioBound = false;						// True if audio service bound
	/**
	 * audioBindRequested stays true from the bindService call until onStop, so a second onStart
	 * before the connection arrives does not bind again; onStop unbinds when either flag is set.
	 */
	private boolean audioBindRequested = false;				// True if audio service bind requested
	/**
	 * Taken from the LocalBinder's serviceReference when connected; the connection callback checks
	 * it for null, and onDestroy clears it.
	 */
	private AudioService audioService;						// Local reference to audio service
	/**
	 * All four receivers below use this manager, so they see only broadcasts sent inside the app.
	 */
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Each receiver field is null while unregistered; onStart creates and registers one only when
	 * its field is null, and onStop unregisters it and nulls the field.
	 */
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;
	/**
	 * Set in the cache connection callback and cleared on disconnect or in onStop after unbinding.
	 */
	private boolean cacheBound;						// True if cache service bound
	private AudioCacheService audioCacheService;	// Local reference to audio cache service
	/**
	 * At most one sync pass runs at a time; onStop cancels it.
	 */
	private CacheSyncTask cacheSyncTask;

	/**
	 * Cached view lookups; onStop nulls seekBar and titleView so they are found again after
	 * restart.
	 */
	private SeekBar seekBar;
	private TextView titleView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	/**
	 * Both colours are overwritten by applyToolbarColors; inactiveColor tints shuffle and repeat
	 * when they are off.
	 */
	private int defaultColor = 0xdfffffff;				// Default color for control buttons
	private int inactiveColor = 0xdfffffff;				// Inactive color for control buttons

	/**
	 * A single Toast is reused so a new message replaces the previous one.
	 */
	private Toast toast = null;

	/**
	 * Created while the activity is constructed, so it posts to that thread's looper; dialog
	 * changes from the metadata tasks are posted through it.
	 */
	private final Handler handler = new Handler();
	/**
	 * Started when playback of this playlist pauses; each tick applies blinkVisible and then flips
	 * it, so the elapsed time flashes until stopBlinking stops it and makes the view visible
	 * again.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});
	/**
	 * Reschedules itself on the seek bar every 1000 ms while the service is playing, so it stops
	 * by itself once playback stops; refreshPlaybackUi posts it again.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getCurrentPosition();
					// A position of -1 from the service is shown as 0:00 instead of a formatted
					// time.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormat.format(position));
					}
					else {
						seekBar.setProgress(position);
						setCurrentTimeText("0:00");
					}

					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};
	
	// ======================================================================
	// ACTIVITY MEMBERS - SERVICE CONNECTION
	// ======================================================================

	// Audio service binding
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		// Fires once the bound service is ready; from here on the activity can drive playback
		// directly.
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// We've bound to LocalService, cast the IBinder and get LocalService instance
			LocalBinder binder = (LocalBinder) service;
			// The binder must be a LocalBinder; get() may still yield null, which the checks below
			// allow for.
			audioService = (AudioService) binder.serviceReference.get();
			audioBound = true;

			// Redraws controls now that the service's state can be read.
			refreshPlaybackUi();
			
			// Restores the blinking time display when the service is already paused on this
			// playlist.
			if (audioService != null) {
				// Check if we need to start blinking
				if (isPlayingCurrentPlaylist() && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
					if (blinker != null)
						blinker.start();
				}
			}
			
			// Check if playlist is compatible with existing playlist
			if (playlist != null && audioService != null) {
				// A service that already holds a non-empty playlist with the same identity takes
				// over: the activity adopts the service's instance so both share the current index
				// and player state.
				Playlist otherPlaylist = audioService.getPlaylist();
				// Only a null or empty service playlist is replaced by the activity's; a different
				// non-empty playlist is left playing in the service.
				if (otherPlaylist != null && otherPlaylist.size() != 0) {
					boolean compatible = playlist.isSamePlaylist(otherPlaylist);
					if (compatible) {
						playlist = otherPlaylist;

						// Resets the start offset and turns off resume, as every handover of a
						// playlist to the service in this class does.
						audioService.startPosition = 0;
						audioService.setResumePosition(false);

						// Set adapter
						PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
						if (adapter != null)
							adapter.setPlaylist(playlist);
					}
				}
				else {
					// The service had no usable playlist, so it gets the activity's.
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setResumePosition(false);
				}

				// A track from the launch intent wins over shouldRefreshPlaylist, and both are
				// consumed here so a reconnect does not start playback again.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					shouldRefreshPlaylist = false;		// Already starting new track
				}
				else if (shouldRefreshPlaylist) {
					// Plays from the first track when a refresh was requested.
					playTrack(0);
					shouldRefreshPlaylist = false;
				}
			}

			// Drawn after the possible playlist swap so the icons match the modes now in effect.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			// Only the flag is cleared; audioService keeps its last reference until onDestroy.
			audioBound = false;
		}
	};

	/**
	 * Opens the shared cache file first, then folds in entries from this activity's older file,
	 * then runs a sync pass against the playlist.
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// We've bound to LocalService, cast the IBinder and get LocalService instance
			LocalBinder binder = (LocalBinder) service;
			// The binder must be a LocalBinder.
			audioCacheService = (AudioCacheService) binder.serviceReference.get();
			cacheBound = true;

			// Initialize
			audioCacheService.switchFile("audio_cache.dat");
			// Merge old cache file
			audioCacheService.mergeAndDelete(CACHE_FILENAME);
			// Does nothing if the playlist has not been built or loaded yet.
			startCacheSync();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			// The connection is gone, so the pending cache task reference is dropped with it.
			cacheBound = false;
			pendingTask = null;
		}
	};

	// ======================================================================
	// CLASSES
	// ======================================================================

	/**
	 * Broadcast receiver for this activity.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		/**
		 * Every broadcast is ignored unless the service holds a playlist with the same identity as
		 * this one, so controls for another playlist's playback are left untouched.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!isPlayingCurrentPlaylist())
				return;

			// Handle state change
			if ("com.ixbelix.hitss.populer.broadcast.STATE_CHANGED".equals(action)) {
				String stateText = intent.getStringExtra("com.ixbelix.hitss.populer.extra.STATE");
				// valueOf throws for a missing or unknown state name.
				AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateText);

				switch (state) {
					case Stopped:
						// seekBar may have been nulled by onStop, so it is looked up again before
						// resetting.
						if (seekBar == null) {			// Sanity check
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null)
							seekBar.setProgress(0);

						// Stopped resets the time to 0:00, shows the play button and halts the
						// blink.
						setCurrentTimeText("0:00");
						updatePlayPauseButtons(false);
						stopBlinking();

						// Set title to empty string if not displaying 'No Track'
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							setTitleText("");

						break;

					// Playing redraws the whole playback UI, which also restarts the progress
					// updater.
					case Playing:
						refreshPlaybackUi();
						updatePlayPauseButtons(true);
						stopBlinking();
						break;

					// Preparing shows the track text and the pause button at position zero before
					// any audio is heard.
					case Preparing:
						if (audioService != null)
							setTitleText(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);
						stopBlinking();
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTimeText("0:00");
						break;

					case Paused:
						// Ready to play, so update UI
						updatePlayPauseButtons(false);
						// Paused starts the blink; the Playing, Preparing and Stopped branches all
						// stop it.
						if (blinker != null)
							blinker.start();
						break;

					default:
						break;
				}
				
				// Refresh the adapter to get the list icon
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
				// After every state change the cache states are synced again, so the list icons
				// can show PLAYING, STREAMING or PAUSED.
				startCacheSync();
				
				return;
			}
			
			// Moves the seek bar and time label to the position carried in the broadcast, 0 if
			// missing.
			if ("com.ixbelix.hitss.populer.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int position = intent.getIntExtra("com.ixbelix.hitss.populer.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormat.format(position));
				}
				
				return;
			}
			
			if ("com.ixbelix.hitss.populer.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.ixbelix.hitss.populer.extra.NOW_PLAYING_TEXT");
				// An empty or missing text becomes the no_track string.
				if (text == null || text.length() == 0)
					text = getString(R.string.no_track);
				// Keep displaying 'No Track' if audio service is stopped
				else if (audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped) {
					// With the player stopped the title is blanked, unless it already shows
					// no_track.
					if (statusText != null && !statusText.equals(getString(R.string.no_track)))
						text = "";
				}
				
				setTitleText(text);
				return;
			}

			// Any error message from the service replaces the title text.
			if ("com.ixbelix.hitss.populer.broadcast.ERROR".equals(action)) {
				// Extract error message and show it to user
				String errorMessage = intent.getStringExtra("com.ixbelix.hitss.populer.extra.ERROR_MESSAGE");
				if (errorMessage != null)
					setTitleText(errorMessage);

				return;
			}
		}
	}

	/**
	 * Broadcast receiver for this activity.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		/**
		 * Both ringtone service outcomes are received and left without action.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Handle Set Ringtone: nothing to do
			if ("com.ixbelix.hitss.populer.SetRingtoneService.RINGTONE_SET".equals(action)) {
				return;
			}

			// Handle Error: nothing to do
			if ("com.ixbelix.hitss.populer.SetRingtoneService.ERROR".equals(action)) {
				return;
			}
		}
	}

	/**
	 * Broadcast receiver for audio cache service.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Every registered cache broadcast (status change, downloaded, deleted) redraws the
			// whole list.
			RecyclerView.Adapter adapter = playlistView.getAdapter();
			if (adapter != null)
				adapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Broadcast receiver for playlist manager service.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// PLAYLIST_LOADED and PLAYLIST_EXPANDED take the manager's current playlist,
			// NOT_LOADED starts an expansion, SAVED is ignored, and ERROR may stop the spinner.
			String action = intent.getAction();

			// Respond to change
			if ("com.ixbelix.hitss.populer.Audio612892.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Decided before the playlist field is replaced: the service gets the new playlist
				// when it has none or holds one with the same identity as the old one.
				boolean playAfterLoad = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

				// Sync up repeat and shuffle modes
				Playlist.RepeatMode repeatMode = getRepeatMode();
				// Read before the swap; getRepeatMode and getShuffleMode prefer the stored
				// preferences, so the incoming playlist inherits the user's modes.
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// The manager hands over the playlist through shared static state, not the
				// broadcast extras.
				Playlist newPlaylist = Audio612892_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					// Update playlist reference and sync repeat and shuffle modes
					playlist = newPlaylist;
					// Assigned before syncPlaylistWithService, which passes this playlist, modes
					// included, to the service.
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Sync up current track in current playlist and incoming playlist
					syncPlaylistWithService(playlist);

					// Creates the adapter the first time and may start an auto-play track.
					refreshPlaylistAdapter();

					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					// Save new playlist
					savePlaylist();

					// If we are supposed to go ahead and play, load current playlist into audio service
					if (playAfterLoad) {
						// Handed over again after syncPlaylistWithService, which returns early,
						// without handing it over, when the service holds a different playlist.
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					// Redraws playback controls against the new playlist instance.
					refreshPlaybackUi();

					// Check if we need to start blinking
					if (audioService != null) {
						if (isPlayingCurrentPlaylist() && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
							if (blinker != null)
								blinker.start();
						}
					}
				}

				return;
			}

			// No saved playlist could be loaded, so it is rebuilt from the resource arrays.
			if ("com.ixbelix.hitss.populer.Audio612892.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Also starts the refresh spinner.
				expandPlaylist();

				return;
			}

			// Same handover as PLAYLIST_LOADED, but without an explicit save, because
			// expandPlaylist asked the manager to save after expanding.
			if ("com.ixbelix.hitss.populer.Audio612892.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Decided before the playlist field is replaced, as in the loaded branch.
				boolean playAfterLoad = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));

				// Sync up repeat and shuffle modes
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				// null leaves the old playlist in place, but the spinner is still stopped below.
				Playlist newPlaylist = Audio612892_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null) {
					// Update playlist reference and sync repeat and shuffle modes
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					// Sync up current track in current playlist and incoming playlist
					syncPlaylistWithService(playlist);

					// Rebinds the adapter and may start an auto-play track.
					refreshPlaylistAdapter();

					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					// If we are supposed to go ahead and play, load current playlist into audio service
					if (playAfterLoad) {
						// Hands the expanded playlist to the service at position zero when that
						// was decided above.
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}

				// Stop refresh animation
				stopRefreshAnimation();

				// The spinner has been stopped whether or not a playlist came back.
				return;
			}

			// Save results
			if ("com.ixbelix.hitss.populer.Audio612892.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				return;
			}
			
			// Handle Error
			if ("com.ixbelix.hitss.populer.Audio612892.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status name is read from an extra whose name lacks the Audio612892 prefix
				// used by the actions.
				String statusName = intent.getStringExtra("com.ixbelix.hitss.populer.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					// valueOf throws for a status name PlaylistStatus doesn't define. Only
					// ERROR_EXPANDING and CANCELLED_EXPANDING need handling, because only an
					// expansion runs the refresh spinner.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
						case ERROR_EXPANDING:
						case CANCELLED_EXPANDING:
							stopRefreshAnimation();
							break;

						default:
							break;
					}
				}

				return;
			}
		}
	}

	// ======================================================================
	// ASYNC TASKS
	// SYNCHING BETWEEN CACHE SERVICE AND ACTIVITY
	// ======================================================================

	/**
	 * Cache sync task. Brings the cache states of the playlist's tracks in line with
	 * the files on disk and the audio service; returns true if anything changed so that
	 * the list can be refreshed.
	 */
	final class CacheSyncTask extends AsyncTask<Object, Void, Boolean> {
		/**
		 * Set by startCacheSync before execute; doInBackground reads this activity's fields from
		 * the background thread.
		 */
		Audio612892 activity;

		@Override
		protected final Boolean doInBackground(Object ...items) {
			boolean result = false;
			
			// Make sure we have stuff to work with
			if (activity.playlist != null && activity.audioCacheService != null) {
				// Read once per pass; with caching disabled every file check below counts as
				// missing, so locked entries are unlocked and DOWNLOADED ones fall back to NONE.
				boolean cacheEnabled = NetworkUtils.isCacheEnabled();
				boolean autoDownloadEnabled = NetworkUtils.isAutoDownloadEnabled();

				// With the audio service present, cache states also follow the player; without it
				// only the files are checked.
				if (activity.audioService != null) {
					// Get playlist and current item for the playlist
					boolean currentPlaylistIsLoaded = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// currentItem is AudioItem.empty() when this playlist isn't loaded in the
					// service; the checks at 639 and 646 also test currentPlaylistIsLoaded.
					AudioItem currentItem = currentPlaylistIsLoaded ? activity.audioService.getCurrentItem() : AudioItem.empty();
					int playlistCount = activity.playlist.size();
					
					// Cancellation ends the loop between tracks, so onStop stops a long pass
					// early.
					for (int i = 0; i < playlistCount && !isCancelled(); i++) {
						AudioItem ai = activity.playlist.getItem(i);
						if (ai == null)
							continue;

						// The track's uri is the key in the cache service.
						String remoteFilename = ai.uri;
						// Compared by isSameTrack rather than by index.
						boolean isCurrentItem = ai.isSameTrack(currentItem);
						
						// If known to the cache, handle
						if (activity.audioCacheService.isPresent(remoteFilename)) {
							// isPresent was just checked, so getItem is expected to return an
							// entry here.
							CacheItem ci = activity.audioCacheService.getItem(remoteFilename);

							// If locked, make sure underlying file still exists
							if (ci.locked) {
								// If file doesn't exist, unlock item
								boolean fileExists = cacheEnabled && activity.audioCacheService != null && ci.fileName != null && ci.fileName.length() > 0 && new File(activity.audioCacheService.getFilePath(remoteFilename)).exists();
								// A locked entry whose file is gone, or whose cache is disabled,
								// is unlocked so it can be replaced.
								if (!fileExists) {
									activity.audioCacheService.setLocked(remoteFilename, false);
									result = true;
								}
							}
							// If cached, make sure file referenced in cache item exists.
							else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
								// A DOWNLOADED entry with its file present is locked; one without
								// its file drops to NONE. Either way the pass reports a change.
								boolean fileExists = cacheEnabled && activity.audioCacheService != null && ci.fileName != null && ci.fileName.length() > 0 && new File(activity.audioCacheService.getFilePath(remoteFilename)).exists();

								// Keep existing items; otherwise, make state none
								if (fileExists)
									activity.audioCacheService.setLocked(remoteFilename, true);
								else {
									activity.audioCacheService.setState(remoteFilename, CacheItem.CacheState.NONE);
								}
								// Reports a change whether the entry was locked or reset.
								result = true;
							}

							// The state is read from ci as fetched above.
							CacheItem.CacheState cacheState = ci.state;

							// If we're supposed to auto-download the queue, add item every time we check status
							if (autoDownloadEnabled && cacheState == CacheItem.CacheState.QUEUED) {
								// QUEUED tracks are handed to the downloader on each pass while
								// auto-download is on, except tracks that are not downloadable or
								// are live streams.
								if (ai.isDownloadable() && !ai.type.isLiveStream())
									activity.audioCacheService.downloadFile(ai.uri);
							}
							else if (cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) {
								// A PLAYING or STREAMING entry that is not the service's current
								// track of this playlist is set to STOPPED, so at most the current
								// track keeps a playing icon.
								if (!currentPlaylistIsLoaded || !isCurrentItem) {
									activity.audioCacheService.setState(remoteFilename, CacheItem.CacheState.STOPPED);
									result = true;
								}
							}
						}

						// The current track's entry follows the player: playing becomes STREAMING
						// or PLAYING, paused becomes PAUSED; a stopped or preparing player leaves
						// it as it is.
						if (currentPlaylistIsLoaded && isCurrentItem) {
							CacheItem.CacheState cacheState = null;
							// isStreaming picks between the two playing states.
							if (activity.audioService.isPlaying()) {
								cacheState = activity.audioService.isStreaming() ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING;

								activity.audioCacheService.setState(remoteFilename, cacheState);
								result = true;
							}
							else if (activity.audioService.isPaused()) {
								// Paused playback is shown as PAUSED.
								cacheState = CacheItem.CacheState.PAUSED;

								activity.audioCacheService.setState(remoteFilename, cacheState);
								result = true;
							}
						}
					}
				}
				else {
					// Without the audio service only the disk checks run; no player states are
					// written.
					int playlistCount = activity.playlist.size();

					// Stops between tracks once the task is cancelled.
					for (int i = 0; i < playlistCount && !isCancelled(); i++) {
						AudioItem ai = activity.playlist.getItem(i);
						if (ai == null)
							continue;

						String remoteFilename = ai.uri;

						// If known to the cache, handle
						if (activity.audioCacheService.isPresent(remoteFilename)) {
							// Entry exists, because isPresent was just checked.
							CacheItem ci = activity.audioCacheService.getItem(remoteFilename);

							// If locked, make sure underlying file still exists
							if (ci.locked) {
								// If file doesn't exist, unlock item
								boolean fileExists = cacheEnabled && activity.audioCacheService != null && ci.fileName != null && ci.fileName.length() > 0 && new File(activity.audioCacheService.getFilePath(remoteFilename)).exists();
								// An unlocked entry or one with a present file needs nothing more.
								if (!fileExists) {
									activity.audioCacheService.setLocked(remoteFilename, false);
									result = true;
								}
								else
									continue;
							}
							else if (ci.state == CacheItem.CacheState.DOWNLOADED) {
								// Same disk check as the service branch: lock when present,
								// otherwise reset to NONE.
								boolean fileExists = cacheEnabled && activity.audioCacheService != null && ci.fileName != null && ci.fileName.length() > 0 && new File(activity.audioCacheService.getFilePath(remoteFilename)).exists();

								// Keep existing items; otherwise, make state none
								if (fileExists)
									activity.audioCacheService.setLocked(remoteFilename, true);
								else {
									activity.audioCacheService.setState(remoteFilename, CacheItem.CacheState.NONE);
								}
								result = true;
							}
						}
					}
				}
			}
			
			// False when the playlist or cache service was missing or nothing changed.
			return result;
		}

		@Override
		protected final void onPostExecute(Boolean result) {
			// Runs on the UI thread; a cancelled pass or a missing list view skips the redraw.
			if (!isCancelled() && result && activity.playlistView != null) {
				RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}

		/**
		 * Nothing to undo on cancel; the task only writes to the cache service.
		 */
		@Override
		protected final void onCancelled() {
		}
	}

	// ======================================================================
	// PROTECTED METHODS
	// ======================================================================

	@Override
	public String[] getParentClassNamesArray() {
		// Names of the activities this one may return to, from a resource array.
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		// Fixed category string reported to analytics.
		return "Audio";
	}

	// ======================================================================
	// EVENT HANDLERS
	// ======================================================================

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The toolbar title and the view lookups below need the layout that the superclass has set
		// up.
		super.onCreate(savedInstanceState);

		// Kept for registering and unregistering the receivers in onStart and onStop.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio612892_activity_title);

		// Inflate playback controls
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		// The playback controls are inflated into the stub; if inflation yields no view the stub
		// is hidden.
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// NO_ID leaves the inflated root with the id from its own layout.
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null)
				stub.setVisibility(View.GONE);
		}

		// Found once and reused; the same fields are looked up lazily in updatePlayPauseButtons.
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);
		if (playButton != null)
			playButton.setOnClickListener(this);

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);
		if (pauseButton != null)
			pauseButton.setOnClickListener(this);

		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null)
			prevButton.setOnClickListener(this);

		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null)
			nextButton.setOnClickListener(this);

		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
			shuffleButton.setOnClickListener(this);

		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
			repeatButton.setOnClickListener(this);

		// The layout must contain R.id.recycler, as it is used here without a null check.
		playlistView = (RecyclerView) findViewById(R.id.recycler);
		// Fixed size lets the RecyclerView skip re-measuring itself when rows change.
		playlistView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		playlistView.setLayoutManager(layoutManager);

		// Resolved once per instance.
		if (appNameResId == -1)
			appNameResId = AppInfo.getNameResId(this);

		// True if track info was showing or being fetched before recreation
		boolean restoringTrackInfo;
		// A saved state restores track info, the title text and the refresh flags from before
		// recreation.
		if (savedInstanceState != null) {
			// A track whose info was still being fetched also counts as restoring, since
			// onPrepareDialog starts the fetch again when the scanning dialog is shown.
			restoringTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// A pending fetch counts as restoring track info even when the dialog was not yet
			// shown.
			if (pendingTrackItem != null)
				restoringTrackInfo = true;

			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

			statusText = savedInstanceState.getString("StatusText");
			// Reapplies the last title so the player line does not blink back to empty.
			if (statusText != null)
				setTitleText(statusText);

			// Restored so a spinner that was running before recreation starts again once the menu
			// exists.
			startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
			restoringTrackInfo = false;

		Intent intent = getIntent();
		if (intent != null) {
			// -1 means no auto-play; the value is consumed when the service connects or the
			// adapter is refreshed with the service bound.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
		}

		// Fresh start: nothing asks the first track to play.
		shouldRefreshPlaylist = false;

		// Unless the manager is busy loading, an expandable playlist is loaded asynchronously from
		// Audio612892_playlist.json. Any other playlist is built at once from the resource arrays.
		if (!Audio612892_PlaylistManager.isLoadingOrExpanding(this)) {
			// Decided from the track type and file arrays.
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio612892_track_types, R.array.Audio612892_track_files);
			// For an expandable playlist, the refresh action is kept and a saved copy is
			// requested; loadPlaylist rejects one older than the age given.
			if (playlistExpandable) {
				needRefreshAction = true;
				// 0 is passed while track info is showing or being
				// restored.
				loadPlaylist(!showingTrackInfo && !restoringTrackInfo ? DateUtils.DAY_IN_MILLIS : 0L);
			}
			else {
				// A static playlist gets the same key as the expanded one, the stored modes, and
				// the class name as its id.
				Playlist.Builder playlistBuilder = new Playlist.Builder(this);
				playlistBuilder.key = PLAYLIST_NAME;
				Playlist.Builder tracksBuilder = playlistBuilder.addTracks(this, R.array.Audio612892_track_files,
						R.array.Audio612892_track_titles, R.array.Audio612892_track_descriptions,
						R.array.Audio612892_track_types);
				// Set on the builder returned by addTracks, which is the one built below.
				tracksBuilder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
				tracksBuilder.shuffleMode = getShuffleMode();
				tracksBuilder.repeatMode = getRepeatMode();
				// This id is sent as PLAYLIST_ID with download-then-play intents.
				tracksBuilder.id = getClass().getName();
				playlist = tracksBuilder.build();

				// The adapter is created here for static playlists; expandable ones get it when
				// the manager's broadcast arrives.
				refreshPlaylistAdapter();
			}
		}
		else {
			// While the manager is busy, a fresh launch works out the refresh flags itself; after
			// recreation the restored values stand.
			if (savedInstanceState == null)
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this, R.array.Audio612892_track_types, R.array.Audio612892_track_files);

			// The spinner is shown for an expansion already under way; its result still arrives
			// through the receiver.
			if (Audio612892_PlaylistManager.isExpanding(this))
				startRefreshAnimation();
		}

		// Hardware volume keys adjust the music stream while this activity is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.showContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Read once here.
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
			displayRotation = display.getRotation();

		// -1 asks applyToolbarColors to take the colours from the toolbar theme.
		applyToolbarColors(-1);
	}

	/**
	 * Handles click on context menu items.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Extract playlist offset and menu item
		int offset = item.getItemId();
		// An item id of -1 is passed on to the superclass; items added by this activity carry the
		// playlist offset as their id.
		if (offset == -1)
			return super.onContextItemSelected(item);

		// The first switch handles the groups added by onCreateItemContextMenu; everything else
		// falls to the nested switch of download and playback groups.
		switch (item.getGroupId()) {
			// With ringtoneEnabled false this branch only breaks.
			case CONTEXT_GROUP_ID_RINGTONE:

				// Check permissions for SDK >= 23
				if (ringtoneEnabled) {
					// Changing system sounds needs WRITE_SETTINGS on API 23 and later. Without it,
					// the user is sent to the settings page first, and the offset waits in
					// pendingTrackIndex until onActivityResult.
					if (canWriteSettings())
						requestRingtonePermission(REQUEST_GET_AUDIO_FOR_RINGTONE, offset);
					else
						requestWriteSettingsPermission(REQUEST_GET_AUDIO_FOR_RINGTONE, offset);
				}

				break;

			case CONTEXT_GROUP_ID_NOTIFICATION_SOUND:

				// Check permissions for SDK >= 23
				if (notificationEnabled) {
					if (canWriteSettings())
						requestRingtonePermission(REQUEST_GET_AUDIO_FOR_NOTIFICATION, offset);
					else
						requestWriteSettingsPermission(REQUEST_GET_AUDIO_FOR_NOTIFICATION, offset);
				}

				break;

			case CONTEXT_GROUP_ID_ALARM_SOUND:

				// Check permissions for SDK >= 23
				if (alarmEnabled) {
					if (canWriteSettings())
						requestRingtonePermission(REQUEST_GET_AUDIO_FOR_ALARM, offset);
					else
						requestWriteSettingsPermission(REQUEST_GET_AUDIO_FOR_ALARM, offset);
				}

				break;

			case CONTEXT_GROUP_ID_SHARE:
				// Share falls through to break when disabled.
				if (!shareEnabled)
					break;

				Intent intent = null;

				// The share text is built from the chosen track; without a playlist or item a
				// toast is shown and no intent is sent.
				if (playlist != null) {
					AudioItem ai = playlist.getItem(offset);
					if (ai != null) {
						// Generate sharing text
						String text = buildNowPlayingText(ai);
						// An empty text falls back to naming the app.
						if (text.length() == 0)
							text = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));

						// Create share intent for sharing the text
			        	intent = new Intent(Intent.ACTION_SEND);
			        	intent.setType("text/plain");
			        	intent.putExtra(Intent.EXTRA_TEXT, text);
					}
					else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				}
				else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
				
				// Open receiver chooser with share intent
				if (intent != null)
					startActivity(intent);
	
				break;
				
			// Track info only records the track and shows the scanning dialog; onPrepareDialog
			// starts the fetch.
			case CONTEXT_GROUP_ID_TRACK_INFO:
				if (playlist != null) {
					AudioItem trackItem = playlist.getItem(offset);
					if (trackItem != null) {
						// Read back by onPrepareDialog and saved in onSaveInstanceState.
						pendingTrackItem = trackItem;
						showDialog(AUDIO_SCANNING_DIALOG);
					}
				}
				break;

			default:
				// Shared by the nested cases below.
				AudioItem audioItem = null;
				boolean isCurrentItem = false;

				// Playlist item context menu groups
				switch (item.getGroupId()) {
					// Downloads the track and plays it when the download completes, using a
					// PendingIntent to AudioService with the track index, playlist id and manager
					// prefix.
					case 11:	// Download and play when ready
						if (playlist != null) {
							audioItem = playlist.getItem(offset);
							if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
								PendingIntent cachePlayIntent = null;
								// Each PendingIntent gets its own request code, because intents
								// that differ only in extras would otherwise match an existing
								// PendingIntent.
								int playRequestCode = IdGenerator.nextId();		// Get a new request code
								Playlist playlist = this.playlist;
								String title = audioItem.title;

								// Add play intent that will start track once downloaded
								Intent playIntent = new Intent("com.ixbelix.hitss.populer.audio.action.PLAY", null, this, AudioService.class);
								// PLAYER_TYPE 0 is sent with every play intent in this class.
								playIntent.putExtra("com.ixbelix.hitss.populer.extra.TRACK_INDEX", offset);
								playIntent.putExtra("com.ixbelix.hitss.populer.extra.PLAYER_TYPE", 0);

								if (playlist != null)
									playIntent.putExtra("com.ixbelix.hitss.populer.extra.PLAYLIST_ID", playlist.id);

								// The prefix lets the service address the right playlist manager.
								playIntent.putExtra("com.ixbelix.hitss.populer.extra.PLAYLIST_MANAGER_PREFIX", Audio612892_PlaylistManager.getActionPrefix());

								if (title != null && !title.isEmpty())
									playIntent.putExtra("com.ixbelix.hitss.populer.extra.TITLE", title);

								// Intent that gets us the loaded playlist
								Intent playlistLoadIntent = Audio612892_PlaylistManager.createLoadIntent(this, "Audio612892_playlist.json");
								// Lets the service reload the saved playlist file before it plays,
								// in case the activity is gone by then.
								playIntent.putExtra("com.ixbelix.hitss.populer.extra.PLAYLIST_LOAD_INTENT",
										PendingIntent.getService(this, IdGenerator.nextId(), playlistLoadIntent, 0));

								// Flags 0 means an existing matching PendingIntent would be
								// reused, which the fresh request code prevents.
								cachePlayIntent = PendingIntent.getService(this, playRequestCode, playIntent, 0);
								// Without a PendingIntent the download is not started and the menu
								// event counts as handled.
								if (cachePlayIntent == null) {
									Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
									return true;
								}

								// With the cache service bound it is called directly; otherwise
								// the same download is requested by a service intent, which starts
								// the service if needed.
								if (audioCacheService != null)
									audioCacheService.startDownload(audioItem.uri, false, true, cachePlayIntent);
								else {
									Intent downloadIntent = new Intent("com.ixbelix.hitss.populer.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.ixbelix.hitss.populer.extra.FROM_URI", audioItem.uri);
									downloadIntent.putExtra("com.ixbelix.hitss.populer.extra.AUTOPLAY", true);
									downloadIntent.putExtra("com.ixbelix.hitss.populer.extra.AUTOPLAY_INTENT", cachePlayIntent);

									startService(downloadIntent);
								}

							}
						}
						break;

					case 12:	// Queue download
						// Queues a download without auto-play, skipping live streams and tracks
						// that can't be downloaded.
						if (playlist != null) {
							audioItem = playlist.getItem(offset);
							if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
								// Direct call when bound, service intent otherwise.
								if (audioCacheService != null)
									audioCacheService.downloadFile(audioItem.uri);
								else {
									Intent downloadIntent = new Intent("com.ixbelix.hitss.populer.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
									downloadIntent.putExtra("com.ixbelix.hitss.populer.extra.FROM_URI", audioItem.uri);
									downloadIntent.putExtra("com.ixbelix.hitss.populer.extra.AUTOPLAY", false);

									startService(downloadIntent);
								}
							}
						}
						break;

					case 13:	// Cancel download
						// Cancelling needs the bound cache service; without it nothing happens.
						if (playlist != null && audioCacheService != null) {
							audioItem = playlist.getItem(offset);
							if (audioItem != null)
								audioCacheService.cancelDownload(audioItem.uri);
						}
						break;

					// Groups 14 and 15 both play the track at this offset.
					case 14:
					case 15:	// Play track
						playTrack(offset);

						break;

					case 16:	// Pause
						// Pause acts only when the offset is the current track of the playlist the
						// service holds; otherwise it falls through to return true and nothing
						// happens.
						if (audioService != null && playlist != null) {
							// Requires both the same playlist identity and the current index.
							isCurrentItem = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(offset);
							if (isCurrentItem) {
								// Important - clear override
								audioService.startPosition = 0;

								audioService.setResumePosition(false);

								// The pause is sent as a service intent instead of a direct call.
								Intent intentPause = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
								startService(intentPause);
								return true;
							}
						}
						break;

					case 17:	// Stop
						// Same current-track test as pause, then a stop intent.
						if (audioService != null && playlist != null) {
							isCurrentItem = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(offset);
							if (isCurrentItem) {
								// Important - clear override
								audioService.startPosition = 0;

								audioService.setResumePosition(false);

								Intent intentStop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
								startService(intentStop);

								return true;
							}
						}
						break;

					case 18:	// Start at beginning
						// Restart works two ways: the current track is sought to 0 and its stored
						// cache progress reset; any other track only has its cache progress reset.
						if (audioService != null && playlist != null) {
							isCurrentItem = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(offset);

							if (isCurrentItem) {
								// Important - clear override
								audioService.startPosition = 0;

								audioService.setResumePosition(false);

								// Seeks the service's current track to the start.
								audioService.seekTo(0);

								// We also have a cache service, so set progress to zero
								if (audioCacheService != null)
									audioCacheService.setProgress(playlist.getUri(offset), 0);
							}
							else if (audioCacheService != null) {
								// Not the playing track, so only the stored cache progress is
								// reset.
								audioCacheService.setProgress(playlist.getUri(offset), 0);
							}
							else
								break;

							// Refresh adapter to show progress
							RecyclerView.Adapter adapter = playlistView.getAdapter();
							// Redraws so the reset progress shows in the row.
							if (adapter != null)
								adapter.notifyDataSetChanged();
						}
						break;

					case 19:	// Delete download
						// Deletes the cached copy of the track, directly when bound or through a
						// DELETE service intent.
						if (playlist != null) {
							audioItem = playlist.getItem(offset);
							if (audioItem != null) {
								if (audioCacheService != null)
									audioCacheService.deleteCachedFile(audioItem.uri);
								else {
									Intent deleteIntent = new Intent("com.ixbelix.hitss.populer.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
									deleteIntent.putExtra("com.ixbelix.hitss.populer.extra.FROM_URI", audioItem.uri);
									startService(deleteIntent);
								}
							}
						}
						break;

					default:
						// Unknown groups go to the superclass, which decides the return value.
						return super.onContextItemSelected(item);
				}

		}
				
		// Every handled branch reports the event as consumed, even when it did nothing.
		return true;
	}

	@Override
	public void onClick(View view) {
		// Each button is matched by id; the service buttons do nothing until the audio service is
		// bound.
		if (view == null)
			return;

		Intent intent;
		int id = view.getId();
		// Play hands the activity's playlist to the service and plays its current index, 0 without
		// a playlist.
		if (id == R.id.play) {
			if (audioService != null) {
				// Passes the activity's playlist field to the service as it is, null included.
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				// Index 0 is used when there is no playlist.
				intent.putExtra("com.ixbelix.hitss.populer.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.ixbelix.hitss.populer.extra.PLAYER_TYPE", 0);
				startService(intent);

			}
			return;
		}

		if (id == R.id.pause) {
			if (audioService != null) {
				intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(intent);
			}
			return;
		}

		if (id == R.id.stop) {
			if (audioService != null) {
				intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			return;
		}

		if (id == R.id.prev) {
			// If current playlist is already loaded, send message to service,
			// otherwise we just shift the playlist indicator
			if (isPlayingCurrentPlaylist()) {
				// Previous goes to the service only when it is playing this playlist; otherwise
				// only the local current marker moves and the list is redrawn.
				intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else if (playlist != null) {
				// Only the local current marker moves; nothing is played.
				playlist.previous();

				// Refresh the adapter to get the list icon
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}

			return;
		}

		if (id == R.id.next) {
			// If current playlist is already loaded, send message to service,
			// otherwise we just shift the playlist indicator
			if (isPlayingCurrentPlaylist()) {
				intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(intent);
			}
			else if (playlist != null) {
				// Advances the local marker with AdvanceReason.MANUAL, without starting playback.
				playlist.advance(Playlist.AdvanceReason.MANUAL);

				// Refresh the adapter to get the list icon
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}

			return;
		}

		if (id == R.id.indicator_shuffle) {
			// Toggles between SEQUENTIAL and SHUFFLE and toasts the new state.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			else
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));

			return;
		}

		if (id == R.id.indicator_repeat) {
			// Cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, toasting each change.
			Playlist.RepeatMode repeatMode = getRepeatMode();

			switch (repeatMode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;

				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;

				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;

				default:
					break;
			}

			return;
		}
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Only expandable playlists are re-fetched on restart, based on the manager's saved
		// status.
		if (playlistExpandable) {
			AdHelper.onActivityRestart();

			// EXPANDED triggers a new expansion and SAVED a load of the saved copy if it is
			// younger than a day; any other status leaves the playlist as it is.
			PlaylistStatus playlistStatus = Audio612892_PlaylistManager.readStatus(this);

			// Expand again
			if (playlistStatus == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else if (playlistStatus == PlaylistStatus.SAVED)
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
    public void onResume() {
		super.onResume();
    }

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		// Set here and cleared again in onPause.
		retainingConfig = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The share and refresh items are then kept, reshaped or removed from the inflated menu.
		MenuInflater inflater = this.getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		
		// If enabled, convert share option to show as action icon
		if (showShareAction) {
			// Turns the share entry into an always-shown action with an explicit icon.
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

				// Explicitly set icon
				item.setIcon(R.drawable.ic_share_black_24dp);
			}
		}
		else
			menu.removeItem(R.id.share);
		
		// Set up action bar refresh icon and start progress wheel if appropriate
		if (needRefreshAction) {
			// Stored so startRefreshAnimation and stopRefreshAnimation can swap its action view
			// later.
			refreshMenuItem = menu.findItem(R.id.refresh);
			// Starts a spinner requested before the menu existed.
			if (startProgressWhenReady)
				startRefreshAnimation();
		}
		else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		// Calls the superclass overload that takes the inflater, passing false.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		android.app.AlertDialog.Builder builder;

		// The metadata dialog is built once and reused; the scanning dialog is an indeterminate
		// progress dialog.
		switch (id) {
			// Track info dialog
			case AUDIO_METADATA_DIALOG:
				LayoutInflater factory = LayoutInflater.from(this);
				// Kept in trackInfoView so onPrepareDialog and onSaveInstanceState can reach its
				// child views.
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);
				builder = new android.app.AlertDialog.Builder(this);
				dialog = builder.setTitle(R.string.track_info_dialog_title)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int whichButton) {
								// OK and cancel both clear the flag, so a later prepare or save
								// knows the dialog is gone.
								showingTrackInfo = false;
							}
						})
						.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
				break;

			// Scanning progress dialog
			case AUDIO_SCANNING_DIALOG:
				// Indeterminate progress dialog with the getting_track_info message.
				dialog = new ProgressDialog(this);
				((ProgressDialog) dialog).setMessage(getString(R.string.getting_track_info));
				((ProgressDialog) dialog).setIndeterminate(true);
				((ProgressDialog) dialog).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						// Cancelling interrupts the fetch, forgets the track and removes the
						// dialog, so a later showDialog builds it again.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;
							// Removed only when a task existed.
							removeDialog(AUDIO_SCANNING_DIALOG);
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

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		// Fills the metadata dialog from the trackInfo fields, or starts the metadata fetch when
		// the scanning dialog is shown.
		super.onPrepareDialog(id, dialog);

		// Track info dialog
		if (id == AUDIO_METADATA_DIALOG) {
			// Each section below is a heading, a line and a text view, shown with the value or all
			// hidden when the value is null or empty.
			if (showingTrackInfo && trackInfoView != null) {
				// Set contents
				TextView tv = (TextView) trackInfoView.findViewById(R.id.title_text);
				// An empty title shows track_has_no_title.
				if (tv != null)
					tv.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
				
				// Artist section: heading, divider and text appear together or disappear together.
				View headerView = trackInfoView.findViewById(R.id.artist_heading);
				View lineView = trackInfoView.findViewById(R.id.artist_line);
				TextView infoView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (headerView != null)
						headerView.setVisibility(View.VISIBLE);
		
					if (lineView != null)
						lineView.setVisibility(View.VISIBLE);
		
					if (infoView != null) {
						infoView.setText(trackInfoArtist);
						infoView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (headerView != null)
						headerView.setVisibility(View.GONE);
		
					if (lineView != null)
						lineView.setVisibility(View.GONE);
		
					if (infoView != null)
						infoView.setVisibility(View.GONE);
				}
				
				// Album section, handled the same way.
				headerView = trackInfoView.findViewById(R.id.album_heading);
				lineView = trackInfoView.findViewById(R.id.album_line);
				infoView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (headerView != null)
						headerView.setVisibility(View.VISIBLE);
		
					if (lineView != null)
						lineView.setVisibility(View.VISIBLE);
		
					if (infoView != null) {
						infoView.setText(trackInfoAlbum);
						infoView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (headerView != null)
						headerView.setVisibility(View.GONE);
		
					if (lineView != null)
						lineView.setVisibility(View.GONE);
		
					if (infoView != null)
						infoView.setVisibility(View.GONE);
				}
				
				headerView = trackInfoView.findViewById(R.id.year_heading);
				lineView = trackInfoView.findViewById(R.id.year_line);
				infoView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (headerView != null)
						headerView.setVisibility(View.VISIBLE);
		
					if (lineView != null)
						lineView.setVisibility(View.VISIBLE);
		
					if (infoView != null) {
						infoView.setText(trackInfoYear);
						infoView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (headerView != null)
						headerView.setVisibility(View.GONE);
		
					if (lineView != null)
						lineView.setVisibility(View.GONE);
		
					if (infoView != null)
						infoView.setVisibility(View.GONE);
				}
				
				headerView = trackInfoView.findViewById(R.id.shoutcast_heading);
				lineView = trackInfoView.findViewById(R.id.shoutcast_line);
				infoView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
					if (headerView != null)
						headerView.setVisibility(View.VISIBLE);
		
					if (lineView != null)
						lineView.setVisibility(View.VISIBLE);
		
					if (infoView != null) {
						infoView.setText(trackInfoShoutcast);
						infoView.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (headerView != null)
						headerView.setVisibility(View.GONE);
		
					if (lineView != null)
						lineView.setVisibility(View.GONE);
		
					if (infoView != null)
						infoView.setVisibility(View.GONE);
				}
				
				headerView = trackInfoView.findViewById(R.id.description_heading);
				lineView = trackInfoView.findViewById(R.id.description_line);
				infoView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
					if (headerView != null)
						headerView.setVisibility(View.VISIBLE);
		
					if (lineView != null)
						lineView.setVisibility(View.VISIBLE);
		
					if (infoView != null) {
						infoView.setText(trackInfoDescription);
						infoView.setVisibility(View.VISIBLE);

						// Restore previous scroll position
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						// The scroll is restored only when the description section is visible.
						if (scrollView != null) {
							// Posted so scrollTo runs after the view has been laid out.
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else {
					if (headerView != null)
						headerView.setVisibility(View.GONE);
		
					if (lineView != null)
						lineView.setVisibility(View.GONE);
		
					if (infoView != null)
						infoView.setVisibility(View.GONE);
				}
			}
		}
		// Get track information and display
		else if (id == AUDIO_SCANNING_DIALOG) {
			// Without a pending track a failure runnable is posted below.
			final AudioItem audioItem = pendingTrackItem;
			if (audioItem != null) {
				// Live streams ask the server for status, unless the uri matches lastBadHtml.
				if (audioItem.type.isLiveStream()) {
					// lastBadHtml equal to the uri means the status request is skipped.
					if (hasNewHtml(audioItem.uri)) {
						// Start remote request for stream status
						RemoteInfoTask task = new RemoteInfoTask(new Audio612892_StreamInfoCallback(this, audioItem));
						// Stored so cancel and onDestroy can stop it.
						trackInfoTask = task;
						task.execute(audioItem.uri);
						return;
					}

					// Skips the remote request and shows only the local fields with an empty
					// result.
					showTrackInfo(audioItem, ResolvedItem.empty());
					return;
				}

				// Used by the Shoutcast task; a cancelled fetch shows nothing.
				OnMetadataListener listener = new OnMetadataListener() {
					@Override
					public void onMetadata(boolean cancelled, ResolvedItem ri) {
						// Reached only when the fetch completes without cancellation.
						if (!cancelled)
							showTrackInfo(audioItem, ri);
					}
				};

				// Tracks bundled as assets are read from the APK.
				if (audioItem.isAsset()) {
					// Start asset metadata request
					AssetMetadataTask task = new AssetMetadataTask(new Audio612892_AssetInfoCallback(this, audioItem));
					// Stored before execute so a cancel can reach it.
					trackInfoTask = task;
					try {
						String filename = audioItem.uri;
						// The playlist folder, when non-empty, prefixes the asset name; with
						// folder "audio" and uri "a.mp3" the asset opened is "audio/a.mp3".
						String folder = playlist != null ? playlist.folder : null;
						if (folder != null && !"".equals(folder))
							filename = folder + "/" + filename;

						// openFd throws IOException for a missing asset, and also for one stored
						// compressed.
						AssetFileDescriptor assetFileDescriptor = getAssets().openFd(filename);
						task.execute(assetFileDescriptor);
						return;
					} catch (IOException e) {
						e.printStackTrace();
						// A failed open ends the fetch and posts the fallback runnable instead of
						// leaving the scanning dialog waiting.
						trackInfoTask = null;
						pendingTrackItem = null;

						if (handler != null) {
							// Built with this activity and the track.
							handler.post(new Audio612892_TrackInfoFallback(this, audioItem));
						}
						return;
					}
				}

				// Start shoutcast request
				ShoutcastTask task = new ShoutcastTask(listener);
				// Any other track goes through ShoutcastTask with the listener above.
				trackInfoTask = task;
				task.execute(audioItem.uri);
				return;
			}

			// With no pending track there is nothing to scan. The dialog is removed and a toast
			// shown in a posted runnable, after showDialog has returned.
			if (handler != null) {
				handler.post(new Audio612892_TrackInfoFailure(this));
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		Intent intent;

		switch (item.getItemId()) {
			// Scrolls the current track to the top of the list; -1 means no current track and
			// gives a toast.
			case R.id.goto_current_track:
				if (playlist != null && playlist.getCurrentIndex() != -1)
					layoutManager.scrollToPositionWithOffset(playlist.getCurrentIndex(), 0);
				else
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				return true;

			// The shuffle items set the mode without a toast and still pass the event to the
			// superclass.
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);

				// Mode already set; the superclass still gets the event.
				return super.onOptionsItemSelected(item);

			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);

				return super.onOptionsItemSelected(item);

			case R.id.repeat_mode_off:
				// Repeat items need a playlist; without one the superclass handles the event.
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				}
				else
					return super.onOptionsItemSelected(item);

				break;

			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				}
				else
					return super.onOptionsItemSelected(item);
				break;

			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				}
				else
					return super.onOptionsItemSelected(item);
				break;

			case R.id.share:
				String text = "";
				// With a prepared service the text is the now-playing text, unless it is no_track,
				// with the uri appended for web links.
				if (audioService != null && audioService.isPrepared()) {
					String nowPlaying = audioService.getNowPlayingText();
					// Skips an empty now-playing text and the no_track string.
					if (nowPlaying != null && nowPlaying.length() > 0 && !nowPlaying.equals(getString(R.string.no_track)))
						text = getString(R.string.listening_to, nowPlaying);

					AudioItem ai = audioService.getCurrentItem();
					// Web-link tracks add their uri after a space.
					if (ai != null && ai.isWebLink()) {
						if (text.length() > 0)
							text += " ";

						text += ai.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1) {
					// Without a prepared service the playlist's current track supplies the text.
					AudioItem ai = playlist.getCurrentItem();
					text = buildNowPlayingText(ai);
				}

				// Falls back to naming the app when nothing else gave a text.
				if (text.length() == 0)
					text = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));

				// String to share (android.intent.extra.TEXT):
		    	intent = new Intent(Intent.ACTION_SEND);
		    	// Plain-text share.
		    	intent.setType("text/plain");
		    	intent.putExtra(Intent.EXTRA_TEXT, text);

				startActivity(intent);

				break;

			case R.id.refresh:
				// The scroll position is saved before expansion so restoreScrollPosition can
				// return to it once the adapter is refreshed.
				saveScrollPosition();

				// Starts the manager and the spinner; the spinner stops on the expanded or error
				// broadcast.
				expandPlaylist();
				
				
				return true;

			case R.id.stop:
				if (audioService != null) {
					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				return true;

			default:
				return super.onOptionsItemSelected(item);
		}

		return true;
	}

	@Override
	public void onPause() {
		super.onPause();
		
		// Every pause writes the scroll position, player state and current track to this
		// activity's preferences.
		saveScrollPosition();
		
		// Cleared here, after onRetainCustomNonConfigurationInstance may have set it.
		retainingConfig = false;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Ticks the submenu entries that match the modes now in effect before the menu shows.
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
				Playlist.ShuffleMode mode = getShuffleMode();
				// Any mode other than SEQUENTIAL ticks shuffle_mode_on.
				int modeItemId = mode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;

				MenuItem modeItem = submenu.findItem(modeItemId);
				if (modeItem != null)
					modeItem.setChecked(true);
			}
		}

		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu submenu = item.getSubMenu();
			if (submenu != null) {
				Playlist.RepeatMode mode = getRepeatMode();
				// Starts at off; ONE_TRACK and ALL_TRACKS pick their own entries.
				int modeItemId = R.id.repeat_mode_off;
				switch (mode) {
					case ONE_TRACK:
						modeItemId = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						modeItemId = R.id.repeat_mode_all;
						break;
					default:
						break;
				}

				MenuItem modeItem = submenu.findItem(modeItemId);
				if (modeItem != null)
					modeItem.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// Each request code maps to a RingtoneManager type; the track comes from
		// pendingTrackIndex, stored when the request started.
		switch (requestCode) {
			case REQUEST_GET_AUDIO_FOR_RINGTONE:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					// The RingtoneManager type comes from the request code.
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;

			case REQUEST_GET_AUDIO_FOR_NOTIFICATION:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;

			case REQUEST_GET_AUDIO_FOR_ALARM:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// Cleared for every request code, including ones passed to the superclass.
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// The track whose info was being fetched, so onCreate can resume the fetch.
		if (pendingTrackItem != null)
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);

		// Stored under the key onCreate reads back.
		outState.putString("LastBad7Html", lastBadHtml);
		
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is only read while the dialog is showing; otherwise any earlier value
		// stays in the field.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				// Also kept in the field for the next onPrepareDialog.
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		
		// Keep track info values
		outState.putString("TrackInfoTitle", trackInfoTitle);
		// All track info strings are saved, including null ones.
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		
		// Refresh action
		outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		
		// Lets onCreate know the playlist type while the manager is still busy.
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

		// Status for recreated activities
		outState.putString("StatusText", statusText);
	}

    @Override
    public void onStart() {
        // Binds both services and registers the four local receivers, then redraws the controls.
        super.onStart();

        // Update player type
        playerType = PodcastPreferences.getPlayerType(this);

        // Binds once per start; the START intent carries player type 0, and BIND_AUTO_CREATE
        // creates the service if needed.
        if (!audioBound && !audioBindRequested) {
            // Set before binding so a repeat call won't bind again.
            audioBindRequested = true;

            // Start stream service if it's not already running
            Intent intent = new Intent("com.ixbelix.hitss.populer.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.ixbelix.hitss.populer.extra.PLAYER_TYPE", 0);
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }

		// The cache service is bound beside the audio service; onStop unbinds it.
		if (!cacheBound)
			bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);

		// Audio service broadcasts: state, now-playing text, position, track change and error.
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.ixbelix.hitss.populer.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.ixbelix.hitss.populer.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.ixbelix.hitss.populer.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.ixbelix.hitss.populer.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.ixbelix.hitss.populer.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			// The new receiver is registered at once.
			if (audioServiceReceiver != null)
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
		}

		// Cache broadcasts: status change, downloaded and deleted.
		if (audioCacheServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.ixbelix.hitss.populer.AudioCache.broadcast.STATUS_CHANGE");
			intentFilter.addAction("com.ixbelix.hitss.populer.AudioCache.broadcast.DOWNLOADED");
			intentFilter.addAction("com.ixbelix.hitss.populer.AudioCache.broadcast.DELETED");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			localBroadcastManager.registerReceiver(audioCacheServiceReceiver, intentFilter);
		}

		if (setRingtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.ixbelix.hitss.populer.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.ixbelix.hitss.populer.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
				localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
		}

		// Playlist manager results: loaded, not loaded, saved, expanded and error.
		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.ixbelix.hitss.populer.Audio612892.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.ixbelix.hitss.populer.Audio612892.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.ixbelix.hitss.populer.Audio612892.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.ixbelix.hitss.populer.Audio612892.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.ixbelix.hitss.populer.Audio612892.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
				localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
		}

		// Redraws with whatever service state is known at this point; the connection callback
		// redraws again once bound.
		refreshPlaybackUi();
    }

	@Override
	public void onStop() {
        // Undoes onStart: saves, cancels the sync, unbinds, unregisters and clears cached views.
        super.onStop();
		
		// Automatically save playlist if supposed to do that
		if (playlistExpandable && !Audio612892_PlaylistManager.isSavingOrExpanding(this))
			savePlaylist();

		// The sync reads fields that are about to be torn down, so it is cancelled first.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Unbind from the service
		if (audioBound || audioBindRequested) {
			// Unbinding also covers a bind still in progress.
			unbindService(audioServiceConnection);
			audioBound = false;
			audioBindRequested = false;
		}

		// Unbinds the cache service only when connected.
		if (cacheBound) {
			unbindService(cacheServiceConnection);
			cacheBound = false;
		}

		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (audioCacheServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}
		
		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		
		// Cleared so they are looked up again after restart.
		titleView = null;
		seekBar = null;
		
		// Clears the spinner and any pending request to show it.
		stopRefreshAnimation();
	}

	@Override
	public void onDestroy() {
		// Interrupts a metadata fetch still running.
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackItem = null;
		
		// Remove reference to service
		audioService = null;

		// Call superclass
	    super.onDestroy();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	// ======================================================================
	// HELPER METHODS
	// ======================================================================
	
	private static boolean isStorageMounted() {
		// True only when the external storage state is MEDIA_MOUNTED.
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}
	
	private boolean hasCellRadio() {
		// Verify that we have a cell radio (some non-cell devices have WiFi calling)
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// Only a phone type of NONE counts as having no radio; if the manager is unavailable the
		// device is treated as having one.
		if (telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
			return false;
		
		return true;
	}
	
	private SharedPreferences getPrefs() {
		// Named preferences file holding the shuffle and repeat modes, apart from the scroll data
		// kept in getPreferences().
		return getSharedPreferences("com.ixbelix.hitss.populer.AudioActivity", MODE_PRIVATE);
	}

	private void refreshPlaylistAdapter() {
		// Binds the current playlist to the list, restores the scroll position, starts a cache
		// sync and may start pending auto-play.
		if (playlistView == null)
			return;

		// Set adapter
		RecyclerView.Adapter adapter = playlistView.getAdapter();
		// The first call creates the adapter with this activity as all three listeners; later
		// calls only swap its playlist.
		if (adapter == null)
			playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio612892));
		else {
			PlaylistAdapter playlistAdapter = (PlaylistAdapter) playlistView.getAdapter();
			if (playlistAdapter != null)
				playlistAdapter.setPlaylist(playlist);
		}

		// Applies the stored first-visible index from saveScrollPosition.
		restoreScrollPosition();
		// Runs only when the cache service is already bound.
		startCacheSync();

		// Pending auto-play needs both the playlist and the bound service.
		if (playlist != null && audioService != null) {
			// Start requested track if the player is idle or busy with another playlist
			if (autoPlayTrack >= 0) {
				// A track is started only when the service is stopped, or paused on another
				// playlist; if it is playing anything, or paused on this playlist, the request is
				// dropped.
				boolean playThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playThisPlaylist))
					playTrack(autoPlayTrack);

				// Consumed even when nothing was played.
				autoPlayTrack = -1;
				shouldRefreshPlaylist = false;		// Already starting new track
			}
			else if (shouldRefreshPlaylist) {
				boolean playThisPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				if (audioService.isStopped() || (audioService.isPaused() && !playThisPlaylist))
				  playTrack(0);
				shouldRefreshPlaylist = false;
			}
		}
	}

	/**
	 * Starts a cache sync pass, unless one is running; needs the cache service and a playlist.
	 */
	private void startCacheSync() {
		// A running or pending pass blocks a new one, so requests made meanwhile are dropped, not
		// queued.
		if (audioCacheService != null && playlist != null && (cacheSyncTask == null || cacheSyncTask.getStatus() == AsyncTask.Status.FINISHED)) {
			cacheSyncTask = new CacheSyncTask();
			cacheSyncTask.activity = this;
			cacheSyncTask.execute();
		}
	}

	private void expandPlaylist() {
		// Sent to the manager service through the application context.
		Intent playlistExpandIntent = new Intent("com.ixbelix.hitss.populer.Audio612892.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio612892_PlaylistManager.class);

		// The manager receives an empty placeholder with the key, modes and class id; expansion
		// fills it from the resource arrays named in the extras.
		Playlist.Builder playlistBuilder = new Playlist.Builder(this);
		playlistBuilder.key = PLAYLIST_NAME;
		playlistBuilder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;

		// If user set values in preferences, use them
		playlistBuilder.shuffleMode = getShuffleMode();
		playlistBuilder.repeatMode = getRepeatMode();
		playlistBuilder.id = getClass().getName();

		// Hands the placeholder over before the intent starts, since the manager reads it from
		// shared static state.
		Audio612892_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());

		// Set up intent with extras
		playlistExpandIntent.putExtra("com.ixbelix.hitss.populer.PlaylistManager.extra.FILES_RES_ID", R.array.Audio612892_track_files);
		// Resource ids, not contents, travel in the intent.
		playlistExpandIntent.putExtra("com.ixbelix.hitss.populer.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio612892_track_titles);
		playlistExpandIntent.putExtra("com.ixbelix.hitss.populer.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio612892_track_descriptions);
		playlistExpandIntent.putExtra("com.ixbelix.hitss.populer.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio612892_track_types);
		playlistExpandIntent.putExtra("com.ixbelix.hitss.populer.PlaylistManager.extra.FILENAME", "Audio612892_playlist.json");
		// The expanded playlist is saved to the JSON file, so PLAYLIST_EXPANDED needs no save of
		// its own.
		playlistExpandIntent.putExtra("com.ixbelix.hitss.populer.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		// Results come back as PLAYLIST_EXPANDED or ERROR broadcasts.
		startService(playlistExpandIntent);

		// The spinner stops on PLAYLIST_EXPANDED or on an ERROR_EXPANDING or CANCELLED_EXPANDING status.
		startRefreshAnimation();
	}

	/**
	 * Save scroll position and playback state.
	 */
	private void saveScrollPosition() {
		// Figure out first completely visible item
		if (layoutManager == null)
			return;
		
		// -1 means no row is fully visible, stored as 0.
		int firstVisibleItem = layoutManager.findFirstCompletelyVisibleItemPosition();
		// -1 becomes 0.
		if (firstVisibleItem == -1)
			firstVisibleItem = 0;
		
		// Get preferences and editor
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		// Stores the index with the player state and current track under this activity's private
		// preferences.
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				// Save offset
				editor.putInt("listIndex", firstVisibleItem);
				
				if (playlist != null) {
					// playerState is stored by enum name.
					editor.putString("playerState", playlist.playerState.name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}

				// commit writes synchronously on the calling thread.
				editor.commit();
			}
		}
	}

	private void restoreScrollPosition() {
		// Get preferences
		SharedPreferences preferences = getPreferences(MODE_PRIVATE);
		// A missing key scrolls to the top.
		if (preferences != null) {
			// Retrieve saved offset
			int listIndex = preferences.getInt("listIndex", 0);

			// Jumps without animation.
			if (layoutManager != null)
				layoutManager.scrollToPosition(listIndex);
		}
	}

	/**
	 * True when the bound service holds a playlist with the same identity as this one, regardless
	 * of instance.
	 */
	private boolean isPlayingCurrentPlaylist() {
		// "Current" is decided by isSamePlaylist(), not by instance identity.
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private void loadPlaylist(long rejectOlderThanMillis) {
		// Set up intent with extras
		Intent playlistLoadIntent = new Intent("com.ixbelix.hitss.populer.Audio612892.PlaylistManager.action.LOAD", null, this, Audio612892_PlaylistManager.class);
		// Both load and save use the same JSON file name.
		playlistLoadIntent.putExtra("com.ixbelix.hitss.populer.PlaylistManager.extra.FILENAME", "Audio612892_playlist.json");
		// A saved playlist older than this age is rejected; callers pass one day or 0.
		playlistLoadIntent.putExtra("com.ixbelix.hitss.populer.PlaylistManager.extra.MAX_AGE_MILLISECS", rejectOlderThanMillis);

		// The result arrives as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED.
		startService(playlistLoadIntent);
	}

	/**
	 * Hands the given playlist to the audio service, keeping the current track in sync
	 * with the playlist the service had before.
	 */
	private void syncPlaylistWithService(Playlist newPlaylist) {
		// Called after the playlist field already refers to newPlaylist, so the isEqualTo check
		// compares the service's playlist with the incoming one.
		if (audioService != null && newPlaylist != null) {
			// The service's playlist decides whether the current track must be carried over.
			Playlist otherPlaylist = audioService.getPlaylist();

			if (otherPlaylist != null) {

				// A service playlist equal to the new one needs no index sync; only playerState is
				// copied.
				if (!otherPlaylist.isEqualTo(playlist)) {
					// A different playlist in the service is left alone and nothing is handed
					// over.
					if (!otherPlaylist.isSamePlaylist(newPlaylist))
						return;

					// The service playlist's index is kept only while its item is still the
					// service's current item.
					int position = otherPlaylist.getCurrentIndex();

					// Sync up current track based on former playlist
					if (position == -1 || !AudioItem.areSame(otherPlaylist.getItem(position), audioService.getCurrentItem())) {
						// Otherwise the current item is found in the new list, first as an item
						// and then by uri; for example, if it moved from index 3 to 5, position
						// becomes 5.
						AudioItem currentItem = audioService.getCurrentItem();

						if (currentItem != null) {
							// -1 when not found as an item; the uri lookup follows.
							position = newPlaylist.indexOf(currentItem);
							// Falls back to a match by uri.
							if (position == -1)
								position = newPlaylist.indexOfUri(currentItem.uri);
						}
						else
							position = -1;
					}

					// An invalid or -1 position leaves the new playlist's index unchanged.
					if (newPlaylist.isValidIndex(position))
						newPlaylist.setCurrentIndex(position);
				}

				// Copies the service's player state into the new playlist.
				newPlaylist.playerState = audioService.getPlayerState();
			}

			// A service without any playlist gets the new one directly. Either way startPosition
			// is reset, as it is everywhere a playlist is handed over.
			audioService.setPlaylist(newPlaylist);
			audioService.startPosition = 0;
		}
	}

	private void setCurrentTimeText(String text) {
		// Looked up once, then reused.
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);
		
		if (currentTimeView != null)
			currentTimeView.setText(text);
	}
	
	private void setTotalTimeText(String text) {
		if (totalTimeView == null)
			totalTimeView = (TextView) findViewById(R.id.time_total);
		
		if (totalTimeView != null)
			totalTimeView.setText(text);
	}

	/**
	 * Refresh playback UI.
	 */
	private void refreshPlaybackUi() {
		// The seek bar is looked up again on every call, since onStop clears it.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			// Only show playback state if audio service is playing this playlist
			if (audioService != null && isPlayingCurrentPlaylist()) {
				// Playing this playlist: the seek bar is enabled and follows the service.
				seekBar.setEnabled(true);
				if (audioService.isPrepared()) {
					// The duration is the seek range, so progress values are positions in the same
					// unit.
					seekBar.setMax(audioService.getDuration());
					
					// If title shows 'No Track', show current track
					if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
						setTitleText(audioService.getNowPlayingText());
					
					// -1 shows 0:00, as in progressUpdater.
					int position = audioService.getCurrentPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTimeText(TimeFormat.format(position));
					}
					else {
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					
					int duration = audioService.getDuration();
					if (duration != -1)
						setTotalTimeText(TimeFormat.format(duration));
					else
						setTotalTimeText("0:00");
					
					// Starts the once-a-second progress loop.
					if (audioService.isPlaying())
						seekBar.postDelayed(progressUpdater, 1000);
					
				}
				else
					seekBar.setProgress(0);
				
				// Reinstalled on every refresh; user drags seek the service only while it plays
				// this playlist, but the time label follows the drag either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {}
					
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {}
					
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						// Ignores progress changes made by code.
						if (fromUser && audioService != null) {
							if (isPlayingCurrentPlaylist())
								audioService.seekTo(progress);
	
							setCurrentTimeText(TimeFormat.format(progress));
						}
					}
				});
				
				// Update play-pause buttons
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else {
				// Disable seek bar
				seekBar.setEnabled(false);
				// Another playlist or no service: controls reset to zero, the title shows no_track
				// and the blink stops.
				seekBar.setProgress(0);

				// Show play button
				updatePlayPauseButtons(false);

				// Make total and current time read 0:00
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");

				// Set title to 'No Track'
				setTitleText(getString(R.string.no_track));

				// Stop blinking
				stopBlinking();

				// Redraws the list so no row keeps a playing icon.
				RecyclerView.Adapter adapter = playlistView.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Stops the blinking elapsed time, if it is in fact currently blinking.
	 */
	private void stopBlinking() {
		// Does nothing when the time view hasn't been found yet.
		if (blinker != null && currentTimeView != null) {
			blinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Save entire playlist.
	 */
	private void savePlaylist() {
		// The manager saves whatever playlist it holds as current, so it is set just below before
		// the service starts.
		Intent playlistSaveIntent = new Intent("com.ixbelix.hitss.populer.Audio612892.PlaylistManager.action.SAVE", null, this, Audio612892_PlaylistManager.class);
		playlistSaveIntent.putExtra("com.ixbelix.hitss.populer.PlaylistManager.extra.FILENAME", "Audio612892_playlist.json");

		// Shared with the manager through static state.
		Audio612892_PlaylistManager.setCurrentPlaylist(playlist);

        startService(playlistSaveIntent);
	}

	/**
	 * Asks the ringtone service to use the given track as ringtone, notification or alarm sound.
	 */
	private void setRingtone(final int index, final int ringtoneType) {
		// Make sure we have external storage to write to
		if (!isStorageMounted()) {
			// Checked first: without mounted external storage nothing is sent.
			int errorStringId = R.string.unable_to_set_no_external_storage;
			Toast.makeText(this, getString(errorStringId, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist != null) {
			// An out-of-range index gives the could_not_get_selected_item toast.
			AudioItem ai = playlist.isValidIndex(index) ? playlist.getItem(index) : null;
			if (ai != null) {
				// Don't set ringtone to live streams
				if (ai.type.isLiveStream()) {
					// Live streams can't become a sound.
					int errorStringId = R.string.unable_to_set_live_stream;
					Toast.makeText(this, getString(errorStringId, getRingtoneTypeLabel(ringtoneType)), Toast.LENGTH_LONG).show();
					return;
				}

				// Don't allow assigning ringtones on WiFi-only devices
				if (!hasCellRadio() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
					// The cell-radio check applies only to the ringtone type; notification and
					// alarm sounds pass.
					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
					return;
				}

				// The service receives the track, the playlist folder and the ringtone type.
				Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
				setRingtoneIntent.putExtra("com.ixbelix.hitss.populer.SetRingtoneService.AUDIO_ITEM", ai);
				// The folder may be null.
				setRingtoneIntent.putExtra("com.ixbelix.hitss.populer.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				setRingtoneIntent.putExtra("com.ixbelix.hitss.populer.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
				startService(setRingtoneIntent);

				return;
			}

			// If we get here, we couldn't get the selected item
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
		}
		else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		}
	}

	private void setRepeatMode(Playlist.RepeatMode mode, String toastMessage) {
		// Applied to the service, the playlist, the icon and the preferences, then an optional
		// toast.
		if (audioService != null)
			audioService.setRepeatMode(mode);

		// The field is set directly.
		if (playlist != null)
			playlist.repeatMode = mode;

		updateRepeatIcon(mode);

		// Update preferences
		SharedPreferences preferences = getPrefs();
		// Stored by enum name for loadRepeatMode.
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				// Stored under PREF_KEY_AUDIO_REPEAT_MODE.
				editor.putString(PREF_KEY_AUDIO_REPEAT_MODE, mode.name());
				editor.commit();
			}
		}

		// Callers pass null for silent changes from the options menu.
		if (toastMessage != null && toastMessage.length() > 0)
			showToast(toastMessage);
	}

	private void setShuffleMode(Playlist.ShuffleMode mode, String toastMessage) {
		// Choosing SHUFFLE reshuffles the activity's playlist on each call.
		if (playlist != null) {
			playlist.shuffleMode = mode;

			// Only SHUFFLE reshuffles; SEQUENTIAL just changes the mode.
			if (mode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();			// Create new shuffled list
		}

		// The service's playlist gets the same mode.
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;

		// The service playlist's mode is updated even when it is a different playlist.
		if (servicePlaylist != null) {
			servicePlaylist.shuffleMode = mode;

			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				// Reshuffled only when it doesn't already share its order with the activity's
				// playlist, so the service's order stays the one just made.
				if (playlist == null || !servicePlaylist.sharesOrderWith(playlist))
					servicePlaylist.shuffle();			// Create new shuffled list
			}
		}

		updateShuffleIcon(mode);

		// Update preferences
		SharedPreferences preferences = getPrefs();
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				// Stored under PREF_KEY_AUDIO_PLAYLIST_MODE.
				editor.putString(PREF_KEY_AUDIO_PLAYLIST_MODE, mode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0)
			showToast(toastMessage);
	}

	/**
	 * Builds the "listening to" text for a track: title with artist, album and year
	 * details and, for web tracks, the link.
	 */
	private String buildNowPlayingText(AudioItem item) {
		// Everything ends up inside the listening_to format string, including an empty text when
		// the item is null.
		String text = "";
		if (item != null) {
			String title = item.title;
			// Without a title the uri is used; without both the text stays empty.
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				// Details are added in brackets only when at least one of artist, album or year is
				// present.
				if (hasArtist || hasAlbum || hasYear) {
					// Examples: artist "A" and year "1999" give "Song (A, 1999)"; album "B" alone
					// gives "Song (B)"; year alone gives "Song (1999)".
					String details = title + " (";
					if (hasArtist) {
						details += artist;
						if (hasAlbum)
							details += ", " + album;
						if (hasYear)
							details += ", " + year;
					}
					else if (!hasAlbum) {
						// Neither artist nor album: only the year.
						if (hasYear)
							details += year;
					}
					else {
						// No artist but an album: album, then year.
						details += album;
						if (hasYear)
							details += ", " + year;
					}
					// Closes the bracketed details.
					title = details + ")";
				}

				// Web-link tracks append their uri after a space.
				text = item.isWebLink() ? (title.length() > 0 ? title + " " : title) + item.uri : title;
			}
			else if (item.uri != null && item.uri.length() > 0) {
				// The uri is used when there is no title.
				text = item.uri;
			}
		}

		// The result is always passed through the listening_to format.
		return getString(R.string.listening_to, text);
	}
	
	// ======================================================================
	// ADAPTER INTERFACE METHODS
	// ======================================================================

	@Override
	public final void onItemClick(int position) {
		// Ignore negative values
		if (position < 0)
			return;

		// Play the track
		playTrack(position);

	}

	/**
	 * Builds the context menu for a row; every item carries the row offset as its id for
	 * onContextItemSelected.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int offset) {
		// Invalid offsets give no menu entries.
		if (playlist == null || !playlist.isValidIndex(offset))
			return;

		AudioItem clickedItem = playlist.getItem(offset);
		if (clickedItem != null) {
			// Track info is offered only when the item exists; otherwise a generic header is
			// shown.
			menu.setHeaderTitle(clickedItem.title);
			// The item id is the offset that onContextItemSelected reads back.
			menu.add(CONTEXT_GROUP_ID_TRACK_INFO, offset, DEFAULT_ORDER, R.string.audio_context_menu_track_info);
		}
		else
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		
		// The ringtone entry also needs a cell radio.
		if (ringtoneEnabled && hasCellRadio())
			menu.add(CONTEXT_GROUP_ID_RINGTONE, offset, DEFAULT_ORDER, R.string.audio_context_menu_ringtone);

		if (notificationEnabled)
			menu.add(CONTEXT_GROUP_ID_NOTIFICATION_SOUND, offset, DEFAULT_ORDER, R.string.audio_context_menu_notification_sound);
		
		if (alarmEnabled)
			menu.add(CONTEXT_GROUP_ID_ALARM_SOUND, offset, DEFAULT_ORDER, R.string.audio_context_menu_alarm_sound);
		
		// Share is on by default.
		if (shareEnabled)
			menu.add(CONTEXT_GROUP_ID_SHARE, offset, DEFAULT_ORDER, R.string.audio_context_menu_share);
	}

	// ======================================================================
	// HELPER METHODS
	// ======================================================================

	/**
	 * Set title text to provided string.
	 */
	private final void setTitleText(final String text) {
		// statusText is stored even when the view can't be found, so the text survives into a
		// later lookup and into saved state.
		statusText = text;
		
		// Looked up again after playTrack or onStop cleared it.
		if (titleView == null)
			titleView = (TextView) findViewById(R.id.track_title);
		
		if (titleView != null)
			titleView.setText(text);
	}

	/**
	 * Retrieves current repeat mode - from preferences. If no preferences, default to off.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		// The stored preference wins over the playlist and the service.
		Playlist.RepeatMode mode = loadRepeatMode();

		// These fallbacks run only when loadRepeatMode returns null, which happens only if
		// getPrefs() gives null; a missing key already yields OFF.
		if (mode == null) {
			if (playlist != null)
				mode = playlist.repeatMode;
			else if (audioService != null)
				mode = audioService.getRepeatMode();
			else
				mode = Playlist.RepeatMode.OFF;
		}

		return mode;
	}

	private Playlist.RepeatMode loadRepeatMode() {
		SharedPreferences preferences = getPrefs();
		// valueOf throws if a stored name is not a RepeatMode constant.
		return preferences != null ? Playlist.RepeatMode.valueOf(preferences.getString(PREF_KEY_AUDIO_REPEAT_MODE, Playlist.RepeatMode.OFF.name())) : null;
	}

	/**
	 * Retrieves current shuffle mode - from preferences. If no preferences, default to sequential.
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		// Same order as getRepeatMode: preference, then playlist, then service, then SEQUENTIAL.
		Playlist.ShuffleMode mode = loadShuffleMode();

		if (mode == null) {
			if (playlist != null)
				mode = playlist.shuffleMode;
			else if (audioService != null)
				mode = audioService.getShuffleMode();
			else
				mode = Playlist.ShuffleMode.SEQUENTIAL;
		}

		return mode;
	}

	private Playlist.ShuffleMode loadShuffleMode() {
		SharedPreferences preferences = getPrefs();
		// A missing key gives SEQUENTIAL; an unknown stored name makes valueOf throw.
		return preferences != null ? Playlist.ShuffleMode.valueOf(preferences.getString(PREF_KEY_AUDIO_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name())) : null;
	}

	private void playTrack(final int offset) {
		// The current index moves even if nothing can be played.
		if (playlist != null)
			playlist.setCurrentIndex(offset);

		// Set up audio item
		PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
		// The item comes from the adapter, so the adapter must hold this playlist; with no item or
		// no service nothing is sent.
		AudioItem audioItem = adapter != null ? adapter.getItem(offset) : null;
		
		// In order to play we need the audio service
		if (audioItem != null && audioService != null) {
			// The playlist is handed over from the start with no resume before every play.
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setResumePosition(false);

			// The play intent names the service's own play action and class.
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.ixbelix.hitss.populer.extra.TRACK_INDEX", offset);
			startService(intent);

			// Clear title so that it does not conflict
			titleView = null;
			
			// If not yet bound, the same intent is used to bind, and the connection callback
			// redraws the UI.
			if (!audioBound) {
				// Marked so onStart and onStop see the pending bind.
				audioBindRequested = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
			else
				refreshPlaybackUi();
		}
	}

	/**
	 * Toggle UI for play and pause states.
	 */
	private void updatePlayPauseButtons(boolean busy) {
		// Put play showing if we're stopped or paused
		busy = busy && isPlayingCurrentPlaylist();

		// Get ready to work on play button
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);

		// busy is true only while this playlist is the one playing, so another playlist's playback
		// shows play.
		if (playButton != null) {
			if (busy)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}

		// Get ready to work on pause button
		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);

		// Pause mirrors play: visible only when busy.
		if (pauseButton != null) {
			if (busy)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}
	
	private boolean hasNewHtml(final String url) {
		// True for any non-null url other than the last one that failed.
		return url != null && !url.equals(lastBadHtml);
	}
	
	/**
	 * Show a toast message window if a message is provided.
	 * 
	 * @param text	Toast text message to display
	 */
	private void showToast(final String text) {
		// Null or empty texts are ignored.
		if (text != null && text.length() > 0) {
			// Global toast
			if (toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);

			// Reuses the one Toast, so a quick second change replaces the first message.
			if (toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}

	/**
	 * Replaces the scanning dialog with the track info dialog for the given track.
	 */
	void showTrackInfo(final AudioItem item, final ResolvedItem result) {
		// The fetch is over, so the task and pending track are cleared at once.
		trackInfoTask = null;
		pendingTrackItem = null;
		
		// Fetch callbacks may arrive off the UI thread; the dialog swap is posted to the handler.
		if (handler != null) {
			// Posted so the dialog swap runs on the handler's thread.
			handler.post(new Runnable() {
				@Override
				public void run() {
					// Ensure scanning dialog is not shown
					removeDialog(AUDIO_SCANNING_DIALOG);

					// Filled before showDialog so onPrepareDialog reads the new values.
					fillTrackInfo(item, result);
					// New content starts scrolled to the top.
					trackInfoScrollY = 0;
					
					// Set before showDialog, since onPrepareDialog fills the dialog only while the
					// flag is true.
					showingTrackInfo = true;
					
					// Shows the metadata dialog after the scanning one is removed.
					showDialog(AUDIO_METADATA_DIALOG);

				}
			});
		}
	}

	/**
	 * Ends a track info fetch: the task and the pending track are dropped.
	 */
	void clearTrackInfoViews() {
		// Leaves any dialog on screen.
		trackInfoTask = null;
		pendingTrackItem = null;
	}

	/**
	 * Drops a track info dialog already built, so onPrepareDialog fills a new one.
	 */
	void refreshTrackInfoViews() {
		// removeDialog only runs once the metadata dialog has been created.
		if (trackInfoView != null)
			removeDialog(AUDIO_METADATA_DIALOG);
	}

	/**
	 * New track info content starts at the top.
	 */
	void resetTrackInfoState() {
		// Takes effect the next time the metadata dialog is prepared.
		trackInfoScrollY = 0;
	}

	private void fillTrackInfo(AudioItem item, ResolvedItem result) {
		String shoutcastText;
		// A null or empty result leaves only the local title and description.
		if (result != null && result != ResolvedItem.empty()) {
			// Uses the platform line separator.
			String newline = System.getProperty("line.separator");
			// A non-empty server title goes under the track title after a blank line.
			trackInfoTitle = result.getServerTitle().length() > 0 ? item.title + newline + newline + result.getServerTitle() : item.title;
			// status 0 shows offline, anything else online, followed by listener counts, peak,
			// maximum and bitrate lines.
			shoutcastText = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + newline +
					getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + newline +
					getString(R.string.metadata_peak_listeners, result.peakListeners) + newline +
					getString(R.string.metadata_max_listeners, result.maxListeners) + newline +
					getString(R.string.metadata_bitrate, result.bitrate);
		}
		else {
			// No server data: the track title alone and no Shoutcast section.
			trackInfoTitle = item.title;
			shoutcastText = "";
		}

		trackInfoShoutcast = shoutcastText;
		// Artist, album and year are cleared, so onPrepareDialog hides those sections.
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		// The description may be null, which hides its section.
		trackInfoDescription = item.description;
	}

	@SuppressWarnings("deprecation")
	private void applyToolbarColors(int customSwatch) {
		// -1 means take the colours from the toolbar theme; any other value is used as the control
		// colour.
		if (customSwatch == -1) {
			int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			// Without a toolbar theme, defaultColor keeps its previous value.
			if (toolbarTheme != 0) {
				customSwatch = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(this, toolbarTheme));
				// The themed text colour becomes the control colour.
				defaultColor = customSwatch;
			}
		}
		else
			defaultColor = customSwatch;

		// inactiveColor starts equal to defaultColor.
		inactiveColor = defaultColor;

		// The theme is resolved again here, whichever branch ran above.
		int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		// Without a toolbar theme, inactiveColor equals defaultColor.
		if (toolbarTheme != 0)
			inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.createThemedContext(this, toolbarTheme), defaultColor);

		// Update colors of buttons
		ImageView view = (ImageView) findViewById(R.id.play);
		// Play, pause, previous, next and both time labels use defaultColor.
		if (view != null)
			view.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);

		view = (ImageView) findViewById(R.id.pause);
		if (view != null)
			view.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);

		TextView textView = (TextView) findViewById(R.id.track_title);
		if (textView != null)
			textView.setTextColor(defaultColor);

		textView = (TextView) findViewById(R.id.time_current);
		if (textView != null)
			textView.setTextColor(defaultColor);

		view = (ImageView) findViewById(R.id.prev);
		if (view != null)
			view.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);

		view = (ImageView) findViewById(R.id.next);
		if (view != null)
			view.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);

		view = (ImageView) findViewById(R.id.indicator_shuffle);
		// Shuffle and repeat start with the inactive tint; updateShuffleIcon and updateRepeatIcon
		// repaint them for the current modes.
		if (view != null)
			view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

		view = (ImageView) findViewById(R.id.indicator_repeat);
		if (view != null)
			view.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);

		textView = (TextView) findViewById(R.id.time_total);
		if (textView != null)
			textView.setTextColor(defaultColor);
    }

	private void requestRingtonePermission(int requestCode, int trackIndex) {
		// Recorded first so the dialog callbacks and onRequestPermissionsResult know which request
		// and track are pending.
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		// Writing the sound needs WRITE_EXTERNAL_STORAGE.
		int result = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// Without the permission the request goes through a system prompt; with it, setRingtone
		// runs at once.
		if (result != PackageManager.PERMISSION_GRANTED) {
			// Check if permission has been dismissed in the past
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// After an earlier refusal an explanation dialog comes first, and OK raises the
				// system prompt.
				showPermissionDialog(
						getString(R.string.file_save_permission_request),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int whichButton) {
								// Both buttons share this listener, so it switches on which one
								// was pressed.
								switch (whichButton) {
									case DialogInterface.BUTTON_NEGATIVE:
										pendingRequestCode = -1;
										pendingTrackIndex = -1;
										break;

									// Uses the stored request code, so onRequestPermissionsResult
									// can map it back to a sound type.
									case DialogInterface.BUTTON_POSITIVE:
										// Pop up a prompt
										ActivityCompat.requestPermissions(Audio612892.this,
												new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
												pendingRequestCode);
										break;

									default:
										pendingRequestCode = -1;
										pendingTrackIndex = -1;
										break;
								}
							}
						},
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
							}
						});
			} else {
				// Pop up a prompt
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
			}

			// After this point you wait for callback in
			// onRequestPermissionsResult(int, String[], int[])
		}
		else {
			// We already have permission to set ringtones
			switch (requestCode) {
				// Permission already granted: the request code picks the RingtoneManager type
				// directly.
				case REQUEST_GET_AUDIO_FOR_RINGTONE:
					setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;

				case REQUEST_GET_AUDIO_FOR_NOTIFICATION:
					setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case REQUEST_GET_AUDIO_FOR_ALARM:
					setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
					break;

				default:
					break;
			}

			// The request is finished, so the pending values are cleared.
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	private void showPermissionDialog(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnCancelListener cancelListener) {
		// The same listener gets both button clicks; the cancel listener handles back and outside
		// taps.
		new android.app.AlertDialog.Builder(this)
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, okListener)
			.setNegativeButton(android.R.string.cancel, okListener)
			.setOnCancelListener(cancelListener)
			.create()
			.show();
	}

	private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
		// Stored for onActivityResult, which resumes the request after the settings page.
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		// Explains the need before opening the settings page.
		showPermissionDialog(
				getString(R.string.write_settings_permission_request),
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
						switch (whichButton) {
							case DialogInterface.BUTTON_NEGATIVE:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;

							case DialogInterface.BUTTON_POSITIVE:
								// Opens the system page where the user can let this package modify
								// settings.
								Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
								// The uri names this package's page.
								intent.setData(Uri.parse("package:com.ixbelix.hitss.populer"));
								// The result comes back to onActivityResult as
								// REQUEST_CHANGE_SETTINGS.
								startActivityForResult(intent, REQUEST_CHANGE_SETTINGS);
								break;

							default:
								pendingRequestCode = -1;
								pendingTrackIndex = -1;
								break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	private String getRingtoneTypeLabel(int type) {
		// Maps a RingtoneManager type to its label string.
		switch (type) {
			case RingtoneManager.TYPE_RINGTONE:
				return getString(R.string.ringtone);

			case RingtoneManager.TYPE_ALARM:
				return getString(R.string.alarm_sound);

			case RingtoneManager.TYPE_NOTIFICATION:
				return getString(R.string.notification_sound);
		}

		// Any type other than ringtone, alarm or notification throws.
		throw new IllegalArgumentException("Invalid type: " + type);
	}

	private void startRefreshAnimation() {
		// With the menu item present the spinner layout replaces the icon; otherwise the request
		// waits in startProgressWhenReady.
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(R.layout.refresh_progress);
			// Request fulfilled, so the flag is cleared.
			startProgressWhenReady = false;
		}
		else
			startProgressWhenReady = true;
	}

	private void stopRefreshAnimation() {
		if (refreshMenuItem != null)
			refreshMenuItem.setActionView(null);

		// Also clears a pending request, so a later menu creation won't start a spinner.
		startProgressWhenReady = false;
	}

	@SuppressWarnings("deprecation")
	private void updateShuffleIcon(Playlist.ShuffleMode mode) {
		// Missing buttons are skipped.
		ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			int color;
			switch (mode) {
				case SEQUENTIAL:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					// inactiveColor marks shuffle as off and defaultColor as on.
					color = inactiveColor;
					break;

				case SHUFFLE:
					// SHUFFLE keeps the current drawable and only takes the active colour.
					color = defaultColor;
					break;

				default:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = inactiveColor;
					break;
			}

			button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	@SuppressWarnings("deprecation")
	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		// Only the repeat icon changes its drawable with the mode.
		ImageView imageView = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageView != null) {
			int color;
			switch (mode) {
				case OFF:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					// inactiveColor marks repeat as off and defaultColor as on.
					color = inactiveColor;
					break;

				case ONE_TRACK:
					// ONE_TRACK uses its own drawable.
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = defaultColor;
					break;

				case ALL_TRACKS:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					imageView.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
					color = defaultColor;
					break;

				default:
					imageView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = inactiveColor;
					break;
			}

			// The final tint applied for the chosen mode.
			imageView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		// Returns false.
		return false;
	}

	@Override
	public void onDelayedAdLoad() {
		// The content ad is shown again once the delayed load completes.
		super.onDelayedAdLoad();

		AdHelper.showContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		// Checked through the shared static parentChecker.
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected void setContentView() {
		// The superclass calls this to install the audio layout.
		setContentView(R.layout.audio_main);
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onToolbarSwatchReady(int vibrantSwatch, int accentColor) {
		// Use alternate coloring for playback controls
		if (vibrantSwatch != -1) {
			// A vibrant swatch of -1 leaves the controls' background untouched.
			toolbarSwatch = vibrantSwatch;

			// The controls container must be a LinearLayout with this id.
			LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
			if (layout != null)
				layout.setBackgroundColor(toolbarSwatch);
		}

		// The accent colour becomes the controls' colour; -1 falls back to the toolbar theme.
		applyToolbarColors(accentColor);
		// The colour pass tints both indicators as off, so they are redrawn for the current modes.
		updateShuffleIcon(getShuffleMode());
		updateRepeatIcon(getRepeatMode());
	}

	private boolean canWriteSettings() {
		// Before API 23 there is no runtime check, so writing is assumed allowed.
		boolean granted = true;		// Granted unless the SDK 23 permission model says otherwise

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			// Asks the system whether this app may modify system settings.
			granted = Settings.System.canWrite(this);
		}

		return granted;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// If coming back from the manage write settings page, if we can write settings, proceed. Otherwise, cancel
		if (requestCode == REQUEST_CHANGE_SETTINGS) {
			// On return from the settings page the stored request resumes with the storage
			// permission step if writing is now allowed; otherwise it is dropped.
			if (canWriteSettings()) {
				// Both values must still be set.
				if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
					requestRingtonePermission(pendingRequestCode, pendingTrackIndex);
				}
			}
			else {
				// Writing still not allowed, so the request is dropped.
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}

		// Every result is also passed to the superclass.
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		// The same title resource as the toolbar.
		return getString(R.string.Audio612892_activity_title);
	}
}
