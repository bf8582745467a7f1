/*
 * Robolectric tests of the app's broadcast receivers and of what the end of a content download
 * leaves behind. A test stores a download through CommonFunctions.startDownload, then either
 * delivers a broadcast with send or pushes a status with ShadowDownloadService.update and idle.
 * The checks read CommonFunctions' static downloadId, errorCode and licenseStatus, the content
 * file and folder, and notification 2, the id LicenseManager.update posts under.
 */
package com.draratro.android.psone;

import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.draratro.playstation.NCJA10093_T.R;

import download.ShadowDownloadService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import static com.draratro.android.psone.TestApp.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AllBroadcastReceiverTest {

    @Before
    public void setUp() {
        // Tests read and set CommonFunctions' static fields, so each needs this common starting
        // state first.
        reset(false);
    }

    /**
     * Delivers a broadcast to the receivers that the manifest declares for its action, as the
     * platform does; Robolectric's own delivery drops the manifest filters' data schemes.
     */
    private static void send(Intent intent) {
        // getReceiversForIntent matches the intent against the manifest's receiver filters; each
        // match gets onReceive directly with the application context.
        for (BroadcastReceiver receiver : shadowOf(app()).getReceiversForIntent(intent)) {
            receiver.onReceive(app(), intent);
        }
        // Work the receivers post runs only here, so the assertions after send see its effects.
        idle();
    }

    /** A download of the content, stored as the app stores it. */
    private static long storedDownload() {
        new CommonFunctions(app(), false).startDownload();
        return CommonFunctions.downloadId;
    }

    private static Notification notification() {
        // Returns null while nothing is posted under id 2, which
        // completionOfAnotherDownloadChangesNothing relies on.
        return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(2);
    }

    private static String notificationText() {
        return notification().extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    @Test
    public void notificationClickOpensTheBootScreenInANewTask() {
        send(new Intent("android.intent.action.DOWNLOAD_NOTIFICATION_CLICKED"));
        Intent started = shadowOf(app()).getNextStartedActivity();
        assertEquals(BootActivity.class.getName(), started.getComponent().getClassName());
        // The activity is started from outside any activity, so the new-task flag must be set.
        assertTrue((started.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void ownInstallMakesTheContentFolderAndChecksTheLicence() {
        String installed = "com.sonyericsson.android.intent.action.APPLICATION_INSTALLED";
        CommonFunctions.licenseStatus = 0;
        send(new Intent(installed, Uri.parse("package:other.app")));
        // Another package's install changes neither the content folder nor the licence status.
        assertFalse(content().getParentFile().exists());
        assertEquals(0, CommonFunctions.licenseStatus);

        // Only the app's own package name makes the folder and sets the status to 103, with or
        // without the activity library.
        send(new Intent(installed, Uri.parse("package:" + PACKAGE)));
        assertTrue(content().getParentFile().isDirectory());
        assertEquals(103, CommonFunctions.licenseStatus);

        CommonFunctions.licenseStatus = 0;
        withoutActivityLibrary(() -> send(new Intent(installed, Uri.parse("package:" + PACKAGE))));
        assertEquals(103, CommonFunctions.licenseStatus);
    }

    @Test
    public void completionInTheBackgroundNotifies() throws Exception {
        long id = storedDownload();
        writeZip(content(), "manual/000", "page");
        ShadowDownloadService.update(id, DownloadManager.STATUS_SUCCESSFUL, 0, 10, 10);
        idle();
        assertEquals(text(R.string.download_status_finished), notificationText());
        assertEquals(text(R.string.app_name), notification().extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(BootActivity.class.getName(),
                shadowOf(notification().contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void invalidCompletionIsMarkedFailed() throws Exception {
        long id = storedDownload();
        writeText(content(), "not a zip");
        ShadowDownloadService.update(id, DownloadManager.STATUS_SUCCESSFUL, 0, 10, 10);
        idle();
        // A file that fails to open as a zip turns the success into error 123 and clears the
        // stored download; 123 is not STATUS_SUCCESSFUL, so the failed text follows.
        assertEquals(123, CommonFunctions.errorCode);
        assertEquals(NO_DOWNLOAD, CommonFunctions.downloadId);
        assertEquals(text(R.string.download_status_failed), notificationText());
    }

    @Test
    public void completionOfAnotherDownloadChangesNothing() {
        long id = storedDownload();
        // id + 1 can't match the stored download, so the receiver must ignore it.
        send(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id + 1));
        assertEquals(id, CommonFunctions.downloadId);
        assertNull(notification());
    }

    @Test
    public void mediaScannerRestartsADownloadThatLostItsStorage() throws Exception {
        long id = storedDownload();
        // Reason 1007 is DownloadManager.ERROR_DEVICE_NOT_FOUND.
        ShadowDownloadService.update(id, DownloadManager.STATUS_FAILED, 1007, 5, 10);
        idle();
        writeText(content(), "stale");
        send(new Intent("android.intent.action.MEDIA_SCANNER_FINISHED", Uri.parse("file:///sdcard")));
        // The scan's end deletes the stale partial file and requests the download again under a
        // new id, left pending.
        assertFalse(content().exists());
        assertNotEquals(id, CommonFunctions.downloadId);
        assertEquals(DownloadManager.STATUS_PENDING, request(CommonFunctions.downloadId).getStatus());
    }
}
