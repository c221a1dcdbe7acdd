package com.ixbelix.hitss.populer;

final class Audio612894$18
    implements Runnable
{

    final Audio612894 owner;
    final AudioItem item;

    Audio612894$18(Audio612894 this$0, AudioItem audioitem)
    {
        owner = this$0;
        item = audioitem;
    }

    /**
     * Same display path as a metadata result, but every metadata field is blank; only the title
     * and description come from the item.
     */
    @Override
    public final void run()
    {
        owner.removeDialog(3);
        owner.clearTrackInfoViews();
        owner.resetTrackInfoState();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.refreshTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
