/*
 * Callbacks for a script VM's start result and its incoming messages.
 */
package com.syrotro.gcloud.msdk.pelronix.core.vm;

public interface IMSDKVMListener {
    void onVmInitComplete(boolean isSuccess, String message);

    void onReceiveMessage(String message);
}
