/*
 * Debug-gated wrappers around Android Log: d and e print only while the static DEBUG flag is true,
 * and it starts false.
 */
package com.ralrolio.sdk.utils;

import android.util.Log;

public class KLog {

    public static boolean DEBUG = false;

    public static void d(String LOGTAG, String log) {
        if (DEBUG) {
            Log.d(LOGTAG, log);
        }
    }

    public static void e(String LOGTAG, String log) {
        if (DEBUG) {
            Log.e(LOGTAG, log);
        }
    }
}
