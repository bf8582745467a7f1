/*
 * Boot screen that requires the downloaded content and the license to be in place before the
 * native game entry runs. onCreate loads the platform library and calls checkDownloadStatus. That
 * either starts the license check behind dialog 8, or attaches a DownloadManager cursor whose
 * observer drives updateDownloadProgress. onLicenseResult and the progress callbacks route to
 * handleDownloadProcess, onDownloadFinished or handleDownloadError, and onCreateDialog builds the
 * dialog each error code maps to. Download state lives in static CommonFunctions fields shared
 * with AllBroadcastReceiver. The game starts through tryStartGame once the content is valid, the
 * activity is resumed and its window has focus.
 */
package com.draratro.android.psone;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

import com.draratro.playstation.NCJA10093_T.R;
import com.sonyericsson.zsystem.jni.ZJavaActivity;

import java.io.File;
import java.net.HttpURLConnection;

public class BootActivity extends ZJavaActivity {
    /**
     * Assigned only when dialog 7 is built; updateDownloadProgress uses it to test visibility and
     * to set the megabyte progress.
     */
    DownloadProgressDialog downloadDialog;
    private DownloadManager downloadManager;
    private DownloadManager.Query downloadQuery;
    private MediaStateObserver cursorObserver;
    /**
     * Cursor over the single tracked download row. It is non-null only while progress is observed,
     * and onDownloadFinished, cancelDownload and onStop close it and set it to null.
     */
    Cursor downloadCursor;
    /**
     * These four column indexes are read once in setupCursor and reused after every requery.
     */
    int statusColumn;
    int reasonColumn;
    int totalSizeColumn;
    int bytesSoFarColumn;
    private boolean gameStarted;
    private CommonFunctions commonFunctions;
    /**
     * Id of the dialog created most recently, or -1 before any; onCreateDialog removes that dialog
     * before creating the next, so a new dialog replaces the previous one.
     */
    int currentDialogId;
    /**
     * Set once valid content is found; after that, checkDownloadStatus no longer restarts the
     * license check for a finished download.
     */
    private boolean finishing;
    boolean paused;
    /**
     * startPending, running and focused are the three conditions tryStartGame needs together.
     * startPending is set by onDownloadFinished, running by the resume, pause and stop callbacks,
     * and focused by window focus changes.
     */
    private boolean startPending;
    private boolean running;
    private boolean focused;
    private com.android.helper.LicenseManager licenseManager;
    /**
     * False until the first onLicenseResult; until then checkDownloadStatus runs the license check
     * whatever the download state is.
     */
    private boolean licenseChecked;
    private String contentFilePath;
    private String dataPath;
    private String contentUrl;
    private BroadcastReceiver mediaEjectReceiver;

    final native void JNIAndroidMediaEject();

    public BootActivity() {
        downloadDialog = null;
        downloadManager = null;
        downloadQuery = new DownloadManager.Query();
        cursorObserver = null;
        downloadCursor = null;
        contentUrl = null;
        gameStarted = false;
        currentDialogId = -1;
        licenseManager = null;
        finishing = false;
        paused = false;
        startPending = false;
        running = true;
        focused = false;
        licenseChecked = false;
    }

    /**
     * Builds the common frame of the error dialogs: the error title (except dialog 21, which uses
     * the app name), the title icon and a BlockKeyListener. Callers add the buttons and call
     * create.
     */
    private AlertDialog.Builder buildErrorDialog(int aMessageId, int aDialogId) {
        int titleId = R.string.string_error_title;

        final AlertDialog.Builder alertBuilder = new AlertDialog.Builder(this);
        alertBuilder.setMessage(aMessageId);

        switch (aDialogId) {
            case 21:
                titleId = R.string.app_name;
                break;
            default:
                break;
        }

        alertBuilder.setTitle(titleId);

        alertBuilder.setIcon(R.drawable.title_icon);
        alertBuilder.setOnKeyListener(new BlockKeyListener(this));

        return alertBuilder;
    }

    // cancels the download and sends the task to the background
    static void cancelAndMoveToBack(BootActivity activity) {
        activity.removeDialog(7);
        activity.cancelDownload();
        activity.moveTaskToBack(true);
    }

