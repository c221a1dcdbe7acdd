/*
 * Links a RemoteInfoTask lookup for one item to an Audio612892 screen. A result goes to
 * showTrackInfo together with that item, and two of the error codes store the queried URL in
 * lastBadHtml.
 */
package com.ixbelix.hitss.populer;

final class Audio612892_StreamInfoCallback implements RemoteInfoTask.TrackLoadCallback {
    final AudioItem item;
    final Audio612892 activity;

    Audio612892_StreamInfoCallback(final Audio612892 activity, final AudioItem item) {
        this.activity = activity;
        this.item = item;
    }

    @Override
    public final void onLoadFailed(final String url, final int errorCode) {
        // Only I/O errors and non-status pages keep the queried URL. Any other error is ignored.
        switch (errorCode) {
            case RemoteInfoTask.ERROR_IO:
            case RemoteInfoTask.ERROR_NOT_STATUS_PAGE:
                // Each recorded failure replaces the URL stored before it.
                activity.lastBadHtml = url;
                break;
        }
    }

    @Override
    public final void onTrackLoaded(final ResolvedItem resolvedItem) {
        // Runs with the item captured when this callback was created.
        activity.showTrackInfo(item, resolvedItem);
    }
}
