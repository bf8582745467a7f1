/*
 * Stand-in for the licensing library's callback interface, which cannot be had here: the answers
 * that a licence check gives its caller. Only the members that the app calls are here.
 */
package com.android.vending.licensing;

public interface h {
    /** licensed */
    void a();

    /** the check ended with an error code */
    void a(int errorCode);

    /** not licensed */
    void b();

    /** the check could not be made (the app's status 101) */
    void c();

    /** the preinstalled-app service does not vouch: check online */
    void d();

    /** the licence has expired (the app's status 100) */
    void e();
}
