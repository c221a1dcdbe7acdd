package com.ixbelix.hitss.populer;

/**
 * Load callback bound to one audio item.
 */
final class Audio612894$16
    implements RemoteInfoTask.TrackLoadCallback
{

    final Audio612894 owner;
    final AudioItem item;

    Audio612894$16(Audio612894 this$0, AudioItem audioitem)
    {
        owner = this$0;
        item = audioitem;
    }

    @Override
    public final void onTrackLoaded(ResolvedItem trackresult)
    {
        owner.showTrackInfo(item, trackresult);
    }

    @Override
    public final void onLoadFailed(String s, int i)
    {
        // Only codes -3 and -1 keep the returned text; any other failure code is ignored.
        if(i == -3 || i == -1)
            owner.lastBadHtml = s;
    }
}
