/*
 * Reports the outcome of each view operation to the scripts. Every method carries the sequence id
 * and view id it concerns, with a code and a message.
 */
package com.syrotro.gcloud.msdk.pelronix.core.pxview;

/**
 * Results of JSMSDKPxView's operations; code 0 is success.
 */
public interface JSMSDKPxViewCallback {
    void onViewCreated(String seqId, int viewId, int code, String message);

    void onViewAdded(String seqId, int viewId, int code, String message);

    void onSetPosition(String seqId, int viewId, int code, String message);

    void onSetSize(String seqId, int viewId, int code, String message);

    void onLoadUrl(String seqId, int viewId, int code, String message);

    void onSetVisibility(String seqId, int viewId, int code, String message);

    void onViewRemoved(String seqId, int viewId, int code, String message);

    /**
     * Carries messages from the view as well as operation results.
     */
    void onViewMessage(String seqId, int viewId, int code, String message);
}
