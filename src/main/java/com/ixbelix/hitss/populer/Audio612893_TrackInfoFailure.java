/*
 * This runnable ends a failed track info lookup for the activity, so dialog 3 is closed before the
 * long toast appears.
 */
package com.ixbelix.hitss.populer;

import android.widget.Toast;

/**
 * Failure path: closes dialog 3 and shows a toast instead of the track info.
 */
final class Audio612893_TrackInfoFailure implements Runnable {

  final Audio612893 activity;

  Audio612893_TrackInfoFailure(Audio612893 activity) {
    this.activity = activity;
  }

  @Override
  public final void run() {
    this.activity.removeDialog(3);
    Toast.makeText(this.activity, R.string.unable_to_get_track_info,
        Toast.LENGTH_LONG).show();
  }
}
