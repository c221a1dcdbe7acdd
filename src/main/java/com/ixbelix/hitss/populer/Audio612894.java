/*
 * Runs a playlist screen: a track list with a bottom playback panel that drives a bound
 * AudioService. It also keeps per-track download state in step with a bound AudioCacheService, and
 * loads, expands and saves the playlist through the Audio612894_PlaylistManager service. onCreate
 * either builds the playlist at once from resource arrays or asks the manager to load it; the
 * manager answers through local broadcasts. onStart binds both services and registers four
 * receivers, and onStop saves, cancels the cache pass, unbinds and unregisters them. The playlist
 * field, the audioService reference and the shuffle and repeat modes kept in SharedPreferences are
 * shared by almost every method. Ringtone, notification and alarm requests from the context menu
 * go through permission checks before SetRingtoneService is started.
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

public class Audio612894 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnItemClickListener, PlaylistAdapter.OnItemContextMenuListener {

	private static final String extraPrefix = AudioService.class.getPackage().getName(); // Use the Audio package name so it is guaranteed to match the
																							// intents in AudioService
	int appNameResId = -1;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;
	/**
	 * These hold a ringtone request while the user is away in a permission dialog or the system
	 * settings screen, because those callbacks return only a request code. Codes 1, 2 and 3 stand
	 * for ringtone, notification and alarm, and -1 in either field means nothing is pending.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;
	/**
	 * True while the track info dialog (id 2) is meant to be showing. The dialog's buttons clear
	 * it and the instance bundle keeps it. On recreation it makes onCreate load the playlist with
	 * a max age of 0 instead of one day.
	 */
	boolean showingTrackInfo;
	private PlayerType playerType = PlayerType.STREAM;

	private LocalBroadcastManager broadcastManager;

	private String statusText;

	/**
	 * This named preferences file holds only the shuffle and repeat mode names. The list scroll
	 * position and player state go to the activity's own getPreferences file instead.
	 */
	private static final String PREFS_NAME = "com.ixbelix.hitss.populer.AudioActivity";

	private static final String PREF_REPEAT_MODE = "REPEAT_MODE";

	static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";

	private static boolean firstRun = true;

	/**
	 * A single static checker shared by all instances; isParentReachable asks it about the
	 * "material" parent.
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;

	/**
	 * Set when showRefreshAction runs before the options menu exists, so onCreateOptionsMenu can
	 * show the spinner once the refresh item is available. It is kept in the instance bundle.
	 */
	private boolean startProgressWhenReady;

	/**
	 * Decides whether the refresh menu item is kept at all; it is only set true for an expandable
	 * playlist.
	 */
	private boolean needRefreshAction;
	private MenuItem refreshMenuItem;

	/**
	 * True when the resource arrays describe a playlist that must be expanded. It picks the JSON
	 * load path in onCreate over the direct build, and turns on the save in onStop and the reload
	 * in onRestart.
	 */
	private boolean playlistExpandable;

	private Playlist playlist;
	private boolean playFirstPending;
	/**
	 * Track index taken from the launching intent's "AutoPlayTrack" extra, or -1 for none.
	 * Whichever of onServiceConnected or refreshPlaylistView first runs with both a playlist and a
	 * service starts it and resets it to -1.
	 */
	private int autoPlayTrack = -1;

	private TextView currentTimeView;
	private TextView totalTimeView;

	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;

	private boolean timeVisible = false;

	/**
	 * bindRequested is set as soon as bindService is called, before the connection arrives. That
	 * stops onStart and playTrack from binding twice, and lets onStop release a bind that is still
	 * pending.
	 */
	private boolean serviceBound;
	private AudioService audioService;

	private boolean cacheBound;
	private AudioCacheService audioCacheService;
	/**
	 * At most one cache pass runs at a time. startCacheSync only replaces the task when it is null
	 * or FINISHED, and onStop cancels it.
	 */
	private CacheUpdateTask cacheTask;
	private AudioCacheControl pendingLoader;

	private boolean retainingInstance;

	/**
	 * Created while the activity is constructed, so it posts to the main thread's looper. This
	 * lets showTrackInfo and the fallback runnables touch views even when a metadata task calls
	 * back from another thread.
	 */
	private final Handler handler = new Handler();

	private int displayRotation = -1;
	private TextView trackTitleView;
	private SeekBar seekBar;

	/**
	 * Both colors start with the same value until applyThemeColors replaces them. defaultColor
	 * tints active controls and inactiveColor tints the shuffle and repeat indicators in their off
	 * state.
	 */
	private int defaultColor = 0xdfffffff;
	private int inactiveColor = 0xdfffffff;
	private int swatchColor;

	private boolean bindRequested = false;
	/**
	 * Volatile, so a value written by another thread is seen at once on the UI thread. isNewHtml
	 * skips the remote lookup for a live stream whose URI equals it, and the instance bundle keeps
	 * it under "LastBad7Html".
	 */
	volatile String lastBadHtml;
	private View trackInfoView;
	/**
	 * The trackInfo fields carry the dialog contents from showTrackInfo to onPrepareDialog and
	 * across recreation through the bundle. trackInfoItem is non-null only while a fetch for the
	 * progress dialog (id 3) is pending.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	AudioItem trackInfoItem;
	MetadataTask metadataTask;

	private ImageButton playButton;

	private ImageButton pauseButton;

	private Toast toast = null;

	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// The service must return a LocalBinder. Its reference may hand back null, so the code
			// below checks audioService before using it.
			LocalBinder binder = (LocalBinder) service;
			audioService = (AudioService) binder.serviceReference.get();
			serviceBound = true;

			// Initialize progress bar and play-pause buttons on the audio
			updatePlayerUi();

			// Start blinking the play time
			if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
				if (blinkTimer != null) {
					blinkTimer.start();
				}
			}

			// Get playlist from AudioService
			if (playlist != null && audioService != null) {
				Playlist audioServicePlaylist = audioService.getPlaylist();

				// Save the playlist to this activity and the AudioService
				if (audioServicePlaylist == null || audioServicePlaylist.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setResumePosition(false);
				} else {
					// When both describe the same playlist, this activity adopts the service's
					// instance so the current index and player state shown here match the service.
					// A different playlist in the service is left alone, and
					// isPlayingCurrentPlaylist then stays false.
					if (playlist.isSamePlaylist(audioServicePlaylist)) {
						playlist = audioServicePlaylist;
						audioService.startPosition = 0;
						audioService.setResumePosition(false);

						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(audioServicePlaylist);
						}
					}
				}

				// An explicit autoplay track wins over play-first. Both flags are cleared here so
				// a later reconnect after onStop and onStart does not start playback again.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					playFirstPending = false;
				} else {
					if (playFirstPending) {
						playTrack(0);
						playFirstPending = false;
					}
				}
			}
			// The icons are refreshed after binding because getShuffleMode and getRepeatMode can
			// fall back to the service's modes.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			serviceBound = false;
		}
	};
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			LocalBinder binder = (LocalBinder) service;
			audioCacheService = (AudioCacheService) binder.serviceReference.get();
			cacheBound = true;

			// On every connect the service switches to the shared "audio_cache.dat" file before
			// merging the activity-named cache file. A cache pass then starts, since
			// startCacheSync needs audioCacheService to be set.
			audioCacheService.switchFile("audio_cache.dat");
			audioCacheService.mergeAndDelete("Audio612894_cache.dat");
			startCacheSync();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			cacheBound = false;
			pendingLoader = null;
		}
	};

	// Handler for the blinking of the current time (when audio is paused)
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			// On each tick the label takes the current timeVisible value and then the flag flips.
			// The paused time therefore alternates between shown and hidden, at an interval set by
			// BlinkTimer.
			if (currentTimeView != null) {
				currentTimeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
				timeVisible = !timeVisible;
			}
		}
	});

	private Runnable progressUpdater = new Runnable() {

		@Override
		public void run() {
			// This runnable reschedules itself every second through seekBar.postDelayed for as
			// long as the service reports playing. It stops on its own once playback stops.
			if (audioService != null) {
				if (seekBar != null) {

					int currentTime = audioService.getCurrentPosition();
					if (currentTime != -1) {
						seekBar.setProgress(currentTime);
						setCurrentTime(TimeFormat.format(currentTime));
					} else {
						seekBar.setProgress(currentTime);
						setCurrentTime("0:00");
					}

					// Check if we are still playing
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio612894_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	/**
	 * The mode is applied to the local playlist and to the service's playlist, then saved and
	 * shown. The service's copy is shuffled separately only when it does not already share its
	 * order with the local one, so a single shuffle serves both when they share it.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		// Set the shuffle mode on the playlist in this activity
		if (playlist != null) {
			playlist.shuffleMode = mode;

			// Shuffle the current list
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
		}

		// Set the shuffle mode on the playlist in the AudioService
		Playlist audioPlaylist = (audioService != null ? audioService.getPlaylist() : null);
		if (audioPlaylist != null) {
			audioPlaylist.shuffleMode = mode;

			if (mode == Playlist.ShuffleMode.SHUFFLE && (playlist == null || !audioPlaylist.sharesOrderWith(playlist))) {
				audioPlaylist.shuffle();
			}
		}

		// Update the onscreen indicator
		updateShuffleIcon(mode);

		// Save state
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				// The enum name is stored and read back with valueOf in loadShuffleMode. Renaming
				// a constant would make valueOf throw IllegalArgumentException for a value saved
				// earlier.
				editor.putString(PREF_PLAYLIST_MODE, mode.name());
				// commit writes synchronously on the calling thread, so the new mode is on disk
				// before the toast appears.
				editor.commit();
			}
		}

		// Show toast
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Update the shuffle indicator
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode mode) {
		ImageButton indicatorShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
		// The indicator is looked up on every call, and a layout without it makes this a no-op.
		if (indicatorShuffle == null) {
			return;
		}

		// inactiveColor holds the theme's inactive variant (see applyThemeColors), so the sequential
		// state is drawn dimmed and shuffle in the full default color.
		switch (mode) {
		case SHUFFLE:
			// Only the tint changes for SHUFFLE. The drawable stays as the layout or an earlier
			// SEQUENTIAL call left it.
			indicatorShuffle.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
			break;

		case SEQUENTIAL:
		default:
			indicatorShuffle.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
			indicatorShuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
			break;
		}

	}

	/**
	 * Gets the shuffle mode of the audio playlist
	 * 
	 * @return the shuffle mode
	 */
	private Playlist.ShuffleMode getShuffleMode() {
		// The stored preference wins over the playlist and the service. loadShuffleMode supplies
		// SEQUENTIAL as its default, so the fallbacks below apply only when no preferences object
		// is returned.
		// Get mode from preferences
		Playlist.ShuffleMode mode = loadShuffleMode();

		// Otherwise get mode from playlist or audioservice
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.shuffleMode;
			} else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else {
				mode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}

		return mode;
	}

	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		// Set the repeat mode on the playlist in the AudioService
		if (audioService != null) {
			// mode must be non-null: mode.name() is stored below and would throw on null.
			audioService.setRepeatMode(mode);
		}

		// Set the repeat mode on the playlist in this activity
		if (playlist != null) {
			playlist.repeatMode = mode;
		}

		// Update the onscreen indicator
		updateRepeatIcon(mode);

		// Save state
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_REPEAT_MODE, mode.name());
				editor.commit();
			}
		}

		// Show toast
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Update the repeat indicator
	 */
	private void updateRepeatIcon(Playlist.RepeatMode mode) {
		ImageView indicatorRepeat = (ImageView) findViewById(R.id.indicator_repeat);
		// A layout without the repeat indicator makes this a no-op.
		if (indicatorRepeat == null) {
			return;
		}

		// OFF is drawn in the dimmed inactiveColor. ONE_TRACK and ALL_TRACKS use defaultColor and
		// differ only by drawable.
		switch (mode) {
		case ALL_TRACKS:
			indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
			indicatorRepeat.setColorFilter(ThemeUtils.resolveColor(this, R.attr.colorPrimary));
			indicatorRepeat.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
			break;

		case ONE_TRACK:
			indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
			indicatorRepeat.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
			break;

		case OFF:
		default:
			indicatorRepeat.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
			indicatorRepeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
			break;
		}
	}

	/**
	 * Gets the repeat mode of the audio playlist
	 * 
	 * @return the repeat mode
	 */
	private Playlist.RepeatMode getRepeatMode() {
		// The stored preference wins. The fallbacks apply only when getPrefs returns null, because
		// loadRepeatMode defaults to OFF.
		// Get mode from preferences
		Playlist.RepeatMode mode = loadRepeatMode();

		// Otherwise get mode from playlist or audioservice
		if (mode == null) {
			if (playlist != null) {
				mode = playlist.repeatMode;
			} else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else {
				mode = Playlist.RepeatMode.OFF;
			}
		}

		return mode;
	}

	/**
	 * Set the total time text
	 */
	private void setTotalTime(String time) {
		// The view is looked up once and then cached. setCurrentTime and resetProgress follow the
		// same pattern for their views.
		if (totalTimeView == null) {
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null) {
			totalTimeView.setText(time);
		}
	}

	/**
	 * Set the current time text
	 */
	private void setCurrentTime(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	/**
	 * Resets the progress bar and the current time
	 */
	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	/**
	 * Starts playing a track
	 * 
	 * @param trackIndex
	 *            The index of the track to play
	 */
	private void playTrack(int trackIndex) {
		// Moves the local index, hands the whole playlist to the service starting at position 0,
		// and starts the service's play action with TRACK_INDEX. Without a bound service, or if
		// the adapter has no item at that index, only the local index moves and nothing plays.
		if (playlist != null) {
			// Set the track index on the playlist, and save it in the AudioService
			playlist.setCurrentIndex(trackIndex);
		}

		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		// The item comes from the adapter, so trackIndex must be valid in the list the adapter
		// currently holds. recyclerView must already be set by onCreate.
		AudioItem item = adapter != null ? adapter.getItem(trackIndex) : null;

		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setResumePosition(false);

			// Start the AudioService service
			Intent serviceIntent = new Intent(audioService.getPlayAction(), null, Audio612894.this, audioService.getClass());
			serviceIntent.putExtra(extraPrefix + ".extra.TRACK_INDEX", trackIndex);
			startService(serviceIntent);
			// Dropping the cached title view makes the next setTrackTitle look the view up again.
			trackTitleView = null;

			// Bind this Activity to the startService, or update the UI directly
			if (!serviceBound) {
				bindRequested = true;
				bindService(serviceIntent, playerConnection, BIND_AUTO_CREATE);
			} else {
				updatePlayerUi();
			}
		}
	}

	private Playlist.RepeatMode loadRepeatMode() {
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			// A missing key gives OFF, so this returns null only when getPrefs yields no
			// preferences object.
			String value = prefs.getString(PREF_REPEAT_MODE, Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(value);
		}
		return repeatMode;
	}

	private Playlist.ShuffleMode loadShuffleMode() {
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String value = prefs.getString(PREF_PLAYLIST_MODE, Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(value);
		}
		return shuffleMode;
	}

	private void restoreListPosition() {
		// Restore the list's scroll position
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}
	}

	private void saveListPosition() {
		if (layoutManager == null) {
			return;
		}

		// Save the list's scroll position
		int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
		if (listIndex == -1) {
			listIndex = 0;
		}
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putInt("listIndex", listIndex);

				// Save the playlist state
				if (playlist != null) {
					// The player state name and current index are saved in the same commit as the
					// scroll position.
					editor.putString("playerState", playlist.playerState.name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}

				editor.commit();
			}
		}
	}

	private boolean isPlayingCurrentPlaylist() {
		// isSamePlaylist decides the match, so a different Playlist instance describing the same
		// playlist still counts as current.
		return (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	private void showPermissionDialog(String message, DialogInterface.OnClickListener onClickListener, DialogInterface.OnCancelListener onCancelListener) {
		// Both buttons share one listener, which tells them apart by the which argument.
		// Dismissing the dialog another way reaches the cancel listener.
		new android.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, onClickListener).setNegativeButton(android.R.string.cancel, onClickListener).setOnCancelListener(onCancelListener).create().show();
	}

	private boolean canWriteSettings() {
		// Settings permission doesn't automatically get bundled with normal permissions,
		// So we need to check if this app is explicitly allowed to change settings
		boolean hasSettingsPermission = true;
		// Before API 23 no separate write-settings grant exists, so this returns true.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			hasSettingsPermission = Settings.System.canWrite(this);
		}
		return hasSettingsPermission;
	}

	private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
		// onRequestPermissionsResult and onActivityResult pass pendingTrackIndex on as the trackIndex argument.
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		String message = getString(R.string.write_settings_permission_request);

		// The positive button opens the system write-settings screen with request code 50, which
		// onActivityResult handles. Negative or cancel drops the pending request, so a later
		// result cannot act on it.
		showPermissionDialog(message, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					// Show settings grant activity. Result will be in onActivityResult
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					// The package URI opens the settings screen for this app only.
					intent.setData(Uri.parse("package:com.ixbelix.hitss.populer"));
					startActivityForResult(intent, 50);
					break;

				default:
					pendingRequestCode = -1;
					pendingTrackIndex = -1;
					break;

				}
			}

		}, new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		});
	}

	/**
	 * Request codes 1, 2 and 3 map to ringtone, notification and alarm in both this switch and
	 * onRequestPermissionsResult. For example, code 2 for track 4 with storage permission already
	 * granted calls setAsRingtone(4, TYPE_NOTIFICATION) and clears the pending fields.
	 */
	private void checkPermissionAndSetRingtone(int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;

		if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// An explanation is required
				String message = getString(R.string.file_save_permission_request);
				showPermissionDialog(message, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							// pendingRequestCode still holds this call's requestCode here unless
							// another request replaced it while the dialog was open. The
							// permission result comes back with that code.
							ActivityCompat.requestPermissions(Audio612894.this, new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
									pendingRequestCode);
							break;

						default:
							pendingRequestCode = -1;
							pendingTrackIndex = -1;
							break;
						}
					}

				}, new DialogInterface.OnCancelListener() {

					@Override
					public void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				});
			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this, new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, requestCode);
			}
		} else {
			// Permission has already been granted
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
			}

			// Clear pending request
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Checks run in order: external storage mounted, playlist present, index valid, not a live
	 * stream, and for ringtones a phone radio present. The first failure becomes a long toast. On
	 * success SetRingtoneService receives the item, the playlist folder and the type, and reports
	 * back through a local broadcast.
	 */
	private void setAsRingtone(final int trackIndex, final int ringtoneType) {
		String errorMessage = null;

		if (!isExternalStorageMounted()) {
			// getTypeName throws IllegalArgumentException for any type other than the three
			// RingtoneManager constants, so callers must pass one of those.
			errorMessage = getString(R.string.unable_to_set_no_external_storage, getTypeName(ringtoneType));
		} else if (playlist == null) {
			errorMessage = getString(R.string.error_no_playlist);
		} else {

			// Setup the intent to set the ringtone
			AudioItem item = playlist.isValidIndex(trackIndex) ? playlist.getItem(trackIndex) : null;
			if (item == null) {
				errorMessage = getString(R.string.error_could_not_get_selected_item);
			} else if (item.type.isLiveStream()) {
				errorMessage = getString(R.string.unable_to_set_live_stream, getTypeName(ringtoneType));
			} else if (!hasPhoneHardware() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
				errorMessage = getString(R.string.unable_to_set_ringtone_on_wifi);
			}

			if (errorMessage == null) {
				Intent serviceIntent = new Intent(Audio612894.this, SetRingtoneService.class);
				serviceIntent.putExtra("com.ixbelix.hitss.populer.SetRingtoneService.AUDIO_ITEM", item);
				serviceIntent.putExtra("com.ixbelix.hitss.populer.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
				serviceIntent.putExtra("com.ixbelix.hitss.populer.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
				startService(serviceIntent);
			}
		}

		if (errorMessage != null) {
			Toast.makeText(Audio612894.this, errorMessage, Toast.LENGTH_LONG).show();
		}
	}

	private static boolean isExternalStorageMounted() {
		String storageState = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(storageState);
	}

	private boolean hasPhoneHardware() {
		TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// When no TelephonyManager is returned, the device is treated as having a phone.
		return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private String getTypeName(int ringtoneType) {
		int audioStringResId = -1;
		switch (ringtoneType) {
		case RingtoneManager.TYPE_RINGTONE:
			audioStringResId = R.string.ringtone;
			break;

		case RingtoneManager.TYPE_NOTIFICATION:
			audioStringResId = R.string.notification_sound;
			break;

		case RingtoneManager.TYPE_ALARM:
			audioStringResId = R.string.alarm_sound;
			break;

		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
		return getString(audioStringResId);
	}

	private void showRefreshAction() {
		// When the options menu is not built yet, the request is remembered in
		// startProgressWhenReady and replayed by onCreateOptionsMenu.
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(R.layout.refresh_progress);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	private void hideRefreshAction() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Update the progress bar and play buttons
	 */
	private void updatePlayerUi() {

		// Update the play-pause-stop buttons
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		// With the service playing this activity's playlist, the seek bar is enabled and filled
		// from the service, and progress updates start while playing. Otherwise every control is
		// reset to the no-track state. Dragging the bar seeks only when this playlist is the one
		// playing, and the time label follows the drag either way.
		if (seekBar != null) {
			if (audioService != null && isPlayingCurrentPlaylist()) {
				seekBar.setEnabled(true);

				if (audioService.isPrepared()) {

					// Initialize the seekBar
					seekBar.setMax(audioService.getDuration());

					// The title is taken from the service only when none has been shown or it
					// still reads "no track". This keeps an error or now-playing text set by the
					// receiver from being overwritten on each refresh.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						setTrackTitle(audioService.getNowPlayingText());
					}

					int currentTime = audioService.getCurrentPosition();
					String currentTimeString;
					if (currentTime != -1) {
						seekBar.setProgress(currentTime);
						currentTimeString = TimeFormat.format(currentTime);
					} else {
						seekBar.setProgress(0);
						currentTimeString = "0:00";
					}
					setCurrentTime(currentTimeString);

					// Set the total time
					int totalTime = audioService.getDuration();
					// The service reports -1 when the duration is unknown, and that case is shown
					// as "0:00".
					String totalTimeString = (totalTime != -1 ? TimeFormat.format(totalTime) : "0:00");
					setTotalTime(totalTimeString);

					// Check if we are still playing and update progress UI
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				} else {
					seekBar.setProgress(0);
				}

				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {}

					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser) {
							if (audioService != null) {
								if (isPlayingCurrentPlaylist()) {
									audioService.seekTo(progress);
								}
								setCurrentTime(TimeFormat.format(progress));
							}
						}
					}
				});

				updatePlayPauseButtons(audioService.isPlaying());

			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayPauseButtons(false);
				setCurrentTime("0:00");
				setTotalTime("0:00");
				setTrackTitle(getString(R.string.no_track));
				resetTimeBlink();
				// The adapter is redrawn so the rows reflect that nothing from this playlist is
				// playing.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	private void updatePlayPauseButtons(boolean isPlaying) {
		// The pause button shows only when playback is running on this activity's playlist.
		// Playback of another playlist leaves the play button visible here.
		boolean isPlayingCurrentPlaylist = isPlaying && isPlayingCurrentPlaylist();

		// Update play icon
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setVisibility(isPlayingCurrentPlaylist ? View.GONE : View.VISIBLE);
		}

		// Update pause icon
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(isPlayingCurrentPlaylist ? View.VISIBLE : View.GONE);
		}
	}

	/**
	 * This may be called from a metadata task's callback thread, so all work is posted to the
	 * main-thread handler. The task and pending item are cleared at once so a saved bundle no
	 * longer restores a fetch. The posted code removes the progress dialog, fills the dialog
	 * fields and shows dialog 2, which onPrepareDialog then populates.
	 */
	void showTrackInfo(final AudioItem audioItem, final ResolvedItem resolvedItem) {
		metadataTask = null;
		trackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {

				@Override
				public void run() {
					removeDialog(3);

					String shoutcastString;
					// The result is compared by reference with ResolvedItem.empty(), which stands
					// for "no metadata". Anything else is treated as a stream with statistics.
					if (resolvedItem != null && resolvedItem != ResolvedItem.empty()) {
						// Set the title
						String lineSeparator = System.getProperty("line.separator");
						// For example, item title "A" with server title "B" gives "A", a blank
						// line, then "B". An empty server title leaves just "A".
						trackInfoTitle = (resolvedItem.getServerTitle().length() > 0 ? audioItem.title + lineSeparator + lineSeparator + resolvedItem.getServerTitle() : audioItem.title);

						// Set the metadata text
						StringBuilder builder = new StringBuilder();
						// Any non-zero status counts as online.
						builder.append(getString(resolvedItem.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline))
								.append(lineSeparator)
								.append(getString(R.string.metadata_current_listeners, resolvedItem.currentListeners, resolvedItem.uniqueListeners))
								.append(lineSeparator)
								.append(getString(R.string.metadata_peak_listeners, resolvedItem.peakListeners))
								.append(lineSeparator)
								.append(getString(R.string.metadata_max_listeners, resolvedItem.maxListeners))
								.append(lineSeparator)
								.append(getString(R.string.metadata_bitrate, resolvedItem.bitrate));
						shoutcastString = builder.toString();
					} else {
						// Set the title
						trackInfoTitle = audioItem.title;

						// No metadata
						shoutcastString = "";
					}

					trackInfoShoutcast = shoutcastString;
					// This path never has artist, album or year, so those sections of the dialog
					// stay hidden.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = audioItem.description;

					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(2);

				}
			});
		}
	}

	/**
	 * Ends a track info fetch: the task and the pending track are dropped.
	 */
	void clearTrackInfoViews() {
		metadataTask = null;
		trackInfoItem = null;
	}

	/**
	 * Drops a track info dialog already built, so onPrepareDialog fills a new one.
	 */
	void refreshTrackInfoViews() {
		// Only a dialog whose view was inflated is removed. The next showDialog(2) then builds it
		// again through onCreateDialog.
		if (trackInfoView != null) {
			removeDialog(2);
		}
	}

	/**
	 * New track info content starts at the top.
	 */
	void resetTrackInfoState() {
		trackInfoScrollY = 0;
	}

	/**
	 * Starts a cache update pass, unless one is running; needs the cache service and a playlist.
	 */
	private void startCacheSync() {
		// Runs only when the cache service is bound and a playlist exists. The task reads the
		// activity's fields from a background thread through the activity reference set here.
		if (audioCacheService != null && playlist != null && (cacheTask == null || cacheTask.getStatus() == AsyncTask.Status.FINISHED)) {
			cacheTask = new CacheUpdateTask();
			cacheTask.activity = this;
			cacheTask.execute();
		}
	}

	/**
	 * Resets the time blinking and makes the time visible
	 */
	private void resetTimeBlink() {
		// Both the timer and the label must exist, so a blink started before the label was looked
		// up is not stopped here.
		if (blinkTimer != null && currentTimeView != null) {
			blinkTimer.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	private void setTrackTitle(String title) {
		// statusText is stored even without a title view. The bundle keeps it, and other methods
		// compare it with the "no track" string.
		statusText = title;

		// Set the scrolling title text
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	private void expandPlaylist() {
		// The manager receives an empty playlist that carries only the key, id and the current
		// modes, plus the resource arrays to fill it from. SAVE_AFTER_EXPANDING writes the result
		// to the JSON file, and the outcome arrives as a PLAYLIST_EXPANDED broadcast.
		Intent intent = new Intent("com.ixbelix.hitss.populer.Audio612894.PlaylistManager.action.EXPAND", null, getApplicationContext(),
				Audio612894_PlaylistManager.class);

		Playlist.Builder builder = new Playlist.Builder(this);
		// The key and id are the same ones used by the direct build in onCreate.
		builder.key = "Audio612894/playlist_1056263_779295_612894";
		builder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.id = getClass().getName();
		Playlist newPlaylist = builder.build();
		// The playlist is handed over through a static field before startService, so it is in
		// place when the service handles the intent.
		Audio612894_PlaylistManager.setCurrentPlaylist(newPlaylist);

		intent.putExtra("com.ixbelix.hitss.populer.PlaylistManager.extra.FILES_RES_ID", R.array.Audio612894_track_files);
		intent.putExtra("com.ixbelix.hitss.populer.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio612894_track_titles);
		intent.putExtra("com.ixbelix.hitss.populer.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio612894_track_descriptions);
		intent.putExtra("com.ixbelix.hitss.populer.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio612894_track_types);
		intent.putExtra("com.ixbelix.hitss.populer.PlaylistManager.extra.FILENAME", "Audio612894_playlist.json");
		intent.putExtra("com.ixbelix.hitss.populer.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(intent);

		showRefreshAction();
	}

	private void savePlaylist() {
		// Start the playlist manager to save the playlist
		Intent serviceIntent = new Intent("com.ixbelix.hitss.populer.Audio612894.PlaylistManager.action.SAVE", null, Audio612894.this,
				Audio612894_PlaylistManager.class);
		serviceIntent.putExtra("com.ixbelix.hitss.populer.PlaylistManager.extra.FILENAME", "Audio612894_playlist.json");

		// Store the playlist in a static variable so that it can be saved easily
		Audio612894_PlaylistManager.setCurrentPlaylist(playlist);

		startService(serviceIntent);
	}

	/**
	 * Hands a newly loaded playlist to the AudioService, keeping the current track if possible
	 */
	private void syncPlaylistWithService(Playlist loadedPlaylist) {
		if (audioService != null && loadedPlaylist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();

			if (servicePlaylist != null) {

				// When the service already holds an equal playlist, the loaded one keeps its own
				// index. A service playlist for a different playlist causes an early return, so
				// the service keeps what it plays.
				if (!servicePlaylist.isEqualTo(playlist)) {
					if (!servicePlaylist.isSamePlaylist(loadedPlaylist)) {
						return;
					}

					// Set the index
					int servicePlaylistIndex = servicePlaylist.getCurrentIndex();
					// The service's index is trusted only if the item at that index is the one the
					// service is playing. For example, if index 3 no longer holds the current
					// item, the item is searched in the loaded list, first as an item and then by
					// URI.
					if (servicePlaylistIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(servicePlaylistIndex), audioService.getCurrentItem())) {
						// Look for the item if the slot was not set or if it didn't match
						AudioItem audioItem = audioService.getCurrentItem();
						if (audioItem != null) {
							servicePlaylistIndex = loadedPlaylist.indexOf(audioItem);
							if (servicePlaylistIndex == -1) {
								servicePlaylistIndex = loadedPlaylist.indexOfUri(audioItem.uri);
							}
						} else {
							servicePlaylistIndex = -1;
						}
					}
					if (loadedPlaylist.isValidIndex(servicePlaylistIndex)) {
						loadedPlaylist.setCurrentIndex(servicePlaylistIndex);
					}
				}

				// Copy the playback state in any case
				loadedPlaylist.playerState = audioService.getPlayerState();
			}

			// Set the audioService playlist
			audioService.setPlaylist(loadedPlaylist);
			// startPosition 0 means playback starts from the beginning of the track.
			audioService.startPosition = 0;
		}
	}

	private void refreshPlaylistView() {
		if (recyclerView == null) {
			return;
		}

		// The adapter is created once and afterwards only given the new playlist, so the
		// RecyclerView keeps its adapter between loads.
		if (recyclerView.getAdapter() == null) {
			recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio612894));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
			}
		}

		restoreListPosition();
		startCacheSync();

		if (playlist != null && audioService != null) {

			if (autoPlayTrack >= 0) {
				Playlist audioServicePlaylist = audioService.getPlaylist();
				boolean playingRequestedPlaylist = playlist.isSamePlaylist(audioServicePlaylist);

				// Autoplay starts only when the service is stopped, or paused on a different
				// playlist. A running playback of this playlist is not restarted. The pending
				// request is cleared either way.
				if (audioService.isStopped() || (audioService.isPaused() && !playingRequestedPlaylist)) {
					playTrack(autoPlayTrack);
				}

				autoPlayTrack = -1;
				playFirstPending = false;
			} else {
				if (playFirstPending) {
					Playlist audioServicePlaylist = audioService.getPlaylist();
					boolean playingRequestedPlaylist = playlist.isSamePlaylist(audioServicePlaylist);

					if (audioService.isStopped() || (audioService.isPaused() && !playingRequestedPlaylist)) {
						playTrack(0);
					}

					playFirstPending = false;
				}
			}
		}
	}

	/**
	 * Returns the preferences used to store the playlist modes
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);

		// The broadcast manager must be set here because onStart registers all receivers through
		// it.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio612894_activity_title);

		// Inflate the music controls
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// The inflated root keeps the id from its own layout file.
			// onToolbarSwatchReady looks the panel up again as R.id.music_controls and casts it to
			// LinearLayout.
			stub.setInflatedId(View.NO_ID);
			View musicControls = stub.inflate();

			// Hide the stub if nothing was inflated
			if (musicControls == null) {
				stub.setVisibility(View.GONE);
			}
		}

		// Get the Play button and add click listener
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		// Get the Pause button and add click listener
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		// Get the Prev button and add click listener
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}

		// Get the Next button and add click listener
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		// Get the shuffle indicator and add click listener
		ImageButton indicatorShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (indicatorShuffle != null) {
			indicatorShuffle.setOnClickListener(this);
		}

		// Get the repeat indicator and add click listener
		ImageButton indicatorRepeat = (ImageButton) findViewById(R.id.indicator_repeat);
		if (indicatorRepeat != null) {
			indicatorRepeat.setOnClickListener(this);
		}

		// Set up the track list
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true); // prevents RecyclerView from requesting layout when adapter changes
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if (appNameResId == -1) {
			appNameResId = AppInfo.getNameResId(Audio612894.this);
		}

		// Get the save state
		boolean restoringTrackInfo = false;
		if (bundle != null) {
			restoringTrackInfo = bundle.getBoolean("ShowingTrackInfo");
			showingTrackInfo = restoringTrackInfo;
			// The key "LastBad7Html" must stay the same as the one written in onSaveInstanceState.
			lastBadHtml = bundle.getString("LastBad7Html");
			trackInfoItem = (AudioItem) bundle.getParcelable("GettingTrackInfo");
			// A metadata fetch pending at save time also counts as restoring track info, so the
			// playlist is not refreshed under the dialog.
			restoringTrackInfo |= (trackInfoItem != null);
			trackInfoTitle = bundle.getString("TrackInfoTitle");
			trackInfoAlbum = bundle.getString("TrackInfoAlbum");
			trackInfoArtist = bundle.getString("TrackInfoArtist");
			trackInfoYear = bundle.getString("TrackInfoYear");
			trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
			trackInfoDescription = bundle.getString("TrackInfoDescription");

			trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
			statusText = bundle.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = bundle.getBoolean("NeedRefreshAction");
			playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
		} else {
			restoringTrackInfo = false;
		}

		// Get the autoplay track and autoplay flag from the intent
		Intent intent = getIntent();
		if (intent != null) {
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
		}

		playFirstPending = false;

		// When the manager is already loading or expanding, for example after a rotation, no new
		// request is sent. The result still arrives through the receiver registered in onStart.
		if (!Audio612894_PlaylistManager.isLoadingOrExpanding(this)) {

			playlistExpandable = Playlist.isExpandable(Audio612894.this, R.array.Audio612894_track_types, R.array.Audio612894_track_files);

			if (playlistExpandable) {
				needRefreshAction = true;

				// Load the playlist from the JSON file
				boolean ignoreCache = (showingTrackInfo || restoringTrackInfo); // don't refresh playlist while showing track info
				// For example, a restored track info dialog gives a max age of 0. Otherwise it is
				// DAY_IN_MILLIS, 86,400,000 ms.
				long timeout = ignoreCache ? 0 : DateUtils.DAY_IN_MILLIS;
				loadPlaylistService(timeout); // broadcasts result
			} else {
				// A non-expandable playlist is built at once from the resource arrays. The service
				// is usually not bound yet, so any autoplay is left for onServiceConnected.
				Playlist.Builder builder = new Playlist.Builder(this);
				builder.key = "Audio612894/playlist_1056263_779295_612894";
				builder = builder.addTracks(this, R.array.Audio612894_track_files, R.array.Audio612894_track_titles, R.array.Audio612894_track_descriptions,
						R.array.Audio612894_track_types);
				builder.expansionMode = Playlist.ExpansionMode.AUTOMATIC;
				builder.shuffleMode = getShuffleMode();
				builder.repeatMode = getRepeatMode();
				builder.id = getClass().getName();
				playlist = builder.build();
				refreshPlaylistView();
			}
		} else {
			if (bundle == null) {
				// If we are loading or expanding the playlist, but we didn't save the state...
				playlistExpandable = Playlist.isExpandable(Audio612894.this, R.array.Audio612894_track_types, R.array.Audio612894_track_files);
				// Without a saved bundle the flags are recomputed from the resource arrays, since
				// no saved value exists.
				needRefreshAction = playlistExpandable;
			}
			if (Audio612894_PlaylistManager.isExpanding(Audio612894.this)) {
				// Show busy indicator if we are expanding a playlist
				showRefreshAction();
			}
		}

		// Update volume when user presses the volume controls
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdHelper.showContentAd(Audio612894.this, (LinearLayout) findViewById(R.id.contentAdLayout));

		// Save the current rotation
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// Apply the color swatches
		applyThemeColors(-1);
	}

	/**
	 * Called after the delayed ad is loaded and ready to display
	 */
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		AdHelper.showContentAd(Audio612894.this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * Called after the app opens or returns to foreground
	 */
	@Override
	protected void onRestart() {
		super.onRestart();

		// Only expandable playlists react to a restart. EXPANDED status triggers a fresh expansion
		// and SAVED a load with a one-day max age; other statuses do nothing.
		if (playlistExpandable) {
			AdHelper.onActivityRestart();
			PlaylistStatus playlistStatus = Audio612894_PlaylistManager.getStatus(this);
			if (playlistStatus == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (playlistStatus == PlaylistStatus.SAVED) {
				long timeout = DateUtils.DAY_IN_MILLIS;
				loadPlaylistService(timeout); // broadcasts result
			}
		}
	}

	private void loadPlaylistService(long timeout) {
		// The manager answers with PLAYLIST_LOADED or PLAYLIST_NOT_LOADED. The receiver reacts to
		// the second by expanding the playlist.
		Intent intent = new Intent("com.ixbelix.hitss.populer.Audio612894.PlaylistManager.action.LOAD", null, Audio612894.this,
				Audio612894_PlaylistManager.class);
		intent.putExtra("com.ixbelix.hitss.populer.PlaylistManager.extra.FILENAME", "Audio612894_playlist.json");
		intent.putExtra("com.ixbelix.hitss.populer.PlaylistManager.extra.MAX_AGE_MILLISECS", timeout);
		startService(intent);
	}

	@Override
	public void onDestroy() {
		if (metadataTask != null) {
			// cancel(true) may interrupt the task's thread if the fetch is running.
			metadataTask.cancel(true);
			metadataTask = null;
		}
		trackInfoItem = null;
		audioService = null;

		super.onDestroy();
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Handle the activity's about-to-pause state
	 */
	@Override
	public void onPause() {
		super.onPause();
		saveListPosition();
		retainingInstance = false;
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	protected void onRestoreInstanceState(Bundle bundle) {
		super.onRestoreInstanceState(bundle);
	}

	@Override
	protected void onUserLeaveHint() {}

	/**
	 * Handle the activity's onStart state
	 */
	@Override
	public void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerType(Audio612894.this);

		// Bind to the persistent AudioService, to control playback
		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent intent = new Intent("com.ixbelix.hitss.populer.audio.action.START", null, Audio612894.this, AudioService.class);
			intent.putExtra("com.ixbelix.hitss.populer.extra.PLAYER_TYPE", 0);
			bindService(intent, playerConnection, BIND_AUTO_CREATE);
		}

		// Bind to the AudioCacheService, to keep the download states of the tracks
		if (!cacheBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
		}

		// Each receiver is registered only while its field is null. onStop unregisters it and sets
		// the field to null, so every start registers exactly one of each. LocalBroadcastManager
		// delivers only broadcasts sent inside this process.
		if (audioServiceReceiver == null) {
			// Bind to local service broadcasts
			IntentFilter filter = new IntentFilter("com.ixbelix.hitss.populer.broadcast.STATE_CHANGED");
			filter.addAction("com.ixbelix.hitss.populer.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.ixbelix.hitss.populer.broadcast.POSITION_CHANGED");
			filter.addAction("com.ixbelix.hitss.populer.broadcast.TRACK_CHANGED");
			filter.addAction("com.ixbelix.hitss.populer.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (audioCacheServiceReceiver == null) {
			IntentFilter cacheFilter = new IntentFilter("com.ixbelix.hitss.populer.AudioCache.broadcast.STATUS_CHANGE");
			cacheFilter.addAction("com.ixbelix.hitss.populer.AudioCache.broadcast.DOWNLOADED");
			cacheFilter.addAction("com.ixbelix.hitss.populer.AudioCache.broadcast.DELETED");
			cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			broadcastManager.registerReceiver(audioCacheServiceReceiver, cacheFilter);
		}

		if (setRingtoneReceiver == null) {
			IntentFilter setRingtoneFilter = new IntentFilter("com.ixbelix.hitss.populer.SetRingtoneService.RINGTONE_SET");
			setRingtoneFilter.addAction("com.ixbelix.hitss.populer.SetRingtoneService.ERROR");
			setRingtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				broadcastManager.registerReceiver(setRingtoneReceiver, setRingtoneFilter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter playlistManagerFilter = new IntentFilter("com.ixbelix.hitss.populer.Audio612894.PlaylistManager.broadcast.PLAYLIST_LOADED");
			playlistManagerFilter.addAction("com.ixbelix.hitss.populer.Audio612894.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			playlistManagerFilter.addAction("com.ixbelix.hitss.populer.Audio612894.PlaylistManager.broadcast.PLAYLIST_SAVED");
			playlistManagerFilter.addAction("com.ixbelix.hitss.populer.Audio612894.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			playlistManagerFilter.addAction("com.ixbelix.hitss.populer.Audio612894.PlaylistManager.broadcast.ERROR");
			playlistManagerFilter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				broadcastManager.registerReceiver(playlistManagerReceiver, playlistManagerFilter);
			}
		}

		// Initialize the UI to the current state
		updatePlayerUi();
	}

	/**
	 * Handle the activity's onStop state (aka when not visible to the user)
	 */
	@Override
	public void onStop() {
		super.onStop();

		// Save the playlist
		if (playlistExpandable) {
			// The save is skipped while the manager is already saving or expanding.
			if (!Audio612894_PlaylistManager.isSavingOrExpanding(this)) {
				savePlaylist();
			}
		}

		// Cancel any running cache update
		if (cacheTask != null) {
			cacheTask.cancel(true);
			cacheTask = null;
		}

		// Unbind from the AudioService
		if (serviceBound || bindRequested) {
			unbindService(playerConnection);
			serviceBound = false;
			bindRequested = false;
		}

		// Unbind from the AudioCacheService
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}

		// Detach from the local service broadcasts
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		// Detach from the cache service broadcasts
		if (audioCacheServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}

		// Detach from the set ringtone broadcast
		if (setRingtoneReceiver != null) {
			broadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		// Detach from the playlist manager broadcast
		if (playlistManagerReceiver != null) {
			broadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		// Clear current view variables
		trackTitleView = null;
		seekBar = null;

		hideRefreshAction();
	}

	/**
	 * Save the Activity's settings
	 */
	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);

		// Save the tracking info fields
		if (trackInfoItem != null) {
			bundle.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		bundle.putString("LastBad7Html", lastBadHtml);
		bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo) {
			// The scroll offset is read from the live dialog only while it is showing, and is put
			// in the bundle only when the scroll view is found.
			if (trackInfoView != null) {
				// Save the scroll position
				View scrollViewObject = trackInfoView.findViewById(R.id.scrollview);
				if (scrollViewObject != null) {
					trackInfoScrollY = scrollViewObject.getScrollY();
					bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
				}
			}
		}
		bundle.putString("TrackInfoTitle", trackInfoTitle);
		bundle.putString("TrackInfoAlbum", trackInfoAlbum);
		bundle.putString("TrackInfoArtist", trackInfoArtist);
		bundle.putString("TrackInfoYear", trackInfoYear);
		bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
		bundle.putString("TrackInfoDescription", trackInfoDescription);

		// Save the action bar state
		bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		bundle.putBoolean("NeedRefreshAction", needRefreshAction);

		// Save the status text
		bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
		bundle.putString("StatusText", statusText);
	}

	/**
	 * Prepare the options menu before it is shown
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Select the shuffle item in the Shuffle Mode submenu
		MenuItem shuffleModeMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleModeMenuItem != null) {
			SubMenu shuffleModeSubmenu = shuffleModeMenuItem.getSubMenu();
			if (shuffleModeSubmenu != null) {
				// SEQUENTIAL checks the "off" entry and any other mode checks the "on" entry.
				int menuId = (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				MenuItem shuffleSubmenuItem = shuffleModeSubmenu.findItem(menuId);
				if (shuffleSubmenuItem != null) {
					shuffleSubmenuItem.setChecked(true);
				}
			}
		}

		// Select the repeat mode item in the Repeat Mode submenu
		MenuItem repeatModeMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatModeMenuItem != null) {
			SubMenu repeatModeSubmenu = repeatModeMenuItem.getSubMenu();
			if (repeatModeSubmenu != null) {
				int menuId = R.id.repeat_mode_off;
				switch (getRepeatMode()) {
				case ONE_TRACK:
					menuId = R.id.repeat_mode_single;
					break;

				case ALL_TRACKS:
					menuId = R.id.repeat_mode_all;
					break;

				case OFF:
				default:
					menuId = R.id.repeat_mode_off;
					break;
				}
				MenuItem submenuItem = repeatModeSubmenu.findItem(menuId);
				if (submenuItem != null) {
					submenuItem.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Create the options menu
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		// Always show the share action
		if (shareMenuEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				item.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// Hide the refresh item if the playlist cannot be expanded
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefreshAction();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		// The three-argument onCreateOptionsMenu belongs to the base activity.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	/**
	 * Handle the Options menu selection
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		boolean resultConsumed = false;

		int menuItemId = item.getItemId();
		switch (menuItemId) {
		case R.id.goto_current_track:
			// The current row scrolls to the top with offset 0. Without a current track a toast is
			// shown instead.
			if (playlist != null && playlist.getCurrentIndex() != -1) layoutManager.scrollToPositionWithOffset(playlist.getCurrentIndex(), 0); else Toast.makeText(Audio612894.this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			resultConsumed = true;
			break;

		case R.id.refresh:
			saveListPosition();
			expandPlaylist();
			resultConsumed = true;
			break;

		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			// The shuffle entries leave resultConsumed false, so super.onOptionsItemSelected also
			// runs for them. The repeat entries count as handled only when a playlist exists.
			resultConsumed = false;
			break;

		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			resultConsumed = false;
			break;

		case R.id.repeat_mode_off:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				resultConsumed = true;
			}
			break;

		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				resultConsumed = true;
			}
			break;

		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				resultConsumed = true;
			}
			break;

		case R.id.share:
			// Get the shareText
			String shareText = "";

			// The share text comes from the first source that works: the service's now-playing
			// text plus the item URI for web links, then the local current item through
			// buildTrackText, then the app name.
			if (audioService != null && audioService.isPrepared()) {
				// Get the user visible text
				String trackName = audioService.getNowPlayingText();
				if (trackName != null && trackName.length() > 0 && !trackName.equals(getString(R.string.no_track))) {
					shareText = getString(R.string.listening_to, trackName);
				}

				// Add the track URL, if it should be shared
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.isWebLink()) {
					if (shareText.length() > 0) {
						shareText = shareText + " ";
					}
					shareText = shareText + currentItem.uri;
				}
			} else if (playlist != null && playlist.getCurrentIndex() != -1) {
				shareText = buildTrackText(playlist.getCurrentItem());
			}

			// If no shareText, use the default
			if (shareText.length() == 0) {
				shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
			}

			// Share
			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
			startActivity(shareIntent);
			resultConsumed = true;
			break;

		case R.id.stop:
			if (audioService != null) {
				Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(intent);
			}
			resultConsumed = true;
			break;

		default:
			break;
		}

		return resultConsumed || super.onOptionsItemSelected(item);
	}

	/**
	 * Handle the onActivityResult callback event
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {
		switch (requestCode) {
		case 50:
			// Code 50 is the write-settings screen. Its resultCode is not used; the permission is
			// checked again directly, and a granted request continues with the stored code and
			// track.
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
					checkPermissionAndSetRingtone(pendingRequestCode, pendingTrackIndex);
				}
			} else {
				// Clear pending request
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
			break;
		}

		super.onActivityResult(requestCode, resultCode, intent);
	}

	/**
	 * Handle the result of the storage permission request
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Codes 1 to 3 match those passed by checkPermissionAndSetRingtone. The pending fields are
		// cleared afterwards in every case, including codes passed to super.
		switch (requestCode) {
		case 1:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;

		case 2:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;

		case 3:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;

		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}

		// Clear pending request
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	/**
	 * Handle the click on a music control
	 */
	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}

		int id = view.getId();
		if (id == R.id.play) {
			if (audioService != null) {
				// Play hands the whole local playlist to the service and plays its current index,
				// or 0 without a playlist.
				audioService.setPlaylist(playlist);
				audioService.startPosition = 0;
				Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				intent.putExtra("com.ixbelix.hitss.populer.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
				intent.putExtra("com.ixbelix.hitss.populer.extra.PLAYER_TYPE", 0);
				startService(intent);
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
		} else if (id == R.id.prev) {
			// Previous and next move the service when it plays this playlist. Otherwise only the
			// local index moves and the list redraws, and nothing starts playing.
			if (isPlayingCurrentPlaylist()) {
				startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
			} else if (playlist != null) {
				playlist.previous();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.next) {
			if (isPlayingCurrentPlaylist()) {
				startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
			} else if (playlist != null) {
				playlist.advance(Playlist.AdvanceReason.MANUAL);
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			// The shuffle indicator toggles between SEQUENTIAL and SHUFFLE.
			if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			// The repeat indicator cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF.
			switch (getRepeatMode()) {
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
		}
	}

	/**
	 * Called by the playlist adapter when a track is tapped
	 * 
	 * @param position
	 *            the position of the track to play
	 */
	@Override
	public final void onItemClick(int position) {
		// Negative positions, such as a row that is no longer bound, are ignored.
		if (position < 0) {
			return;
		}
		playTrack(position);
	}

	/**
	 * Create a context menu for long presses
	 */
	@Override
	public final void onCreateItemContextMenu(final ContextMenu menu, final int trackIndex) {
		// Each menu item uses the track index as its item id and the action as its group id.
		// Groups 1, 2 and 3 equal the ringtone request codes used later.
		if (playlist != null && playlist.isValidIndex(trackIndex)) {

			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6, trackIndex, 0, R.string.audio_context_menu_track_info);
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}

			if (ringtoneEnabled && hasPhoneHardware()) {
				menu.add(1, // menu group id
						trackIndex, // menu item id
						0, // order
						R.string.audio_context_menu_ringtone // title resid
				);
			}

			if (notificationEnabled) {
				menu.add(2, // menu group id
						trackIndex, // menu item id
						0, // order
						R.string.audio_context_menu_notification_sound // title resid
				);
			}

			if (alarmEnabled) {
				menu.add(3, // menu group id
						trackIndex, // menu item id
						0, // order
						R.string.audio_context_menu_alarm_sound // title resid
				);
			}

			if (shareEnabled) {
				menu.add(4, // menu group id
						trackIndex, // menu item id
						0, // order
						R.string.audio_context_menu_share // title resid
				);
			}

		}
	}

	/**
	 * Handle selection of context menus
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {

		// The item id is the track index set in onCreateItemContextMenu. The group id then selects the
		// action.
		int trackIndex = item.getItemId();
		if (trackIndex == -1) { // trackIndex will be -1 for other submenu items defined elsewhere (such as the AndromoActivity)
			return super.onContextItemSelected(item);
		}

		Intent intent = null;

		int groupId = item.getGroupId();

		switch (groupId) {
		// Group 6 stores the chosen item and shows the progress dialog; onPrepareDialog for dialog
		// 3 then starts the fetch.
		case 6: {
			if (playlist != null) {
				AudioItem trackInfoItem = playlist.getItem(trackIndex);
				if (trackInfoItem != null) {
					this.trackInfoItem = trackInfoItem;
					showDialog(3);
				}
			}
		}
			break;

		case 1:
			if (ringtoneEnabled) {
				// Without the write-settings grant, the system settings screen is requested first
				// and the request is resumed from onActivityResult.
				if (canWriteSettings()) {
					checkPermissionAndSetRingtone(1, trackIndex);
				} else {
					requestWriteSettingsPermission(1, trackIndex);
				}
			}
			break;

		case 2:
			if (notificationEnabled) {
				if (canWriteSettings()) {
					checkPermissionAndSetRingtone(2, trackIndex);
				} else {
					requestWriteSettingsPermission(2, trackIndex);
				}
			}
			break;

		case 3:
			if (alarmEnabled) {
				if (canWriteSettings()) {
					checkPermissionAndSetRingtone(3, trackIndex);
				} else {
					requestWriteSettingsPermission(3, trackIndex);
				}
			}
			break;

		case 4:
			if (shareEnabled) {
				intent = null;

				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(trackIndex);

					if (audioItem != null) {
						// Get the shareText
						String shareText = buildTrackText(audioItem);

						// If no shareText, use the default
						if (shareText.length() == 0) {
							shareText = getString(R.string.listening_to, AppInfo.getAppName(this, appNameResId));
						}

						// Share
						intent = new Intent(Intent.ACTION_SEND);
						intent.setType("text/plain");
						intent.putExtra(Intent.EXTRA_TEXT, shareText);
					} else {
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}

				if (intent != null) {
					startActivity(intent);
				}
			}
			break;

		case 11:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(trackIndex);
				if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
					// A fresh request code gives each PendingIntent its own identity. Intents that
					// differ only in extras would otherwise match an earlier PendingIntent.
					int requestCode = IdGenerator.nextId();
					Playlist activePlaylist = playlist;
					String featuredText = audioItem.title;

					// Intent to play this track once it has been cached
					intent = new Intent("com.ixbelix.hitss.populer.audio.action.PLAY", null, this, AudioService.class);
					intent.putExtra("com.ixbelix.hitss.populer.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.ixbelix.hitss.populer.extra.PLAYER_TYPE", 0);
					if (activePlaylist != null) {
						intent.putExtra("com.ixbelix.hitss.populer.extra.PLAYLIST_ID", activePlaylist.id);
					}
					intent.putExtra("com.ixbelix.hitss.populer.extra.PLAYLIST_MANAGER_PREFIX", Audio612894_PlaylistManager.getPrefix());
					if (featuredText != null && !featuredText.isEmpty()) {
						intent.putExtra("com.ixbelix.hitss.populer.extra.TITLE", featuredText);
					}
					Intent playlistLoadIntent = Audio612894_PlaylistManager.createLoadIntent(this, "Audio612894_playlist.json");
					intent.putExtra("com.ixbelix.hitss.populer.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.nextId(),
							playlistLoadIntent, 0));

					PendingIntent result = PendingIntent.getService(this, requestCode, intent, 0);

					if (result != null) {
						// A bound cache service receives the download directly. Otherwise the
						// service is started with a DOWNLOAD intent carrying the same URI and
						// autoplay PendingIntent.
						if (audioCacheService != null) {
							audioCacheService.startDownload(audioItem.uri, false, true, result);
						} else {
							Intent downloadIntent = new Intent("com.ixbelix.hitss.populer.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
									AudioCacheService.class);
							downloadIntent.putExtra("com.ixbelix.hitss.populer.extra.FROM_URI", audioItem.uri);
							downloadIntent.putExtra("com.ixbelix.hitss.populer.extra.AUTOPLAY", true);
							downloadIntent.putExtra("com.ixbelix.hitss.populer.extra.AUTOPLAY_INTENT", result);
							startService(downloadIntent);
						}
					} else {
						Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
					}
				}
			}
			break;

		case 12:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(trackIndex);
				if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
					// When unbound, the download is started with AUTOPLAY false; when bound, it is
					// requested directly.
					if (audioCacheService == null) {
						intent = new Intent("com.ixbelix.hitss.populer.AudioCache.action.DOWNLOAD", null, getApplicationContext(),
								AudioCacheService.class);
						intent.putExtra("com.ixbelix.hitss.populer.extra.FROM_URI", audioItem.uri);
						intent.putExtra("com.ixbelix.hitss.populer.extra.AUTOPLAY", false);
						startService(intent);
					} else {
						audioCacheService.downloadFile(audioItem.uri);
					}
				}
			}
			break;

		case 13:
			if (playlist != null && audioCacheService != null) {
				AudioItem audioItem = playlist.getItem(trackIndex);
				if (audioItem != null) {
					audioCacheService.cancelDownload(audioItem.uri);
				}
			}
			break;

		case 14:
		// Groups 14 and 15 both start playback of the chosen track.
		case 15:
			// Plays the current audio item
			playTrack(trackIndex);
			break;

		case 16:
			// Pause and stop act only on the track currently selected in the playlist the service
			// is playing.
			if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
				audioService.startPosition = 0;
				audioService.setResumePosition(false);

				// Pause the AudioService service
				intent = new Intent(audioService.getPauseAction(), null, Audio612894.this, audioService.getClass());
				startService(intent);
			}
			break;

		case 17:
			if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {
				audioService.startPosition = 0;
				audioService.setResumePosition(false);

				// Stop the AudioService service
				intent = new Intent(audioService.getStopAction(), null, Audio612894.this, audioService.getClass());
				startService(intent);
			}
			break;

		case 18:
			if (audioService != null && playlist != null) {
				boolean updateAdapter = false;
				// For the playing track the service also seeks to 0. Any other track only has its
				// cached progress reset, which needs the cache service.
				if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(trackIndex)) {

					// Stop if this track is playing
					audioService.startPosition = 0;
					audioService.setResumePosition(false);
					audioService.seekTo(0);

					if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
					}

					updateAdapter = true;
				} else if (audioCacheService != null) {
					audioCacheService.setProgress(playlist.getUri(trackIndex), 0);
					updateAdapter = true;
				}
				if (updateAdapter) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
			break;

		case 19:
			if (playlist != null) {
				AudioItem audioItem = playlist.getItem(trackIndex);
				if (audioItem != null) {
					// Without a bound cache service the delete is sent as a DELETE intent to start
					// it.
					if (audioCacheService == null) {
						intent = new Intent("com.ixbelix.hitss.populer.AudioCache.action.DELETE", null, getApplicationContext(),
								AudioCacheService.class);
						intent.putExtra("com.ixbelix.hitss.populer.extra.FROM_URI", audioItem.uri);
						startService(intent);
					} else {
						audioCacheService.deleteCachedFile(audioItem.uri);
					}
				}
			}
			break;

		default:
			// Unknown groups fall through to super. Every listed group returns true even when its
			// conditions did nothing.
			return super.onContextItemSelected(item);

		}

		return true;

	}

	/**
	 * Handle the DialogCreate callback event
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {

		case 2:
			LayoutInflater inflater = LayoutInflater.from(this);
			// The view is inflated once per dialog and kept in trackInfoView, so onPrepareDialog
			// can fill it on each show. Both OK and cancel clear showingTrackInfo.
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

			// Create the dialog
			dialog = new android.app.AlertDialog.Builder(Audio612894.this).setTitle(R.string.track_info_dialog_title).setView(trackInfoView)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							showingTrackInfo = false;
						}

					}).setOnCancelListener(new DialogInterface.OnCancelListener() {

						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					}).create();
			break;

		case 3:
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					// Cancelling stops the fetch and removes the dialog, so the next showDialog(3)
					// creates it and starts a fresh fetch.
					if (metadataTask != null) {
						metadataTask.cancel(true);
						metadataTask = null;
						trackInfoItem = null;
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
	 * Prepare the dialog (if previously created) before displaying
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == 2) {
			// Each section's heading, divider and text are shown together when its value is
			// non-empty and hidden together otherwise.
			if (showingTrackInfo) {
				if (trackInfoView != null) {
					TextView tv = null;

					// Title
					tv = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (tv != null) {
						// An empty title falls back to the "no title" string.
						tv.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
					}

					// Artist
					View headingObject = trackInfoView.findViewById(R.id.artist_heading);
					View lineObject = trackInfoView.findViewById(R.id.artist_line);
					tv = (TextView) trackInfoView.findViewById(R.id.artist_text);
					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (headingObject != null) {
							headingObject.setVisibility(View.VISIBLE);
						}
						if (lineObject != null) {
							lineObject.setVisibility(View.VISIBLE);
						}
						if (tv != null) {
							tv.setText(trackInfoArtist);
							tv.setVisibility(View.VISIBLE);
						}
					} else {
						if (headingObject != null) {
							headingObject.setVisibility(View.GONE);
						}
						if (lineObject != null) {
							lineObject.setVisibility(View.GONE);
						}
						if (tv != null) {
							tv.setVisibility(View.GONE);
						}
					}

					// Album
					headingObject = trackInfoView.findViewById(R.id.album_heading);
					lineObject = trackInfoView.findViewById(R.id.album_line);
					tv = (TextView) trackInfoView.findViewById(R.id.album_text);
					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (headingObject != null) {
							headingObject.setVisibility(View.VISIBLE);
						}
						if (lineObject != null) {
							lineObject.setVisibility(View.VISIBLE);
						}
						if (tv != null) {
							tv.setText(trackInfoAlbum);
							tv.setVisibility(View.VISIBLE);
						}
					} else {
						if (headingObject != null) {
							headingObject.setVisibility(View.GONE);
						}
						if (lineObject != null) {
							lineObject.setVisibility(View.GONE);
						}
						if (tv != null) {
							tv.setVisibility(View.GONE);
						}
					}

					// Year
					headingObject = trackInfoView.findViewById(R.id.year_heading);
					lineObject = trackInfoView.findViewById(R.id.year_line);
					tv = (TextView) trackInfoView.findViewById(R.id.year_text);
					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (headingObject != null) {
							headingObject.setVisibility(View.VISIBLE);
						}
						if (lineObject != null) {
							lineObject.setVisibility(View.VISIBLE);
						}
						if (tv != null) {
							tv.setText(trackInfoYear);
							tv.setVisibility(View.VISIBLE);
						}
					} else {
						if (headingObject != null) {
							headingObject.setVisibility(View.GONE);
						}
						if (lineObject != null) {
							lineObject.setVisibility(View.GONE);
						}
						if (tv != null) {
							tv.setVisibility(View.GONE);
						}
					}

					// Shoutcast
					headingObject = trackInfoView.findViewById(R.id.shoutcast_heading);
					lineObject = trackInfoView.findViewById(R.id.shoutcast_line);
					tv = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (headingObject != null) {
							headingObject.setVisibility(View.VISIBLE);
						}
						if (lineObject != null) {
							lineObject.setVisibility(View.VISIBLE);
						}
						if (tv != null) {
							tv.setText(trackInfoShoutcast);
							tv.setVisibility(View.VISIBLE);
						}
					} else {
						if (headingObject != null) {
							headingObject.setVisibility(View.GONE);
						}
						if (lineObject != null) {
							lineObject.setVisibility(View.GONE);
						}
						if (tv != null) {
							tv.setVisibility(View.GONE);
						}
					}

					// Description
					headingObject = trackInfoView.findViewById(R.id.description_heading);
					lineObject = trackInfoView.findViewById(R.id.description_line);
					tv = (TextView) trackInfoView.findViewById(R.id.description_text);
					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (headingObject != null) {
							headingObject.setVisibility(View.VISIBLE);
						}
						if (lineObject != null) {
							lineObject.setVisibility(View.VISIBLE);
						}
						if (tv != null) {
							tv.setText(trackInfoDescription);
							tv.setVisibility(View.VISIBLE);

							// Scroll to the saved position
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// The scroll is posted so it runs after layout has measured the
								// text. This restores the offset kept in trackInfoScrollY.
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}
					} else {
						if (headingObject != null) {
							headingObject.setVisibility(View.GONE);
						}
						if (lineObject != null) {
							lineObject.setVisibility(View.GONE);
						}
						if (tv != null) {
							tv.setVisibility(View.GONE);
						}
					}
				}
			}
		} else if (id == 3) {
			// Get the audio item
			final AudioItem item = trackInfoItem;
			// onPrepareDialog runs every time dialog 3 shows, so this starts the fetch. A live
			// stream uses the remote lookup unless its URI equals lastBadHtml, in which case empty
			// info is shown at once. Assets are read through a file descriptor, and other items go
			// through ShoutcastTask on their URI.
			if (item != null) {
				// Start gathering the metadata
				if (item.type.isLiveStream()) {
					// Request metadata via a web service for shoutcast
					if (isNewHtml(item.uri)) {
						trackInfoItem = item;
						RemoteInfoTask remoteInfoTask = new RemoteInfoTask(new Audio612894_StreamInfoCallback(this, item));
						metadataTask = remoteInfoTask;
						remoteInfoTask.execute(item.uri);
						return;
					}
					showTrackInfo(item, ResolvedItem.empty());
					return;
				}

				// Use the metadata tasks for local and remote audio
				trackInfoItem = item;
				OnMetadataListener callback = new OnMetadataListener() {
					@Override
					public void onMetadata(boolean cancelled, ResolvedItem resolvedItem) {
						// Cancelled results are dropped so no dialog opens after cancelling.
						if (!cancelled)
							showTrackInfo(item, resolvedItem);
					}
				};
				if (item.isAsset()) {
					AssetMetadataTask assetMetadataTask = new AssetMetadataTask(new Audio612894_AssetInfoCallback(this, item));
					metadataTask = assetMetadataTask;
					try {
						// Get the asset file name
						String filename = item.uri;

						// Convert filename to a relative path, if the AudioFolder is set
						String directory = playlist != null ? playlist.folder : null;
						if (directory != null && !"".equals(directory)) {
							// For example, folder "audio" and URI "a.mp3" open the asset
							// "audio/a.mp3"; an empty folder leaves the URI unchanged.
							filename = directory + "/" + filename;
						}

						assetMetadataTask.execute(getAssets().openFd(filename));
						return;
					} catch (IOException e) {
						e.printStackTrace();

						// When the asset cannot be opened, the fetch state is cleared and a
						// fallback runnable is posted to the main thread.
						metadataTask = null;
						trackInfoItem = null;
						if (handler != null) {
							handler.post(new Audio612894_TrackInfoFallback(this, item));
						}
						return;
					}
				}

				ShoutcastTask shoutcastTask = new ShoutcastTask(callback);
				metadataTask = shoutcastTask;
				shoutcastTask.execute(item.uri);
			} else {
				// Without an item there is nothing to fetch, so the progress dialog is
				// dismissed with a message.
				if (handler != null) {
					// Posted through the handler so the progress dialog is dismissed on the main
					// thread.
					handler.post(new Audio612894_TrackInfoFailure(this));
				}
			}
		}

	}

	/**
	 * @param uri
	 * @return true if the given html differs from the last bad html
	 */
	private boolean isNewHtml(String uri) {
		// A null URI returns false, so the caller shows empty info.
		return uri != null && !uri.equals(lastBadHtml);
	}

	/**
	 * Builds the "listening to" text for a track
	 */
	private String buildTrackText(AudioItem audioItem) {
		// For example, title "Song" with artist "Ann" and year "1999" gives "Song (Ann, 1999)",
		// and adding album "X" gives "Song (X, Ann, 1999)". A web link appends a space and the
		// URI. Without a title only the URI is used, and the result is always wrapped in the
		// "listening to" string.
		String trackItemText = "";

		if (audioItem != null) {
			if (audioItem.title != null && audioItem.title.length() > 0) {
				String title = audioItem.title;
				String album = audioItem.album;
				String artist = audioItem.artist;
				String year = audioItem.year;
				boolean albumSet = (album != null && album.length() > 0);
				boolean artistSet = (artist != null && artist.length() > 0);
				boolean yearSet = (year != null && year.length() > 0);

				if (albumSet || artistSet || yearSet) {
					// Figure out if the year and/or artist should be added to the album string
					title = title + " (";
					if (albumSet) {
						title = title + album;
						if (artistSet) {
							title = title + ", " + artist;
						}
						if (yearSet) {
							title = title + ", " + year;
						}
					} else if (artistSet) {
						title = title + artist;
						if (yearSet) {
							title = title + ", " + year;
						}
					} else if (yearSet) {
						title = title + year;
					}
					title = title + ")";
				}

				if (audioItem.isWebLink()) {
					if (title.length() > 0) {
						title = title + " ";
					}
					title = title + audioItem.uri;
				}

				// Set the trackListText
				trackItemText = title;
			} else if (audioItem.uri != null && audioItem.uri.length() > 0) {
				trackItemText = audioItem.uri;
			}
		}

		trackItemText = getString(R.string.listening_to, trackItemText);
		return trackItemText;
	}

	/**
	 * Show a Toast with the given message
	 */
	private void showToast(String message) {
		if (message == null || message.length() <= 0) {
			return;
		}

		// One Toast is reused, so quick taps replace its text instead of queueing several toasts.
		if (toast == null) {
			toast = Toast.makeText(Audio612894.this, "", Toast.LENGTH_SHORT);
		}
		if (toast != null) {
			toast.setText(message);
			toast.show();
		}
	}

	/**
	 * Updates all the colors used by widgets in the activity
	 * 
	 * @param color
	 *            the control color, or -1 to take it from the theme
	 */
	private void applyThemeColors(int color) {
		// If color is default, get it from the theme
		if (color == -1) {
			// -1 asks for the toolbar theme's text color; a resolved id of 0 means the theme has
			// none, and the previous defaultColor stays.
			int toolbarTheme = ThemeUtils.resolveResourceId(Audio612894.this, R.attr.toolbar_theme);
			if (toolbarTheme != 0) {
				defaultColor = ThemeUtils.getTextColor(ThemeUtils.createThemedContext(Audio612894.this, toolbarTheme));
			}
		} else {
			defaultColor = color;
		}
		// inactiveColor starts equal to defaultColor and becomes the theme's inactive variant when a
		// toolbar theme exists. It is used for the indicators in their off state.
		inactiveColor = defaultColor;
		int toolbarTheme = ThemeUtils.resolveResourceId(Audio612894.this, R.attr.toolbar_theme);
		if (toolbarTheme != 0) {
			inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.createThemedContext(Audio612894.this, toolbarTheme), defaultColor);
		}

		// Set play-pause icon color
		ImageView imageButton = (ImageView) findViewById(R.id.play);
		if (imageButton != null) {
			imageButton.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
		}
		imageButton = (ImageView) findViewById(R.id.pause);
		if (imageButton != null) {
			imageButton.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
		}
		TextView tv = (TextView) findViewById(R.id.track_title);
		if (tv != null) {
			tv.setTextColor(defaultColor);
		}
		tv = (TextView) findViewById(R.id.time_current);
		if (tv != null) {
			tv.setTextColor(defaultColor);
		}

		// Set all utility button icons
		imageButton = (ImageView) findViewById(R.id.prev);
		if (imageButton != null) {
			imageButton.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
		}
		imageButton = (ImageView) findViewById(R.id.next);
		if (imageButton != null) {
			imageButton.setColorFilter(defaultColor, PorterDuff.Mode.SRC_IN);
		}
		imageButton = (ImageView) findViewById(R.id.indicator_shuffle);
		if (imageButton != null) {
			// The indicators start with the inactive tint here. onToolbarSwatchReady calls
			// updateShuffleIcon and updateRepeatIcon afterwards to reapply the tint for the
			// current mode.
			imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		imageButton = (ImageView) findViewById(R.id.indicator_repeat);
		if (imageButton != null) {
			imageButton.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
		}
		tv = (TextView) findViewById(R.id.time_total);
		if (tv != null) {
			tv.setTextColor(defaultColor);
		}
	}

	/**
	 * Handle toolbar color change
	 */
	@Override
	protected void onToolbarSwatchReady(int swatchBackgroundColor, int swatchTitleTextColor) {
		// Update the player bottom panel
		if (swatchBackgroundColor != -1) {
			// -1 means no swatch background, and the panel keeps its color. The title text color
			// goes on to applyThemeColors, where -1 again means using the theme.
			swatchColor = swatchBackgroundColor;

			LinearLayout playlayout = (LinearLayout) findViewById(R.id.music_controls);
			if (playlayout != null) {
				playlayout.setBackgroundColor(swatchColor);
			}
		}

		// Apply colors based on swatch
		applyThemeColors(swatchTitleTextColor);
		updateShuffleIcon(getShuffleMode());
		updateRepeatIcon(getRepeatMode());
	}

	/**
	 * Set the content view
	 */
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Updates the cache state of all tracks in the playlist
	 */
	final class CacheUpdateTask extends AsyncTask {
		/**
		 * doInBackground runs on a worker thread and reads the activity's playlist and services
		 * through this reference. onPostExecute runs on the UI thread and redraws the list when
		 * anything changed.
		 */
		Audio612894 activity;

		@Override
		protected Object doInBackground(Object[] paramsWeDontUse) {

			boolean itemChanged = false;
			if (activity.playlist != null && activity.audioCacheService != null) {
				// Get the download and resume options
				boolean download = NetworkUtils.isCacheEnabled();
				boolean resume = NetworkUtils.isAutoDownloadEnabled();

				if (activity.audioService != null) {
					// Check if we are playing a new AudioService track
					boolean samePlaylist = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
					// When the service plays another playlist, an empty item is used so no row
					// matches as the active track.
					AudioItem activeAudioItem = (samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty());

					// Iterate over all tracks in the playlist
					int len = activity.playlist.size();
					for (int i = 0; i < len && !isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem == null) {
							continue;
						}
						String fromURI = audioItem.uri;

						boolean activeTrack = audioItem.isSameTrack(activeAudioItem);

						if (activity.audioCacheService.isPresent(fromURI)) {
							CacheItem cacheItem = activity.audioCacheService.getItem(fromURI);
							// A locked entry whose file is missing is unlocked, and a DOWNLOADED
							// entry is locked when its file exists or reset to NONE otherwise. For
							// example, with caching off every locked entry is unlocked and every
							// downloaded one reset.
							if (cacheItem.locked) {
								boolean fileExists = (download && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0
										&& new File(activity.audioCacheService.getFilePath(fromURI)).exists());
								if (!fileExists) {
									activity.audioCacheService.setLocked(fromURI, false);
									itemChanged = true;
								}
							} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
								boolean fileExists = (download && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0
										&& new File(activity.audioCacheService.getFilePath(fromURI)).exists());
								if (fileExists) {
									activity.audioCacheService.setLocked(fromURI, true);
								} else {
									activity.audioCacheService.setState(fromURI, CacheItem.CacheState.NONE);
								}
								itemChanged = true;
							}

							CacheItem.CacheState itemState = cacheItem.state;
							// QUEUED entries resume downloading when auto-download is on. PLAYING
							// or STREAMING entries that are not the service's current track become
							// STOPPED.
							if (resume && itemState == CacheItem.CacheState.QUEUED) {
								if (audioItem.isDownloadable() && !(audioItem.type.isLiveStream())) {
									activity.audioCacheService.downloadFile(audioItem.uri);
								}
							} else if (itemState == CacheItem.CacheState.PLAYING || itemState == CacheItem.CacheState.STREAMING) {
								if (!samePlaylist || !activeTrack) {
									activity.audioCacheService.setState(fromURI, CacheItem.CacheState.STOPPED);
									itemChanged = true;
								}
							}

						}

						// The active track's entry follows the service: STREAMING or PLAYING while
						// it plays, and PAUSED while paused.
						if (samePlaylist && activeTrack) {
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									activity.audioCacheService.setState(fromURI, CacheItem.CacheState.STREAMING);
								} else {
									activity.audioCacheService.setState(fromURI, CacheItem.CacheState.PLAYING);
								}
								itemChanged = true;
							} else if (activity.audioService.isPaused()) {
								activity.audioCacheService.setState(fromURI, CacheItem.CacheState.PAUSED);
								itemChanged = true;
							}
						}
					}
				} else {
					// AudioService isn't ready yet, but still save download status
					// Iterate over all tracks in the playlist
					int len = activity.playlist.size();
					// Without the service only the lock and downloaded checks run, because there
					// is no active track to compare.
					for (int i = 0; i < len && !isCancelled(); i++) {
						AudioItem audioItem = activity.playlist.getItem(i);
						if (audioItem == null) {
							continue;
						}
						String fromURI = audioItem.uri;
						if (activity.audioCacheService.isPresent(fromURI)) {
							CacheItem cacheItem = activity.audioCacheService.getItem(fromURI);
							if (cacheItem.locked) {
								boolean fileExists = (download && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0
										&& new File(activity.audioCacheService.getFilePath(fromURI)).exists());
								if (!fileExists) {
									activity.audioCacheService.setLocked(fromURI, false);
									itemChanged = true;
								}
							} else {
								if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									boolean fileExists = (download && activity.audioCacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0
											&& new File(activity.audioCacheService.getFilePath(fromURI)).exists());
									if (fileExists) {
										activity.audioCacheService.setLocked(fromURI, true);
									} else {
										activity.audioCacheService.setState(fromURI, CacheItem.CacheState.NONE);
									}
									itemChanged = true;
								}
							}
						}
					}
				}

			}

			return itemChanged;
		}

		@Override
		protected void onCancelled() {}

		@Override
		protected void onPostExecute(Object itemChangedObject) {
			// doInBackground always returns an autoboxed boolean, so this cast yields a non-null
			// value.
			Boolean itemChanged = (Boolean) itemChangedObject;
			if (!isCancelled() && itemChanged && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

	}

	/**
	 * The class for receiving broadcasts from the audio cache service
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Any cache broadcast redraws the whole list.
			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}
		}

	}

	/**
	 * The class for receiving broadcasts from the playlist manager
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			if ("com.ixbelix.hitss.populer.Audio612894.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// This is computed before the field is replaced, so it compares against the old
				// playlist. It is true when the service has no playlist or already plays this one.
				boolean playingRequestedPlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Audio612894_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;

					// Update playlist with current mode
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncPlaylistWithService(playlist);
					refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					// Re-save the playlist
					savePlaylist();

					// The service receives the new instance only when it had none or was already
					// playing this playlist.
					if (playingRequestedPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}

					// Update all outstanding views and icons
					updatePlayerUi();

					// Resume blinking the time text, if paused
					if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlayerState() == AudioService.PlayerState.Paused) {
						if (blinkTimer != null) {
							blinkTimer.start();
						}
					}
				}
			} else if ("com.ixbelix.hitss.populer.Audio612894.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Expand the playlist if it could not be loaded
				expandPlaylist();
			} else if ("com.ixbelix.hitss.populer.Audio612894.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				boolean playingRequestedPlaylist = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
				Playlist.RepeatMode repeatMode = getRepeatMode();
				Playlist.ShuffleMode shuffleMode = getShuffleMode();

				Playlist loadedPlaylist = Audio612894_PlaylistManager.getCurrentPlaylist();
				if (loadedPlaylist != null) {
					playlist = loadedPlaylist;

					// Update playlist with current mode
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;

					syncPlaylistWithService(playlist);
					refreshPlaylistView();
					updateShuffleIcon(getShuffleMode());
					updateRepeatIcon(getRepeatMode());

					if (playingRequestedPlaylist) {
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				// The spinner is hidden even when no expanded playlist was handed over.
				hideRefreshAction();
			} else if ("com.ixbelix.hitss.populer.Audio612894.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
				// Do nothing for successful playlist save action
			} else if ("com.ixbelix.hitss.populer.Audio612894.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusName = intent.getStringExtra("com.ixbelix.hitss.populer.PlaylistManager.extra.STATUS");
				if (statusName != null) {
					// valueOf throws IllegalArgumentException for a status name the enum does not
					// define.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status) {
					case ERROR_EXPANDING:
					case CANCELLED_EXPANDING:
						hideRefreshAction();
						break;

					default:
						break;
					}
				}
			}
		}
	}

	/**
	 * The class for receiving results from set ringtone service
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

			// Get the result
			String action = intent.getAction();
			// true for RINGTONE_SET. Any action other than the two registered ones returns early.
			boolean setRingtoneSuccess = "com.ixbelix.hitss.populer.SetRingtoneService.RINGTONE_SET".equals(action);

			if (!setRingtoneSuccess && !"com.ixbelix.hitss.populer.SetRingtoneService.ERROR".equals(action)) {
				return;
			}

		}
	}

	/**
	 * The class for receiving broadcasts from the audio service
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {

			String action = intent.getAction();

			// Broadcasts are ignored unless the service plays this activity's playlist, so another
			// screen's playback leaves this panel alone.
			boolean ourPlaylist = isPlayingCurrentPlaylist();
			if (!ourPlaylist) {
				return;
			}

			if ("com.ixbelix.hitss.populer.broadcast.STATE_CHANGED".equals(action)) {
				String stateText = intent.getStringExtra("com.ixbelix.hitss.populer.extra.STATE");

				// A missing state extra or an unknown name makes valueOf throw.
				AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateText);
				switch (state) {

				case Paused:
					updatePlayPauseButtons(false);

					// Start blinking the play time
					if (blinkTimer != null) {
						blinkTimer.start();
					}
					break;

				case Preparing:
					// Set the stateText
					if (audioService != null) {
						setTrackTitle(audioService.getNowPlayingText());
					}
					updatePlayPauseButtons(true);

					// Stop blinking the play time
					resetTimeBlink();

					// Reset the progress bar
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
					break;

				case Playing:
					updatePlayerUi();
					updatePlayPauseButtons(true);

					// Stop blinking the play time
					resetTimeBlink();
					break;

				case Stopped:
					// Reset the progress bar
					resetProgress();
					updatePlayPauseButtons(false);

					// Stop blinking the play time
					resetTimeBlink();

					// Set the stateText
					if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;

				default:
					break;
				}

				// Update the caching status
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
				// Every state change redraws the rows and runs a cache pass, which records the
				// active track as PLAYING, STREAMING or PAUSED.
				startCacheSync();
			} else if ("com.ixbelix.hitss.populer.broadcast.POSITION_CHANGED".equals(action)) {

				if (seekBar != null) {
					int seekPosition = intent.getIntExtra("com.ixbelix.hitss.populer.extra.SEEK_POSITION", 0);

					// Update the progress bar
					seekBar.setProgress(seekPosition);
					setCurrentTime(TimeFormat.format(seekPosition));
				}
			} else if ("com.ixbelix.hitss.populer.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// Set the stateText
				String displayText = intent.getStringExtra("com.ixbelix.hitss.populer.extra.NOW_PLAYING_TEXT");
				// Empty text shows "no track". While the service is stopped and some other text is
				// displayed, the title is blanked instead.
				if (displayText == null || displayText.length() == 0) {
					displayText = getString(R.string.no_track);
				} else if (audioService != null && audioService.getPlayerState() == AudioService.PlayerState.Stopped && statusText != null
						&& !statusText.equals(getString(R.string.no_track))) {
					displayText = "";
				}
				setTrackTitle(displayText);
			} else if ("com.ixbelix.hitss.populer.broadcast.TRACK_CHANGED".equals(action)) {
				// Nothing to do when the track changes
			} else if ("com.ixbelix.hitss.populer.broadcast.ERROR".equals(action)) {
				// Show the error message
				String errorMessage = intent.getStringExtra("com.ixbelix.hitss.populer.extra.ERROR_MESSAGE");
				// The service's error message replaces the title text.
				if (errorMessage != null) {
					setTrackTitle(errorMessage);
				}
			}
		}
	}
}
