package com.draratro.android.psone;

import android.database.ContentObserver;
import android.os.Handler;

/**
 * Observer for media state changes.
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
        super(new Handler());
        this.activity = activity;
    }

    /**
     * Called as soon as the media state has changed.
     */
    @Override
    public final void onChange(boolean selfChange) {
        activity.getMediaState();
    }
}
