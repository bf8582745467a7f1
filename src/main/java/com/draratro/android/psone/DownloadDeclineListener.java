package com.draratro.android.psone;

import android.content.DialogInterface;

final class DownloadDeclineListener implements DialogInterface.OnClickListener {

    /** The boot activity */
    private BootActivity activity;

    /** The ID of the dialog which set this listener */
    private int dialogId;

    /**
     * Constructor.
     *
     * @param activity the boot activity
     * @param id the ID of the dialog which set this listener
     */
    DownloadDeclineListener(BootActivity activity, int id) {
        this.activity = activity;
        this.dialogId = id;
    }

    /**
     * Listener function to execute when the dialog's button is clicked.
     *
     * @param dialog dialog which set this listener
     * @param which number of the clicked button
     */
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // paused is cleared before handleDownloadProcess(false) runs, so that call sees the
        // activity as not paused. RetryClickListener sets paused instead.
        activity.removeDialog(dialogId);
        activity.paused = false;
        activity.handleDownloadProcess(false);
    }
}
