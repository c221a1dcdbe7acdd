package com.ixbelix.hitss.populer;

final class Audio612892$16 implements RemoteInfoTask.TrackLoadCallback {
    final /* synthetic */ AudioItem item;
    final /* synthetic */ Audio612892 activity;

    Audio612892$16(final Audio612892 this$0, final AudioItem audioitem) {
        activity = this$0;
        item = audioitem;
    }

    @Override
    public final void onLoadFailed(final String html, final int errorId) {
        // Only errors -1 and -3 keep the returned HTML. Any other error id is ignored.
        switch (errorId) {
            case -1:
            case -3:
                activity.lastBadHtml = html;
                break;
        }
    }

    @Override
    public final void onTrackLoaded(final ResolvedItem resolvedItem) {
        // Runs with the item captured when this callback was created.
        activity.showTrackInfo(item, resolvedItem);
    }
}
