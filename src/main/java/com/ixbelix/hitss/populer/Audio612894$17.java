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
        Audio612894.access$5300(owner);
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
        Audio612894.access$5100(owner);
        owner.showingTrackInfo = true;
        Audio612894.access$5500(owner);
        owner.showDialog(2);
    }
}
