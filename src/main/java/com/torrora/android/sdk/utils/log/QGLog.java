/*
 * A thin wrapper over android.util.Log; LogException logs each exception under tag "QGLog" with
 * its stack trace.
 */
package com.torrora.android.sdk.utils.log;

import android.util.Log;

public class QGLog {

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void LogException(Exception e) {
        Log.e("QGLog", "exception", e);
    }
}
