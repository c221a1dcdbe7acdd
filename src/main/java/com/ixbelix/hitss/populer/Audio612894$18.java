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
        Audio612894.access$5300(owner);
        Audio612894.access$5500(owner);
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        Audio612894.access$5100(owner);
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
