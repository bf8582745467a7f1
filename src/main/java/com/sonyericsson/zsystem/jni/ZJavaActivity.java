/*
 * Hosts a native library inside an Android activity. onCreate loads a shared library named in the
 * manifest, gets a native instance handle and starts the native entry. After that, lifecycle,
 * surface, focus and layout events are forwarded through JNI, keyed by that handle. Touch,
 * trackball and key events go to a ZJavaActivityInput set with setActivityInput; touch pointer ids
 * are first remapped to small per-device slot numbers. Window format and size requests are stored
 * in fields and applied by OnPerform, the worker method handed to ZJavaActivityUITask. A soft
 * input dialog returns its text through onTextInput, with code 1 for confirm and 2 for cancel.
 */
package com.sonyericsson.zsystem.jni;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Bundle;
import android.text.method.PasswordTransformationMethod;
import android.util.AttributeSet;
import android.util.Log;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import java.lang.reflect.Method;

public class ZJavaActivity extends Activity
        implements
            SurfaceHolder.Callback,
            ViewTreeObserver.OnGlobalLayoutListener,
            ZJavaActivityUITask.ZJavaActivityUITaskWorker {
    private static final String TAG = "ZJavaActivity";
    /**
     * Manifest meta-data key read in onCreate; a value X selects the file libX.so, and
     * "java-activity" is used when the key is absent.
     */
    private static final String META_DATA_JNI_LIB_NAME = "zsystem.activity.lib_name";
    /**
     * Bundle key that holds the opaque native state bytes between onSaveInstanceState and
     * onCreate.
     */
    private static final String SAVED_STATE_KEY = "zsystem.activity.state";
    private static final int Z_SYSTEM_STRING_DEVICE_ID = 1;
    private static final int Z_SYSTEM_STRING_USER_ID = 2;
    /**
     * Shared by RegisterRunningNotification and UnregisterRunningNotification so that cancel
     * removes the notification that notify posted.
     */
    private static final int APP_RUNNING_NOTIFICATION_ID = 1;

    public ZJavaActivity() {
        super();
    }

    /**
     * Captured by the soft input Runnable as mThat so the dialog and EditText are built against
     * this activity.
     */
    private ZJavaActivity mThis = null;
    private ZJavaActivityContentView mContentView = null;
    private boolean mDestroyed = false;
    /**
     * Native handle from JNI_InitializeActivity, where 0 means none; every instance JNI call
     * passes it, and onDestroy resets it to 0 after termination.
     */
    private int mInstance = 0;
    private SurfaceHolder mSurfaceHolder = null;
    /**
     * Row 0 of the touch tables is the touchscreen and row 1 the touchpad, as chosen in
     * onTouchEventHasGetSource.
     */
    private static final int mNumberTouchDevices = 2;
    /**
     * mTouchDown[device][pointerId] holds the slot given to that pointer, or -1 when it is not
     * down; pointer ids index the 256 columns directly.
     */
    private int[][] mTouchDown = new int[mNumberTouchDevices][256];
    /**
     * mTouchID[device][slot] is true while that slot is in use; getTouchID scans it for the lowest
     * free slot.
     */
    private boolean[][] mTouchID = new boolean[mNumberTouchDevices][256];
    /**
     * Reused buffer that getLocationInWindow fills with x at index 0 and y at index 1.
     */
    private final int[] mLocation = new int[2];
    /**
     * Last layout sent to native; starting at zero means the first layout with a nonzero size or
     * position is always reported.
     */
    private int mLastContentX = 0;
    private int mLastContentY = 0;
    private int mLastContentWidth = 0;
    private int mLastContentHeight = 0;
    /**
     * Current surface format; surfaceChanged overwrites it with the real format, and OnPerform
     * applies it when mChangeWindowFormat is set.
     */
    private int mWindowFormat = PixelFormat.RGB_565;
    private int mWindowWidth = 0;
    private int mWindowHeight = 0;
    /**
     * Set by setWindowFormat and setWindowLayout and read by OnPerform; the shown code never
     * clears them, so each later OnPerform reapplies the stored values.
     */
    private boolean mChangeWindowFormat = false;
    private boolean mChangeWindowLayout = false;
    private ZJavaActivityUITask mUITaskWorker = null;
    private ZJavaActivityInput mInput = null;
    /**
     * Found by reflection in onCreate; it guards the event.getSource() call for touchpad
     * detection.
     */
    private boolean mMotionEventHasGetSource = false;
    /**
     * Bit flags for showSIP; of these, showSIP tests MULTI_LINE and PASSWORD.
     */
    private static final int ZPTEXTINPUT_FLAG_NORMAL = 0x00000001;
    private static final int ZPTEXTINPUT_FLAG_NUMERIC = 0x00000002;
    private static final int ZPTEXTINPUT_FLAG_SPECIAL = 0x00000004;
    private static final int ZPTEXTINPUT_FLAG_PASSWORD = 0x00000008;
    private static final int ZPTEXTINPUT_FLAG_MULTI_LINE = 0x00000010;
    /**
     * Non-null only while a soft input dialog is open, which is exactly what isSIPActive reports.
     */
    private EditText mEditText = null;
    private AlertDialog mAlertDialog = null;
    private int mSIPFlags = 0;
    private String mSIPText = "";
    /**
     * Set by StartNativeEntry; it gates the running notification in onPause, onResume and
     * onDestroy.
     */
    private boolean isLaunched = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.i(TAG, "onCreate");
        mThis = this;

        // Get library name off AndroidManifest.xml
        String libName = "java-activity";
        // Any failure in the lookup ends the activity; super.onCreate is still called first,
        // because the framework requires it even when the activity finishes at once.
        try {
            final PackageManager manager = getPackageManager();
            final ActivityInfo info = manager.getActivityInfo(getIntent()
                    .getComponent(), PackageManager.GET_META_DATA);
            if (info.metaData != null) {
                final String temp = info.metaData
                        .getString(META_DATA_JNI_LIB_NAME);
                if (temp != null)
                    libName = temp;
            }
        } catch (Exception e) {
            Log.e(TAG, "No activity library name in manifest: " + e.getMessage());
            super.onCreate(savedInstanceState);
            finish();
            return;
        }

        // With package com.example.game and the default name, this gives
        // /data/data/com.example.game/lib/libjava-activity.so.
        final String library = "/data/data/" + getPackageName()
                + "/lib/lib" + libName + ".so";

        Log.d(TAG, "library=" + library);
        if (LoadLibrary(library)) {
            // Initiate touch-id structures
            for (int i = 0; i < mNumberTouchDevices; i++)
                for (int j = 0; j < 256; j++) {
                    // -1 marks a pointer with no slot, and false marks a free slot; both must be
                    // in place before the first touch arrives.
                    mTouchDown[i][j] = -1;
                    mTouchID[i][j] = false;
                }

            // Make sure that the phone will not go to sleep
            getWindow().getDecorView().setKeepScreenOn(true);

            // Create the surface content view
            CreateContentView();

            // Find out if getSource() is defined, to support touchpad
            Method[] methods = MotionEvent.class.getMethods();
            // Stops at the first public method named getSource.
            for (int i = 0; i < methods.length; i++)
                if ("getSource".equals(methods[i].getName())) {
                    mMotionEventHasGetSource = true;
                    break;
                }
            if (mMotionEventHasGetSource)
                Log.i(TAG, "MotionEvent has getSource()!");
            else
                Log.i(TAG, "MotionEvent does NOT have getSource()!");

            // Create UI task
            mUITaskWorker = new ZJavaActivityUITask(this);

            // Used only for diagnostic logging of the install paths.
            final ApplicationInfo appinfo = getApplicationContext()
                    .getApplicationInfo();

            if (appinfo != null) {
                if (appinfo.sourceDir != null)
                    Log.d(TAG, "sourceDir=" + appinfo.sourceDir);
                if (appinfo.publicSourceDir != null)
                    Log.d(TAG, "publicSourceDir=" + appinfo.publicSourceDir);
                if (appinfo.processName != null)
                    Log.d(TAG, "processName=" + appinfo.processName);
                if (appinfo.dataDir != null)
                    Log.d(TAG, "dataDir=" + appinfo.dataDir);
            }

            Log.d(TAG, "PackageName=" + getPackageName());
            // Initialize the activity by getting an instance
            mInstance = JNI_InitializeActivity(
                    "/data/data/" + getPackageName(),
                    "/sdcard/Android/data/" + getPackageName(),
                    getPackageName(), getAssets());

            // A zero handle means native initialisation failed; without this exit, every later JNI
            // call would receive an invalid instance.
            if (mInstance == 0) {
                Log.e(TAG, "JNI_InitializeActivity returned 0, exit");
                super.onCreate(savedInstanceState);
                finish();
                return;
            }

            // Handle bundle and trigger JNI_onCreate()
            byte[] state = null;
            // With no bundle, or no saved bytes in it, native gets null and length 0.
            int state_length = 0;
            if (savedInstanceState != null) {
                state = savedInstanceState.getByteArray(SAVED_STATE_KEY);
                if (state != null)
                    state_length = state.length;
            }
            // Native restores its state before super.onCreate runs the framework's own restore.
            JNI_onCreate(mInstance, state, state_length);

            super.onCreate(savedInstanceState);

            // Subclasses can override ShouldStartNativeEntry to defer the start; StartNativeEntry
            // is also where isLaunched becomes true.
            if (ShouldStartNativeEntry())
                StartNativeEntry();
        } else {
            Log.e(TAG, "Activity library(" + library + ") failed to load");
            super.onCreate(savedInstanceState);
            finish();
        }
    }

    /**
     * Registers this activity as the surface callback and global layout listener, so
     * surfaceCreated, surfaceChanged, surfaceDestroyed and onGlobalLayout all arrive here;
     * requestFocus lets the view take key events.
     */
    public void CreateContentView() {
        Log.i(TAG, "CreateContentView()");
        mContentView = new ZJavaActivityContentView(this);

        mContentView.getHolder().addCallback(this);
        mContentView.mActivity = this;
        setContentView(mContentView);
        mContentView.requestFocus();
        mContentView.getViewTreeObserver().addOnGlobalLayoutListener(this);
        mContentView.setKeepScreenOn(true);
    }

    /**
     * Hands native the parent of the decor's root view, which is the window's view root object;
     * each failure is only logged. surfaceCreated calls it with true.
     */
    private void setProcessTouchpadAsPointer(boolean value) {
        try {
            final View rootView = getWindow().getDecorView()
                    .getRootView();
            if (rootView != null) {
                final ViewParent rootParent = rootView.getParent();
                if (rootParent != null) {
                    if (!JNI_processTouchpadAsPointer(mInstance, rootParent,
                            value))
                        Log.i(TAG, "JNI_processTouchpadAsPointer() returned false");
                } else
                    Log.i(TAG, "Unable to get ViewRoot");
            } else
                Log.i(TAG, "Unable to get root View");
        } catch (Exception e) {
            Log.e(TAG, "Unable to set processTouchpadAsPointer: " + e.toString());
        }
    }

    private void RegisterRunningNotification() {
        // Resources are looked up by name at run time; getIdentifier returns 0 for a name it
        // cannot find.
        final int iconId = getResources().getIdentifier(
                getPackageName() + ":drawable/controller_icon", null, null);
        final int iconTitle = getResources().getIdentifier(
                getPackageName() + ":string/app_name", null, null);
        final int iconDescription = getResources().getIdentifier(
                getPackageName() + ":string/game_publisher_name", null, null);

        Log.d(TAG, "ICON ID=" + iconId + " TITLE ID=" + iconTitle
                + " DESC ID=" + iconDescription);

        final NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        final Notification notification = new Notification(iconId, null, 0);
        // Ongoing and no-clear keep the notification in place while the activity is paused.
        notification.flags |= Notification.FLAG_ONGOING_EVENT;
        notification.flags |= Notification.FLAG_NO_CLEAR;
        notification.flags |= Notification.FLAG_AUTO_CANCEL;

        // Relaunch the existing activity when the notification is selected
        final Intent intent = getIntent();
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT);
        final PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
                intent, 0);

        notification.setLatestEventInfo(this, getResources().getString(
                iconTitle), getResources().getString(iconDescription),
                contentIntent);
        nm.notify(APP_RUNNING_NOTIFICATION_ID, notification);
    }

    private void UnregisterRunningNotification() {
        final NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        nm.cancel(APP_RUNNING_NOTIFICATION_ID);
    }

    /**
     * UnsatisfiedLinkError is an Error rather than an Exception, so it is caught explicitly; false
     * makes onCreate log and finish.
     */
    protected boolean LoadLibrary(String library) {
        try {
            System.load(library);
            return true;
        } catch (Exception | UnsatisfiedLinkError e) {
            Log.e(TAG, "Failed to load activity library: " + e);
            return false;
        }
    }

    /**
     * Hook for subclasses; the default starts native at once at the end of onCreate.
     */
    protected boolean ShouldStartNativeEntry() {
        return true;
    }

    protected void StartNativeEntry() {
        isLaunched = true;
        JNI_TriggerStart(mInstance);
    }

    @Override
    protected void onDestroy() {
        if (isLaunched)
            UnregisterRunningNotification();

        // Set first so that onConfigurationChanged, onLowMemory, onWindowFocusChanged,
        // onGlobalLayout and the surface callbacks stop calling native during teardown.
        mDestroyed = true;
        if (mSurfaceHolder != null) {
            JNI_onSurfaceDestroyed(mInstance);
            mSurfaceHolder = null;
        }
        JNI_onSurfaceDestroyed(mInstance);

        super.onDestroy();

        // Native onDestroy runs after the framework's; the instance is then released and the
        // handle cleared.
        JNI_onDestroy(mInstance);
        JNI_TerminateActivity(mInstance);
        mInstance = 0;
    }

    @Override
    protected void onPause() {
        // While the launched app is in the background, a notification leads back to it; onResume
        // and onDestroy remove it.
        if (isLaunched)
            RegisterRunningNotification();

        super.onPause();

        JNI_onPause(mInstance);
    }

    @Override
    protected void onResume() {
        if (isLaunched)
            UnregisterRunningNotification();

        super.onResume();

        JNI_onResume(mInstance);
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

        // A null result stores nothing, so the next onCreate passes null and 0 to JNI_onCreate.
        byte[] state = JNI_onSaveInstanceState(mInstance);
        if (state != null)
            savedInstanceState.putByteArray(SAVED_STATE_KEY, state);
    }

    @Override
    protected void onStart() {
        super.onStart();

        JNI_onStart(mInstance);
    }

    @Override
    protected void onStop() {
        super.onStop();

        JNI_onStop(mInstance);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Skip once the activity is destroyed
        if (!mDestroyed)
            JNI_onConfigurationChanged(mInstance);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();

        // Skip once the activity is destroyed
        if (!mDestroyed)
            JNI_onLowMemory(mInstance);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);

        // Skip once the activity is destroyed
        if (!mDestroyed)
            JNI_onWindowFocusChanged(mInstance, hasFocus);
    }

    @Override
    public boolean dispatchKeyEvent(final KeyEvent event) {
        return super.dispatchKeyEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Uses the result of the reflection check in onCreate to decide whether getSource can be
        // called.
        return onTouchEventHasGetSource(event, mMotionEventHasGetSource);
    }

    /**
     * Translates framework pointer ids into per-device slot numbers and reports down, up, cancel
     * and move to mInput. For example, with fingers of pointer ids 0 and 1 in slots 0 and 1,
     * lifting id 0 frees slot 0, so a new finger with id 2 gets slot 0. It returns true only when
     * mInput is set.
     */
    public boolean onTouchEventHasGetSource(MotionEvent event,
            boolean motionEventHasGetSource) {
        boolean retval = false;
        final int value = event.getAction();
        final int nofTouches = event.getPointerCount();
        int touchId = 0;
        int touchIndex = 0;

        switch (value & MotionEvent.ACTION_MASK) {
        case MotionEvent.ACTION_POINTER_DOWN:
        case MotionEvent.ACTION_POINTER_UP:
            // The pointer index is packed into the action; for example action 0x0105 gives index
            // (0x0105 & 0xff00) >> 8 = 1 with masked action 5, POINTER_DOWN.
            touchIndex = (value & MotionEvent.ACTION_POINTER_ID_MASK) >> MotionEvent.ACTION_POINTER_ID_SHIFT;
            touchId = event.getPointerId(touchIndex);
            break;
        default:
            touchIndex = 0;
            // Other actions refer to the pointer at index 0.
            touchId = event.getPointerId(touchIndex);
            break;
        }

        int deviceId = 0;

        // Touchpad events use row 1 of the tables, and everything else uses row 0.
        if (motionEventHasGetSource
                && event.getSource() == InputDevice.SOURCE_TOUCHPAD)
            deviceId = 1;

        if (mInput != null) {
            retval = true;
            switch (value & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                // The slot is chosen, then marked busy, so a second simultaneous down cannot get
                // the same slot.
                mTouchDown[deviceId][touchId] = getTouchID(deviceId);
                mTouchID[deviceId][mTouchDown[deviceId][touchId]] = true;
                mInput.onTouchDown(deviceId, mTouchDown[deviceId][touchId],
                        (int) event.getX(touchIndex), (int) event.getY(touchIndex),
                        event.getSize(touchIndex));
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                // An up for a pointer with no recorded down, such as one that went down before
                // mInput was set, is ignored.
                if (mTouchDown[deviceId][touchId] != -1) {
                    final int touchDown = mTouchDown[deviceId][touchId];
                    mTouchID[deviceId][mTouchDown[deviceId][touchId]] = false;
                    mTouchDown[deviceId][touchId] = -1;
                    // The final argument 0 marks a normal release; the cancel branch passes 1.
                    mInput.onTouchUp(deviceId, touchDown,
                            (int) event.getX(touchIndex), (int) event.getY(touchIndex),
                            event.getSize(touchIndex), 0);
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                // Cancel releases the pointer at index 0 the same way as an up, but reports it
                // with final argument 1.
                if (mTouchDown[deviceId][touchId] != -1) {
                    final int touchDown = mTouchDown[deviceId][touchId];
                    mTouchID[deviceId][mTouchDown[deviceId][touchId]] = false;
                    mTouchDown[deviceId][touchId] = -1;
                    mInput.onTouchUp(deviceId, touchDown,
                            (int) event.getX(touchIndex), (int) event.getY(touchIndex),
                            event.getSize(touchIndex),
                            1);
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // Each pointer in the event is reported with its slot; a pointer with no recorded
                // down is reported with -1.
                for (int i = 0; i < nofTouches; i++) {
                    touchId = event.getPointerId(i);
                    mInput.onTouchMove(deviceId,
                            mTouchDown[deviceId][touchId], (int) event.getX(i),
                            (int) event.getY(i), event.getSize(i));
                }
                break;
            default:
                break;
            }
        }
        return retval;
    }

    @Override
    public boolean onTrackballEvent(MotionEvent event) {
        if (mInput != null) {
            // Passes the framework device id, not the 0/1 row index, along with the event's x and
            // y values.
            mInput.onTrackballMove(event.getDeviceId(), event.getX(),
                    event.getY());
            return true;
        }
        return false;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Without mInput, false lets the framework's default key handling run.
        return mInput != null ? mInput.onButtonDown(keyCode,
                event.getScanCode()) : false;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // A canceled key release is reported with 1, and a normal one with 0.
        return mInput != null ? mInput.onButtonUp(keyCode, event.getScanCode(),
                event.isCanceled() ? 1 : 0) : false;
    }

    @Override
    public void onBackPressed() {
        // Not calling super keeps back from finishing the activity on this path; only a log line
        // is written.
        Log.d(TAG, "Back button pressed");
    }

    /**
     * Reports the content view's window position and size to native only when one of the four
     * values differs from the last report. For example, a shrink from 480x854 to 480x600 at the
     * same position triggers one call.
     */
    public void onGlobalLayout() {
        Log.i(TAG, "onGlobalLayout()");
        if (!mDestroyed) {
            // Get layout parameters
            mContentView.getLocationInWindow(mLocation);
            final int width = mContentView.getWidth();
            final int height = mContentView.getHeight();
            if (mLocation[0] != mLastContentX
                    || mLocation[1] != mLastContentY
                    || width != mLastContentWidth
                    || height != mLastContentHeight) {
                // Store new values
                mLastContentX = mLocation[0];
                mLastContentY = mLocation[1];
                mLastContentWidth = width;
                mLastContentHeight = height;

                // Call JNI_onLayoutChanged()
                JNI_onLayoutChanged(mInstance, mLastContentX, mLastContentY,
                        mLastContentWidth, mLastContentHeight);
            }
        }
    }

    /**
     * The holder is kept even after destroy, but native is not told; the touchpad pointer mode is
     * set on each creation.
     */
    public void surfaceCreated(SurfaceHolder holder) {
        Log.i(TAG, "surfaceCreated()");
        mSurfaceHolder = holder;
        if (!mDestroyed)
            JNI_onSurfaceCreated(mInstance, mSurfaceHolder);
        setProcessTouchpadAsPointer(true);
    }

    public void surfaceChanged(SurfaceHolder holder, int format, int width,
            int height) {
        Log.i(TAG, "surfaceChanged()");
        mWindowFormat = format;
        mWindowWidth = width;
        mWindowHeight = height;
        // A fresh task is built here and after each OnPerform, so one is ready for the next
        // setWindowFormat or setWindowLayout call.
        mUITaskWorker = new ZJavaActivityUITask(this);
        mSurfaceHolder = holder;
        if (!mDestroyed)
            JNI_onSurfaceChanged(mInstance, mSurfaceHolder, format, width,
                    height);
    }

    public void surfaceRedrawNeeded(SurfaceHolder holder) {
        Log.i(TAG, "surfaceRedrawNeeded()");
        mSurfaceHolder = holder;
        if (!mDestroyed)
            JNI_onSurfaceRedrawNeeded(mInstance, mSurfaceHolder);
    }

    /**
     * The holder is dropped first, so later OnPerform calls or onDestroy do not use a dead
     * surface.
     */
    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.i(TAG, "surfaceDestroyed()");
        mSurfaceHolder = null;
        if (!mDestroyed)
            JNI_onSurfaceDestroyed(mInstance);
    }

    /**
     * Linear scan for the lowest false entry; for example, with slots 0 and 1 taken, it returns 2.
     */
    private int getTouchID(int deviceId) {
        int i = 0;
        while (mTouchID[deviceId][i])
            i++;
        return i;
    }

    /**
     * Applies the pending requests: a format goes to both the window and the holder, and a size
     * fixes the holder's buffer size; both need mSurfaceHolder to be set. It then invalidates the
     * view and replaces the task.
     */
    public void OnPerform() {
        Log.i(TAG, "ZJavaActivity::OnPerform()");

        if (this.mChangeWindowFormat) {
            getWindow().setFormat(this.mWindowFormat);
            this.mSurfaceHolder.setFormat(this.mWindowFormat);
        }

        if (this.mChangeWindowLayout)
            this.mSurfaceHolder.setFixedSize(this.mWindowWidth, this.mWindowHeight);

        mContentView.invalidate();

        this.mUITaskWorker = new ZJavaActivityUITask(this);
    }

    /**
     * Plain SurfaceView with a back-reference to its activity; the two-argument constructor is the
     * one that XML inflation uses.
     */
    static class ZJavaActivityContentView extends SurfaceView {
        ZJavaActivity mActivity;

        public ZJavaActivityContentView(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        public ZJavaActivityContentView(Context context) {
            super(context);
        }
    }

    public void setWindowFlags(int flags, int mask) {
        // Only bits set in mask change; the rest of the window flags keep their values.
        getWindow().setFlags(flags, mask);
    }

    public void setWindowFormat(int format) {
        // With no task there is nothing to run, so the request is dropped.
        if (this.mUITaskWorker == null) {
            Log.i(TAG, "setWindowFormat() mUITaskWorker is invalid");
            return;
        }

        this.mWindowFormat = format;
        this.mChangeWindowFormat = true;
        mUITaskWorker.execute();

        try {
            // Blocks the caller until the task completes; any exception is swallowed, and the
            // stored format stays set.
            mUITaskWorker.get();
        } catch (Exception e) {
        }
    }

    public int getWindowFormat() {
        return this.mWindowFormat;
    }

    public void setWindowLayout(int width, int height) {
        if (this.mUITaskWorker == null) {
            Log.i(TAG, "setWindowLayout() mUITaskWorker is invalid");
            return;
        }

        this.mWindowWidth = width;
        this.mWindowHeight = height;
        this.mChangeWindowLayout = true;

        // Same pattern as setWindowFormat, but a failure is logged.
        mUITaskWorker.execute();
        try {
            mUITaskWorker.get();
        } catch (Exception e) {
            Log.i(TAG, "setWindowLayout() exception caught: " + e.toString());
        }
    }

    public void setOrientation(int orientation) {
        // Toggles the orientation: a landscape request becomes portrait, and anything else becomes
        // landscape.
        if (this.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE)
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        else
            this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    }

    /* SOFT INPUT PANEL */
    public boolean showSIP(int flags, String text) {
        // Stores flags and text, drops any open dialog, then builds the new one on the UI thread;
        // it returns true before the dialog is shown.
        mSIPFlags = flags;
        mSIPText = text;

        // Drop any previous input dialog
        if (mEditText != null)
            mEditText = null;
        if (mAlertDialog != null) {
            mAlertDialog.dismiss();
            mAlertDialog = null;
        }

        this.runOnUiThread(new Runnable() {
            // The Runnable reads mSIPFlags and mSIPText when it runs, so a second showSIP before
            // then changes what this one displays.
            public ZJavaActivity mThat = mThis;

            public void run() {
                final AlertDialog.Builder alertBuilder = new AlertDialog.Builder(
                        mThat);

                // Down events for editor actions and back are consumed so only the up acts: an
                // editor action, such as the keyboard's done key, confirms through closeSIP, and
                // back cancels through cancelSIP.
                mEditText = new EditText(mThat) {
                    @Override
                    public boolean onKeyDown(int keyCode, KeyEvent event) {
                        Log.i(TAG, "KeyCode=" + keyCode + " EventCode="
                                + event.getKeyCode());
                        if ((event.getFlags() & KeyEvent.FLAG_EDITOR_ACTION) != 0)
                            return true;
                        else if (keyCode == KeyEvent.KEYCODE_BACK)
                            return true;
                        else
                            return super.onKeyDown(keyCode, event);
                    }

                    @Override
                    public boolean onKeyUp(int keyCode, KeyEvent event) {
                        Log.i(TAG, "KeyCode=" + keyCode + " EventCode="
                                + event.getKeyCode());
                        if ((event.getFlags() & KeyEvent.FLAG_EDITOR_ACTION) != 0) {
                            mThat.closeSIP();
                            return true;
                        } else if (keyCode == KeyEvent.KEYCODE_BACK) {
                            mThat.cancelSIP();
                            return true;
                        } else
                            return super.onKeyUp(keyCode, event);
                    }
                };

                // The MULTI_LINE bit chooses between multi-line and single-line editing.
                if ((mSIPFlags & ZPTEXTINPUT_FLAG_MULTI_LINE) != 0)
                    mEditText.setSingleLine(false);
                else
                    mEditText.setSingleLine(true);

                mEditText.setText(mSIPText);
                alertBuilder.setView(mEditText);
                mAlertDialog = alertBuilder.create();

                // The text is masked on screen, while closeSIP still returns the real characters.
                if ((mSIPFlags & ZPTEXTINPUT_FLAG_PASSWORD) != 0) {
                    Log.i(TAG, "Password flag set, obscuring textinput");
                    final PasswordTransformationMethod instance = new PasswordTransformationMethod();
                    mEditText.setTransformationMethod(instance);
                }

                // Hides the keyboard however the dialog is dismissed, including by closeSIP and
                // cancelSIP.
                mAlertDialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    public void onDismiss(DialogInterface dialog) {
                        Log.i(TAG, "onDismiss");
                        final InputMethodManager mgr = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                        mgr.hideSoftInputFromWindow(getWindow().getDecorView()
                                .getWindowToken(), 0);
                    }
                });

                // The dialog must be showing before the EditText can take focus and the keyboard
                // can be forced up.
                mAlertDialog.show();
                mEditText.requestFocus();
                mEditText.requestFocusFromTouch();

                final InputMethodManager mgr = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                mgr.showSoftInput(mThat.getWindow().getDecorView(),
                        InputMethodManager.SHOW_FORCED);
            }
        });

        return true;
    }

    /**
     * Hides the keyboard, reads the text, clears the dialog state, and reports the text with code
     * 1 only if an EditText existed; it always returns true.
     */
    public boolean closeSIP() {
        Log.i(TAG, "closeSIP()");
        final InputMethodManager mgr = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (mEditText != null)
            mgr.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);

        String text = "";
        boolean textInput = false;
        if (mEditText != null) {
            text = mEditText.getText().toString();
            mEditText = null;
            textInput = true;
        }
        if (mAlertDialog != null) {
            mAlertDialog.dismiss();
            mAlertDialog = null;
        }
        if (mInput != null && textInput)
            mInput.onTextInput(text, 1);
        return true;
    }

    /**
     * Like closeSIP, but it discards the text and reports an empty string with code 2.
     */
    public boolean cancelSIP() {
        Log.i(TAG, "cancelSIP()");
        final InputMethodManager mgr = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        if (mEditText != null)
            mgr.hideSoftInputFromWindow(mEditText.getWindowToken(), 0);

        boolean textInput = false;
        if (mEditText != null) {
            mEditText = null;
            textInput = true;
        }
        if (mAlertDialog != null) {
            mAlertDialog.dismiss();
            mAlertDialog = null;
        }
        if (mInput != null && textInput)
            mInput.onTextInput("", 2);
        return true;
    }

    public boolean isSIPActive() {
        return mEditText != null;
    }

    /**
     * Until this is called, touch, trackball and key handlers return false and do nothing, and
     * soft input results are dropped.
     */
    public void setActivityInput(ZJavaActivityInput input) {
        mInput = input;
    }

    // Native functions
    public static native boolean JNIFunc_Init(String library);

    /**
     * Receives the internal data directory, an external path under /sdcard/Android/data, the
     * package name and the asset manager; it returns the instance handle, or 0 on failure.
     */
    private native int JNI_InitializeActivity(String path,
            String ext_data_path, String packageName,
            AssetManager assets);

    public static native int verifyLicense(int type, String activityName,
            String licenseKey, long timestamp, String packageName,
            String deviceId, String userId, int appVersion);

    public static native int verifyExistingLicense(String packageName,
            String licenseKey, String activityName, int error);

    /**
     * Each instance native method below takes, as its first argument, the handle returned by
     * JNI_InitializeActivity.
     */
    private native void JNI_TerminateActivity(int instance);

    private native void JNI_TriggerStart(int instance);

    /**
     * viewRoot is the parent of the decor root view, found in setProcessTouchpadAsPointer.
     */
    private native boolean JNI_processTouchpadAsPointer(int instance,
            ViewParent viewRoot, boolean value);

    private native void JNI_onCreate(int instance, byte[] savedInstanceState,
            int length);

    private native void JNI_onConfigurationChanged(int instance);

    private native void JNI_onDestroy(int instance);

    private native void JNI_onLayoutChanged(int instance, int x, int y,
            int width, int height);

    private native void JNI_onLowMemory(int instance);

    private native void JNI_onPause(int instance);

    private native void JNI_onResume(int instance);

    /**
     * Returns opaque state bytes, or null when there is nothing to save.
     */
    private native byte[] JNI_onSaveInstanceState(int instance);

    private native void JNI_onStart(int instance);

    private native void JNI_onStop(int instance);

    private native void JNI_onSurfaceCreated(int instance,
            SurfaceHolder surface);

    private native void JNI_onSurfaceChanged(int instance,
            SurfaceHolder surfaceHolder, int format, int width, int height);

    private native void JNI_onSurfaceRedrawNeeded(int instance,
            SurfaceHolder surface);

    private native void JNI_onSurfaceDestroyed(int instance);

    private native void JNI_onWindowFocusChanged(int instance, boolean hasFocus);
}
