/*
 * When track metadata arrives, this callback writes the item's title and description and the
 * metadata's artist, album and year into the activity's track info fields. It then refreshes the
 * views, marks track info as showing and opens dialog 2.
 */
package com.ixbelix.hitss.populer;

/**
 * Fills the track info fields from fetched metadata, then swaps dialog 3 for dialog 2.
 */
final class Audio612893_AssetInfoCallback implements MetadataCallback {

	final Audio612893 activity;
	final AudioItem item;

	Audio612893_AssetInfoCallback( Audio612893 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onMetadataLoaded(TrackMetadata trackData) {

    // Dialog 3 is dismissed before the info is shown, so it never stays open behind dialog 2.
    activity.removeDialog(3);

		this.activity.clearTrackInfoViews();

		this.activity.trackInfoTitle = this.item.title;

		// Null metadata blanks artist, album and year, so values left by an earlier track are
		// overwritten.
		if (trackData != null) {
			this.activity.trackInfoArtist = trackData.artist;
			this.activity.trackInfoAlbum = trackData.album;
			this.activity.trackInfoYear = trackData.year;

		} else {
			this.activity.trackInfoArtist = "";
			this.activity.trackInfoAlbum = "";
			this.activity.trackInfoYear = "";
		}
		// The shoutcast field is always blank on this path.
		this.activity.trackInfoShoutcast = "";
		this.activity.trackInfoDescription = this.item.description;
		this.activity.refreshTrackInfoViews();
		this.activity.showingTrackInfo = true;

		// The track info scroll position is reset before dialog 2 is shown.
		this.activity.resetTrackInfoState();

		this.activity.showDialog(2);
	}
}
