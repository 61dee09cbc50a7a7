/*
 * Base for the SDK plug-in tests. Before each test a fresh activity is handed to MSDKPlatform.
 * loadScripts starts the script VM manager and loads its VM only while scriptsLoaded is false,
 * recording the VM listener's calls in vmEvents. sentToScripts reads back, in order, what was sent
 * to script VM 1 from PxEmbeddedStandIn.calls.
 */
package com.syrotro.gcloud.msdk;

import android.app.Activity;

import com.syrotro.gcloud.msdk.pelronix.core.MSDKPlatform;
import com.syrotro.gcloud.msdk.pelronix.core.vm.IMSDKVMListener;
import com.syrotro.gcloud.msdk.pelronix.core.vm.MSDKScriptVMManager;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.stream.Collectors;

import standin.PxEmbeddedStandIn;

/**
 * The host's part for the SDK plug-in: hands in an activity, and once per test class starts the
 * runtime and loads the SDK's scripts.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTest {
    /**
     * Static and never cleared here, so it keeps the VM events from every test that runs after the
     * scripts are loaded.
     */
    protected static final StringBuilder vmEvents = new StringBuilder();
    private static boolean scriptsLoaded = false;
    protected Activity activity;

    @Before
    public void handInActivity() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        MSDKPlatform.setActivity(activity);
    }

    protected static void loadScripts() {
        if (scriptsLoaded) {
            return;
        }
        // The flag is set before starting, so a load that throws is not tried again on a later
        // call.
        scriptsLoaded = true;
        MSDKScriptVMManager.startUp();
        MSDKScriptVMManager.loadVM(new IMSDKVMListener() {
            public void onVmInitComplete(boolean isSuccess, String message) {
                vmEvents.append("init ").append(isSuccess).append(' ').append(message).append(';');
            }

            public void onReceiveMessage(String message) {
                vmEvents.append("message ").append(message).append(';');
            }
        });
    }

    /** What the SDK's script VM (VM 1) was sent, in order. */
    protected static List<String> sentToScripts() {
        // Keeps only the calls to VM 1 and strips the prefix, so "ScriptVMSendMessage 1 hello"
        // becomes "hello".
        return PxEmbeddedStandIn.calls.stream().filter(c -> c.startsWith("ScriptVMSendMessage 1 "))
                .map(c -> c.substring("ScriptVMSendMessage 1 ".length())).collect(Collectors.toList());
    }
}
