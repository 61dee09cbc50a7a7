/*
 * Stands in for the activity's Instrumentation: each overridden call first runs the platform's own
 * handling through super and then reports the same event to a private
 * MSDKPIXActivityLifeCycleCallback. That callback feeds the lifecycle dispatcher and keeps the
 * current activity, so events taken this way reach the same listeners as on later API levels. Only
 * the seven activity calls shown are forwarded.
 */
package com.syrotro.gcloud.msdk.pelronix.core.lifecycle;

import android.app.Activity;
import android.app.Instrumentation;
import android.os.Bundle;

import com.syrotro.gcloud.msdk.pelronix.core.MSDKPlatform;

/**
 * Below API 14, where there are no ActivityLifecycleCallbacks, this stands in the activity's
 * Instrumentation and hands its lifecycle calls to the same callback that later API levels use.
 */
public class MSDKInstrumentation extends Instrumentation {
    /**
     * Each instance has its own callback object, but every one of them sends to the one dispatcher
     * singleton.
     */
    private final MSDKPIXActivityLifeCycleCallback mCallback = new MSDKPIXActivityLifeCycleCallback();

    /**
     * The activity passed in becomes the current one at once, before any lifecycle call has come
     * through.
     */
    public MSDKInstrumentation(Activity activity) {
        MSDKPlatform.setActivityCur(activity);
    }

    @Override
    public void callActivityOnCreate(Activity activity, Bundle icicle) {
        // super runs first, so the activity's own onCreate has finished before listeners hear of
        // the creation.
        super.callActivityOnCreate(activity, icicle);
        mCallback.onActivityCreated(activity, icicle);
    }

    @Override
    public void callActivityOnStart(Activity activity) {
        super.callActivityOnStart(activity);
        mCallback.onActivityStarted(activity);
    }

    @Override
    public void callActivityOnResume(Activity activity) {
        super.callActivityOnResume(activity);
        mCallback.onActivityResumed(activity);
    }

    @Override
    public void callActivityOnPause(Activity activity) {
        super.callActivityOnPause(activity);
        mCallback.onActivityPaused(activity);
    }

    @Override
    public void callActivityOnStop(Activity activity) {
        super.callActivityOnStop(activity);
        mCallback.onActivityStopped(activity);
    }

    @Override
    public void callActivityOnSaveInstanceState(Activity activity, Bundle outState) {
        super.callActivityOnSaveInstanceState(activity, outState);
        mCallback.onActivitySaveInstanceState(activity, outState);
    }

    @Override
    public void callActivityOnDestroy(Activity activity) {
        super.callActivityOnDestroy(activity);
        // The callback clears the current activity after destroy if it is this one.
        mCallback.onActivityDestroyed(activity);
    }
}
