/*
 * Receives the application's activity callbacks, sets MSDKPlatform's current activity on create
 * and resume, and forwards every event to the shared dispatcher. On destroy the current activity
 * is cleared only when it matches the destroyed one.
 */
package com.syrotro.gcloud.msdk.pelronix.core.lifecycle;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.syrotro.gcloud.msdk.pelronix.core.MSDKPlatform;

/**
 * Passes the application's activity events to the dispatcher and keeps MSDKPlatform's current
 * activity: the one created or resumed last, until it is destroyed.
 */
public class MSDKPIXActivityLifeCycleCallback implements Application.ActivityLifecycleCallbacks {
    private final MSDKPIXLifeCycleDispatcher mDispatcher = MSDKPIXLifeCycleDispatcher.getInstance();

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // The current activity is set before dispatch, so listeners that call getActivityCur
        // already get the new activity.
        MSDKPlatform.setActivityCur(activity);
        mDispatcher.onActivityCreated(activity, savedInstanceState);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        mDispatcher.onActivityStarted(activity);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        MSDKPlatform.setActivityCur(activity);
        mDispatcher.onActivityResumed(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        mDispatcher.onActivityPaused(activity);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        mDispatcher.onActivityStopped(activity);
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        mDispatcher.onActivitySaveInstanceState(activity, outState);
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // Listeners are told of the destroy while the activity is still current; it is cleared
        // only afterwards.
        mDispatcher.onActivityDestroyed(activity);
        // Only the current activity is cleared: if A is destroyed after B has been created, B
        // stays current.
        if (MSDKPlatform.getActivityCur() == activity) {
            MSDKPlatform.setActivityCur(null);
        }
    }
}
