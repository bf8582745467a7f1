/*
 * Stand-in for the device's preinstalled-app service, which cannot be had here. It tells whether
 * the app came with the device, which vouches for the licence like an app store: it answers
 * "not preinstalled" (the callback's d(), the online check follows) unless a test's own call to
 * setPreinstalled has set it to vouch, when it answers "licensed" (a()). Answers arrive on the
 * main thread, as the service's reply would.
 */
package com.sonyericsson.android.preinstalledservice;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.android.vending.licensing.h;

public class d {
    private static boolean preinstalled;

    private final Handler handler = new Handler(Looper.getMainLooper());

    public d(Context context) {
    }

    /** For tests only: sets whether the service vouches that the app came with the device. */
    public static void setPreinstalled(boolean value) {
        preinstalled = value;
    }

    /** Asks the service and answers the callback. */
    public void a(final h callback) {
        final boolean vouched = preinstalled;
        handler.post(new Runnable() {
            public void run() {
                if (vouched) {
                    callback.a();
                } else {
                    callback.d();
                }
            }
        });
    }

    /** Lets the service go; this stand-in holds nothing to release. */
    public void a() {
    }
}
