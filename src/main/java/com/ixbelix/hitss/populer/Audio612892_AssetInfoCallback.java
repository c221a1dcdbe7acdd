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
        // Dialog 3 is removed before dialog 2 is shown.
        activity.removeDialog(3);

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
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.refreshTrackInfoViews();

        activity.showingTrackInfo = true;
        // Here the state is reset after the views are refreshed. The fallback runnable resets it
        // first.
        activity.resetTrackInfoState();
        activity.showDialog(2);
    }
}
