package com.draratro.android.psone;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.sonyericsson.android.preinstalledservice.d;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.robolectric.Shadows.shadowOf;

/** Shared steps of the tests: the app's state at start, launching, content files, dialogs. */
public final class TestApp {
    public static final String PACKAGE = "com.draratro.playstation.NCJA10093_T";
    public static final long NO_DOWNLOAD = 195948557L;

    /** The app's static state as at a fresh start; licensed sets the preinstalled stand-in. */
    public static void reset(boolean licensed) {
        // Every test starts from the same static values, because this state would otherwise carry
        // over from the previous test in the same process.
        CommonFunctions.enabledFlag = true;
        CommonFunctions.downloadStatus = 195948557;
        CommonFunctions.licenseStatus = 103;
        CommonFunctions.errorCode = 195948557;
        CommonFunctions.downloadId = NO_DOWNLOAD;
        d.setPreinstalled(licensed);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // commit rather than apply, so the preferences are already empty when the next launch
        // reads them.
        app().getSharedPreferences("bootPrefs", Context.MODE_PRIVATE).edit().clear().commit();
        content().delete();
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Starts the boot screen as the launcher does, gives its window focus and lets the main looper run. */
    public static ActivityController<BootActivity> launch() {
        Intent intent = app().getPackageManager().getLaunchIntentForPackage(PACKAGE);
        ActivityController<BootActivity> controller = Robolectric.buildActivity(BootActivity.class, intent).setup();
        // Robolectric's setup gives the window no focus, so focus is given here before the looper
        // runs.
        controller.windowFocusChanged(true);
        idle();
        return controller;
    }

    /** Runs a step with the activity library that the build installs moved away. */
    public static void withoutActivityLibrary(Runnable step) {
        File library = new File("/data/data/" + PACKAGE + "/lib/libjava-activity_NCJA10093_T_1.so");
        File aside = new File(library.getPath() + ".aside");
        // Throws when the library is absent, so a step can never pass only because the library was
        // never installed.
        if (!library.renameTo(aside)) {
            throw new IllegalStateException("no " + library);
        }
        try {
            step.run();
        } finally {
            // Runs even when the step throws. A failed rename back is not reported.
            aside.renameTo(library);
        }
    }

    public static File contentFile(String name) {
        return new File(Environment.getExternalStorageDirectory(), "Android/data/" + PACKAGE + "/files/" + name);
    }

    /** The file that content_url downloads to. */
    public static File content() {
        return contentFile("NCJA10093_T_1.zpak");
    }

    /** Writes a zip with the given entries (name, text, name, text, ...). */
    public static File writeZip(File file, String... entries) throws Exception {
        file.getParentFile().mkdirs();
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            // Entries come in name/text pairs. An odd count writes the complete pairs and then
            // throws ArrayIndexOutOfBoundsException on the last name.
            for (int i = 0; i < entries.length; i += 2) {
                zip.putNextEntry(new ZipEntry(entries[i]));
                // Characters that US-ASCII can't encode are written as '?'.
                zip.write(entries[i + 1].getBytes("US-ASCII"));
            }
        }
        return file;
    }

    public static File writeText(File file, String text) throws Exception {
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(text.getBytes("US-ASCII"));
        }
        return file;
    }

    public static ShadowDownloadManager downloads() {
        return Shadow.extract(app().getSystemService(Context.DOWNLOAD_SERVICE));
    }

    public static ShadowDownloadManager.ShadowRequest request(long id) {
        DownloadManager.Request request = downloads().getRequest(id);
        // An unknown id gives null instead of a failed extract.
        return request == null ? null : Shadow.extract(request);
    }

    public static Dialog dialog() {
        return ShadowDialog.getLatestDialog();
    }

    public static String message(Dialog dialog) {
        // Throws ClassCastException when the latest dialog is not an AlertDialog. A dialog without
        // a message gives "null".
        return String.valueOf(shadowOf((AlertDialog) dialog).getMessage());
    }

    public static String text(int id) {
        return app().getString(id);
    }

    /** Presses a button of the showing dialog and lets the main looper run. */
    public static void press(int which) {
        // getButton gives null for a button the dialog doesn't have, which makes the click throw.
        Dialog dialog = dialog();
        ((AlertDialog) dialog).getButton(which).performClick();
        idle();
    }
}
