package com.android.helper;

import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import com.draratro.android.psone.BootActivity;
import com.draratro.android.psone.CommonFunctions;
import com.draratro.playstation.NCJA10093_T.R;

/**
 * Tells the user how the content's download ended while the boot screen is not in front, with a
 * notification that opens the boot screen.
 */
public final class LicenseManager {

    /** The notification's id; ZJavaActivity's running notification uses 1. */
    private static final int DOWNLOAD_NOTIFICATION_ID = 2;

    /** The application context that the static calls use */
    private static Context context;

    /**
     * Stores the application context in the static field. At least one instance must be made
     * before refresh or update, or they fail on a null context.
     */
    public LicenseManager(Context context) {
        LicenseManager.context = context.getApplicationContext();
    }

    /**
     * Removes the notification that update posted.
     */
    public static void refresh() {
        getNotificationManager().cancel(DOWNLOAD_NOTIFICATION_ID);
    }

    /**
     * Posts the notification of the download's end: finished when the error code is the
     * successful status, failed otherwise.
     */
    public static void update() {
        final Notification notification = new Notification(R.drawable.controller_icon, null, System.currentTimeMillis());
        // Auto-cancel removes the notification once the user taps it.
        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        final Intent intent = new Intent(context, BootActivity.class);
        // The context here is the application context, not an activity, so starting an activity
        // from it needs FLAG_ACTIVITY_NEW_TASK.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Request code 0 and no flags, so a matching PendingIntent that already exists is reused.
        final PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, 0);

        // Only the successful status reads as finished. Any other error code, including the app's
        // own codes, reads as failed.
        final int messageId = CommonFunctions.errorCode == DownloadManager.STATUS_SUCCESSFUL ? R.string.download_status_finished
                : R.string.download_status_failed;
        notification.setLatestEventInfo(context, context.getString(R.string.app_name),
                context.getString(messageId), contentIntent);
        // The same id replaces an earlier download notification instead of adding a second one.
        getNotificationManager().notify(DOWNLOAD_NOTIFICATION_ID, notification);
    }

    private static NotificationManager getNotificationManager() {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }
}
