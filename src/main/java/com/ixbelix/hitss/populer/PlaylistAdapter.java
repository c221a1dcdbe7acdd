/*
 * Binds a Playlist to RecyclerView rows and turns a row's tap and long press into calls on the
 * screen's listeners. Each bind looks up three things: the track by position, its entry in the
 * shared cache map by the track's uri, and the playlist's current index and player state.
 * setPlaylist swaps the source and redraws every row. RowHolder finds the row's views once, and
 * both listeners receive the holder's adapter position. The context menu asks the screen for its
 * entries first and then adds its own entries for the same position.
 */
package com.ixbelix.hitss.populer;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.ixbelix.hitss.populer.listeners.ClickForwarder;
import com.ixbelix.hitss.populer.listeners.LongClickForwarder;

/**
 * One row per playlist track (row position = playlist index) with its title and description. The
 * current track is shown in bold, a playing or paused one with the play or pause icon, a kept
 * download with the download-done icon, and a queued or running download with a progress bar. A
 * tap goes to OnItemClickListener; a long press opens the row's context menu: the screen's entries
 * followed by the download (groups 11, 12, 13, 19) and playback entries (groups 14 to 18), each
 * with the row position as item id, for the screen's onContextItemSelected.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {
	/**
	 * The cache map the screens switch AudioCacheService to.
	 */
	private static final String CACHE_FILENAME = "audio_cache.dat";

	public interface OnItemClickListener {
		void onItemClick(int position);
	}

	public interface OnItemContextMenuListener {
		void onCreateItemContextMenu(ContextMenu menu, int position);
	}

	private final Context context;
	private final OnItemClickListener clickListener;
	private final OnItemContextMenuListener contextMenuListener;
	/**
	 * Layout resource inflated for every row; any of the four views it lacks is null in the
	 * holder, and binding skips it.
	 */
	private final int rowLayout;
	private Playlist playlist;

	public PlaylistAdapter(Context context, OnItemClickListener clickListener, OnItemContextMenuListener contextMenuListener, Playlist playlist, int rowLayout) {
		this.context = context;
		this.clickListener = clickListener;
		this.contextMenuListener = contextMenuListener;
		this.playlist = playlist;
		this.rowLayout = rowLayout;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		// Every row is rebound, because the new playlist can differ in length, current index and
		// player state.
		notifyDataSetChanged();
	}

	/**
	 * Returns the track at the position, or null for a bad position or no playlist.
	 */
	public AudioItem getItem(int position) {
		return playlist != null ? playlist.getItem(position) : null;
	}

	@Override
	public int getItemCount() {
		return playlist != null ? playlist.size() : 0;
	}

	@Override
	public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		return new RowHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
	}

	@Override
	public void onBindViewHolder(RowHolder holder, int position) {
		AudioItem item = getItem(position);
		CacheItem cacheItem = getCacheItem(position);
		// current can only be true with a non-null playlist, so isPlaying and isPaused below never
		// read a null playlist.
		boolean current = playlist != null && playlist.isCurrentIndex(position);

		if (holder.titleView != null) {
			holder.titleView.setText(item != null ? item.title : null);
			holder.titleView.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
		}
		if (holder.descriptionView != null)
			holder.descriptionView.setText(item != null ? item.description : null);

		if (holder.iconView != null) {
			// Preparing counts as playing, so a track that is still buffering already shows the
			// play icon.
			if (current && isPlaying())
				holder.iconView.setImageResource(android.R.drawable.ic_media_play);
			else if (current && isPaused())
				holder.iconView.setImageResource(android.R.drawable.ic_media_pause);
			else if (cacheItem.locked)
				holder.iconView.setImageResource(android.R.drawable.stat_sys_download_done);
			else
				holder.iconView.setImageDrawable(null);
		}
		if (holder.progressView != null)
			holder.progressView.setVisibility(isDownloading(cacheItem) ? View.VISIBLE : View.GONE);
	}

	/**
	 * The track's entry in the shared cache map; a fresh NONE item when there is none.
	 */
	private CacheItem getCacheItem(int position) {
		AudioCacheMap cacheMap = AudioCacheService.getCacheMap(CACHE_FILENAME);
		String uri = playlist != null ? playlist.getUri(position) : null;
		// Without a cache map, which is fetched again on each call, or without a uri, the default
		// item is used, so a row whose track has no cache entry still binds.
		return cacheMap != null && uri != null ? cacheMap.getItem(uri) : CacheItem.getDefault();
	}

	private static boolean isDownloading(CacheItem cacheItem) {
		// Both waiting and running downloads count, so the progress bar shows as soon as a track
		// is queued.
		return cacheItem.state == CacheItem.CacheState.QUEUED || cacheItem.state == CacheItem.CacheState.DOWNLOADING;
	}

	private boolean isPlaying() {
		return playlist.playerState == AudioService.PlayerState.Playing || playlist.playerState == AudioService.PlayerState.Preparing;
	}

	private boolean isPaused() {
		return playlist.playerState == AudioService.PlayerState.Paused;
	}

	/**
	 * Row views; forwards the row's tap and long press.
	 */
	public class RowHolder extends RecyclerView.ViewHolder implements ClickForwarder.ClickHandler, LongClickForwarder.LongClickHandler, View.OnCreateContextMenuListener {
		final TextView titleView;
		final TextView descriptionView;
		final ImageView iconView;
		final ProgressBar progressView;

		RowHolder(View itemView) {
			super(itemView);
			titleView = (TextView) itemView.findViewById(R.id.title_text);
			descriptionView = (TextView) itemView.findViewById(R.id.description_text);
			iconView = (ImageView) itemView.findViewById(R.id.row_icon);
			progressView = (ProgressBar) itemView.findViewById(R.id.row_progress);
			itemView.setOnClickListener(new ClickForwarder(this));
			itemView.setOnLongClickListener(new LongClickForwarder(this));
			itemView.setOnCreateContextMenuListener(this);
		}

		@Override
		public void onViewClicked(View v) {
			// The position is read at tap time, not at bind time, so a row that has moved since it
			// was bound still reports the right index.
			clickListener.onItemClick(getAdapterPosition());
		}

		@Override
		public boolean onLongClicked() {
			itemView.showContextMenu();
			// true marks the long press as handled once the menu has been shown.
			return true;
		}

		/**
		 * The screen's entries, then the download and playback entries for the row's track.
		 */
		@Override
		public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
			int position = getAdapterPosition();
			// The screen's entries come first, so they sit above the adapter's entries.
			contextMenuListener.onCreateItemContextMenu(menu, position);

			AudioItem item = getItem(position);
			// A position with no track ends the menu after the screen's entries; past this point
			// playlist is non-null, because getItem returned a track.
			if (item == null)
				return;

			CacheItem cacheItem = getCacheItem(position);
			if (item.isDownloadable() && !item.type.isLiveStream()) {
				// The download state is checked before locked, so a track that is both queued and
				// locked offers cancel rather than delete.
				if (isDownloading(cacheItem)) {
					menu.add(13, position, 0, R.string.audio_context_menu_cancel_download);
				} else if (cacheItem.locked) {
					menu.add(19, position, 0, R.string.audio_context_menu_delete_download);
				} else {
					menu.add(11, position, 0, R.string.audio_context_menu_download_and_play);
					menu.add(12, position, 0, R.string.audio_context_menu_download);
				}
			}

			boolean current = playlist.isCurrentIndex(position);
			// Worked cases: current and playing gives groups 16, 17, 18; current and paused gives
			// 15, 17, 18; any other track gives 14, plus 18 when its cache entry has progress
			// above 0.
			if (current && isPlaying()) {
				menu.add(16, position, 0, R.string.audio_context_menu_pause);
				menu.add(17, position, 0, R.string.audio_context_menu_stop);
				menu.add(18, position, 0, R.string.audio_context_menu_start_at_beginning);
			} else if (current && isPaused()) {
				menu.add(15, position, 0, R.string.audio_context_menu_resume);
				menu.add(17, position, 0, R.string.audio_context_menu_stop);
				menu.add(18, position, 0, R.string.audio_context_menu_start_at_beginning);
			} else {
				menu.add(14, position, 0, R.string.audio_context_menu_play);
				if (cacheItem.progress > 0)
					menu.add(18, position, 0, R.string.audio_context_menu_start_at_beginning);
			}
		}
	}
}
