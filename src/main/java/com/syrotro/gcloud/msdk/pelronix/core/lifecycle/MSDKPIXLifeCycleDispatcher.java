/*
 * Holds one process-wide dispatcher with a list of ILifeCycle listeners and forwards every
 * callback, unchanged, to each of them in turn. Listeners are only ever added, never removed,
 * through registerLifeCycle. The copy-on-write list lets events be dispatched from any thread
 * while a registration happens. An exception thrown by a listener propagates to the caller and
 * skips the listeners after it for that event.
 */
package com.syrotro.gcloud.msdk.pelronix.core.lifecycle;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Hands each lifecycle event to every registered ILifeCycle, in registration order.
 */
public class MSDKPIXLifeCycleDispatcher implements ILifeCycle {
    /**
     * Created eagerly when the class loads, so getInstance always returns the same non-null
     * object.
     */
    private static final MSDKPIXLifeCycleDispatcher INSTANCE = new MSDKPIXLifeCycleDispatcher();
    /**
     * Iteration runs over a snapshot, so a listener registered during a dispatch does not throw
     * and first receives the next event.
     */
    private final CopyOnWriteArrayList<ILifeCycle> mLifeCycles = new CopyOnWriteArrayList<>();

    public static MSDKPIXLifeCycleDispatcher getInstance() {
        return INSTANCE;
    }

    /**
     * null is ignored, and so is a listener already in the list by equals, so registering the same
     * object twice still delivers each event once. The contains check and the add are not one
     * atomic step.
     */
    public void registerLifeCycle(ILifeCycle lifeCycle) {
        if (lifeCycle != null && !mLifeCycles.contains(lifeCycle)) {
            mLifeCycles.add(lifeCycle);
        }
    }

    @Override
    public void onCreate(Intent intent) {
        // The intent is passed to every listener in the order they were registered.
        for (ILifeCycle lifeCycle : mLifeCycles) lifeCycle.onCreate(intent);
    }

    @Override
    public void onNewIntent(Intent intent) {
        for (ILifeCycle lifeCycle : mLifeCycles) lifeCycle.onNewIntent(intent);
    }

    @Override
    public void onReceiveIntent(Intent intent) {
        for (ILifeCycle lifeCycle : mLifeCycles) lifeCycle.onReceiveIntent(intent);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The request code, result code and intent go to each listener unchanged; none of them is
        // filtered or consumed here.
        for (ILifeCycle lifeCycle : mLifeCycles) lifeCycle.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        for (ILifeCycle lifeCycle : mLifeCycles) lifeCycle.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // A null savedInstanceState is passed along as it is.
        for (ILifeCycle lifeCycle : mLifeCycles) lifeCycle.onActivityCreated(activity, savedInstanceState);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        for (ILifeCycle lifeCycle : mLifeCycles) lifeCycle.onActivityStarted(activity);
    }

    @Override
    public void onActivityResumed(Activity activity) {
        for (ILifeCycle lifeCycle : mLifeCycles) lifeCycle.onActivityResumed(activity);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        for (ILifeCycle lifeCycle : mLifeCycles) lifeCycle.onActivityPaused(activity);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        for (ILifeCycle lifeCycle : mLifeCycles) lifeCycle.onActivityStopped(activity);
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
        for (ILifeCycle lifeCycle : mLifeCycles) lifeCycle.onActivitySaveInstanceState(activity, outState);
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // There is no step after the loop, so anything that should outlive the activity has to be
        // handled by a listener.
        for (ILifeCycle lifeCycle : mLifeCycles) lifeCycle.onActivityDestroyed(activity);
    }
}
