/*
 * Receives the result of a remote track info load for one item. On success, the item and the
 * resolved result go to the activity's showTrackInfo.
 */
package com.ixbelix.hitss.populer;

final class Audio612893_StreamInfoCallback implements RemoteInfoTask.TrackLoadCallback {

  final Audio612893 activity;
	final AudioItem item;

	Audio612893_StreamInfoCallback( Audio612893 activity, AudioItem item ) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackLoaded( ResolvedItem finalResult ) {
		this.activity.showTrackInfo( this.item, finalResult );
	}

	@Override
	public final void onLoadFailed( String url, int errorCode ) {

    // Non-status pages and I/O errors both keep the failing url
    switch (errorCode) {
    case RemoteInfoTask.ERROR_NOT_STATUS_PAGE:
    case RemoteInfoTask.ERROR_IO:
      // Any other error code leaves lastBadHtml unchanged. No break is needed because this is the
      // last case.
      this.activity.lastBadHtml = url;
    }
  }
}
