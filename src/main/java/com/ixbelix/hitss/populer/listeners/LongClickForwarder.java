package com.ixbelix.hitss.populer.listeners;

import android.view.View;

public final class LongClickForwarder implements View.OnLongClickListener {
    final LongClickHandler handler;
    // Fixed tag identifying this forwarder variant
    final int kind;

    public LongClickForwarder(LongClickHandler handler) {
        this.handler = handler;
        this.kind = 2;
    }

    @Override
    public final boolean onLongClick(View view) {
        // The view is dropped; the handler's return value tells Android whether the long press was
        // consumed.
        return handler.onLongClicked();
    }

    public interface LongClickHandler {
        boolean onLongClicked();
    }
}
