/*
 * Adapts Android's click listener to a ClickHandler, passing each clicked view straight through to
 * onViewClicked.
 */
package com.ixbelix.hitss.populer.listeners;

import android.view.View;

public final class ClickForwarder implements View.OnClickListener {
    final ClickHandler handler;

    public ClickForwarder(ClickHandler handler) {
        this.handler = handler;
    }

    @Override
    public final void onClick(View view) {
        // A null handler fails here on the first click, not at construction.
        handler.onViewClicked(view);
    }

    public interface ClickHandler {
        void onViewClicked(View v);
    }
}
