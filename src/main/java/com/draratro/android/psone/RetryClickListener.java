package com.draratro.android.psone;

import android.content.DialogInterface;

final class RetryClickListener implements DialogInterface.OnClickListener {

    /** The boot activity */
    private BootActivity activity;

    /** The ID of the dialog which set this listener */
    private int dialogId;

    RetryClickListener(BootActivity activity, int id) {
        this.activity = activity;
        this.dialogId = id;
    }

    /**
     * Listener function to execute when the dialog's OK button is clicked.
     */
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // paused is set before dialog 21 is shown, so that dialog's handlers see it as true.
        // DownloadDeclineListener clears it again.
        activity.removeDialog(dialogId);
        activity.paused = true;
        activity.showDialog(21);
    }
}
