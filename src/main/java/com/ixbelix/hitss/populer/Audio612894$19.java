package com.ixbelix.hitss.populer;

import android.widget.Toast;

final class Audio612894$19
    implements Runnable
{

    final Audio612894 owner;

    Audio612894$19(Audio612894 this$0)
    {
        owner = this$0;
    }

    @Override
    public final void run()
    {
        owner.removeDialog(3);
        // 1 is Toast.LENGTH_LONG. Dialog 3 is removed before the message is shown.
        Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
    }
}
