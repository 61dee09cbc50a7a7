package com.syrotro.gcloud.msdk.pelronix.core.lifecycle;

import android.app.Activity;
import android.app.Instrumentation;
import android.os.Bundle;

import com.syrotro.gcloud.msdk.pelronix.core.MSDKPlatform;

/**
 * Below API 14, where there are no ActivityLifecycleCallbacks, this stands in the activity's
 * Instrumentation and passes its lifecycle calls to the dispatcher.
 */
public class MSDKInstrumentation extends Instrumentation {
    private final MSDKPIXLifeCycleDispatcher mDispatcher = MSDKPIXLifeCycleDispatcher.getInstance();

    public MSDKInstrumentation(Activity activity) {
        MSDKPlatform.setActivityCur(activity);
    }

    @Override
    public void callActivityOnCreate(Activity activity, Bundle icicle) {
        super.callActivityOnCreate(activity, icicle);
        MSDKPlatform.setActivityCur(activity);
        mDispatcher.onActivityCreated(activity, icicle);
    }

    @Override
    public void callActivityOnStart(Activity activity) {
        super.callActivityOnStart(activity);
        mDispatcher.onActivityStarted(activity);
    }

    @Override
    public void callActivityOnResume(Activity activity) {
        super.callActivityOnResume(activity);
        MSDKPlatform.setActivityCur(activity);
        mDispatcher.onActivityResumed(activity);
    }

    @Override
    public void callActivityOnPause(Activity activity) {
        super.callActivityOnPause(activity);
        mDispatcher.onActivityPaused(activity);
    }

    @Override
    public void callActivityOnStop(Activity activity) {
        super.callActivityOnStop(activity);
        mDispatcher.onActivityStopped(activity);
    }

    @Override
    public void callActivityOnSaveInstanceState(Activity activity, Bundle outState) {
        super.callActivityOnSaveInstanceState(activity, outState);
        mDispatcher.onActivitySaveInstanceState(activity, outState);
    }

    @Override
    public void callActivityOnDestroy(Activity activity) {
        super.callActivityOnDestroy(activity);
        mDispatcher.onActivityDestroyed(activity);
    }
}
