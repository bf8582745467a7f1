package com.draratro.android.psone;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Broadcast receiver to receive media eject Intents
 */
final class MediaEjectReceiver extends BroadcastReceiver {
    /** The boot activity */
    private BootActivity activity;

    MediaEjectReceiver(BootActivity activity) {
        super();
        this.activity = activity;
    }

    /**
     * Process the broadcast intent to media eject. This will be called when the
     * broadcast is sent to the receiver.
     *
     * @param context the context of this broadcast receiver
     * @param intent the intent to process
     */
    @Override
    public final void onReceive(Context context, Intent intent) {
        // Forwarded to the activity for every intent it receives, without checking the action or
        // data.
        activity.JNIAndroidMediaEject();
    }
}
