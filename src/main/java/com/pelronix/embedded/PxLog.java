/*
 * Logging front end: each message goes to a PxLogDelegate if one is set, otherwise to Android Log
 * under one fixed tag. Calls made off the main thread are passed to PxEbdNative.CallInMainThread,
 * so the Android Log call runs on the main thread. A separate list of PxLogListener objects
 * receives level, id and message through CallLogListener. SetLogSwitch and GetLogSwitch only store
 * and return a flag.
 */
package com.pelronix.embedded;

import android.util.Log;

import java.util.ArrayList;

public class PxLog {
    private static String g_strLogTag = "PelroNix PxEmbedded";
    private static boolean g_logSwitch = false;

    public static void SetLogSwitch(boolean logSwitch) {
        g_logSwitch = logSwitch;
    }

    public static boolean GetLogSwitch() {
        return g_logSwitch;
    }

    private static PxLogDelegate g_logDelegate;

    public static void SetLogDelegate(PxLogDelegate delegate) {
        g_logDelegate = delegate;
    }


    /**
     * Plain ArrayList: a listener added twice is called twice, and Remove drops one occurrence.
     * Adding or removing from inside a Log callback during CallLogListener throws
     * ConcurrentModificationException.
     */
    private static ArrayList<PxLogListener> g_logListenerArray = new ArrayList<>();

    public static void AddLogListener(PxLogListener listener) {
        g_logListenerArray.add(listener);
    }

    public static void RemoveLogListener(PxLogListener listener) {
        g_logListenerArray.remove(listener);
    }

    public static void CallLogListener(int iLevel, int iLogid, String pcMsg) {
        for (PxLogListener listener : g_logListenerArray) {
            listener.Log(iLevel, iLogid, pcMsg);
        }
    }

    public static void ClearListener() {
        g_logListenerArray.clear();
    }

    public static void Debug(final String str_msg) {
        // The delegate has no debug method, so debug text goes to its Log method and never reaches
        // Android Log.
        if (g_logDelegate != null) {
            g_logDelegate.Log(str_msg);
            return;
        }
        if (PxEbdNative.IsInMainThread()) {
            Log.d(g_strLogTag, str_msg);
        } else {
            // The message is captured through the final parameter and written later on the main
            // thread, so it may appear after lines logged afterwards on that thread.
            PxEbdNative.CallInMainThread(new PxEbdNative.PxMainCall() {
                @Override
                public int CallInMainUI() {

                    Log.d(g_strLogTag, str_msg);
                    return 0;
                }
            });
        }

    }

    public static void Log(final String str_msg) {
        if (g_logDelegate != null) {
            g_logDelegate.Log(str_msg);
            return;
        }
        if (PxEbdNative.IsInMainThread()) {
            Log.i(g_strLogTag, str_msg);
        } else {
            PxEbdNative.CallInMainThread(new PxEbdNative.PxMainCall() {
                @Override
                public int CallInMainUI() {

                    Log.i(g_strLogTag, str_msg);
                    return 0;
                }
            });
        }

    }

    /**
     * Same routing as Debug and Log, but using the delegate's Warn and Log.w; Error below uses
     * Error and Log.e.
     */
    public static void Warn(final String str_msg) {
        if (g_logDelegate != null) {
            g_logDelegate.Warn(str_msg);
            return;
        }
        if (PxEbdNative.IsInMainThread()) {
            Log.w(g_strLogTag, str_msg);
        } else {
            PxEbdNative.CallInMainThread(new PxEbdNative.PxMainCall() {
                @Override
                public int CallInMainUI() {

                    Log.w(g_strLogTag, str_msg);
                    return 0;
                }
            });
        }

    }

    public static void Error(final String str_msg) {
        if (g_logDelegate != null) {
            g_logDelegate.Error(str_msg);
            return;
        }
        if (PxEbdNative.IsInMainThread()) {
            Log.e(g_strLogTag, str_msg);
        } else {
            PxEbdNative.CallInMainThread(new PxEbdNative.PxMainCall() {
                @Override
                public int CallInMainUI() {

                    Log.e(g_strLogTag, str_msg);
                    return 0;
                }
            });
        }

    }

    interface PxMainCall {
        void CallInMainUI();
    }

}
