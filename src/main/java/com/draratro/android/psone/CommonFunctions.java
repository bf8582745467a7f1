/*
 * Coordinates the license check, the content download through the platform DownloadManager and the
 * native calls that check and launch the zpak content. The constructor resolves the content URL,
 * the destination path, any existing zpak and its version. startLicenseCheck hands a
 * LicenseCallback to the preinstall service, and that callback writes the static licenseStatus and
 * errorCode before calling proceed. In boot mode proceed reports back to BootActivity; otherwise
 * evaluateState picks between starting a download, calling LicenseManager.refresh, or doing
 * nothing. The static fields are shared by every instance and by LicenseCallback, and downloadId
 * is kept in the "bootPrefs" preferences so loadDownloadId can restore it.
 */
package com.draratro.android.psone;

import android.app.DownloadManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import com.draratro.playstation.NCJA10093_T.R;

public class CommonFunctions {
    static boolean enabledFlag = true;
    /**
     * Starts at 195948557, the same value queryDownloadStatus resets it to when no download row is
     * found; startDownload treats that value like a failed or finished download and enqueues a new
     * request.
     */
    static int downloadStatus = 195948557;
    /**
     * Written by LicenseCallback (105, 0, 103, 101 or 100) and read by proceed and evaluateState;
     * the start value 103 fails proceed's 0/105 test, so before any callback a non-boot proceed
     * only calls refresh.
     */
    static int licenseStatus = 103;
    /**
     * Written by evaluateState, queryDownloadStatus (copied from the download's reason column) and
     * LicenseCallback, so whichever of them ran last decides the value.
     */
    public static int errorCode = 195948557;

    /** Reason of the last queried download */
    int downloadReason = 0;

    /** URL of the content to download */
    private String contentUrl = null;

    /**
     * evaluateState stops with ERROR_HTTP_DATA_ERROR when this is null.
     */
    String destUri = null;

    /** Version of the already existing Zpak */
    private int existingZpakVersion = 1;

    private boolean checked = false;

    private Context context;

    /**
     * Static, so every instance shares it; 195948557 means no download is recorded, both as the
     * preference default and in evaluateState's cancel check.
     */
    protected static long downloadId;

    private String dataDir = null;

    private boolean isBootMode = false;

    private com.android.helper.LicenseManager licenseManager = null;

    private com.sonyericsson.android.preinstalledservice.d preinstallService = null;

    private com.android.vending.licensing.k licenseChecker = null;

    // license callback
    private com.android.vending.licensing.h licenseCallback;

    /**
     * Fetched from the system service on first use by evaluateState, queryDownloadStatus or
     * startDownload, whichever runs first.
     */
    private DownloadManager downloadManager = null;

    /**
     * Path of content already on storage, or null; evaluateState and startDownload compare its
     * version with the version parsed from contentUrl.
     */
    private String existingZpak = null;

    // JNI methods
    public static native boolean JNIFunc_Init(String dataPath);

    /**
     * Forwards to the native call with maxDataSpeed fixed at 0 and returns its result unchanged.
     */
    public static int launchZpak(int downloadReason, String packageName, String localZpakPath, long zpakSize,
        String zpakUrl, String httpCookie, String destUri) {
        return a(downloadReason, packageName, localZpakPath, zpakSize, zpakUrl, httpCookie, destUri, 0);
    }

    public static native int a(int downloadReason, String packageName, String localZpakPath,
        long zpakSize, String zpakUrl, String httpCookie, String destUri, int maxDataSpeed);

    public static native int b(String filePath, String packageName, String destUri, int option);

    /**
     * The order of these steps matters: destUri needs contentUrl, and existingZpakVersion needs
     * existingZpak. dataDir always ends with a slash.
     */
    public CommonFunctions(Context contextObj, boolean isBootMode) {

        this.context = contextObj;
        this.isBootMode = isBootMode;

        contentUrl = context.getString(R.string.content_url);
        licenseManager = new com.android.helper.LicenseManager(contextObj);
        destUri = com.android.helper.ContentUtils.getContentPath(contentUrl, context.getPackageName());
        existingZpak = com.android.helper.ContentUtils.getExistingContent(context.getPackageName());
        existingZpakVersion = com.android.helper.ContentUtils.getContentVersion(existingZpak);
        dataDir = context.getApplicationContext().getApplicationInfo().dataDir + "/";
        if (com.android.helper.ContentUtils.DEBUG) {
            Log.d("CommonFunctions", " existingZpak : " + existingZpak);
            Log.d("CommonFunctions", " destUri : " + destUri);
        }
    }

