/*
 * Runnable that ends a failed track info request on an Audio612892 screen by removing the scanning
 * dialog and showing a long error toast.
 */
package com.ixbelix.hitss.populer;

import android.widget.Toast;

final class Audio612892_TrackInfoFailure implements Runnable {
    final Audio612892 activity;

    Audio612892_TrackInfoFailure(final Audio612892 activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        // The scanning dialog is removed before the toast so it does not stay open after the failure.
        activity.removeDialog(Audio612892.AUDIO_SCANNING_DIALOG);
        Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
