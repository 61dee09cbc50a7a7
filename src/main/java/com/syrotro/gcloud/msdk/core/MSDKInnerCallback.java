package com.syrotro.gcloud.msdk.core;

import com.syrotro.gcloud.msdk.api.MSDKRet;

/**
 * Callback of an SDK-internal call: onNotify with the data, onResult with a failure.
 */
public abstract class MSDKInnerCallback<T> {
    /**
     * Starts as "" so getInvokeSeqId returns null only if a subclass sets it so.
     */
    protected String invokeSeqId = "";

    public abstract void onNotify(T data);

    public abstract void onResult(MSDKRet ret);

    public String getInvokeSeqId() {
        return invokeSeqId;
    }
}
