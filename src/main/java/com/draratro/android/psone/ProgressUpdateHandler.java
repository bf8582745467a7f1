package com.draratro.android.psone;

import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;

final class ProgressUpdateHandler extends Handler {

    /** The object that has created this handler */
    private DownloadProgressDialog owner;

    /**
     * Constructor
     *
     * @param owner the object that has created this handler
     */
    ProgressUpdateHandler(DownloadProgressDialog owner) {
        super();
        this.owner = owner;
    }

    /**
     * Handle updating progress text on the owner's dialog
     *
     * @param msg the message being sent to this handler
     */
    @Override
    public final void handleMessage(Message msg) {
        super.handleMessage(msg);

        // Reads the bar at handling time, so several queued messages all show the latest values.
        int progress = owner.progressBar.getProgress();
        int max = owner.progressBar.getMax();
        owner.progressNumberView.setText(String.format(owner.progressFormat, progress, max));

        // Uses double division, so progress 37 of max 50 gives 0.74 and shows as "74%".
        SpannableString percentText = new SpannableString(owner.percentFormat.format(((double)progress) / max));
        percentText.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), 0, percentText
            .length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        owner.progressPercentView.setText(percentText);
    }
}
