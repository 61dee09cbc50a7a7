/*
 * Checks that the lifecycle manager and dispatcher pass activity events and explicit exec calls to
 * registered ILifeCycle listeners, cache each call's parameters per method id, and forward events
 * to the scripts. The activity test drives a Robolectric activity through create, start, resume,
 * pause, stop and destroy. It checks that events raised before the scripts load are replayed after
 * loadScripts, and that later ones are sent at once. The exec test calls the manager directly,
 * reads cached parameters back with getParameterLong and getParameterObject, and then clears one
 * method's cache with removeParams.
 */
package com.syrotro.gcloud.msdk.pelronix.core.lifecycle;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.syrotro.gcloud.msdk.SdkTest;
import com.syrotro.gcloud.msdk.pelronix.core.MSDKPlatform;
import com.syrotro.gcloud.msdk.pelronix.core.tools.JSMessageDefine.LifeCycleMethod;

import org.json.JSONObject;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.List;
import java.util.stream.Collectors;

/**
 * The activity callback is registered once per process, on the first test's Application, and each
 * manager adds a listener: the activity-events test runs first, by name.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LifeCycleTest extends SdkTest {

    /**
     * Appends one token per callback in call order, so comparing the whole string catches missing,
     * extra and reordered calls; request codes are written into the token to tell results apart.
     */
    static class Recorder implements ILifeCycle {
        final StringBuilder events = new StringBuilder();

        public void onCreate(Intent intent) { events.append("create;"); }
        public void onNewIntent(Intent intent) { events.append("newIntent;"); }
        public void onReceiveIntent(Intent intent) { events.append("receiveIntent;"); }
        public void onActivityResult(int requestCode, int resultCode, Intent data) { events.append("result ").append(requestCode).append(';'); }
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) { events.append("permissions ").append(requestCode).append(';'); }
        public void onActivityCreated(Activity activity, Bundle savedInstanceState) { events.append("created;"); }
        public void onActivityStarted(Activity activity) { events.append("started;"); }
        public void onActivityResumed(Activity activity) { events.append("resumed;"); }
        public void onActivityPaused(Activity activity) { events.append("paused;"); }
        public void onActivityStopped(Activity activity) { events.append("stopped;"); }
        public void onActivitySaveInstanceState(Activity activity, Bundle outState) { events.append("saved;"); }
        public void onActivityDestroyed(Activity activity) { events.append("destroyed;"); }
    }

    /**
     * Parses every message sent to the scripts as a JSON envelope and keeps only those whose
     * target is "android-lifecycle". It reads methodID from the JSON held as a string in the
     * envelope's "message" field. Other targets, and text that fails to parse, map to null and are
     * filtered out, so the list holds lifecycle ids in send order.
     */
    private static List<Long> lifecycleIdsSent() {
        return sentToScripts().stream().map(s -> {
            try {
                JSONObject envelope = new JSONObject(s);
                return "android-lifecycle".equals(envelope.getString("target"))
                        ? new JSONObject(envelope.getString("message")).getLong("methodID") : null;
            } catch (Exception e) {
                return null;
            }
        }).filter(id -> id != null).collect(Collectors.toList());
    }

    @Test
    public void activityEventsReachListenersCacheAndScripts() {
        MSDKPIXLifeCycleManager manager = new MSDKPIXLifeCycleManager();
        Recorder recorder = new Recorder();
        MSDKPIXLifeCycleDispatcher.getInstance().registerLifeCycle(recorder);
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class);
        Activity game = controller.get();
        manager.initialize(game);
        // Initializing a second time must not add another listener; the expected strings below
        // hold each event exactly once.
        manager.initialize(game);

        // Drives the activity through create, start and resume before any scripts are loaded; the
        // recorder sees these as the created, started and resumed callbacks.
        controller.create().start().resume();
        assertEquals("created;started;resumed;", recorder.events.toString());
        // Resuming makes the game activity the platform's current activity and caches it under the
        // "activity" key for the resumed method id.
        assertSame(game, MSDKPlatform.getActivityCur());
        assertSame(game, MSDKPIXLifeCycleManager.getParameterObject("activity", LifeCycleMethod.ON_ACTIVITY_RESUMED.getValue()));

        // Loading the scripts replays the events raised so far; the replay must contain method ids
        // 2, 3 and 4, whatever else it holds.
        loadScripts();
        List<Long> replayed = lifecycleIdsSent();
        assertTrue(replayed.containsAll(List.of(2L, 3L, 4L)));
        // Once the scripts are loaded, a pause is sent straight away: exactly one new lifecycle
        // message, with id 5, appears at the end of the list.
        controller.pause();
        List<Long> sent = lifecycleIdsSent();
        assertEquals(replayed.size() + 1, sent.size());
        assertEquals(Long.valueOf(5L), sent.get(sent.size() - 1));

        controller.stop().destroy();
        assertEquals("created;started;resumed;paused;stopped;destroyed;", recorder.events.toString());
        // After the game activity is destroyed, the current activity is expected to be the test's
        // own activity again rather than the destroyed one.
        assertSame(activity, MSDKPlatform.getActivityCur());
    }

    @Test
    public void execCallsReachTheDispatcherAndTheirParametersAreCached() {
        MSDKPIXLifeCycleManager manager = new MSDKPIXLifeCycleManager();
        manager.initialize(activity);
        Recorder recorder = new Recorder();
        MSDKPIXLifeCycleDispatcher.getInstance().registerLifeCycle(recorder);
        Intent intent = new Intent("open");
        // Each intent-carrying call fires its own callback and then onReceiveIntent, which is why
        // create and newIntent are each followed by receiveIntent in the expected string.
        manager.execOnCreate(intent);
        manager.execOnNewIntent(intent);
        manager.execOnActivityResult(5, Activity.RESULT_OK, intent);
        manager.execOnRequestPermissionsResult(6, new String[]{"p"}, new int[]{0});
        assertEquals("create;receiveIntent;newIntent;receiveIntent;result 5;permissions 6;", recorder.events.toString());

        // Parameters are cached per method id; the result call stored requestCode 5 and resultCode
        // RESULT_OK, which is -1 on Android.
        long result = LifeCycleMethod.ON_ACTIVITY_RESULT.getValue();
        assertEquals(5L, MSDKPIXLifeCycleManager.getParameterLong("requestCode", result));
        assertEquals(-1L, MSDKPIXLifeCycleManager.getParameterLong("resultCode", result));
        assertSame(intent, MSDKPIXLifeCycleManager.getParameterObject("intent", LifeCycleMethod.ON_NEW_INTENT.getValue()));
        // A key that was never stored for that method id reads as null.
        assertNull(MSDKPIXLifeCycleManager.getParameterObject("missing", result));
        // removeParams clears only the result method's entries: its requestCode is gone, while the
        // permissions call's requestCode 6 stays.
        MSDKPIXLifeCycleManager.removeParams(result);
        assertNull(MSDKPIXLifeCycleManager.getParameterObject("requestCode", result));
        assertEquals(6L, MSDKPIXLifeCycleManager.getParameterLong("requestCode", LifeCycleMethod.ON_REQUEST_PERMISSIONS_RESULT.getValue()));
    }
}
