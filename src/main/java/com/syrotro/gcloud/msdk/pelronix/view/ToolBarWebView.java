/*
 * A vertical layout with a row of Back and Forward buttons above a WebView that has JavaScript
 * enabled. The buttons and the public methods pass straight through to the WebView's history and
 * loading calls.
 */
package com.syrotro.gcloud.msdk.pelronix.view;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * A web view under a toolbar with Back and Forward buttons.
 */
public class ToolBarWebView extends LinearLayout {
    private final LinearLayout mToolBar;
    private final WebView mWebView;

    public ToolBarWebView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        mToolBar = new LinearLayout(context);
        mToolBar.addView(makeButton(context, "Back", new OnClickListener() {
            public void onClick(View v) {
                goBack();
            }
        }));
        mToolBar.addView(makeButton(context, "Forward", new OnClickListener() {
            public void onClick(View v) {
                goForward();
            }
        }));
        mWebView = new WebView(context);
        mWebView.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient keeps link navigation inside this view instead of handing URLs to
        // another app.
        mWebView.setWebViewClient(new WebViewClient());
        addView(mToolBar, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        // Height 0 with weight 1 gives the web view all the height the toolbar leaves.
        addView(mWebView, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
    }

    private static Button makeButton(Context context, String text, OnClickListener listener) {
        Button button = new Button(context);
        button.setText(text);
        button.setOnClickListener(listener);
        return button;
    }

    public WebView getWebView() {
        return mWebView;
    }

    public void goBack() {
        mWebView.goBack();
    }

    public void goForward() {
        mWebView.goForward();
    }

    public void loadUrl(String url) {
        mWebView.loadUrl(url);
    }

    public void setToolBarEnable(boolean enable) {
        // GONE rather than INVISIBLE, so a hidden toolbar gives its space to the web view.
        mToolBar.setVisibility(enable ? VISIBLE : GONE);
    }
}
