/*
 * Tests the engine-facing side of BootActivity under Robolectric. Touch, trackball and key events
 * go to the input set with setActivityInput, and only after that call. The soft-keyboard dialog
 * sends its text on close. A window format change asked from another thread is applied on the main
 * thread, and setOrientation switches orientation. ZJavaActivityInput.query answers numbered
 * probes from the display size and touchscreen features. RecordingInput logs each callback as a
 * line so a test can compare the whole sequence.
 */
package com.sonyericsson.zsystem.jni;

import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.PixelFormat;
import android.text.method.PasswordTransformationMethod;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;

import com.draratro.android.psone.BootActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.draratro.android.psone.TestApp.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ZJavaActivityTest {

    /** Records what the engine's input would get. */
    static final class RecordingInput extends ZJavaActivityInput {
        /**
         * One string per callback, kept in arrival order.
         */
        final List<String> calls = new ArrayList<>();

        RecordingInput(Context context) {
            super(context);
        }

        /**
         * Values are joined by single spaces; List.add returns true, so every callback reports the
         * event handled, which is why onTouchEvent returns true once this input is set.
         */
        private boolean add(Object... values) {
            StringBuilder call = new StringBuilder();
            for (Object value : values) {
                call.append(call.length() == 0 ? "" : " ").append(value);
            }
            return calls.add(call.toString());
        }

        @Override public boolean onTouchDown(int device, int id, int x, int y, float pressure) { return add("down", device, id, x, y); }
        @Override public boolean onTouchUp(int device, int id, int x, int y, float pressure, int cancel) { return add("up", device, id, x, y, cancel); }
        @Override public boolean onTouchMove(int device, int id, int x, int y, float pressure) { return add("move", device, id, x, y); }
        @Override public boolean onTrackballMove(int device, float x, float y) { return add("ball", device, x, y); }
        @Override public boolean onButtonDown(int key, int scan) { return add("key", key, scan); }
        @Override public boolean onButtonUp(int key, int scan, int cancel) { return add("key up", key, scan, cancel); }
        @Override public boolean onTextInput(String text, int flags) { return add("text", text, flags); }
    }

    private static BootActivity game() throws Exception {
        // reset(true) makes the preinstalled service vouch for the licence, and the zip gives the
        // content file a manual page, before the boot screen launches.
        reset(true);
        writeZip(content(), "manual/000", "page");
        return launch().get();
    }

    /** A touch whose pointers, by id, stand at (10 * id, 20 * id). */
    private static MotionEvent touch(int action, int source, int... ids) {
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[ids.length];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[ids.length];
        for (int i = 0; i < ids.length; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = ids[i];
            coords[i] = new MotionEvent.PointerCoords();
            // Pointer id 5 stands at (50, 100), the coordinates the expected log shows for it.
            coords[i].x = 10 * ids[i];
            coords[i].y = 20 * ids[i];
        }
        // The arguments after coords are metaState, buttonState, x/y precision, deviceId,
        // edgeFlags, source and flags, so only the source varies between calls.
        return MotionEvent.obtain(0, 0, action, ids.length, properties, coords, 0, 0, 1, 1, 0, 0, source, 0);
    }

    private static int pointer(int action, int index) {
        // Puts the pointer index into the action: ACTION_POINTER_DOWN (5) with index 1 and a shift
        // of 8 gives 5 | 256 = 261.
        return action | (index << MotionEvent.ACTION_POINTER_INDEX_SHIFT);
    }

    @Test
    public void inputReachesTheEngineOnceRegistered() throws Exception {
        BootActivity activity = game();
        int screen = InputDevice.SOURCE_TOUCHSCREEN;
        KeyEvent key = new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP, 0, 0, 0, 103);
        // With no input set, touch and key events are not consumed.
        assertFalse(activity.onTouchEvent(touch(MotionEvent.ACTION_DOWN, screen, 1)));
        assertFalse(activity.onKeyDown(KeyEvent.KEYCODE_DPAD_UP, key));

        RecordingInput input = new RecordingInput(activity);
        activity.setActivityInput(input);
        assertTrue(activity.onTouchEvent(touch(MotionEvent.ACTION_DOWN, screen, 5)));
        activity.onTouchEvent(touch(pointer(MotionEvent.ACTION_POINTER_DOWN, 1), screen, 5, 7));
        activity.onTouchEvent(touch(pointer(MotionEvent.ACTION_POINTER_UP, 0), screen, 5, 7));
        activity.onTouchEvent(touch(pointer(MotionEvent.ACTION_POINTER_DOWN, 1), screen, 7, 9));
        activity.onTouchEvent(touch(MotionEvent.ACTION_MOVE, screen, 7, 9));
        activity.onTouchEvent(touch(MotionEvent.ACTION_CANCEL, screen, 7));
        activity.onTouchEvent(touch(MotionEvent.ACTION_DOWN, InputDevice.SOURCE_TOUCHPAD, 3));
        activity.onTrackballEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 1.5f, -2f, 0));
        activity.onKeyDown(KeyEvent.KEYCODE_DPAD_UP, key);
        activity.onKeyUp(KeyEvent.KEYCODE_DPAD_UP, new KeyEvent(0, 0, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_UP,
                0, 0, 0, 103, KeyEvent.FLAG_CANCELED));
        // Each line reads kind, device, slot, then coordinates (plus a cancel flag for up). Id 5
        // takes slot 0 and id 7 slot 1. When 5 lifts, id 9 reuses slot 0. CANCEL ends id 7 with
        // cancel 1. The touchpad is device 1. DPAD_UP is keycode 19 with scan code 103, and
        // FLAG_CANCELED gives the key-up a cancel of 1.
        assertEquals(Arrays.asList(
                "down 0 0 50 100", "down 0 1 70 140", "up 0 0 50 100 0", "down 0 0 90 180",
                "move 0 1 70 140", "move 0 0 90 180", "up 0 1 70 140 1", "down 1 0 30 60",
                "ball 0 1.5 -2.0", "key 19 103", "key up 19 103 1"), input.calls);
    }

    private static EditText sipField() {
        // The keyboard dialog's view is its text field.
        return (EditText) shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getView();
    }

    @Test
    public void softKeyboardSendsTextOnCloseAndNothingOnCancel() throws Exception {
        BootActivity activity = game();
        RecordingInput input = new RecordingInput(activity);
        activity.setActivityInput(input);

        // Flag 8 masks the field as a password; flag 0 at the next showSIP does not.
        activity.showSIP(8, "secret");
        EditText field = sipField();
        assertEquals("secret", field.getText().toString());
        assertTrue(field.getTransformationMethod() instanceof PasswordTransformationMethod);
        field.setText("typed");
        // Enter as an editor action closes the keyboard and sends "typed" with flag 1. The
        // closeSIP after it adds no further call, as the expected log has a single entry for this
        // text.
        field.onKeyUp(KeyEvent.KEYCODE_ENTER, new KeyEvent(0, 0, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER,
                0, 0, -1, 0, KeyEvent.FLAG_EDITOR_ACTION));
        assertFalse(activity.isSIPActive());
        activity.closeSIP();

        activity.showSIP(0, "plain");
        field = sipField();
        assertFalse(field.getTransformationMethod() instanceof PasswordTransformationMethod);
        field.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        activity.cancelSIP();
        // The back key with cancelSIP sends an empty text with flag 2, and the empty text is why
        // the log line has two spaces.
        assertEquals(Arrays.asList("text typed 1", "text  2"), input.calls);
    }

    @Test
    public void windowFormatFromTheEngineThreadRunsOnTheMainThread() throws Exception {
        final BootActivity activity = game();
        // The game's SurfaceView is the first child of the content view.
        SurfaceView view = (SurfaceView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
        activity.surfaceCreated(view.getHolder());
        // Called from another thread, setWindowFormat waits until the main looper runs the change.
        Thread engine = new Thread(() -> activity.setWindowFormat(PixelFormat.RGBA_8888));
        engine.start();
        // Polls until the engine thread blocks, so the assertion after it sees the format still
        // unchanged.
        while (engine.getState() != Thread.State.WAITING) {
            Thread.sleep(5);
        }
        assertNotEquals(PixelFormat.RGBA_8888, activity.getWindow().getAttributes().format);
        // idle() only runs what is already queued, so it repeats until the engine thread has
        // ended.
        while (engine.isAlive()) {
            idle();
            engine.join(5);
        }
        assertEquals(PixelFormat.RGBA_8888, activity.getWindow().getAttributes().format);

        // Two calls with the same argument 0 give landscape, then portrait.
        activity.setOrientation(0);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, activity.getRequestedOrientation());
        activity.setOrientation(0);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, activity.getRequestedOrientation());
    }

    @Test
    public void inputQueryAnswersEachProbe() {
        ShadowPackageManager features = shadowOf(app().getPackageManager());
        features.setSystemFeature(PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH_DISTINCT, true);
        features.setSystemFeature(PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH, true);
        ZJavaActivityInput input = new ZJavaActivityInput(app());
        WindowManager windows = (WindowManager) app().getSystemService(Context.WINDOW_SERVICE);
        assertEquals(windows.getDefaultDisplay().getWidth(), input.query(1, 0), 0);
        assertEquals(windows.getDefaultDisplay().getHeight(), input.query(2, 0), 0);
        assertEquals(4, input.query(3, 0), 0);
        // The answer to probe 3 changes after the input was built, so query reads the features at
        // each call. Distinct multitouch gives 4, plain multitouch 2, and neither 1.
        features.setSystemFeature(PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH_DISTINCT, false);
        assertEquals(2, input.query(3, 0), 0);
        features.setSystemFeature(PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH, false);
        assertEquals(1, input.query(3, 0), 0);
        assertEquals(1, input.query(4, 0), 0);
        assertEquals(1, input.query(5, 0), 0);
        assertEquals(2, input.query(6, 0), 0);
        // A probe number with no answer gives 0.
        assertEquals(0, input.query(99, 0), 0);
    }
}
