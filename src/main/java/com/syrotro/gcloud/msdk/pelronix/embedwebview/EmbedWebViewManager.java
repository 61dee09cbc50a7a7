/*
 * Keeps at most one toolbar web view over the host activity and routes messages between its page,
 * the SDK and the game. open closes any previous view, builds a fresh view with its own
 * EmbedJsProcessor, and exposes a JsBridge as window.msdk. The bridge posts each page message to
 * the UI thread and hands it to whichever processor is current when it runs. close detaches and
 * destroys the view and drops both references, so later bridge messages and setPosition calls do
 * nothing. sendJsToGame passes page messages on to the game callback held in WebViewUtils.
 */
package com.syrotro.gcloud.msdk.pelronix.embedwebview;

import android.app.Activity;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.widget.FrameLayout;

import com.syrotro.gcloud.msdk.pelronix.base.WebViewUtils;
import com.syrotro.gcloud.msdk.pelronix.core.MSDKPlatform;
import com.syrotro.gcloud.msdk.pelronix.core.tools.IT;
import com.syrotro.gcloud.msdk.pelronix.core.tools.MSDKLog;
import com.syrotro.gcloud.msdk.pelronix.view.ToolBarWebView;

/**
 * Shows one embedded web view over the game; the page's scripts talk to the SDK through
 * window.msdk.postMessage(json).
 */
public class EmbedWebViewManager {
    private static final String JS_INTERFACE_NAME = "msdk";
    /**
     * Created eagerly when the class loads, so getInstance needs no locking.
     */
    private static final EmbedWebViewManager INSTANCE = new EmbedWebViewManager();

    private ToolBarWebView mToolBarWebView;
    private EmbedJsProcessor mJsProcessor;

    public static EmbedWebViewManager getInstance() {
        return INSTANCE;
    }

    /**
     * Inner rather than static, so each message reads the manager's mJsProcessor at the moment it
     * runs.
     */
    public class JsBridge {
        @JavascriptInterface
        public void postMessage(final String json) {
            final Activity activity = MSDKPlatform.getActivity();
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        // close may have run between posting and running, so the processor can
                        // already be null here.
                        if (mJsProcessor != null) {
                            mJsProcessor.processJsMessage(json);
                        }
                    }
                });
            }
        }
    }

    /**
     * Opens url over the host's activity, closing a web view that is already open; must run on
     * the main thread.
     */
    public EmbedJsProcessor open(String url) {
        Activity activity = MSDKPlatform.getActivity();
        if (activity == null) {
            MSDKLog.e("", "MSDKPlatform.getActivity() is null");
            return null;
        }
        // Closing first removes and destroys any old view before its references are overwritten,
        // keeping a single view on screen.
        close();
        mToolBarWebView = new ToolBarWebView(activity);
        mJsProcessor = new EmbedJsProcessor(mToolBarWebView);
        // The interface is added before loadUrl, so the first page already finds window.msdk.
        mToolBarWebView.getWebView().addJavascriptInterface(new JsBridge(), JS_INTERFACE_NAME);
        activity.addContentView(mToolBarWebView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        mToolBarWebView.loadUrl(url);
        return mJsProcessor;
    }

    public void close() {
        if (mToolBarWebView != null) {
            ViewGroup parent = (ViewGroup) mToolBarWebView.getParent();
            if (parent != null) {
                parent.removeView(mToolBarWebView);
            }
            // The view is taken out of its parent before destroy, and both fields are cleared so a
            // second close does nothing.
            mToolBarWebView.getWebView().destroy();
            mToolBarWebView = null;
            mJsProcessor = null;
        }
    }

    /**
     * Hands a jsCallNative message to the game.
     */
    public void sendJsToGame(String json) {
        if (WebViewUtils.callback != null) {
            WebViewUtils.callback.embedwebviewCallback(EmbedJsProcessor.MSG_JS_OPT_WEBVIEW_NATIVE, json, "");
        } else {
            MSDKLog.e("", "no game callback for the embedded web view");
        }
    }

    /**
     * Moves the web view to the "left" and "top" of json, in pixels.
     */
    public void setPosition(String seqID, String json) {
        if (mToolBarWebView == null) {
            MSDKLog.e(seqID, "no embedded web view to move");
            return;
        }
        mToolBarWebView.setX(IT.getJsonInt(json, "left", (int) mToolBarWebView.getX()));
        mToolBarWebView.setY(IT.getJsonInt(json, "top", (int) mToolBarWebView.getY()));
    }
}
