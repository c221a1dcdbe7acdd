/*
 * Adapts Android's long-click listener to a LongClickHandler, which receives no view.
 */
package com.ixbelix.hitss.populer.listeners;

import android.view.View;

public final class LongClickForwarder implements View.OnLongClickListener {
    final LongClickHandler handler;

    public LongClickForwarder(LongClickHandler handler) {
        this.handler = handler;
    }

    @Override
    public final boolean onLongClick(View view) {
        // Returning true marks the long press consumed, so Android fires no click after it.
        return handler.onLongClicked();
    }

    public interface LongClickHandler {
        boolean onLongClicked();
    }
}
