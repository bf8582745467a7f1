package com.draratro.android.psone;

import android.content.DialogInterface;
import android.view.KeyEvent;

/**
 * Consumes Back and Search so neither key reaches the dialog's default handling. All other keys
 * pass through unchanged.
 */
final class BlockKeyListener implements DialogInterface.OnKeyListener {

    /** The boot activity */
    private BootActivity activity;

    BlockKeyListener(BootActivity activity) {
        this.activity = activity;
    }

    /**
     * Listener function to execute when a key is pressed in the dialog.
     */
    @Override
    public final boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        boolean result = false;
        if ((keyCode == KeyEvent.KEYCODE_BACK) || (keyCode == KeyEvent.KEYCODE_SEARCH)) {
            result = true;
        }
        return result;
    }
}
