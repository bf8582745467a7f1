package com.draratro.android.psone;

import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

/**
 * Listener class to open the system's wireless settings from the dialog
 */
final class WirelessSettingsListener implements DialogInterface.OnClickListener {

    /** The boot activity */
    private BootActivity activity;

    /** The ID of the dialog which set this listener */
    private int dialogId;

    WirelessSettingsListener(BootActivity activity, int id) {
        this.activity = activity;
        this.dialogId = id;
    }

    /**
     * Listener function to execute when the settings button is clicked. The activity closes when
     * the settings return (request 2).
     */
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // removeDialog drops the managed dialog, so a later showDialog builds it again instead of
        // restoring this one.
        activity.removeDialog(dialogId);
        // Request code 2 must stay the one whose result closes the activity. Any other code would
        // leave the boot screen open after settings return.
        activity.startActivityForResult(new Intent(Settings.ACTION_WIRELESS_SETTINGS), 2);
    }
}
