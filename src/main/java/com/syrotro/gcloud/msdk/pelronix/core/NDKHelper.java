package com.syrotro.gcloud.msdk.pelronix.core;

import android.util.Log;

/**
 * Loads the SDK's native core once; until it has loaded, callers use their Java fallbacks.
 */
public class NDKHelper {
    private static final String LIB_NAME = "MSDKCore";
    private static boolean mCppReady = false;

    static {
        try {
            System.loadLibrary(LIB_NAME);
            mCppReady = true;
        } catch (UnsatisfiedLinkError e) {
            Log.w("MSDKPIX", LIB_NAME + " not loaded: " + e.getMessage());
        }
    }

    public static boolean isCppReady() {
        return mCppReady;
    }
}
