package com.ixbelix.hitss.populer;

final class Audio612894$17
    implements MetadataCallback
{

    final Audio612894 owner;
    final AudioItem item;

    Audio612894$17(Audio612894 this$0, AudioItem audioitem)
    {
        owner = this$0;
        item = audioitem;
    }

    /**
     * The track info fields are filled before showDialog(2), so the dialog shows this item. Null
     * metadata leaves artist, album and year blank.
     */
    @Override
    public final void onMetadataLoaded(TrackMetadata trackmetadata)
    {
        owner.removeDialog(3);
        owner.clearTrackInfoViews();
        owner.trackInfoTitle = item.title;
        if(trackmetadata != null)
        {
            owner.trackInfoArtist = trackmetadata.artist;
            owner.trackInfoAlbum = trackmetadata.album;
            owner.trackInfoYear = trackmetadata.year;
        } else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.refreshTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.resetTrackInfoState();
        owner.showDialog(2);
    }
}
