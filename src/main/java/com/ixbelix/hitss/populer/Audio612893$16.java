package com.ixbelix.hitss.populer;

final class Audio612893$16 implements RemoteInfoTask.TrackLoadCallback {

  final Audio612893 activity;
	final AudioItem item;

	Audio612893$16( Audio612893 activity, AudioItem item ) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackLoaded( ResolvedItem finalResult ) {
		this.activity.showTrackInfo( this.item, finalResult );
	}

	@Override
	public final void onLoadFailed( String html, int msgid ) {

    // Error codes -3 and -1 both keep the failing html
    switch (msgid) {
    case -3:
    case -1:
      this.activity.lastBadHtml = html;
    }
  }
}
