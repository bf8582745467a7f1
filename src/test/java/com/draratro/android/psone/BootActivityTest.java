/*
 * Robolectric tests of BootActivity's start-up: the licence check, launching the game when content
 * is present, downloading or updating it otherwise, and what the dialog buttons do. A test
 * launches through TestApp's launch, reads the shown dialog with dialog and message, and presses a
 * button with press; startDownload bundles the licensed, content-missing launch and the press that
 * leaves a request and the progress dialog. Download progress and endings reach the app only when
 * ShadowDownloadService.update is followed by idle.
 */
package com.draratro.android.psone;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;
import android.view.KeyEvent;
import android.widget.TextView;

import com.draratro.playstation.NCJA10093_T.R;

import download.ShadowDownloadService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

import static com.draratro.android.psone.TestApp.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BootActivityTest {
    private static final long MB = 1048576L;

    @Before
    public void setUp() {
        // reset(true) gives the licensed start that startDownload's comment assumes; tests of the
        // unlicensed path call reset(false) themselves.
        reset(true);
    }

    /** Launches licensed with no content and presses Download now on "content not found". */
    private BootActivity startDownload() {
        BootActivity activity = launch().get();
        // With a licence but no content the first dialog must be content-not-found; its positive
        // button starts the download.
        assertEquals(text(R.string.error_not_found_content), message(dialog()));
        press(Dialog.BUTTON_POSITIVE);
        return activity;
    }

    private static boolean launched() {
        // The game counts as launched when an APPLICATION_LAUNCHED broadcast names this package in
        // its data.
        for (Intent intent : shadowOf(app()).getBroadcastIntents()) {
            if ("com.sonyericsson.android.intent.action.APPLICATION_LAUNCHED".equals(intent.getAction())
                    && Uri.parse("package:" + PACKAGE).equals(intent.getData())) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void unlicensedLaunchShowsTheCheckThenCloses() {
        reset(false);
        Intent intent = app().getPackageManager().getLaunchIntentForPackage(PACKAGE);
        // Only create runs, so the dialog is checked before any posted work closes the activity.
        ActivityController<BootActivity> controller = Robolectric.buildActivity(BootActivity.class, intent).create();
        assertTrue(dialog().isShowing());
        assertEquals(text(R.string.content_license_renew_message), message(dialog()));
        assertFalse(controller.get().isFinishing());
        // The close happens in posted work, so the activity finishes only once the looper idles,
        // and no download is ever requested.
        idle();
        assertTrue(controller.get().isFinishing());
        assertEquals(0, downloads().getRequestCount());
    }

    @Test
    public void licensedWithoutContentDownloadsForWifi() {
        startDownload();
        long id = CommonFunctions.downloadId;
        ShadowDownloadService.ShadowRequest request = request(id);
        // The request fetches content_url into the content file, on Wi-Fi only, and its id is
        // persisted under downloadId in bootPrefs.
        assertEquals(Uri.parse(text(R.string.content_url)), request.getUri());
        assertEquals(Uri.fromFile(content()), request.getDestination());
        assertEquals(DownloadManager.Request.NETWORK_WIFI, request.getAllowedNetworkTypes());
        assertEquals(id, app().getSharedPreferences("bootPrefs", Context.MODE_PRIVATE).getLong("downloadId", 0));
        assertTrue(dialog() instanceof DownloadProgressDialog);
        assertTrue(dialog().isShowing());
    }

    @Test
    public void progressReachesTheDialogInWholeMegabytes() {
        BootActivity activity = startDownload();
        // sizes above the int range
        ShadowDownloadService.update(CommonFunctions.downloadId, DownloadManager.STATUS_RUNNING, 0, 1024 * MB, 3072 * MB);
        idle();
        // Bytes are shown in whole megabytes: 1073741824 / 1048576 = 1024 and 3221225472 / 1048576
        // = 3072.
        assertEquals("1024/3072 MB", activity.downloadDialog.progressNumberView.getText().toString());
        // 1024 of 3072 is 33.3 percent, shown as the whole number 33.
        assertEquals("33%", activity.downloadDialog.progressPercentView.getText().toString());
    }

    @Test
    public void plainProgressDialogShowsItsMessage() {
        DownloadProgressDialog dialog = new DownloadProgressDialog(launch().get());
        dialog.setMessage("before");
        dialog.show();
        TextView message = dialog.findViewById(R.id.message);
        assertEquals("before", message.getText().toString());
        // A message set after show must update the same view, not only the text used when the
        // dialog is built.
        dialog.setMessage("after");
        assertEquals("after", message.getText().toString());
    }

    @Test
    public void missingActivityLibraryClosesTheBootScreen() {
        withoutActivityLibrary(() -> {
            Intent intent = app().getPackageManager().getLaunchIntentForPackage(PACKAGE);
            BootActivity activity = Robolectric.buildActivity(BootActivity.class, intent).create().get();
            // the platform throws unless onCreate reached Activity.onCreate
            assertTrue((Boolean) ReflectionHelpers.getField(activity, "mCalled"));
            assertTrue(activity.isFinishing());
        });
    }

    @Test
    public void validDownloadStartsTheGame() throws Exception {
        BootActivity activity = startDownload();
        writeZip(content(), "manual/000", "page");
        // A valid zip plus a successful status is what starts the game.
        ShadowDownloadService.update(CommonFunctions.downloadId, DownloadManager.STATUS_SUCCESSFUL, 0, MB, MB);
        idle();
        assertTrue(launched());
        Intent eject = new Intent(Intent.ACTION_MEDIA_EJECT, Uri.parse("file:///sdcard"));
        // Some receiver is registered for media eject, yet delivering it must not close the boot
        // activity.
        assertFalse(shadowOf(app()).getReceiversForIntent(eject).isEmpty());
        app().sendBroadcast(eject);
        idle();
        assertFalse(activity.isFinishing());
    }

    @Test
    public void corruptedDownloadIsDeletedAndDownloadedAgain() throws Exception {
        startDownload();
        // Text instead of a zip makes the finished download fail the archive check.
        writeText(content(), "not a zip");
        ShadowDownloadService.update(CommonFunctions.downloadId, DownloadManager.STATUS_SUCCESSFUL, 0, MB, MB);
        idle();
        assertFalse(launched());
        assertEquals(text(R.string.error_file_corrupted), message(dialog()));
        press(Dialog.BUTTON_POSITIVE);
        assertFalse(content().exists());
        // The positive button deletes the file and requests a second download, back on the
        // progress dialog.
        assertEquals(2, downloads().getRequestCount());
        assertTrue(dialog() instanceof DownloadProgressDialog);
    }

    /** status, reason, message, button, and whether it closes (else it goes to the background) */
    private static final Object[][] FAILURES = {
        {4, 2, R.string.content_wifi_error, Dialog.BUTTON_NEGATIVE, false},
        {4, 4, R.string.download_status_paused, Dialog.BUTTON_NEGATIVE, false},
        {16, 404, R.string.download_status_failed, Dialog.BUTTON_NEGATIVE, true},
        {16, 1006, R.string.insufficient_memory_error, Dialog.BUTTON_POSITIVE, true},
        {16, 1007, R.string.error_sdcard_no_access, Dialog.BUTTON_POSITIVE, true},
        {16, 1008, R.string.download_status_failed, Dialog.BUTTON_NEGATIVE, false},
        {16, 1000, R.string.fatal_error_message, Dialog.BUTTON_NEGATIVE, true},
    };

    @Test
    public void failureReasonPicksTheDialogAndItsButton() throws Exception {
        // Each row needs a fresh download, so state is reset before it.
        for (Object[] failure : FAILURES) {
            reset(true);
            BootActivity activity = startDownload();
            long id = CommonFunctions.downloadId;
            writeText(content(), "partial");
            // Status 4 is STATUS_PAUSED and 16 STATUS_FAILED; reasons are DownloadManager codes: 2
            // waiting for network, 4 paused for an unknown cause, 1006 insufficient space, 1007
            // device not found, 1008 cannot resume, 1000 unknown, or an HTTP status such as 404.
            ShadowDownloadService.update(id, (Integer) failure[0], (Integer) failure[1], MB, 2 * MB);
            idle();
            String what = "reason " + failure[1];
            assertEquals(what, text((Integer) failure[2]), message(dialog()));
            // a failed download is removed with its partial file; a paused one stays
            boolean failed = (Integer) failure[0] == 16;
            assertEquals(what, failed, request(id) == null);
            assertEquals(what, failed, !content().exists());
            press((Integer) failure[3]);
            // Each row expects exactly one outcome: the activity finishes, or its task goes to the
            // background.
            assertEquals(what, failure[4], activity.isFinishing());
            assertEquals(what, !(Boolean) failure[4], shadowOf(activity).isTaskMovedToBack());
        }
    }

    @Test
    public void settingsButtonsOpenSettingsAndTheirReturnCloses() {
        // Each dialog id is paired with the settings action its positive button must open.
        Object[][] cases = {
            {12, Settings.ACTION_WIRELESS_SETTINGS}, {5, Settings.ACTION_WIRELESS_SETTINGS},
            {17, Settings.ACTION_DATE_SETTINGS},
        };
        for (Object[] c : cases) {
            BootActivity activity = launch().get();
            activity.showDialog((Integer) c[0]);
            press(Dialog.BUTTON_POSITIVE);
            ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
            assertEquals(c[1], started.intent.getAction());
            // Request code 2 is the one WirelessSettingsListener and DateSettingsListener pass to
            // startActivityForResult.
            assertEquals(2, started.requestCode);
            assertFalse(activity.isFinishing());
            // Even a cancelled result from the settings closes the activity.
            shadowOf(activity).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
            assertTrue(activity.isFinishing());
        }
    }

    @Test
    public void otherDialogButtonsCloseOrGoBack() {
        // dialog, button, closes
        Object[][] cases = {
            {5, Dialog.BUTTON_NEGATIVE, false}, {17, Dialog.BUTTON_NEGATIVE, true}, {1, Dialog.BUTTON_NEGATIVE, true},
            {8, Dialog.BUTTON_NEGATIVE, false}, {11, Dialog.BUTTON_NEGATIVE, true}, {13, Dialog.BUTTON_NEGATIVE, true},
            {15, Dialog.BUTTON_NEGATIVE, false},
        };
        for (Object[] c : cases) {
            // A fresh activity per case keeps one case's finish or move-to-back from masking the
            // next.
            BootActivity activity = launch().get();
            activity.showDialog((Integer) c[0]);
            press((Integer) c[1]);
            assertEquals("dialog " + c[0], c[2], activity.isFinishing());
            // Exactly one of finishing and moving the task back is expected per case.
            assertEquals("dialog " + c[0], !(Boolean) c[2], shadowOf(activity).isTaskMovedToBack());
        }
    }

    @Test
    public void expiredLicenceBuyNowOpensTheStorePageAndCloses() {
        BootActivity activity = launch().get();
        // Dialog 1 is shown directly, as the licence-expired message confirms.
        activity.showDialog(1);
        assertEquals(text(R.string.license_expired_message), message(dialog()));
        press(Dialog.BUTTON_POSITIVE);
        Intent store = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // MarketDetailsListener builds this store URI from the package name, then finishes the
        // activity.
        assertEquals(Uri.parse("market://details?id=" + PACKAGE), store.getData());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void errorDialogsIgnoreBackAndSearch() {
        BootActivity activity = launch().get();
        AlertDialog dialog = (AlertDialog) dialog();
        // Both the down and the up event of each key are sent, so neither half may dismiss the
        // dialog or close the activity.
        for (int key : new int[] {KeyEvent.KEYCODE_BACK, KeyEvent.KEYCODE_SEARCH}) {
            dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
            dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
        }
        idle();
        assertTrue(dialog.isShowing());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void cancelAsksToQuitAndNoReturnsToAnUpdatingProgress() {
        BootActivity activity = startDownload();
        long id = CommonFunctions.downloadId;
        // The negative button on the progress dialog opens the quit confirmation; that dialog's
        // negative button goes back to progress.
        press(Dialog.BUTTON_NEGATIVE);
        assertEquals(text(R.string.string_confirm_quit), message(dialog()));
        press(Dialog.BUTTON_NEGATIVE);
        assertTrue(dialog() instanceof DownloadProgressDialog);
        // Going back starts no second request; the original download keeps feeding the same
        // dialog.
        assertEquals(1, downloads().getRequestCount());
        ShadowDownloadService.update(id, DownloadManager.STATUS_RUNNING, 0, 10 * MB, 20 * MB);
        idle();
        assertEquals("10/20 MB", activity.downloadDialog.progressNumberView.getText().toString());
        assertFalse(shadowOf(activity).isTaskMovedToBack());
    }

    @Test
    public void quitYesRemovesTheDownloadAndItsFile() throws Exception {
        BootActivity activity = startDownload();
        long id = CommonFunctions.downloadId;
        writeText(content(), "partial");
        press(Dialog.BUTTON_NEGATIVE);
        // Yes runs ActivityCallbackListener, which calls BootActivity.cancelAndMoveToBack: the
        // request and its partial file go, and the task moves back without finishing.
        press(Dialog.BUTTON_POSITIVE);
        assertNull(request(id));
        assertFalse(content().exists());
        assertTrue(shadowOf(activity).isTaskMovedToBack());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void hideAndBackSendTheDownloadToTheBackground() {
        BootActivity activity = startDownload();
        // The progress dialog's positive button hides it by moving the task back.
        press(Dialog.BUTTON_POSITIVE);
        assertTrue(shadowOf(activity).isTaskMovedToBack());

        reset(true);
        activity = startDownload();
        // Back on the progress dialog does the same, and the download's request stays.
        dialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertTrue(shadowOf(activity).isTaskMovedToBack());
        assertNotNull(request(CommonFunctions.downloadId));
    }

    @Test
    public void presentContentStartsTheGameWithoutDownload() throws Exception {
        // Present valid content launches the game with no request made.
        writeZip(content(), "manual/000", "page");
        launch();
        assertTrue(launched());
        assertEquals(0, downloads().getRequestCount());
    }

    @Test
    public void newerContentUrlOffersTheUpdate() throws Exception {
        // ContentUtils.getContentVersion reads version 0 from this name: the .zpak extension is
        // dropped and the text after the last underscore, 0, is parsed.
        File old = writeZip(contentFile("NCJA10093_T_0.zpak"), "manual/000", "page");
        File saves = new File("/sdcard/Android/data/" + PACKAGE + "/files/save/");
        // Remembered so the finally block removes /sdcard only when this test created it.
        boolean sdcard = new File("/sdcard").exists();
        try {
            writeText(new File(saves, "slot1"), "save");
            launch();
            assertEquals(text(R.string.content_update_message), message(dialog()));
            press(Dialog.BUTTON_POSITIVE);
            // Accepting the update deletes the old content file and the whole save folder, then
            // downloads to the current content path.
            assertFalse(old.exists());
            assertFalse(saves.exists());
            assertEquals(Uri.fromFile(content()), request(CommonFunctions.downloadId).getDestination());
        } finally {
            if (!sdcard) {
                com.android.helper.ContentUtils.deleteFolder("/sdcard");
            }
        }
    }

    @Test
    public void unmountedStorageShowsTheStorageDialog() {
        // With the storage removed the launch shows the no-access dialog, whose positive button
        // closes the activity.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        BootActivity activity = launch().get();
        assertEquals(text(R.string.error_sdcard_no_access), message(dialog()));
        press(Dialog.BUTTON_POSITIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void licenceCallbackOutcomes() throws Exception {
        // the callback, then whether the activity closes
        for (int code : new int[] {100, 101, 103}) {
            // Callback methods e, c and b store 100, 101 and 103 in turn, and each closes the
            // activity.
            reset(false);
            BootActivity activity = Robolectric.buildActivity(BootActivity.class).create().get();
            LicenseCallback callback = new LicenseCallback(new CommonFunctions(activity, true), false);
            if (code == 100) callback.e();
            else if (code == 101) callback.c();
            else callback.b();
            assertEquals(code, CommonFunctions.licenseStatus);
            assertTrue(activity.isFinishing());
        }
        // the prerequisites decide: the engine refuses, and the existing content is dropped
        reset(false);
        File existing = writeZip(content(), "manual/000", "page");
        BootActivity activity = Robolectric.buildActivity(BootActivity.class).create().get();
        // With true as the second argument and this value passed to a, the status becomes 103 and
        // the existing content file is deleted.
        new LicenseCallback(new CommonFunctions(activity, true), true).a(1193046);
        assertEquals(103, CommonFunctions.licenseStatus);
        assertFalse(existing.exists());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void runningGameNotifiesWhilePaused() throws Exception {
        writeZip(content(), "manual/000", "page");
        ActivityController<BootActivity> controller = launch();
        NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
        // Pausing posts notification 1, apart from LicenseManager's id 2, with the app name as
        // title and the publisher name as text.
        controller.pause();
        Notification notification = shadowOf(manager).getNotification(1);
        assertEquals(text(R.string.app_name), notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(text(R.string.game_publisher_name), notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(R.drawable.controller_icon, notification.icon);
        controller.resume();
        // Resuming cancels it again.
        assertNull(shadowOf(manager).getNotification(1));
    }
}
