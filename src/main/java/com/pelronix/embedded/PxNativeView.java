/*
 * Pairs a native view's canvas id with the listener notified of its events.
 */
package com.pelronix.embedded;

public class PxNativeView {

    public int mCanvasId = 0;

    public PxViewListener mPxViewListener = null;

    public PxNativeView(PxViewListener pxViewListener) {
        mPxViewListener = pxViewListener;
    }
}
