/*
 * Wraps an optional multi-display class loaded by reflection from a system framework jar. It falls
 * back to the default Display when that class, or any method it looks up, is missing. A lazily
 * created singleton holds the reflected methods and the object returned by the class's static
 * getInstance. Each query checks dualScreenAvailable, then either invokes the reflected method or
 * answers from the default display. Invocation failures are rethrown as RuntimeException, so
 * callers must catch them.
 */
package com.draratro.android.psone;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import dalvik.system.PathClassLoader;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * This class is helper class to access Dual Screen API.
 */
public final class DualScreenInfo {

    /**
     * The single DualScreenInfo instance
     */
    private static DualScreenInfo instance = null;

    /**
     * Result of the reflected static getInstance; stays null when the API is unavailable.
     */
    private Object displayInfo = null;

    /**
     * All eight lookups must succeed for the API to count as available, because one
     * NoSuchMethodException makes loadDualScreenApi return false.
     */
    private Method getInstanceMethod = null;
    private Method getCountMethod = null;
    private Method getWidthMethod = null;
    private Method getHeightMethod = null;
    private Method getOffsetXMethod = null;
    private Method getOffsetYMethod = null;
    private Method getOffsetMethod = null;
    private Method getMetricsMethod = null;

    /**
     * True if the Dual Screen API could be loaded.
     */
    private final boolean dualScreenAvailable;
    private final Display defaultDisplay;

    /**
     * Accessor of DualScreenInfo instance.
     * @param context Context
     * @return DualScreenInfo instance
     */
    public static DualScreenInfo getInstance(Context context) {
        // The context passed on the first call is the only one used; later calls return the same
        // instance whatever context they pass.
        if (instance == null) {
            instance = new DualScreenInfo(context);
        }
        return instance;
    }

    private DualScreenInfo(Context context) {
        dualScreenAvailable = loadDualScreenApi(context);
        if (dualScreenAvailable) {
            try {
                // A static method, so it is invoked with a null receiver.
                displayInfo = getInstanceMethod.invoke(null);
            } catch (IllegalAccessException e) {
                throw new RuntimeException("failed to invoke method.");
            } catch (InvocationTargetException e) {
                throw new RuntimeException("failed to invoke method.");
            }
        }
        // The default display is captured in both cases, and the fallback answers read from it.
        WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
        defaultDisplay = wm.getDefaultDisplay();
    }

    private boolean loadDualScreenApi(Context context) {
        // The parent is the app's class loader, so classes the jar refers to can be found through
        // the app as well.
        PathClassLoader loader = new PathClassLoader("/system/framework/to.dualscreen.jar", null, context
            .getClassLoader());
        Class<?> clazz = null;
        boolean ret = true;
        try {
            clazz = loader.loadClass("to.dualscreen.util.MultiDisplayInfo");
            getInstanceMethod = clazz.getMethod("getInstance", (Class[])null);
            getCountMethod = clazz.getMethod("getCount", (Class[])null);
            getWidthMethod = clazz.getMethod("getWidth", Integer.TYPE);
            getHeightMethod = clazz.getMethod("getHeight", Integer.TYPE);
            getOffsetXMethod = clazz.getMethod("getOffsetX", Integer.TYPE);
            getOffsetYMethod = clazz.getMethod("getOffsetY", Integer.TYPE);
            getOffsetMethod = clazz.getMethod("getOffset", Integer.TYPE);
            getMetricsMethod = clazz.getMethod("getMetrics", Integer.TYPE, DisplayMetrics.class);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            ret = false;
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
            ret = false;
        }
        return ret;
    }

    /**
     * Get the number of display devices available on the device.
     * This method corresponds to MultiDisplayInfo#getCount method.
     * @return the number of display devices available on the device.
     */
    public final int getDisplayCount() {
        int result = 0;
        // Without the API the count is 1, so ManualActivity's check for 2 never matches.
        if (!dualScreenAvailable) {
            result = 1;
        } else {
            try {
                result = (Integer)getCountMethod.invoke(displayInfo);
            } catch (IllegalAccessException e) {
                throw new RuntimeException("failed to invoke method.");
            } catch (InvocationTargetException e) {
                throw new RuntimeException("failed to invoke method.");
            }
        }
        return result;
    }

    /**
     * Returns the height of device's physical display area.
     * This method corresponds to MultiDisplayInfo#getHeight method.
     * @return the height of device's physical display
     */
    public final int getDisplayHeight() {
        int result = 0;
        if (!dualScreenAvailable) {
            result = defaultDisplay.getHeight();
        } else {
            try {
                // Asks for the display at index Display.DEFAULT_DISPLAY, which is 0.
                result = (Integer)getHeightMethod.invoke(displayInfo, Display.DEFAULT_DISPLAY);
            } catch (IllegalAccessException e) {
                throw new RuntimeException("failed to invoke method.");
            } catch (InvocationTargetException e) {
                throw new RuntimeException("failed to invoke method.");
            }
        }
        return result;
    }

}
