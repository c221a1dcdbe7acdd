/*
 * This runnable handles a failed track info lookup in Audio612894. It closes dialog 3 and shows a
 * long toast with the unable_to_get_track_info message.
 */
package com.ixbelix.hitss.populer;

import android.widget.Toast;

final class Audio612894_TrackInfoFailure
    implements Runnable
{

    final Audio612894 owner;

    Audio612894_TrackInfoFailure(Audio612894 activity)
    {
        owner = activity;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        // Dialog 3 is removed before the message is shown.
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
