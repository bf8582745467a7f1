package com.draratro.android.psone;

import android.content.DialogInterface;

final class MoveToBackClickListener implements DialogInterface.OnClickListener {

    /** The boot activity */
    private BootActivity activity;

    MoveToBackClickListener(BootActivity activity) {
        this.activity = activity;
    }

    /**
     * Listener function to execute when the dialog's OK button is clicked.
     * 
     * @param dialog dialog which set this listener
     * @param which number of the clicked button
     */
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Passing true moves the whole task back even when this activity is not its root. Nothing
        // is finished.
        activity.moveTaskToBack(true);
    }
}
