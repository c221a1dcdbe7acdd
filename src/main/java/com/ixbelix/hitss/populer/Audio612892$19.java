package com.ixbelix.hitss.populer;

import android.widget.Toast;

final class Audio612892$19 implements Runnable {
    final /* synthetic */ Audio612892 activity;

    Audio612892$19(final Audio612892 this$0) {
        activity = this$0;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed before the toast so it does not stay open after the failure.
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
