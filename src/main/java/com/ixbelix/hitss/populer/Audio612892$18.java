package com.ixbelix.hitss.populer;

final class Audio612892$18 implements Runnable {
    final /* synthetic */ AudioItem item;
    final /* synthetic */ Audio612892 activity;

    Audio612892$18(final Audio612892 this$0, final AudioItem audioitem) {
        activity = this$0;
        item = audioitem;
    }

    @Override
    public final void run() {
        // The fallback when no lookup result is used: only the item's own title and description
        // are shown, other fields blank.
        activity.removeDialog(3);

        activity.clearTrackInfoViews();
        activity.resetTrackInfoState();
        activity.trackInfoTitle = item.title;
        activity.trackInfoArtist = "";
        activity.trackInfoAlbum = "";
        activity.trackInfoYear = "";
        activity.trackInfoShoutcast = "";
        activity.trackInfoDescription = item.description;
        activity.refreshTrackInfoViews();

        activity.showingTrackInfo = true;
        activity.showDialog(2);
    }
}
