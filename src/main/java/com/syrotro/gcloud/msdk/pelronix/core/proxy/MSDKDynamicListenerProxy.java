/*
 * Puts a stored status object in front of every proxied call's arguments before handing the call
 * to the base proxy, so handlers always receive the status first.
 */
package com.syrotro.gcloud.msdk.pelronix.core.proxy;

import com.pelronix.pxextjava.PxDynamicListenerProxy;

import java.lang.reflect.Method;

public class MSDKDynamicListenerProxy extends PxDynamicListenerProxy {
    private Object status;

    public MSDKDynamicListenerProxy(Object status, String custom_name) {
        super(custom_name);
        this.status = status;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {

        Object[] invoke_args = null;
        // For example, arguments (a, b) become (status, a, b), and a call with null or zero
        // arguments becomes (status).
        if (args != null && args.length > 0) {
            invoke_args = new Object[args.length + 1];
            invoke_args[0] = status;

            for (int i = 0; i < args.length; i++) {
                invoke_args[i + 1] = args[i];
            }
        } else {
            invoke_args = new Object[1];
            invoke_args[0] = status;
        }
        return super.invoke(proxy, method, invoke_args);
    }
}
