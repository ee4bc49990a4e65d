/*
 * Routes app logging through android.util.Log behind a single switch. Each method checks
 * bLogEnabled before logging, so that one flag silences all output. The overloads without a tag
 * log under appName.
 */
package com.sec.knox.containeragent;

import android.util.Log;

public class LOG {

    /**
     * Default tag for the single-argument overloads; it is package-visible, so other classes in
     * this package can log under it too.
     */
    final static String appName = "ContainerAgent";

    /**
     * Checked by every method, and no code in this class assigns it after initialisation.
     */
    private static boolean bLogEnabled = true;

    public LOG() {
    }

    public static void i(final String TAG, final String method){
        if (bLogEnabled) {
            Log.i(TAG, method);
        }
    }

    public static void i(final String method){
        if (bLogEnabled) {
            Log.i(appName, method);
        }
    }

    public static void d(final String TAG, final String method){
        if (bLogEnabled) {
            Log.d(TAG, method);
        }
    }

    public static void d(final String method){
        if (bLogEnabled) {
            Log.d(appName, method);
        }
    }

    public static void v(final String method){
        if (bLogEnabled) {
            Log.v(appName, method);
        }
    }

    public static void w(final String method){
        if (bLogEnabled) {
            Log.w(appName, method);
        }
    }

    public static void e(final String TAG, final String method){
        if (bLogEnabled) {
            Log.e(TAG, method);
        }
    }

    public static void e(final String method){
        if (bLogEnabled) {
            Log.e(appName, method);
        }
    }
}
