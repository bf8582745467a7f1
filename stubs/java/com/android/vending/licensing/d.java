/*
 * Stand-in for the licensing library's policy, which cannot be had here. The licence server whose
 * answers a policy rules on can't be reached, so this one holds nothing.
 */
package com.android.vending.licensing;

import android.content.Context;

public class d {
    public d(Context context) {
    }
}
