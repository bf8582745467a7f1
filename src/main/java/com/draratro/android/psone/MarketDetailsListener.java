package com.draratro.android.psone;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

/**
 * Listener class to open the app store's page of this package from the dialog
 */
final class MarketDetailsListener implements DialogInterface.OnClickListener {

    /** The boot activity */
    private BootActivity activity;

    /** The ID of the dialog which set this listener */
    private int dialogId;

    MarketDetailsListener(BootActivity activity, int id) {
        this.activity = activity;
        this.dialogId = id;
    }

    /**
     * Listener function to execute when the Buy now button is clicked.
     */
    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // The managed dialog is removed so it is not restored on top of the activity as it closes.
        activity.removeDialog(dialogId);
        // The market: scheme is handled by the store app. With no handler installed, startActivity
        // throws ActivityNotFoundException.
        activity.startActivity(new Intent(Intent.ACTION_VIEW,
                Uri.parse("market://details?id=" + activity.getPackageName())));
        // The boot screen closes right after handing off, so it does not remain under the store
        // page.
        activity.finish();
    }
}
