package com.syrotro.gcloud.msdk.pelronix.base;

/**
 * Holds the game's callback for the embedded web view; the host sets it.
 */
public class WebViewUtils {
    public interface EmbedWebViewCallback {
        void embedwebviewCallback(int type, String retJson, String extra);
    }

    /**
     * Static; null until the host assigns it.
     */
    public static EmbedWebViewCallback callback;
}
