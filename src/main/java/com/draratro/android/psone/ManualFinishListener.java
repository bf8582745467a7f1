package com.draratro.android.psone;

import android.content.DialogInterface;

/**
 * Listener class to handle the dialog's OK button click
 */
final class ManualFinishListener implements DialogInterface.OnClickListener {

    /** The manual activity */
    private ManualActivity activity;

    /** The ID of the dialog which set this listener */
    private int dialogId;

    ManualFinishListener(ManualActivity activity, int id) {
        this.activity = activity;
        this.dialogId = id;
    }

    /**
     * Listener function to execute when the dialog's OK button is clicked.
     */
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Removes the managed dialog, then closes the manual. Dialog 0 is only shown when the
        // manual could not be opened.
        activity.removeDialog(dialogId);
        activity.finish();
    }
}
