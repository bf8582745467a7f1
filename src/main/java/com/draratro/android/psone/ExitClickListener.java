package com.draratro.android.psone;

import android.content.DialogInterface;

/**
 * Listener class to handle the dialog's Exit button click
 */
final class ExitClickListener implements DialogInterface.OnClickListener {

    /** The boot activity */
    private BootActivity activity;

    ExitClickListener(BootActivity activity) {
        this.activity = activity;
    }

    /**
     * Listener function to execute when the dialog's button is clicked.
     */
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Finishes the activity, whereas the other buttons only move the task back.
        activity.finish();
    }
}
