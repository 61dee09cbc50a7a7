package com.syrotro.gcloud.msdk.pelronix.core;

import android.app.Activity;

/**
 * Holds the game's activity, handed in by the host, and the activity in front as the lifecycle
 * callback sees it.
 */
public class MSDKPlatform {
    private static Activity mActivity = null;
    /**
     * Kept apart from mActivity so lifecycle events can move it without losing the host's
     * activity.
     */
    private static Activity mActivityCur = null;

    public static void setActivity(Activity activity) {
        mActivity = activity;
    }

    public static Activity getActivity() {
        return mActivity;
    }

    /**
     * Passing null clears it, and getActivityCur then falls back to mActivity.
     */
    public static void setActivityCur(Activity activity) {
        mActivityCur = activity;
    }

    /**
     * Falls back to the host's activity when no activity has come to the front yet.
     */
    public static Activity getActivityCur() {
        return mActivityCur != null ? mActivityCur : mActivity;
    }
}
