/*
 * This callback behaves the same as Audio612893's metadata callback, bound to Audio612894. It
 * dismisses dialog 3, clears the views, and writes the title, description and metadata fields into
 * the owner. It then refreshes the views, marks track info as showing and opens dialog 2.
 */
package com.ixbelix.hitss.populer;

final class Audio612894_AssetInfoCallback
    implements MetadataCallback
{

    final Audio612894 owner;
    final AudioItem item;

    Audio612894_AssetInfoCallback(Audio612894 activity, AudioItem item)
    {
        owner = activity;
        this.item = item;
    }

    /**
     * The track info fields are filled before showDialog(2), so the dialog shows this item. Null
     * metadata leaves artist, album and year blank.
     */
    @Override
    public final void onMetadataLoaded(TrackMetadata trackMetadata)
    {
        owner.removeDialog(3);
        owner.clearTrackInfoViews();
        owner.trackInfoTitle = item.title;
        if(trackMetadata != null)
        {
            owner.trackInfoArtist = trackMetadata.artist;
            owner.trackInfoAlbum = trackMetadata.album;
            owner.trackInfoYear = trackMetadata.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        // The shoutcast field is never taken from metadata here.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.refreshTrackInfoViews();
        owner.showingTrackInfo = true;
        // The reset comes after every field is written and just before the dialog opens.
        owner.resetTrackInfoState();
        owner.showDialog(2);
    }
}