    // Launches license checking process. 
    public final void startLicenseCheck() {
        // Built with true, so a success reported through this callback sets licenseStatus to 105.
        licenseCallback = new LicenseCallback(this, true);
        preinstallService = new com.sonyericsson.android.preinstalledservice.d(context);
        preinstallService.a(licenseCallback);
    }

    
    /**
     * Reached from LicenseCallback.d; it uses preinstallService, so startLicenseCheck must have
     * run first. The new callback is built with false, so success here sets licenseStatus to 0
     * instead of 105.
     */
    public final void checkLicenseOnline() {
        preinstallService.a();
        licenseCallback = new LicenseCallback(this, false);
        licenseChecker = new com.android.vending.licensing.k(context, new com.android.vending.licensing.d(
            context));
        licenseChecker.a(licenseCallback);
    }

    public final void loadDownloadId() {
        SharedPreferences prefs = context.getSharedPreferences("bootPrefs", Context.MODE_PRIVATE);
        // Returns 195948557 when startDownload has never saved an ID.
        downloadId = prefs.getLong("downloadId", 195948557L);
    }

    /**
     * Content passes when the first native check (option 0) returns 0. Otherwise a connected
     * device fails at once, and an offline one gets a second check with option 1. Example:
     * offline, first check nonzero, second 0, so the result is true and the content is kept. Any
     * failure deletes the existing content.
     */
    public final boolean checkPrerequisites() {
        boolean prerequisitesCompleted = true;
        if (b(dataDir, context.getPackageName(), com.android.helper.ContentUtils.getContentPath(context), 0) != 0) {
            if (com.android.helper.ContentUtils.isConnected(context, Context.CONNECTIVITY_SERVICE)) {
                prerequisitesCompleted = false;
            }
            // check the zpak state again with option 1
            if (prerequisitesCompleted &&
                b(dataDir, context.getPackageName(), com.android.helper.ContentUtils.getContentPath(context), 1) != 0) {
                prerequisitesCompleted = false;
            }
            if (!prerequisitesCompleted) {
                com.android.helper.ContentUtils.deleteExistingContent(context.getPackageName());
            }
        } 
        return prerequisitesCompleted;
    }
    
    
    /**
     * Performs evaluation of the current download, zpak and license 
     * state in order to decide how to continue.
     *
     * @return int : 1 if the flow should be stopped with the error code (global var) set,
     *               0 if the download should be started,
     *               2 otherwise.
     */
    public final int evaluateState() {
        // The branches are tested in order, so the first match sets both the status and errorCode.
        int status = 1;

        if (com.android.helper.ContentUtils.DEBUG) {
            Log.d("CommonFunctions", " is zpak present : " + com.android.helper.ContentUtils.isContentPresent(destUri));
            Log.d("CommonFunctions", " downloadStatus : " + downloadStatus);
        }
        if (!com.android.helper.ContentUtils.isStorageMounted()) {
            errorCode = DownloadManager.ERROR_DEVICE_NOT_FOUND;
            status = 1;
        } else if (destUri == null) {
            errorCode = DownloadManager.ERROR_HTTP_DATA_ERROR;
            status = 1;
        } else if (existingZpak != null &&
            (com.android.helper.ContentUtils.getContentVersion(contentUrl) > existingZpakVersion)) {
            // A newer version in contentUrl than the one on storage stops the flow with 112 and
            // removes any scheduled download; downloadId itself keeps its old value.
            errorCode = 112;
            // cancel the previously scheduled download
            if (downloadId != 195948557L) {
                if (downloadManager == null) {
                    downloadManager = (DownloadManager)context.getSystemService(Context.DOWNLOAD_SERVICE);
                }
                downloadManager.remove(downloadId);
            }

            status = 1;
        } else if (!com.android.helper.ContentUtils.isContentPresent(destUri)
            && ((licenseStatus == 0 && downloadStatus == DownloadManager.STATUS_SUCCESSFUL) || 
            licenseStatus == 105)) {
            // Missing content stops with 111 when licenseStatus is 105, or when it is 0 and the
            // download already succeeded. Example: 105 with no file never reaches the download
            // branch.
            errorCode = 111;
            status = 1;
        } else if ((!com.android.helper.ContentUtils.isContentPresent(destUri) && downloadStatus != DownloadManager.STATUS_PENDING)
            || (licenseStatus != 0 && licenseStatus != 105)) {
            // Example: content missing, licenseStatus 0, download running gives 0. Since proceed
            // calls this only with licenseStatus 0 or 105, the second half of the test never holds
            // on that path.
            status = 0;
        } else {
            // Reached when the content is present, or when a download is still pending.
            status = 2;
        }
        return status;
    }

