package com.pelronix.pxextjava;

import com.syrotro.gcloud.msdk.pelronix.core.tools.MSDKPIXMessageUtils;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.util.HashMap;

import org.json.JSONArray;

/**
 * Handler of a listener that the scripts made: each call is reported to them under customName
 * with the method name and its arguments as text.
 */
public class PxDynamicListenerProxy implements InvocationHandler {
    private final String customName;

    public PxDynamicListenerProxy(String customName) {
        this.customName = customName;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        // Each argument is sent as text: objects as their toString(), null as "null". A call
        // without arguments (args null) sends "[]".
        JSONArray array = new JSONArray();
        if (args != null) {
            for (Object arg : args) {
                array.put(String.valueOf(arg));
            }
        }
        HashMap<String, String> params = new HashMap<>();
        params.put("methodName", method.getName());
        params.put("args", array.toString());
        // The empty seq id ties the message to no particular request.
        MSDKPIXMessageUtils.sendMsgToJs("", customName, params);
        // Returning null for every method means only void or object-returning methods can go
        // through this handler.
        return null;
    }
}
