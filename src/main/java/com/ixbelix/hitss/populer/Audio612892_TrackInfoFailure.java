package com.ixbelix.hitss.populer;

import android.widget.Toast;

final class Audio612892_TrackInfoFailure implements Runnable {
    final Audio612892 activity;

    Audio612892_TrackInfoFailure(final Audio612892 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        // Dialog 3 is removed before the toast so it does not stay open after the failure.
        activity.removeDialog(3);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