    private void tryStartGame() {
        if (com.android.helper.ContentUtils.DEBUG) {
            Log.d("BootActivity", " tryStartGame startPending=" + startPending + " running=" + running + " focused=" + focused);
        }

        // All three conditions must hold. Clearing startPending before the call keeps a later
        // focus or resume callback from starting the native entry a second time.
        if (startPending && running && focused) {
            startPending = false;
            StartNativeEntry();
        }
    }

    /**
     * Reloads the persisted id and, when one exists, its status. A failed download has its file
     * deleted and both fields reset, so the branches below treat it like no download at all.
     */
    private void checkDownloadStatus() {
        commonFunctions.loadDownloadId();

        if (CommonFunctions.downloadId != 195948557L) {
            commonFunctions.queryDownloadStatus();

            if (CommonFunctions.downloadStatus == DownloadManager.STATUS_FAILED) {
                com.android.helper.ContentUtils.deleteContent(contentFilePath);
                CommonFunctions.downloadId = 195948557L;
                CommonFunctions.downloadStatus = 195948557;
            }
        }

        if (com.android.helper.ContentUtils.DEBUG) {
            Log.d("BootActivity", "common check : id,  " + CommonFunctions.downloadId + " status : " + CommonFunctions.downloadStatus);
        }

        // On the first pass the license is checked whatever the download state; onLicenseResult
        // then calls back here when a download is still running, paused or pending.
        if (!licenseChecked) {
            showDialog(8);
            commonFunctions.startLicenseCheck();

        } else {

            // With no download or a successful one, and no valid content confirmed yet, the
            // license is checked again; a failed download reset above also lands here.
            if ((CommonFunctions.downloadStatus == 195948557
                    || CommonFunctions.downloadStatus == DownloadManager.STATUS_SUCCESSFUL)
                    && !finishing) {
                showDialog(8);
                commonFunctions.startLicenseCheck();
            } else if (CommonFunctions.downloadStatus == DownloadManager.STATUS_RUNNING
                    || CommonFunctions.downloadStatus == DownloadManager.STATUS_PAUSED
                    || CommonFunctions.downloadStatus == DownloadManager.STATUS_PENDING) {
                // Paused goes to the error handler, running or pending shows progress; in every
                // case the cursor is attached so later changes are observed.
                if (CommonFunctions.downloadStatus == DownloadManager.STATUS_PAUSED) {
                    handleDownloadError();
                } else {
                    showDialog(7);
                }

                setupCursor();
            }

        }
    }

    // called by the cursor observer to reflect the current download state
    static void updateDownloadProgress(BootActivity activity) {
        if (activity.downloadCursor != null && !activity.downloadCursor.isClosed()) {
            activity.downloadCursor.requery();

            if (activity.downloadCursor != null && !activity.downloadCursor.isClosed()
                    && activity.downloadCursor.getCount() != 0 && activity.downloadCursor.moveToFirst()) {
                long bytesSoFar = activity.downloadCursor.getLong(activity.bytesSoFarColumn);
                long totalSize = activity.downloadCursor.getLong(activity.totalSizeColumn);

                // Written to the shared static field, so the receiver and checkDownloadStatus see
                // the same status.
                CommonFunctions.downloadStatus = activity.downloadCursor.getInt(activity.statusColumn);

                // Statuses other than failed and paused are success, or running or pending,
                // which refresh the progress dialog.
                if (CommonFunctions.downloadStatus != DownloadManager.STATUS_FAILED
                        && CommonFunctions.downloadStatus != DownloadManager.STATUS_PAUSED) {
                    if (CommonFunctions.downloadStatus == DownloadManager.STATUS_SUCCESSFUL) {
                        activity.removeDialog(7);
                        activity.onDownloadFinished();
                    } else if (!activity.isFinishing() && !activity.paused
                            && (activity.downloadDialog == null || !activity.downloadDialog.isShowing())) {
                        if (activity.currentDialogId >= 0) {
                            activity.removeDialog(activity.currentDialogId);
                        }

                        activity.showDialog(7);
                    } else if (!activity.paused && bytesSoFar > 0L && !activity.isFinishing()) {
                        // Sizes are shown in whole megabytes; 157286400 bytes gives 150. The
                        // division comes before the cast, so sizes above the int range stay right.
                        activity.downloadDialog.setMax((int) (totalSize / 1048576));
                        activity.downloadDialog.setProgress((int) (bytesSoFar / 1048576));
                    }
                } else {
                    // The reason column becomes errorCode, and handleDownloadError picks the
                    // dialog from it; only a failed download is cancelled, while a paused one is
                    // left in the manager.
                    CommonFunctions.errorCode = activity.downloadCursor.getInt(activity.reasonColumn);
                    activity.removeDialog(7);

                    if (com.android.helper.ContentUtils.DEBUG) {
                        Log.e("BootActivity",
                                "failed or paused, status : " + CommonFunctions.downloadStatus + ", reason code : "
                                + CommonFunctions.errorCode);
                    }

                    if (CommonFunctions.downloadStatus == DownloadManager.STATUS_FAILED) {
                        activity.cancelDownload();
                    }

                    activity.handleDownloadError();
                }
            }
        }
    }

