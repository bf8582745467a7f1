/*
 * Launches the app the way the launcher does. It looks up the package's launch intent, builds the
 * named activity and drives its lifecycle, then prints what the screen shows, both before and
 * after the main looper runs. It asserts nothing, so it only reports whether the activity
 * finished, shows an alert or shows no dialog.
 */
package com.draratro.android.psone;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app as the launcher does, under Robolectric: the MAIN / LAUNCHER activity of the
 * manifest, then the main looper runs and what the screen shows is printed.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The launch intent's component names the activity class; asSubclass throws
        // ClassCastException if that class is not an Activity.
        Class<? extends Activity> type = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, launch);
        // Stops before visible(), so the first print shows the state before the window is
        // attached.
        Activity activity = controller.create().start().postCreate(null).resume().get();
        show(activity);
        controller.visible();
        // Runs work posted to the main looper, such as replies posted there, so the second print
        // reflects them.
        shadowOf(Looper.getMainLooper()).idle();
        show(activity);
    }

    private static void show(Activity activity) {
        // The latest alert may have been dismissed, so isShowing is checked; a finishing activity
        // is reported before any dialog.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (activity.isFinishing()) {
            System.out.println(activity.getClass().getSimpleName() + " finished");
        } else if (dialog != null && dialog.isShowing()) {
            ShadowAlertDialog shown = shadowOf(dialog);
            System.out.println("[" + shown.getTitle() + "] " + shown.getMessage());
        } else {
            System.out.println(activity.getClass().getSimpleName() + " shows no dialog");
        }
    }
}
