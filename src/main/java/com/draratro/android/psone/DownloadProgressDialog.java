package com.draratro.android.psone;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.draratro.playstation.NCJA10093_T.R;

import java.text.NumberFormat;

/**
 * Customized dialog class to show the progress of ZPAK installation
 */
public final class DownloadProgressDialog extends AlertDialog {

    /** Mode of alert progress dialog */
    private int dialogMode = 0;

    /** The progress bar */
    ProgressBar progressBar;

    /** The text view to show the message */
    private TextView messageView;

    /** The progress number text view */
    TextView progressNumberView;

    /** The progress percent text view */
    TextView progressPercentView;

    /** The format of the progress number text */
    String progressFormat = "%d/%d";

    /** The format of the progress percent text */
    NumberFormat percentFormat;

    /** The maximum size of this progress bar. */
    private int maxProgress;

    /** The current progress level. */
    private int progress;

    /** The secondary progress level. */
    private int secondaryProgress;

    /** The increment to add to the progress level */
    private int progressIncrement;

    /** The increment to add to the secondary progress level */
    private int secondaryIncrement;

    /** Drawable to draw on the progress bar */
    private Drawable progressDrawable;

    /** Drawable to show in the middle of the progress bar */
    private Drawable indeterminateDrawable;

    /** Set whether or not the progress bar is indeterminate or not */
    private boolean indeterminate;

    /** Stores the message */
    private CharSequence pendingMessage;

    /** True if the dialog is shown, false otherwise */
    private boolean shown;

    /** The handler to update the progress number text */
    private Handler updateHandler;

    /** The context used to inflate the layouts */
    private Context context;

    /**
     * Constructor.
     *
     * @param context the current Context
     * @param newDialogMode not used
     */
    public DownloadProgressDialog(Context context, byte newDialogMode) {
        // newDialogMode is ignored. Call enableHorizontalMode to choose the horizontal layout.
        this(context);
    }

    /**
     * Constructor.
     *
     * @param context the current Context
     */
    DownloadProgressDialog(Context context) {
        super(context, android.R.style.Theme_Dialog);
        this.context = context;
    }

    /**
     * Send a message to the handler to update the data, if the current mode is
     * set to horizontal. Otherwise, do nothing.
     */
    private void notifyUpdate() {
        // Only horizontal mode creates updateHandler in onCreate. Any other mode would have no
        // handler to message.
        if (dialogMode == ProgressDialog.STYLE_HORIZONTAL) {
            updateHandler.sendEmptyMessage(0);
        }
    }

    /**
     * Set the mode to horizontal. This needs to be called before constructing
     * the ProgressDialog UI.
     */
    public final void enableHorizontalMode() {
        // Must be called before the dialog is first shown. onCreate uses the mode to choose the
        // layout and to decide whether to create the update handler.
        dialogMode = ProgressDialog.STYLE_HORIZONTAL;
    }

    /**
     * Set the current progress to a specific value.
     *
     * @param value the new progress level
     */
    public final void setProgress(int value) {
        // While the dialog is not started, the value is only stored. onCreate applies stored
        // values greater than zero.
        if (shown) {
            progressBar.setProgress(value);
            notifyUpdate();
        } else {
            progress = value;
        }
    }

    /**
     * Set the drawable used to draw the progress bar.
     *
     * @param d the new drawable
     */
    public final void setProgressDrawable(Drawable d) {
        // Depends on whether the bar exists, not on visibility. Before onCreate the drawable is
        // kept and applied there.
        if (progressBar != null) {
            progressBar.setProgressDrawable(d);
        } else {
            progressDrawable = d;
        }
    }

    /**
     * Sets the format of the progress number text in horizontal mode.
     * The format is given two arguments: the progress so far as an {@code int}
     * and the maximum progress as an {@code int}.
     *
     * @param format The format string.
     **/
    public final void setProgressFormat(String format) {
        progressFormat = format;
    }

    /**
     * Set the maximum level for the progress in this progress bar.
     *
     * @param max the new maximum level
     */
    public final void setMax(int max) {
        // Before onCreate the maximum is stored. A stored value of 0 or less is never applied, so
        // the bar keeps its default maximum.
        if (progressBar != null) {
            progressBar.setMax(max);
            notifyUpdate();
        } else {
            maxProgress = max;
        }
    }

    @Override
    protected final void onCreate(Bundle savedInstanceState) {

        LayoutInflater inflater = LayoutInflater.from(context);
        View view;
        // Both layouts must contain R.id.progress. Only the horizontal one supplies the number and
        // percent views that the handler writes to.
        if (dialogMode == ProgressDialog.STYLE_HORIZONTAL) {
            updateHandler = new ProgressUpdateHandler(this);
            view = inflater.inflate(R.layout.download_alert_dialog_progress, null);
            progressBar = view.findViewById(R.id.progress);
            progressNumberView = view.findViewById(R.id.progress_number);
            progressPercentView = view.findViewById(R.id.progress_percent);
            percentFormat = NumberFormat.getPercentInstance();
            // With zero fraction digits, a ratio of 0.742 shows as "74%".
            percentFormat.setMaximumFractionDigits(0);
            setView(view);
        } else {
            view = inflater.inflate(R.layout.download_progress_dialog, null);
            progressBar = view.findViewById(R.id.progress);
            messageView = view.findViewById(R.id.message);
            setView(view);
        }

        // Values that were set before onCreate are replayed here. Zero and negative values are
        // skipped.
        if (maxProgress > 0) {
            setMax(maxProgress);
        }
        if (progress > 0) {
            setProgress(progress);
        }
        if (secondaryProgress > 0) {
            if (progressBar != null) {
                progressBar.setSecondaryProgress(secondaryProgress);
                notifyUpdate();
            }
        }
        if (progressIncrement > 0) {
            if (progressBar != null) {
                progressBar.incrementProgressBy(progressIncrement);
                notifyUpdate();
            } else {
                progressIncrement += progressIncrement;
            }
        }
        if (secondaryIncrement > 0) {
            if (progressBar != null) {
                progressBar.incrementSecondaryProgressBy(secondaryIncrement);
                notifyUpdate();
            } else {
                secondaryIncrement += secondaryIncrement;
            }
        }
        if (progressDrawable != null) {
            setProgressDrawable(progressDrawable);
        }
        if (indeterminateDrawable != null) {
            if (progressBar != null) {
                progressBar.setIndeterminateDrawable(indeterminateDrawable);
            }
        }
        // Replays a message that was set before the views existed.
        if (pendingMessage != null) {
            setMessage(pendingMessage);
        }
        if (progressBar != null) {
            progressBar.setIndeterminate(indeterminate);
        }
        // Refreshes the number and percent text once after all values have been replayed.
        notifyUpdate();
        // Runs after setView, because AlertDialog's onCreate installs the view that was set.
        super.onCreate(savedInstanceState);
    }

    @Override
    public final void onStart() {
        super.onStart();
        // Set only once the dialog has started, so progress set in onCreate goes through the
        // stored path.
        shown = true;
    }

    @Override
    protected final void onStop() {
        super.onStop();
        shown = false;
    }

    /**
     * Change the message to be displayed.
     *
     * @param message the new message
     */
    @Override
    public final void setMessage(CharSequence message) {
        // Horizontal mode uses AlertDialog's message. The other layout has its own messageView.
        // Before onCreate the text is kept in pendingMessage.
        if (progressBar != null) {
            if (dialogMode == ProgressDialog.STYLE_HORIZONTAL) {
                super.setMessage(message);
            } else {
                messageView.setText(message);
            }
        } else {
            pendingMessage = message;
        }
    }
}