    /**
     * Queries the manager for the tracked id and keeps the cursor open with a MediaStateObserver
     * attached; an empty result closes it, so later code sees null. downloadId must already be
     * loaded when this runs.
     */
    private void setupCursor() {

        // retrieve download manager service
        downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);

        // setup query for fetching download progress
        DownloadManager.Query downloadQuery = new DownloadManager.Query().setFilterById(CommonFunctions.downloadId);

        // run the query
        downloadCursor = downloadManager.query(downloadQuery);

        if (downloadCursor != null && !downloadCursor.isClosed()) {

            // setup column information for future use
            bytesSoFarColumn = downloadCursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR);
            statusColumn = downloadCursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
            reasonColumn = downloadCursor.getColumnIndex(DownloadManager.COLUMN_REASON);
            totalSizeColumn = downloadCursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES);

            // No row means the manager does not know this id; keeping the cursor open would make
            // every later requery find nothing.
            if (downloadCursor != null && !downloadCursor.moveToFirst()) {
                if (com.android.helper.ContentUtils.DEBUG) {
                    Log.i("BootActivity", "cursor is empty");
                }

                downloadCursor.close();
                downloadCursor = null;
            } else {
                // Seeds the shared status from the first row before any change is observed.
                CommonFunctions.downloadStatus = downloadCursor.getInt(statusColumn);

                // register observer for reflecting download progress
                cursorObserver = new MediaStateObserver(this);
                downloadCursor.registerContentObserver(cursorObserver);
            }

        } else if (com.android.helper.ContentUtils.DEBUG) {
            Log.e("BootActivity", "failed to setup cursor");
        }
    }

    /**
     * Detaches the observer first, so no further progress callbacks arrive, then checks the file.
     * Valid content marks the activity finishing and queues the game start. Invalid content sets
     * reason 123, which handleDownloadError maps to the corrupted-file dialog 13.
     */
    final void onDownloadFinished() {
        if (downloadCursor != null) {
            if (cursorObserver != null) {
                try {
                    downloadCursor.unregisterContentObserver(cursorObserver);
                    cursorObserver = null;
                } catch (Exception e) {
                    if (com.android.helper.ContentUtils.DEBUG) {
                        Log.e("BootActivity", "error to unregister");
                    }
                }
            }

            downloadCursor.close();
            downloadCursor = null;
        }

        if (com.android.helper.ContentUtils.isContentValid(contentFilePath)) {
            finishing = true;

            if (com.android.helper.ContentUtils.DEBUG) {
                Log.d("BootActivity", "is finishing : " + finishing);
            }

            if (currentDialogId >= 0) {
                removeDialog(currentDialogId);
            }

            if (com.android.helper.ContentUtils.DEBUG) {
                Log.d("BootActivity", "calling tryStartGame");
            }

            // The start is only queued here; if the activity is not yet resumed and focused,
            // onResume or onWindowFocusChanged completes it.
            startPending = true;
            tryStartGame();
        } else {
            CommonFunctions.errorCode = 123;
            handleDownloadError();
        }
    }

    final void cancelDownload() {
        // For a non-negative id, removes the download from the manager, deletes the partial file,
        // detaches and closes the cursor, and resets both shared fields to 195948557.
        if (CommonFunctions.downloadId >= 0) {
            // cancel download
            if (downloadManager == null) {
                downloadManager = (DownloadManager) getSystemService(Context.DOWNLOAD_SERVICE);
            }

            downloadManager.remove(CommonFunctions.downloadId);

            com.android.helper.ContentUtils.deleteContent(contentFilePath);

            if (downloadCursor != null) {
                if (cursorObserver != null) {
                    try {
                        downloadCursor.unregisterContentObserver(cursorObserver);
                        cursorObserver = null;
                    } catch (Exception e) {
                        if (com.android.helper.ContentUtils.DEBUG) {
                            Log.e("BootActivity", "error to unregister");
                        }
                    }
                }

                downloadCursor.close();
                downloadCursor = null;

            }

            CommonFunctions.downloadId = 195948557L;
            CommonFunctions.downloadStatus = 195948557;
        }
    }

    /**
     * Maps CommonFunctions.errorCode to a dialog. Retry, network and wifi pauses go to 12, an
     * unknown pause to 16 and the local reason 123 to 13. HTTP 404 and the HTTP errors go to 20,
     * missing storage to 0, lack of space to 9 and cannot-resume to 14. Codes 100, 101, 103 and
     * 106 finish the activity without a dialog, and any other code shows the fatal dialog 6.
     */
    final void handleDownloadError() {
        if (com.android.helper.ContentUtils.DEBUG) {
            Log.d("BootActivity", " handle error reason: " + CommonFunctions.errorCode);
        }

        switch (CommonFunctions.errorCode) {
            case DownloadManager.PAUSED_WAITING_TO_RETRY:
            case DownloadManager.PAUSED_WAITING_FOR_NETWORK:
            case DownloadManager.PAUSED_QUEUED_FOR_WIFI:
                removeDialog(7);
                showDialog(12);
                break;
            case DownloadManager.PAUSED_UNKNOWN:
                removeDialog(7);
                showDialog(16);
                break;
            case 123:
                showDialog(13);
                break;
            case HttpURLConnection.HTTP_NOT_FOUND:
            case DownloadManager.ERROR_UNHANDLED_HTTP_CODE:
            case DownloadManager.ERROR_HTTP_DATA_ERROR:
                removeDialog(7);
                showDialog(20);
                break;
            case DownloadManager.ERROR_DEVICE_NOT_FOUND:
                showDialog(0);
                break;
            case DownloadManager.ERROR_INSUFFICIENT_SPACE:
                removeDialog(7);
                showDialog(9);
                break;
            case 112:
                showDialog(15);
                break;
            case 111:
                showDialog(11);
                break;
            case DownloadManager.ERROR_CANNOT_RESUME:
                removeDialog(7);
                showDialog(14);
                break;
            case 100:
            case 101:
            case 103:
            case 106:
                finish();
                break;
            default:
                showDialog(6);
                break;
        }
    }

    /**
     * Registers for media eject on file URIs only after the game has started, and only once at a
     * time; onPause unregisters it and sets it to null, and onResume registers it again.
     */
    private void registerMediaEjectReceiver() {
        if (gameStarted) {
            if (mediaEjectReceiver == null) {
                mediaEjectReceiver = new MediaEjectReceiver(this);
                IntentFilter lTempFilter = new IntentFilter(Intent.ACTION_MEDIA_EJECT);
                lTempFilter.addDataScheme("file");
                this.registerReceiver(mediaEjectReceiver, lTempFilter);
            }
        }
    }

    /**
     * When aCheck is true, any existing content is deleted first. Before the game starts, the
     * progress dialog is shown ahead of the download, and the cursor is attached after it, so the
     * cursor filters on the id that is current once startDownload returns.
     */
    final void handleDownloadProcess(boolean aCheck) {
        if (com.android.helper.ContentUtils.DEBUG) {
            Log.d("BootActivity", "game start flag : " + gameStarted);
        }

        if (aCheck) {
            com.android.helper.ContentUtils.deleteContent(contentFilePath);
        }

        if (!gameStarted) {
            showDialog(7);
        }

        // start download
        commonFunctions.startDownload();

        if (!gameStarted) {
            setupCursor();
        }
    }

    @Override
    protected boolean LoadLibrary(String aLibName) {

        if (com.android.helper.ContentUtils.DEBUG) {
            Log.d("BootActivity", " BootActivity.LoadLibrary " + aLibName);
        }
        boolean lResult = false;

        // Requests for libjava-activity.so are redirected to the build-specific variant,
        // preferring the copy in the app's own lib directory and falling back to the system
        // library directory; other names pass through unchanged.
        if (aLibName.contains("libjava-activity.so")) {
            File lLib = new File("/data/data/" + getPackageName() + "/lib/libjava-activity_NCJA10093_T_1.so");
            if (lLib.exists()) {
                lResult = super.LoadLibrary(lLib.toString());
            } else {
                lResult = super.LoadLibrary("/system/lib/libjava-activity_NCJA10093_T_1.so");
            }
        } else {
            lResult = super.LoadLibrary(aLibName);
        }
        return lResult;
    }

    @Override
    protected boolean ShouldStartNativeEntry() {
        // Returning false keeps the base class from entering native code on its own; here
        // StartNativeEntry is called from tryStartGame.
        return false;
    }

    @Override
    protected void StartNativeEntry() {
        // Set first: once it is true, onRestart skips checkDownloadStatus, onStop leaves the
        // cursor alone, handleDownloadProcess skips the dialog and cursor, and
        // registerMediaEjectReceiver can register.
        gameStarted = true;

        if (com.android.helper.ContentUtils.DEBUG) {
            Log.d("BootActivity", "calling intent");
        }

        // Announces the launch with a package URI carrying this package name, the same form the
        // receiver parses for its install event.
        Uri packageUri = new Uri.Builder().scheme("package").opaquePart(this.getPackageName()).build();
        Intent intent = new Intent("com.sonyericsson.android.intent.action.APPLICATION_LAUNCHED");
        intent.setData(packageUri);
        this.sendBroadcast(intent);
        if (com.android.helper.ContentUtils.DEBUG) {
            Log.d("BootActivity", "calling JNIFunc_Init");
        }
        // Native init receives the app data directory with a trailing slash before the base class
        // starts the native entry.
        CommonFunctions.JNIFunc_Init(dataPath);

        super.StartNativeEntry();

        registerMediaEjectReceiver();

    }

    /**
     * Removes the license wait dialog and marks the license as checked. Statuses 0 and 105 go on.
     * A running, paused or pending download is re-attached through checkDownloadStatus; otherwise
     * evaluateState returns 0 to start the download, 1 to report the error or 2 to finish.
     * Statuses 100, 101, 103 and 106 go to handleDownloadError, and any other status leaves the
     * screen as it is.
     */
    public final void onLicenseResult() {
        removeDialog(8);

        if (com.android.helper.ContentUtils.DEBUG) {
            Log.d("BootActivity", "CommonFunctions.licenseStatus : " + CommonFunctions.licenseStatus);
            Log.d("BootActivity", "download status : " + CommonFunctions.downloadStatus);
        }

        licenseChecked = true;

        switch (CommonFunctions.licenseStatus) {
            case 0:
            case 105:
                if (CommonFunctions.downloadStatus == DownloadManager.STATUS_RUNNING
                        || CommonFunctions.downloadStatus == DownloadManager.STATUS_PAUSED
                        || CommonFunctions.downloadStatus == DownloadManager.STATUS_PENDING) {
                    checkDownloadStatus();
                } else {
                    int status = commonFunctions.evaluateState();

                    if (status == 0) {
                        handleDownloadProcess(false);
                    } else if (status == 1) {
                        handleDownloadError();
                    } else if (status == 2) {
                        onDownloadFinished();
                    }
                }

                break;
            case 100:
            case 101:
            case 103:
            case 106:
                handleDownloadError();

                break;
            default:
                break;
        }
    }

    @Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            // Request code 2 closes this activity when the launched activity returns, whatever its
            // result.
            case 2:
                finish();
                break;
            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The license manager, data path and content path must be ready before checkDownloadStatus
        // runs at the end of this method.
        licenseManager = new com.android.helper.LicenseManager(this);
        com.android.helper.LicenseManager.refresh();

        dataPath = getApplicationContext().getApplicationInfo().dataDir + "/";
        contentUrl = this.getString(R.string.content_url);
        contentFilePath = com.android.helper.ContentUtils.getContentPath(contentUrl, getPackageName());

        commonFunctions = new CommonFunctions(this, true);
        licenseChecked = false;

        // The platform library is loaded before super.onCreate, with the copy in the app's lib
        // directory preferred over the system one.
        File lLib = new File("/data/data/" + this.getPackageName() + "/lib/libzplatform_o1.so");

        if (lLib.exists()) {
            System.load(lLib.toString());
        } else {
            System.load("/system/lib/libzplatform_o1.so");
        }

        super.onCreate(savedInstanceState);

        checkDownloadStatus();
    }

    @Override
	protected Dialog onCreateDialog(final int aDialogId) {
        Dialog dialog = null;

        // Only one dialog is tracked: the previous one is removed before the new id replaces
        // currentDialogId.
        if (currentDialogId >= 0) {
            removeDialog(currentDialogId);
        }

        currentDialogId = aDialogId;

        switch (aDialogId) {
            case 0:
                dialog = buildErrorDialog(R.string.error_sdcard_no_access, aDialogId).setPositiveButton(R.string.string_dialog_ok,
                        new ExitClickListener(this))
                        .create();
                break;
            case 1: {
                AlertDialog.Builder builder = buildErrorDialog(R.string.license_expired_message, aDialogId)
                        .setPositiveButton(R.string.buy_now_message, new MarketDetailsListener(this, aDialogId));
                builder.setNegativeButton(R.string.cancel_message, new ExitClickListener(this));

                dialog = builder.create();
                break;
            }
            // Progress dialog: its positive button goes to BackgroundClickListener and its
            // negative button to RetryClickListener; the %d/%d MB format shows the whole megabytes
            // that updateDownloadProgress sets.
            case 7: {
                // show download progress status
                downloadDialog = new DownloadProgressDialog(this);

                // configure the download dialog

                downloadDialog.setButton(Dialog.BUTTON_POSITIVE,
                        getString(R.string.hide_download_message), new BackgroundClickListener(this));

                downloadDialog.setButton(Dialog.BUTTON_NEGATIVE, getString(R.string.cancel_message),
                        new RetryClickListener(this, aDialogId));

                downloadDialog.setOnKeyListener(new BackKeyListener(this));
                downloadDialog.setTitle(R.string.app_name);
                downloadDialog.setIcon(R.drawable.title_icon);
                downloadDialog.enableHorizontalMode();
                downloadDialog.setProgressFormat("%d/%d MB");
                downloadDialog.setMessage(getResources()
                        .getString(R.string.download_status_running));
                downloadDialog.setProgressDrawable(getResources().getDrawable(
                        R.drawable.custom_horizontal));
                dialog = downloadDialog;
                break;
            }
            case 8: {
                // Spinner shown while the license is checked; onLicenseResult and onStop remove
                // it, and cancelling goes to SendToBackClickListener.
                final ProgressDialog waitDialog = new ProgressDialog(this);
                waitDialog.setButton(Dialog.BUTTON_NEGATIVE,
                        this.getString(R.string.cancel_message), new SendToBackClickListener(this));
                waitDialog.setOnKeyListener(new BlockKeyListener(this));
                waitDialog.setTitle(R.string.update_license_title);
                waitDialog.setMessage(this.getString(R.string.content_license_renew_message));
                waitDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                dialog = waitDialog;
                break;

            }
            case 9:
                dialog = buildErrorDialog(R.string.insufficient_memory_error, aDialogId).setPositiveButton(
                        R.string.string_dialog_ok, new ExitClickListener(this)).create();
                break;
            case 11: {
                AlertDialog.Builder builder = buildErrorDialog(R.string.error_not_found_content, aDialogId)
                        .setPositiveButton(R.string.download_now_message,
                                new DownloadConfirmListener(this, aDialogId));

                builder.setNegativeButton(R.string.cancel_message, new ExitClickListener(this));
                dialog = builder.create();
                break;

            }
            case 12:
                dialog = buildErrorDialog(R.string.content_wifi_error, aDialogId).setPositiveButton(
                        R.string.check_network_setting_button,
                        new WirelessSettingsListener(this, aDialogId)).setNegativeButton(
                        R.string.cancel_message, new MoveToBackClickListener(this)).create();
                break;
            case 13:
                dialog = buildErrorDialog(R.string.error_file_corrupted, aDialogId).setPositiveButton(
                        R.string.download_now_message, new DownloadConfirmListener(this, aDialogId)).setNegativeButton(
                        R.string.cancel_message, new ExitClickListener(this)).create();
                break;
            case 14:
                dialog = buildErrorDialog(R.string.download_status_failed, aDialogId).setNegativeButton(R.string.string_dialog_ok,
                        new MoveToBackClickListener(this))
                        .create();
                break;
            case 15:
                dialog = buildErrorDialog(R.string.content_update_message, aDialogId).setPositiveButton(
                        R.string.download_now_message, new DownloadConfirmListener(this, aDialogId)).setNegativeButton(
                        R.string.cancel_message, new MoveToBackClickListener(this)).create();
                break;
            case 16:
                dialog = buildErrorDialog(R.string.download_status_paused, aDialogId).setNegativeButton(R.string.string_dialog_ok,
                        new MoveToBackClickListener(this))
                        .create();
                break;
            case 5:
                dialog = buildErrorDialog(R.string.license_network_error_message, aDialogId).setPositiveButton(
                        R.string.check_network_setting_button,
                        new WirelessSettingsListener(this, aDialogId)).setNegativeButton(
                        R.string.cancel_message, new MoveToBackClickListener(this)).create();
                break;
            case 17:
                dialog = buildErrorDialog(R.string.error_datetime_no_auto, aDialogId).setPositiveButton(R.string.datetime_setting_button,
                        new DateSettingsListener(this, aDialogId))
                        .setNegativeButton(R.string.cancel_message, new ExitClickListener(this))
                        .create();
                break;
            case 20:
                dialog = buildErrorDialog(R.string.download_status_failed, aDialogId).setNegativeButton(R.string.string_dialog_ok,
                        new ExitClickListener(this)).create();
                break;
            case 21: {
                AlertDialog.Builder builder = buildErrorDialog(R.string.string_confirm_quit, aDialogId)
                        .setPositiveButton(android.R.string.yes, new ActivityCallbackListener(this));

                builder.setNegativeButton(android.R.string.no, new DownloadDeclineListener(this, aDialogId));
                dialog = builder.create();
                break;
            }
            case 6:
                dialog = buildErrorDialog(R.string.fatal_error_message, aDialogId).setNegativeButton(R.string.string_dialog_ok,
                        new ExitClickListener(this))
                        .create();
                break;
        }

        // Ids without a case return null.
        return dialog;
    }

    @Override
    protected void onDestroy() {
        com.android.helper.LicenseManager.refresh();

        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // While the activity is paused, enabledFlag lets the receiver run the license refresh
        // after a completed download; onResume clears it again.
        CommonFunctions.enabledFlag = true;
        paused = true;
        if (mediaEjectReceiver != null) {
            unregisterReceiver(mediaEjectReceiver);
            mediaEjectReceiver = null;
        }

        super.onPause();

        // Cleared after super.onPause, so tryStartGame cannot start native code until onResume
        // sets it again.
        running = false;
    }

    @Override
    protected void onRestart() {
        // Returning before the game has started reads the download state again, because onStop
        // closed the cursor.
        if (!gameStarted) {
            checkDownloadStatus();
        }
        super.onRestart();
    }

    @Override
    protected void onResume() {
        paused = false;

        CommonFunctions.enabledFlag = false;
        registerMediaEjectReceiver();
        super.onResume();

        running = true;
        // Completes a start that was queued while the activity was not in the foreground.
        tryStartGame();
    }

    @Override
    protected void onStop() {
        CommonFunctions.enabledFlag = true;
        // Both tracked dialogs are dropped on stop; before the game starts the cursor is closed as
        // well, and onRestart rebuilds it through checkDownloadStatus.
        removeDialog(8);
        removeDialog(7);

        if (!gameStarted) {
            if (downloadCursor != null) {
                if (cursorObserver != null) {
                    downloadCursor.unregisterContentObserver(cursorObserver);
                    cursorObserver = null;
                }

                downloadCursor.close();
                downloadCursor = null;
            }
        }

        super.onStop();

        running = false;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Gaining focus may be the last of the three start conditions to arrive, so the start is
        // attempted here too.
        focused = hasFocus;

        tryStartGame();
    }
}
