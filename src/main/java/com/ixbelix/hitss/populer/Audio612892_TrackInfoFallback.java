/*
 * Runnable that shows an Audio612892 screen's metadata dialog built from the item alone. The fetch
 * state and scroll are reset, the tag fields blanked, any built dialog dropped, and then the
 * dialog is shown.
 */
package com.ixbelix.hitss.populer;

final class Audio612892_TrackInfoFallback implements Runnable {
    final AudioItem item;
    final Audio612892 activity;

    Audio612892_TrackInfoFallback(final Audio612892 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        // The fallback when no lookup result is used: only the item's own title and description
        // are shown, other fields blank.
        activity.removeDialog(Audio612892.AUDIO_SCANNING_DIALOG);

        activity.clearTrackInfoViews();
        // The scroll is zeroed so the new text opens at the top.
        activity.resetTrackInfoState();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.refreshTrackInfoViews();

        activity.showingTrackInfo = true;
        activity.showDialog(Audio612892.AUDIO_METADATA_DIALOG);
    }
}
