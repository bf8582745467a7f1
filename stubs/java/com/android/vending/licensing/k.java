/*
 * Stand-in for the licensing library's licence checker, which cannot be had here. The licence
 * server behind it can't be reached, so, as a licence server's stand-in must, it always refuses:
 * every check answers "not licensed" on the main thread, as a reply from the server would arrive.
 */
package com.android.vending.licensing;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class k {
    private final Handler handler = new Handler(Looper.getMainLooper());

    public k(Context context, d policy) {
    }

    /** Checks the licence and answers the callback. */
    public void a(final h callback) {
        handler.post(new Runnable() {
            public void run() {
                callback.b();
            }
        });
    }

    /** Lets the checker go; this stand-in holds nothing to release. */
    public void a() {
    }
}
