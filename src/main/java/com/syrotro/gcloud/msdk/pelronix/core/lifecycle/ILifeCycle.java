/*
 * Lists the activity lifecycle events a listener receives: intent events, activity results and
 * permission results alongside the standard per-activity callbacks. It is implemented by the
 * dispatcher, which fans events out, and by the listeners it fans them to.
 */
package com.syrotro.gcloud.msdk.pelronix.core.lifecycle;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * A listener of the game activity's lifecycle, registered with MSDKPIXLifeCycleDispatcher.
 */
public interface ILifeCycle {
    /**
     * The intent events carry only the intent, with no activity argument.
     */
    void onCreate(Intent intent);

    void onNewIntent(Intent intent);

    void onReceiveIntent(Intent intent);

    void onActivityResult(int requestCode, int resultCode, Intent data);

    /**
     * permissions and grantResults are parallel arrays, one grant result per requested permission.
     */
    void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);

    void onActivityCreated(Activity activity, Bundle savedInstanceState);

    void onActivityStarted(Activity activity);

    void onActivityResumed(Activity activity);

    void onActivityPaused(Activity activity);

    void onActivityStopped(Activity activity);

    void onActivitySaveInstanceState(Activity activity, Bundle outState);

    void onActivityDestroyed(Activity activity);
}
