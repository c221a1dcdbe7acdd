/*
 * This runnable opens dialog 2 for an item when no metadata is used, after closing dialog 3.
 */
package com.ixbelix.hitss.populer;

final class Audio612894_TrackInfoFallback
    implements Runnable
{

    final Audio612894 owner;
    final AudioItem item;

    Audio612894_TrackInfoFallback(Audio612894 activity, AudioItem item)
    {
        owner = activity;
        this.item = item;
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
        // The reset happens before the fields are written, which is earlier than in the metadata
        // callback, where it comes just before showDialog(2).
        owner.resetTrackInfoState();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        // Blank strings overwrite whatever a previous track left in these fields.
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.refreshTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
