/*
 * Writes SDK log lines to Android's Log under one tag, with an optional sequence id prefix.
 */
package com.syrotro.gcloud.msdk.pelronix.core.log;

import android.util.Log;

/**
 * Java logger used before the SDK's native core is ready.
 */
public class MSDKPIXLogger {
    /**
     * Every level shares the same tag, so one logcat filter shows all SDK lines.
     */
    private static final String TAG = "MSDKPIX";

    /**
     * ("abc", "hi") gives "[ abc ] hi"; a null or empty seqId leaves "hi" alone.
     */
    private static String format(String seqId, String msg) {
        return (seqId == null || seqId.isEmpty()) ? msg : "[ " + seqId + " ] " + msg;
    }

    public static void d(String seqId, String msg) {
        Log.d(TAG, format(seqId, msg));
    }

    public static void i(String seqId, String msg) {
        Log.i(TAG, format(seqId, msg));
    }

    public static void w(String seqId, String msg) {
        Log.w(TAG, format(seqId, msg));
    }

    public static void e(String seqId, String msg) {
        Log.e(TAG, format(seqId, msg));
    }
}