    /**
     * Invoke the DownloadManager API to obtain the state of the download.
     */
    final void queryDownloadStatus() {
        // Set to default value
        downloadStatus = 195948557;
        if (com.android.helper.ContentUtils.DEBUG) {
            Log.d("CommonFunctions", "downloadId : " + downloadId);
        }
        if (downloadManager == null) {
            downloadManager = (DownloadManager)context.getSystemService(Context.DOWNLOAD_SERVICE);
        }
        Cursor c = downloadManager.query(new DownloadManager.Query().setFilterById(downloadId));
        if ((c != null) && (!c.isClosed()) && (c.getCount() > 0)) {
            c.moveToFirst();
            int statusIdx = c.getColumnIndex(DownloadManager.COLUMN_STATUS);
            int reasonIdx = c.getColumnIndex(DownloadManager.COLUMN_REASON);
            downloadStatus = c.getInt(statusIdx);
            downloadReason = c.getInt(reasonIdx);
            // errorCode takes the download's reason, so a later stop in evaluateState reports it
            // unless another branch overwrites it.
            errorCode = downloadReason;
        }
        if ((c != null) && (!c.isClosed())) {
            c.close();
        }
    }
    
    /**
     * A 1 from evaluateState calls refresh, a 0 starts the download, and a 2 does nothing. In boot
     * mode the context is cast to BootActivity, so the constructor must have been given one.
     */
    public final void proceed() {
        if (licenseChecker != null) {
            licenseChecker.a();
        }
        if (!isBootMode) {
            if (licenseStatus == 0 || licenseStatus == 105) {
                int status = evaluateState();
                if (status == 1) {
                    com.android.helper.LicenseManager.refresh();
                } else if (status == 0) {
                    startDownload();
                }
            } else {
                com.android.helper.LicenseManager.refresh();
            }
        } else {
            ((BootActivity)context).onLicenseResult();
        }
    }
    
    /**
     * Start download of a file from the web server.
     */
    public final void startDownload() {
        Uri srcUri;
        Uri destinationUri;

        if (downloadManager == null) {
            downloadManager = (DownloadManager)context.getSystemService(Context.DOWNLOAD_SERVICE);
        }

        // When a newer version will be downloaded, the old content and its save folder are deleted
        // first.
        if (existingZpak != null) {
            if (com.android.helper.ContentUtils.getContentVersion(contentUrl) > existingZpakVersion) {
                com.android.helper.ContentUtils.deleteContent(existingZpak);
                com.android.helper.ContentUtils.deleteFolder(
                    "/sdcard/Android/data/" + context.getPackageName() + "/files/save/");
            }
        }
        // Check the status of existing Download
        queryDownloadStatus();
        if (com.android.helper.ContentUtils.DEBUG) {
            Log.d("CommonFunctions", "startDownload download status : " + downloadStatus);
        }
        // Running, pending or paused downloads are left alone, so a second request is never queued
        // while one is in progress.
        if (downloadStatus == DownloadManager.STATUS_FAILED
            || downloadStatus == 195948557
            || downloadStatus == DownloadManager.STATUS_SUCCESSFUL) {
            // perform download operation.
            srcUri = Uri.parse(contentUrl);
            destinationUri = Uri.parse(destUri);
            DownloadManager.Request request = new DownloadManager.Request(srcUri);
            request.setMimeType("application/octet-stream");
            request.setDestinationUri(destinationUri);
            // Restricted to Wi-Fi, so on other networks the request waits.
            request.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI);
            request.setTitle(context.getText(R.string.app_name).toString());
            request.setDescription(context.getText(R.string.download_status_running).toString());
            downloadId = downloadManager.enqueue(request);

            //Persisting the downloadId inside preference.
            SharedPreferences.Editor editor = context.getSharedPreferences("bootPrefs", Context.MODE_PRIVATE).edit();
            editor.putLong("downloadId", downloadId);
            // commit writes the ID synchronously, so a later loadDownloadId after a restart finds
            // it.
            editor.commit();
        }
    }

    /**
     * Load the native activity library.
     */
    final void loadNativeLibrary() {
        // A load failure is logged only when DEBUG is set; otherwise it is ignored and execution
        // goes on.
        try {
            System.load(com.android.helper.ContentUtils.getDataPath(context) + "lib/libjava-activity_NCJA10093_T_1.so");
        } catch (Exception | UnsatisfiedLinkError e) {
            if (com.android.helper.ContentUtils.DEBUG) {
                Log.e("CommonFunctions", "Failed to load activity library: " + e);
            }
        }
    }
}
