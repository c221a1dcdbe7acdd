/*
 * Turns the PLAY, PAUSE, STOP, PREVIOUS and NEXT intents received in onStartCommand into work on
 * one MediaPlayer, while the MediaPlayer callbacks finish preparation, advance at track end and
 * turn errors into a stop. setState keeps the state, the playlist's playerState mirror, the
 * STATE_CHANGED broadcast and the notification in step, so every state change goes through it. A
 * PLAY for a playlist not held sends that playlist's load intent and waits for the manager's
 * broadcast; onPlaylistLoaded hands the playlist over through a static field. Positions are saved
 * to the track's cache entry whenever a prepared track is paused, replaced, stopped or finished.
 */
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
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Service that plays one Playlist with a MediaPlayer: bundled assets, downloaded cache files, and
 * remote files and live streams by URL. Screens bind to it to read its state and start it with the
 * get...Action() intents; it reports back through local broadcasts and shows an ongoing
 * notification while playing. Playback positions are kept in the shared audio cache map.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnSeekCompleteListener {
	/**
	 * Names are sent in the STATE extra and read back with valueOf.
	 */
	public enum PlayerState { Stopped, Preparing, Playing, Paused }

	/**
	 * Name under which AudioCacheService registers the shared cache map; playback positions are
	 * read from and written to its entries.
	 */
	private static final String CACHE_FILENAME = "audio_cache.dat";
	private static final String CHANNEL_ID = "audio_player";
	private static final int NOTIFICATION_ID = 1;

	private static final String ACTION_START = "com.ixbelix.hitss.populer.audio.action.START";
	private static final String ACTION_PLAY = "com.ixbelix.hitss.populer.audio.action.PLAY";
	private static final String ACTION_PAUSE = "com.ixbelix.hitss.populer.audio.action.PAUSE";
	private static final String ACTION_STOP = "com.ixbelix.hitss.populer.audio.action.STOP";
	private static final String ACTION_PREVIOUS = "com.ixbelix.hitss.populer.audio.action.PREVIOUS";
	private static final String ACTION_NEXT = "com.ixbelix.hitss.populer.audio.action.NEXT";

	private static final String BROADCAST_STATE_CHANGED = "com.ixbelix.hitss.populer.broadcast.STATE_CHANGED";
	private static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.ixbelix.hitss.populer.broadcast.NOW_PLAYING_TEXT_CHANGED";
	private static final String BROADCAST_POSITION_CHANGED = "com.ixbelix.hitss.populer.broadcast.POSITION_CHANGED";
	private static final String BROADCAST_TRACK_CHANGED = "com.ixbelix.hitss.populer.broadcast.TRACK_CHANGED";
	private static final String BROADCAST_ERROR = "com.ixbelix.hitss.populer.broadcast.ERROR";

	private static final String EXTRA_STATE = "com.ixbelix.hitss.populer.extra.STATE";
	private static final String EXTRA_PLAYER_TYPE = "com.ixbelix.hitss.populer.extra.PLAYER_TYPE";
	private static final String EXTRA_SEEK_POSITION = "com.ixbelix.hitss.populer.extra.SEEK_POSITION";
	private static final String EXTRA_NOW_PLAYING_TEXT = "com.ixbelix.hitss.populer.extra.NOW_PLAYING_TEXT";
	private static final String EXTRA_ERROR_MESSAGE = "com.ixbelix.hitss.populer.extra.ERROR_MESSAGE";
	private static final String EXTRA_TRACK_INDEX = "com.ixbelix.hitss.populer.extra.TRACK_INDEX";
	private static final String EXTRA_PLAYLIST_ID = "com.ixbelix.hitss.populer.extra.PLAYLIST_ID";
	private static final String EXTRA_PLAYLIST_MANAGER_PREFIX = "com.ixbelix.hitss.populer.extra.PLAYLIST_MANAGER_PREFIX";
	private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.ixbelix.hitss.populer.extra.PLAYLIST_LOAD_INTENT";
	private static final String EXTRA_TITLE = "com.ixbelix.hitss.populer.extra.TITLE";

	/**
	 * The running service, for the playlist managers' static hooks. Set and cleared on the main
	 * thread.
	 */
	private static AudioService instance;

	/**
	 * Milliseconds at which the next started track begins. The start consumes it and resets it
	 * to 0.
	 */
	public int startPosition;
	/**
	 * When true, the next started track begins at the position stored in its cache entry instead.
	 * The start consumes it and sets it back to true.
	 */
	private boolean resumePosition = true;

	private LocalBroadcastManager localBroadcastManager;
	private NotificationManager notificationManager;

	private Playlist playlist;
	/**
	 * Set when a playlist manager expanded the held playlist, so a later download-then-play
	 * loads the saved copy again.
	 */
	private boolean playlistStale;
	private PlayerState state = PlayerState.Stopped;
	/**
	 * Taken from each PLAY and echoed unchanged in every STATE_CHANGED broadcast.
	 */
	private int playerType;

	private MediaPlayer player;
	private AudioItem currentItem;
	private String currentKey;
	/**
	 * True only between onPrepared and releasePlayer; every MediaPlayer call that needs a prepared
	 * player checks it first.
	 */
	private boolean prepared;
	/**
	 * Set in play when the source is the item's uri rather than an asset or a cached file.
	 */
	private boolean streaming;
	/**
	 * Milliseconds that onPrepared seeks to, chosen in play.
	 */
	private int seekOnPrepared;

	/**
	 * A PLAY waiting for its playlist: the load intent was sent, and the track starts when the
	 * manager broadcasts PLAYLIST_LOADED. onPlaylistLoaded hands over the playlist just before.
	 */
	private String pendingPlaylistId;
	/**
	 * Not cleared by cancelPendingPlay, which the receiver relies on after it cancels the wait.
	 */
	private int pendingTrackIndex;
	private String pendingTitle;
	private PlaylistLoadedReceiver playlistLoadedReceiver;
	/**
	 * The playlist a waiting PLAY asked for, once its manager read it. Set on the manager's thread
	 * before its PLAYLIST_LOADED broadcast, so the receiver always finds it (a post to the main
	 * thread could run after it).
	 */
	private static volatile Playlist loadedPlaylist;

	/**
	 * Called by a playlist manager on its worker thread after it read a playlist. A PLAY waiting
	 * for that playlist id takes it.
	 */
	public static void onPlaylistLoaded(final Playlist loaded) {
		// Only a playlist with the id being waited for is taken, so a load made for another screen
		// never replaces it.
		if ((instance != null) && (loaded != null) && loaded.id.equals(instance.pendingPlaylistId)) {
			loadedPlaylist = loaded;
		}
	}

	/**
	 * Called by a playlist manager on its worker thread when it expanded a playlist; original is
	 * the playlist as it was before. A held copy of it is marked stale.
	 */
	public static void onPlaylistExpanded(final Playlist original) {
		// The held playlist and instance are used on the main thread, so the mark is set there.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if ((instance != null) && (original != null) && original.isSamePlaylist(instance.playlist)) {
					instance.playlistStale = true;
				}
			}
		});
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new LocalBinder<>(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// Channels exist only from Android 8.0 (API 26); LOW importance shows the notification
		// without sound.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel(
					CHANNEL_ID,
					getString(R.string.audio_player_notification_channel),
					NotificationManager.IMPORTANCE_LOW);
			channel.setShowBadge(false);
			notificationManager.createNotificationChannel(channel);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		final String action = intent.getAction();
		if (ACTION_PLAY.equals(action)) {
			playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
			// A missing or negative index becomes 0: no extra gives -1 and so the first track.
			final int trackIndex = Math.max(intent.getIntExtra(EXTRA_TRACK_INDEX, -1), 0);
			final String title = intent.getStringExtra(EXTRA_TITLE);
			final String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
			final PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
			// Any earlier wait is dropped first, so only the newest PLAY can start a track.
			cancelPendingPlay();
			// From a finished download: another screen's playlist, or none, is loaded first.
			if ((loadIntent != null) && (playlistId != null) &&
					(playlistStale || (playlist == null) || !playlistId.equals(playlist.id))) {
				waitForPlaylist(playlistId, intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX),
						trackIndex, title, loadIntent);
			} else {
				// findTrack corrects the index if the held playlist changed since the request was
				// made.
				play(findTrack(trackIndex, title));
			}
		} else if (ACTION_PAUSE.equals(action)) {
			pause();
		} else if (ACTION_STOP.equals(action)) {
			cancelPendingPlay();
			stop();
		} else if (ACTION_PREVIOUS.equals(action)) {
			if (playlist != null) {
				// previous and advance move the playlist's current index; play then loads that
				// track, or resumes it when it is the paused track already loaded.
				playlist.previous();
				play(playlist.getCurrentIndex());
			}
		} else if (ACTION_NEXT.equals(action)) {
			if (playlist != null) {
				playlist.advance(Playlist.AdvanceReason.MANUAL);
				play(playlist.getCurrentIndex());
			}
		} else if (ACTION_START.equals(action)) {
			// Binding intent; nothing starts.
		}
		// Not sticky: a service killed by the system is not restarted.
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		cancelPendingPlay();
		if (prepared) {
			// The position is read before releasePlayer, which frees the MediaPlayer and clears
			// prepared.
			savePosition(player.getCurrentPosition());
		}
		releasePlayer();
		if (playlist != null) {
			playlist.playerState = PlayerState.Stopped;
		}
		instance = null;
		super.onDestroy();
	}

	public PlayerState getPlayerState() {
		return state;
	}

	public boolean isPlaying() {
		return state == PlayerState.Playing;
	}

	public boolean isPaused() {
		return state == PlayerState.Paused;
	}

	public boolean isStopped() {
		return state == PlayerState.Stopped;
	}

	/**
	 * True while a track is loaded and ready, playing or paused.
	 */
	public boolean isPrepared() {
		return prepared;
	}

	/**
	 * True when the loaded track comes from the network rather than an asset or a cached file.
	 */
	public boolean isStreaming() {
		return (player != null) && streaming;
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	/**
	 * The new playlist takes over the service's state; a different playlist given up shows
	 * Stopped. The playing track goes on until the next PLAY.
	 */
	public void setPlaylist(final Playlist newPlaylist) {
		if ((playlist != null) && (playlist != newPlaylist)) {
			playlist.playerState = PlayerState.Stopped;
		}
		playlist = newPlaylist;
		playlistStale = false;
		if (playlist != null) {
			playlist.playerState = state;
		}
	}

	public void setResumePosition(final boolean resume) {
		resumePosition = resume;
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return (playlist != null) ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	public Playlist.RepeatMode getRepeatMode() {
		return (playlist != null) ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	public void setRepeatMode(final Playlist.RepeatMode mode) {
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
	}

	/**
	 * Milliseconds, or -1 with no track loaded.
	 */
	public int getCurrentPosition() {
		// MediaPlayer's position and duration are only valid once prepared, hence the -1
		// otherwise.
		return prepared ? player.getCurrentPosition() : -1;
	}

	/**
	 * Milliseconds, or -1 with no track loaded.
	 */
	public int getDuration() {
		return prepared ? player.getDuration() : -1;
	}

	public void seekTo(final int position) {
		if (prepared) {
			// Ignored before onPrepared; the end of the seek is broadcast by onSeekComplete.
			player.seekTo(position);
		}
	}

	public AudioItem getCurrentItem() {
		return currentItem;
	}

	/**
	 * The track title, followed by the song a live stream plays when known; "" when stopped.
	 */
	public String getNowPlayingText() {
		if ((state == PlayerState.Stopped) || (currentItem == null) || (currentItem.title == null)) {
			return "";
		}
		if ((currentItem.songTitle != null) && (currentItem.songTitle.length() > 0)) {
			// Example: title "Radio" with songTitle "Song" gives "Radio - Song"; with no song it
			// is just "Radio".
			return currentItem.title + " - " + currentItem.songTitle;
		}
		return currentItem.title;
	}

	public String getPlayAction() {
		return ACTION_PLAY;
	}

	public String getPauseAction() {
		return ACTION_PAUSE;
	}

	public String getStopAction() {
		return ACTION_STOP;
	}

	public String getPreviousAction() {
		return ACTION_PREVIOUS;
	}

	public String getNextAction() {
		return ACTION_NEXT;
	}

	/**
	 * Starts the track at index. The track already loaded resumes when paused and goes on when
	 * playing; any other track replaces it.
	 */
	private void play(final int index) {
		// A null playlist or an index getItem does not resolve reports an error and leaves the
		// player as it is.
		final AudioItem item = (playlist != null) ? playlist.getItem(index) : null;
		if (item == null) {
			broadcastError(getString(R.string.error_no_playlist));
			return;
		}
		playlist.setCurrentIndex(index);
		// Same uri and title as the loaded track: only a pause is undone, a Playing or Preparing
		// track goes on untouched, and no position is read from the cache.
		if ((player != null) && item.isSameTrack(currentItem)) {
			if (state == PlayerState.Paused) {
				if (prepared) {
					player.start();
				}
				// Paused while still preparing goes back to Preparing, so onPrepared starts it
				// once ready.
				setState(prepared ? PlayerState.Playing : PlayerState.Preparing);
			}
			return;
		}
		if (prepared) {
			// The old track's position is saved before its player is freed.
			savePosition(player.getCurrentPosition());
		}
		releasePlayer();
		currentItem = item;
		currentKey = playlist.getUri(index);

		final AudioCacheMap cacheMap = AudioCacheService.getCacheMap(CACHE_FILENAME);
		// Example: startPosition 5000 with a cached progress of 12000 seeks to 12000; after
		// setResumePosition(false), or with progress 0, it seeks to 5000. Both settings are then
		// reset for the next start.
		seekOnPrepared = startPosition;
		if (resumePosition && (cacheMap != null) && (cacheMap.getItem(currentKey).progress > 0)) {
			seekOnPrepared = cacheMap.getItem(currentKey).progress;
		}
		startPosition = 0;
		resumePosition = true;

		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		// Keeps the CPU awake while playing with the screen off; this needs the WAKE_LOCK
		// permission.
		player.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		player.setOnSeekCompleteListener(this);
		try {
			if (item.isAsset()) {
				// Assets live at assets/<playlist folder>/<uri>; the descriptor gives the file's
				// offset and length inside the APK.
				try (AssetFileDescriptor descriptor = getAssets().openFd(playlist.folder + "/" + item.uri)) {
					player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(), descriptor.getLength());
				}
			} else if ((cacheMap != null) && cacheMap.getItem(currentKey).locked &&
					new File(cacheMap.getFilePath(currentKey)).exists()) {
				// The cached file is used only when its entry is locked and the file exists;
				// otherwise the track is streamed from its uri.
				player.setDataSource(cacheMap.getFilePath(currentKey));
			} else {
				streaming = true;
				player.setDataSource(item.uri);
			}
			// Preparation runs in the background; onPrepared or onError follows.
			player.prepareAsync();
		} catch (IOException | IllegalArgumentException e) {
			// fail stops the service and reports the track, so the state never reaches Preparing.
			fail();
			return;
		}
		setState(PlayerState.Preparing);
		broadcast(new Intent(BROADCAST_TRACK_CHANGED));
		broadcastNowPlayingText();
	}

	/**
	 * A track still preparing stays paused once ready.
	 */
	private void pause() {
		if (state == PlayerState.Playing) {
			// The position is saved at every pause, so a later start of this track can resume
			// there.
			player.pause();
			savePosition(player.getCurrentPosition());
			setState(PlayerState.Paused);
		} else if (state == PlayerState.Preparing) {
			// onPrepared only starts playback from Preparing, so the track loads but stays paused.
			setState(PlayerState.Paused);
		}
	}

	private void stop() {
		if (prepared) {
			savePosition(player.getCurrentPosition());
		}
		releasePlayer();
		setState(PlayerState.Stopped);
		// The text is now empty, which the screens show as "no track".
		broadcastNowPlayingText();
		// Ends the started service, which is destroyed once no screen is bound; onDestroy then
		// finds prepared false and saves nothing more.
		stopSelf();
	}

	/**
	 * Stops, then reports the track that could not be played.
	 */
	private void fail() {
		final String title = (currentItem != null) ? currentItem.title : "";
		stop();
		broadcastError(getString(R.string.unable_to_play_track, title));
	}

	private void releasePlayer() {
		if (player != null) {
			// A released MediaPlayer cannot be used again, so the field is cleared with it.
			player.release();
			player = null;
		}
		// Cleared even without a player, so the getters report no track.
		prepared = false;
		streaming = false;
	}

	/**
	 * Stores the position of the loaded track in its cache entry, for a later resume. Live
	 * streams have none.
	 */
	private void savePosition(final int position) {
		final AudioCacheMap cacheMap = AudioCacheService.getCacheMap(CACHE_FILENAME);
		// currentKey and currentItem are set together in play, so currentItem is non-null here.
		// Saving may create the entry and trim the cache map.
		if ((cacheMap != null) && (currentKey != null) && !currentItem.type.isLiveStream()) {
			cacheMap.setProgress(currentKey, position);
		}
	}

	/**
	 * The index of the track with the given title when the index names another one (the playlist
	 * may have changed since the request was made).
	 */
	private int findTrack(final int index, final String title) {
		if ((playlist != null) && (title != null)) {
			final AudioItem item = playlist.getItem(index);
			if ((item == null) || !title.equals(item.title)) {
				// Example: index 3 names "C" while the requested "B" sits at 1, so 1 is returned.
				// With no match the index stays, and play reports it if getItem fails.
				for (int i = 0; i < playlist.size(); i++) {
					if (title.equals(playlist.getItem(i).title)) {
						return i;
					}
				}
			}
		}
		return index;
	}

	/**
	 * Sends the manager's load intent and plays the track once its PLAYLIST_LOADED arrives.
	 */
	private void waitForPlaylist(final String playlistId, final String managerPrefix, final int trackIndex,
			final String title, final PendingIntent loadIntent) {
		pendingPlaylistId = playlistId;
		pendingTrackIndex = trackIndex;
		pendingTitle = title;
		// An older result is cleared before the new load starts.
		loadedPlaylist = null;
		// Action names are built from the manager's prefix: prefix "p." listens for
		// "p.broadcast.PLAYLIST_LOADED" and "p.broadcast.PLAYLIST_NOT_LOADED".
		final IntentFilter filter = new IntentFilter(managerPrefix + "broadcast.PLAYLIST_LOADED");
		filter.addAction(managerPrefix + "broadcast.PLAYLIST_NOT_LOADED");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		playlistLoadedReceiver = new PlaylistLoadedReceiver();
		// Registered before the load intent is sent, so the reply cannot arrive first.
		localBroadcastManager.registerReceiver(playlistLoadedReceiver, filter);
		try {
			loadIntent.send();
		} catch (final PendingIntent.CanceledException cancelled) {
			// A cancelled load intent drops the wait silently: nothing plays and no error is
			// broadcast.
			cancelPendingPlay();
		}
	}

	private void cancelPendingPlay() {
		if (playlistLoadedReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistLoadedReceiver);
			playlistLoadedReceiver = null;
		}
		pendingPlaylistId = null;
		// Clearing the id also makes onPlaylistLoaded ignore a late result.
		loadedPlaylist = null;
	}

	private void setState(final PlayerState newState) {
		state = newState;
		if (playlist != null) {
			// The playlist's playerState mirrors the state, so screens holding that playlist see
			// it.
			playlist.playerState = newState;
		}
		Intent intent = new Intent(BROADCAST_STATE_CHANGED);
		// Sent by name; receivers read it back with valueOf.
		intent.putExtra(EXTRA_STATE, newState.name());
		intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
		broadcast(intent);
		updateNotification();
	}

	/**
	 * Foreground with an ongoing notification while preparing or playing; a plain notification
	 * while paused; none when stopped. A tap reopens the playlist's screen.
	 */
	private void updateNotification() {
		if ((state == PlayerState.Stopped) || (playlist == null)) {
			stopForeground(true);
			return;
		}
		// The playlist id is used as the class name of the screen to open.
		Intent screenIntent = new Intent().setClassName(this, playlist.id);
		screenIntent.putExtra("fromNotification", true);
		screenIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and refreshes its
		// extras each time.
		Notification notification = new NotificationCompat.Builder(getApplicationContext(), CHANNEL_ID)
				.setContentTitle(getNowPlayingText())
				.setContentText(playlist.title)
				.setSmallIcon((state == PlayerState.Paused) ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play)
				.setContentIntent(PendingIntent.getActivity(this, 0, screenIntent, PendingIntent.FLAG_UPDATE_CURRENT))
				.setCategory(NotificationCompat.CATEGORY_TRANSPORT)
				.setOnlyAlertOnce(true)
				.setOngoing(state != PlayerState.Paused)
				.setShowWhen(false)
				.build();
		if (state == PlayerState.Paused) {
			// Leaving the foreground without removing the notification, then posting it again as
			// not ongoing, lets a paused notification be swiped away.
			stopForeground(false);
			notificationManager.notify(NOTIFICATION_ID, notification);
		} else {
			// startForeground with the same id replaces the previous content.
			startForeground(NOTIFICATION_ID, notification);
		}
	}

	private void broadcastNowPlayingText() {
		Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
		intent.putExtra(EXTRA_NOW_PLAYING_TEXT, getNowPlayingText());
		broadcast(intent);
	}

	private void broadcastError(final String message) {
		Intent intent = new Intent(BROADCAST_ERROR);
		intent.putExtra(EXTRA_ERROR_MESSAGE, message);
		broadcast(intent);
	}

	private void broadcast(final Intent intent) {
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		localBroadcastManager.sendBroadcast(intent);
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		prepared = true;
		// The saved or requested position is applied before starting; live streams are never
		// seeked.
		if ((seekOnPrepared > 0) && !currentItem.type.isLiveStream()) {
			mp.seekTo(seekOnPrepared);
		}
		// After a pause during preparation the state is Paused, so playback does not start.
		if (state == PlayerState.Preparing) {
			mp.start();
			setState(PlayerState.Playing);
		}
	}

	/**
	 * A finished track starts over next time. Repeat and shuffle decide what follows.
	 */
	@Override
	public void onCompletion(MediaPlayer mp) {
		// Position 0 makes the next start of this track begin at the beginning.
		savePosition(0);
		releasePlayer();
		// advance returns whether another track follows; when none does, the service stops.
		if ((playlist != null) && playlist.advance(Playlist.AdvanceReason.TRACK_ENDED)) {
			play(playlist.getCurrentIndex());
		} else {
			stop();
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		// Returning true marks the error as handled, so MediaPlayer does not also call
		// onCompletion.
		fail();
		return true;
	}

	@Override
	public void onSeekComplete(MediaPlayer mp) {
		Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
		// Also sent after the resume seek in onPrepared.
		intent.putExtra(EXTRA_SEEK_POSITION, mp.getCurrentPosition());
		broadcast(intent);
	}

	/**
	 * Takes the result of the load that waitForPlaylist started.
	 */
	public class PlaylistLoadedReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Read before cancelPendingPlay clears it. After PLAYLIST_NOT_LOADED it is still null,
			// so nothing plays; pendingTrackIndex and pendingTitle survive the cancel and pick the
			// track.
			final Playlist loaded = loadedPlaylist;
			// Also unregisters this receiver, so one load result is handled only once.
			cancelPendingPlay();
			if (loaded != null) {
				setPlaylist(loaded);
				play(findTrack(pendingTrackIndex, pendingTitle));
			}
		}
	}
}
