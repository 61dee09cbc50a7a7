/*
 * Builds a proxy for a listener interface named at runtime and routes every call to an
 * MSDKDynamicListenerProxy carrying the given status. A slash-separated name such as a/b/Listener
 * becomes a.b.Listener before lookup; any failure is logged and null is returned.
 */
package com.syrotro.gcloud.msdk.pelronix.core.proxy;

import com.syrotro.gcloud.msdk.pelronix.core.tools.MSDKLog;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;

public class MSDKDynamicListenerMgr {


    public static Object newDynamicListener(String str_listener_class, String str_custom_name, Object status) {
        Object listener = null;
        str_listener_class = str_listener_class.replace("/", ".");
        try {
            MSDKLog.d("", "NewDynamicListener str_listener_class: " + str_listener_class + " str_custom_name:" + str_custom_name);

            Class clazz = Class.forName(str_listener_class);
            InvocationHandler handler = new MSDKDynamicListenerProxy(status, str_custom_name);
            //使用代理类处理监听
            listener = Proxy.newProxyInstance(clazz.getClassLoader(), new Class[]{clazz}, handler);
        } catch (Exception e) {
            MSDKLog.e("", "SetStaticListener Exception " + e.toString());
        }
        return listener;
    }
}
