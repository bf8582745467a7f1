/*
 * Reacts to four broadcasts about the app's content download and records the results in the static
 * fields of CommonFunctions. A click on the download notification reopens BootActivity. An install
 * event for this same package reloads the stored download state, the native library and the
 * license check. A download-complete event for the tracked id validates the content, and a
 * finished media scan restarts the download when storage was missing. Each branch creates a fresh
 * CommonFunctions and calls loadDownloadId before any status query, so it works on the stored id.
 */
package com.draratro.android.psone;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

public class AllBroadcastReceiver extends BroadcastReceiver {
    /**
     * Holds the context of the latest onReceive call; only the download-complete and media-scan
     * branches read it back, to construct a LicenseManager.
     */
    private Context context;

    public AllBroadcastReceiver() {
        context = null;
    }

    @Override
	public void onReceive(Context context, Intent intent) {
        this.context = context;

        if (intent.getAction().equals(DownloadManager.ACTION_NOTIFICATION_CLICKED)) {
            Intent i = new Intent(context, BootActivity.class);

            // The receiver context is not an activity, so starting an activity from it requires a
            // new task.
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(i);
        } else if (intent.getAction().equals("com.sonyericsson.android.intent.action.APPLICATION_INSTALLED")) {
            String packageName = null;

            Uri uri = intent.getData();

            if (uri != null) {
                // For a URI such as package:com.example, the scheme-specific part is the bare
                // package name that is compared below.
                packageName = uri.getSchemeSpecificPart();
            }

            if (!TextUtils.isEmpty(packageName) && packageName.equals(context.getPackageName())) {
                com.android.helper.ContentUtils.onPackageInstalled(packageName);

                CommonFunctions c = new CommonFunctions(context, false);

                c.loadDownloadId();
                c.queryDownloadStatus();
                c.loadNativeLibrary();
                c.startLicenseCheck();
            }
        } else if (intent.getAction().equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE)) {
            CommonFunctions c = new CommonFunctions(context, false);

            c.loadDownloadId();

            long latestId = intent.getExtras().getLong(DownloadManager.EXTRA_DOWNLOAD_ID);

            // Completion broadcasts for any other download are ignored; only the id loaded from
            // storage is handled.
            if (latestId == CommonFunctions.downloadId) {

                c.queryDownloadStatus();
                // A download reported successful is still treated as failed when its content does
                // not validate, with reason 123 recorded so the error path can tell corruption
                // from a manager failure.
                if (CommonFunctions.downloadStatus == DownloadManager.STATUS_SUCCESSFUL) {
                    if (com.android.helper.ContentUtils.isContentValid(c.destUri)) {
                        CommonFunctions.errorCode = DownloadManager.STATUS_SUCCESSFUL;
                    } else {
                        CommonFunctions.downloadStatus = DownloadManager.STATUS_FAILED;

                        // store customized reason
                        c.downloadReason = 123;
                    }
                }

                // Reached both by a manager failure and by the validation failure above. The id is
                // reset to 195948557, the value checkDownloadStatus compares against before it
                // queries, and the reason moves into errorCode.
                if (CommonFunctions.downloadStatus == DownloadManager.STATUS_FAILED) {
                    CommonFunctions.downloadId = 195948557L;
                    CommonFunctions.errorCode = c.downloadReason;
                }

                // BootActivity sets enabledFlag in onPause and onStop and clears it in onResume,
                // so this license refresh runs only while that activity is not in the foreground.
                if (CommonFunctions.enabledFlag && CommonFunctions.downloadStatus != 195948557) {
                    new com.android.helper.LicenseManager(this.context);
                    com.android.helper.LicenseManager.refresh();
                    com.android.helper.LicenseManager.update();
                }

            }

        } else if (intent.getAction().equals(Intent.ACTION_MEDIA_SCANNER_FINISHED)) {
            CommonFunctions c = new CommonFunctions(context, false);

            c.loadDownloadId();
            c.queryDownloadStatus();

            // When the storage was not found, the stale content is deleted and the download
            // restarted.
            if (c.downloadReason == DownloadManager.ERROR_DEVICE_NOT_FOUND) {
                new com.android.helper.LicenseManager(this.context);
                com.android.helper.LicenseManager.refresh();
                com.android.helper.ContentUtils.deleteContent(c.destUri);
                c.startDownload();
            }
        }
    }
}
