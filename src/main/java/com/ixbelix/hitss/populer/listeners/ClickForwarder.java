package com.ixbelix.hitss.populer.listeners;

import android.view.View;

public final class ClickForwarder implements View.OnClickListener {
    final ClickHandler handler;
    // Fixed tag identifying this forwarder variant
    final int kind;

    public ClickForwarder(ClickHandler handler) {
        this.handler = handler;
        // Always 1 here, while LongClickForwarder sets 2, so the two variants stay
        // distinguishable.
        this.kind = 1;
    }

    @Override
    public final void onClick(View view) {
        handler.onViewClicked(view);
    }

    public interface ClickHandler {
        void onViewClicked(View v);
    }
}
