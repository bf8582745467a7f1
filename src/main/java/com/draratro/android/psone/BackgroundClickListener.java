package com.draratro.android.psone;

import android.content.DialogInterface;

/**
 * Listener class to handle the back-go button click
 */
final class BackgroundClickListener implements DialogInterface.OnClickListener {

    /** The boot activity */
    private BootActivity activity;

    BackgroundClickListener(BootActivity activity) {
        this.activity = activity;
    }

    /**
     * Listener function to execute when the back-go button is clicked.
     */
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Passing true moves the whole task back even when this activity is not its root. Nothing
        // is finished, so the activity keeps its state.
        activity.moveTaskToBack(true);
    }
}
