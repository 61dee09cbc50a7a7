/*
 * Checks three ways Java code reaches the scripts. MSDKPIXMessageUtils.sendMsgToJs wraps a seqID,
 * a target and a parameter map in a JSON envelope. MSDKCallbackProxy, used as the handler of a
 * java.lang.reflect.Proxy, records each call's arguments and forwards the method name.
 * MSDKDynamicListenerMgr builds a listener for a named interface that sends every call's arguments
 * as strings. Each test loads the scripts first and inspects the last envelope sent.
 */
package com.syrotro.gcloud.msdk.pelronix.core.proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.syrotro.gcloud.msdk.SdkTest;
import com.syrotro.gcloud.msdk.pelronix.core.pxview.JSMSDKPxViewCallback;
import com.syrotro.gcloud.msdk.pelronix.core.tools.MSDKPIXMessageUtils;

import org.json.JSONObject;
import org.junit.Test;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.List;

/** Messages to the scripts: plain, from callback proxies and from listeners the scripts make. */
public class ListenerProxyTest extends SdkTest {

    public interface Observer {
        void onResult(String seqID, int code);
    }

    /**
     * Parses the most recent message sent to the scripts; it throws IndexOutOfBoundsException if
     * nothing was sent, so callers must send first.
     */
    private static JSONObject lastSent() throws Exception {
        List<String> sent = sentToScripts();
        return new JSONObject(sent.get(sent.size() - 1));
    }

    @Test
    public void sendMsgToJsWrapsParamsInTheEnvelope() throws Exception {
        loadScripts();
        HashMap<String, String> params = new HashMap<>();
        params.put("k", "v");
        // The map is serialized to JSON and stored as a string under "message", so the test parses
        // it a second time to read "k".
        MSDKPIXMessageUtils.sendMsgToJs("seq1", "target1", params);
        JSONObject sent = lastSent();
        assertEquals("seq1", sent.getString("seqID"));
        assertEquals("target1", sent.getString("target"));
        assertEquals("v", new JSONObject(sent.getString("message")).getString("k"));
        // A null map yields an empty string as the message, not "{}" or a JSON null.
        MSDKPIXMessageUtils.sendMsgToJs("seq2", "target2", null);
        assertEquals("", lastSent().getString("message"));
    }

    @Test
    public void callbackProxyKeepsTheLastArgumentsAndTellsTheScripts() throws Exception {
        loadScripts();
        Observer observer = (Observer) Proxy.newProxyInstance(Observer.class.getClassLoader(),
                new Class[]{Observer.class}, new MSDKCallbackProxy("loginObserver", "seq9"));
        observer.onResult("s", 7);
        // The proxy stores the arguments of the last call per proxy name and method, with the int
        // 7 boxed.
        assertEquals(List.of("s", 7), MSDKCallbackProxy.getCallbackArgs("loginObserver", "onResult"));
        // A known proxy name with a method that was never called gives null, while an unknown name
        // gives an empty list, so the two cases can be told apart.
        assertNull(MSDKCallbackProxy.getCallbackArgs("loginObserver", "other"));
        assertEquals(List.of(), MSDKCallbackProxy.getCallbackArgs("unknown", "onResult"));
        JSONObject sent = lastSent();
        assertEquals("loginObserver", sent.getString("target"));
        assertEquals("onResult", new JSONObject(sent.getString("message")).getString("methodName"));
    }

    @Test
    public void dynamicListenerReportsEachCallWithStatusFirst() throws Exception {
        loadScripts();
        // The interface is named with slashes rather than dots, and "status" is the extra value
        // placed first in every reported argument list.
        JSMSDKPxViewCallback callback = (JSMSDKPxViewCallback) MSDKDynamicListenerMgr.newDynamicListener(
                "com/syrotro/gcloud/msdk/pelronix/core/pxview/JSMSDKPxViewCallback", "pxViewCb", "status");
        callback.onSetSize("seq", 3, 0, "done");
        JSONObject sent = lastSent();
        assertEquals("pxViewCb", sent.getString("target"));
        JSONObject message = new JSONObject(sent.getString("message"));
        assertEquals("onSetSize", message.getString("methodName"));
        // All arguments arrive as strings in the JSON array "args", so the ints 3 and 0 become "3"
        // and "0" after the status.
        assertEquals("[\"status\",\"seq\",\"3\",\"0\",\"done\"]", message.getString("args"));
        // A class name that cannot be resolved gives null instead of throwing.
        assertNull(MSDKDynamicListenerMgr.newDynamicListener("no/such/Listener", "x", null));
    }
}
