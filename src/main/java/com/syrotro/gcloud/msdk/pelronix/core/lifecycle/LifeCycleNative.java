/*
 * Turns every lifecycle event into a LifeCycleMethod constant plus a map of named parameters,
 * through the shared onEvent helper. Each override passes its arguments as alternating name and
 * value, and onEvent pairs them into a map. The map is stored with
 * MSDKPIXLifeCycleManager.cacheMethod, and only then is notifyLifeCycleEvent called for the same
 * method. The map passes on the argument objects themselves, with no copies made.
 */
package com.syrotro.gcloud.msdk.pelronix.core.lifecycle;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.syrotro.gcloud.msdk.pelronix.core.tools.JSMessageDefine.LifeCycleMethod;

import java.util.HashMap;

/**
 * The SDK's own lifecycle listener: caches each event with its parameters for the scripts and
 * tells them of it once they are loaded.
 */
public class LifeCycleNative implements ILifeCycle {

    /**
     * Reads the varargs two at a time as key then value, and a trailing unpaired element is
     * skipped. A key that is not a String throws ClassCastException. The call ("requestCode", 3,
     * "resultCode", -1) gives {requestCode=3, resultCode=-1}, with the ints boxed to Integer. A
     * null value such as a missing Bundle is kept, since HashMap allows null values.
     */
    private static void onEvent(LifeCycleMethod method, Object... keysAndValues) {
        HashMap<String, Object> params = new HashMap<>();
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) {
            params.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        // The parameters are cached before the notify call, so they are already stored when
        // notifyLifeCycleEvent runs.
        MSDKPIXLifeCycleManager.cacheMethod(method, params);
        MSDKPIXLifeCycleManager.notifyLifeCycleEvent(method);
    }

    @Override
    public void onCreate(Intent intent) {
        onEvent(LifeCycleMethod.ON_CREATE, "intent", intent);
    }

    @Override
    public void onNewIntent(Intent intent) {
        onEvent(LifeCycleMethod.ON_NEW_INTENT, "intent", intent);
    }

    @Override
    public void onReceiveIntent(Intent intent) {
        onEvent(LifeCycleMethod.ON_RECEIVE_INTENT, "intent", intent);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // All three arguments are stored under their own names; data may be null when the finished
        // activity returned no intent.
        onEvent(LifeCycleMethod.ON_ACTIVITY_RESULT, "requestCode", requestCode, "resultCode", resultCode, "data", data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The two arrays are put in the map as the same array objects, not copies.
        onEvent(LifeCycleMethod.ON_REQUEST_PERMISSIONS_RESULT, "requestCode", requestCode,
                "permissions", permissions, "grantResults", grantResults);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // savedInstanceState is null on a fresh start and is stored under "bundle" as null.
        onEvent(LifeCycleMethod.ON_ACTIVITY_CREATED, "activity", activity, "bundle", savedInstanceState);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        onEvent(LifeCycleMethod.ON_ACTIVITY_STARTED, "activity", activity);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        onEvent(LifeCycleMethod.ON_ACTIVITY_RESUMED, "activity", activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        onEvent(LifeCycleMethod.ON_ACTIVITY_PAUSED, "activity", activity);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        onEvent(LifeCycleMethod.ON_ACTIVITY_STOPPED, "activity", activity);
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        onEvent(LifeCycleMethod.ON_ACTIVITY_SAVE_INSTANCE_STATE, "activity", activity, "bundle", outState);
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        onEvent(LifeCycleMethod.ON_ACTIVITY_DESTROYED, "activity", activity);
    }
}
