/*
 * Routes the outcome of a RemoteInfoTask load. A resolved item goes, with the bound item, to the
 * owner's showTrackInfo, and some failures leave the queried URL in the owner's lastBadHtml.
 */
package com.ixbelix.hitss.populer;

/**
 * Load callback bound to one audio item.
 */
final class Audio612894_StreamInfoCallback
    implements RemoteInfoTask.TrackLoadCallback
{

    final Audio612894 owner;
    final AudioItem item;

    Audio612894_StreamInfoCallback(Audio612894 activity, AudioItem item)
    {
        owner = activity;
        this.item = item;
    }

    @Override
    public final void onTrackLoaded(ResolvedItem resolvedItem)
    {
        // The item passed at construction is what showTrackInfo receives, not anything taken from
        // the result.
        owner.showTrackInfo(item, resolvedItem);
    }

    @Override
    public final void onLoadFailed(String url, int errorCode)
    {
        // Only non-status pages and I/O errors keep the queried URL; any other failure is ignored.
        if(errorCode == RemoteInfoTask.ERROR_NOT_STATUS_PAGE || errorCode == RemoteInfoTask.ERROR_IO)
            owner.lastBadHtml = url;
    }
}
