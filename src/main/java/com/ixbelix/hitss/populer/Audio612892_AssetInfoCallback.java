/*
 * Receives the TrackMetadata delivered to a MetadataCallback, such as by AssetMetadataTask. It
 * fills an Audio612892 screen's track info fields from those tags plus the item's own title and
 * description, then swaps the scanning dialog for the metadata dialog. All fields are set before
 * showDialog, so the dialog is built from the new values.
 */
package com.ixbelix.hitss.populer;

final class Audio612892_AssetInfoCallback implements MetadataCallback {
    final AudioItem item;
    final Audio612892 activity;

    Audio612892_AssetInfoCallback(final Audio612892 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onMetadataLoaded(final TrackMetadata trackInfo) {
        // The scanning dialog is removed before the track info dialog is shown.
        activity.removeDialog(Audio612892.AUDIO_SCANNING_DIALOG);

        activity.clearTrackInfoViews();
        activity.trackInfoTitle = item.title;
        // A null trackInfo shows blank artist, album and year instead of values left over from
        // earlier.
        if (trackInfo != null) {
            activity.trackInfoArtist = trackInfo.artist;
            activity.trackInfoAlbum = trackInfo.album;
            activity.trackInfoYear = trackInfo.year;
        }
        else {
            activity.trackInfoArtist = "";
            activity.trackInfoAlbum = "";
            activity.trackInfoYear = "";
        }
        // Tags carry no server data, so the stream section is always blank on this path.
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.refreshTrackInfoViews();

        activity.showingTrackInfo = true;
        // Here the state is reset after the views are refreshed. The fallback runnable resets it
        // first.
        activity.resetTrackInfoState();
        activity.showDialog(Audio612892.AUDIO_METADATA_DIALOG);
    }
}
