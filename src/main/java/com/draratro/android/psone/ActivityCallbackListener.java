package com.draratro.android.psone;

import android.content.DialogInterface;

/**
 * Listener class to handle the quit confirmation's Yes button click
 */
final class ActivityCallbackListener implements DialogInterface.OnClickListener {

    /** The boot activity */
    private BootActivity activity;

    ActivityCallbackListener(BootActivity activity) {
        this.activity = activity;
    }

    /**
     * Listener function to execute when the Yes button is clicked: cancels the download and sends
     * the task to the background.
     */
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // The dialog and which are not checked. This listener is set only on the Yes button.
        BootActivity.cancelAndMoveToBack(activity);
    }
}
