/*
 * This runnable shows track info for an item without metadata. It closes dialog 3, clears and
 * resets the track info state, fills the title and description from the item, blanks the rest and
 * opens dialog 2.
 */
package com.ixbelix.hitss.populer;

/**
 * Same result as the metadata callback, but with title and description only, since no metadata is
 * available here.
 */
final class Audio612893_TrackInfoFallback implements Runnable {

  final Audio612893 activity;
  final AudioItem item;

  Audio612893_TrackInfoFallback( Audio612893 activity, AudioItem item) {
    this.activity = activity;
    this.item = item;
  }

  @Override
  public final void run() {

    this.activity.removeDialog(3);

    this.activity.clearTrackInfoViews();
    // Unlike the metadata callback, the state is reset here before the fields are written, not
    // just before showDialog(2).
    this.activity.resetTrackInfoState();

    this.activity.trackInfoTitle = this.item.title;
    // Blanked so fields from a previously shown track do not carry over.
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;
    this.activity.refreshTrackInfoViews();
    this.activity.showingTrackInfo = true;

    this.activity.showDialog(2);
  }
}
