package com.draratro.android.psone;

import android.content.DialogInterface;
import android.view.KeyEvent;

/**
 * Listener class to handle key presses in the dialog
 */
final class ManualKeyListener implements DialogInterface.OnKeyListener {

    /** The activity */
    private ManualActivity activity;

    /** The ID of the dialog which set this listener */
    private int dialogId;

    ManualKeyListener(ManualActivity activity, int id) {
        this.activity = activity;
        this.dialogId = id;
    }

    /**
     * Listener function to execute when a key is pressed in the dialog.
     */
    @Override
    public final boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        boolean ret = false;
        // Back removes the dialog, closes the manual and is consumed. Other keys return false and
        // reach the dialog normally.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            activity.removeDialog(dialogId);
            activity.finish();
            ret = true;
        }
        return ret;
    }
}
