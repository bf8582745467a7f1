package com.draratro.android.psone;

import android.database.ContentObserver;
import android.os.Handler;

/**
 * Observer for changes of the download that the boot screen's cursor follows.
 */
final class MediaStateObserver extends ContentObserver {

    /** The activity owner of this observer */
    private BootActivity activity;

    /**
     * Constructor.
     *
     * @param activity the activity owner of this observer
     */
    public MediaStateObserver(BootActivity activity) {
        // new Handler() binds to the constructing thread's looper, so this must be built on a
        // looper thread. onChange then runs there.
        super(new Handler());
        this.activity = activity;
    }

    /**
     * Called as soon as the download has changed.
     */
    @Override
    public final void onChange(boolean selfChange) {
        BootActivity.updateDownloadProgress(activity);
    }
}
