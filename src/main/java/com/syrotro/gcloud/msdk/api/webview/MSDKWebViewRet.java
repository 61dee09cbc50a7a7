/*
 * A mutable result record that the web view hands to the game, serialized to JSON by toString.
 */
package com.syrotro.gcloud.msdk.api.webview;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Result that the embedded web view hands to the game, as JSON through toString().
 */
public class MSDKWebViewRet {
    public int retCode;
    public int methodNameID;
    public String extraJson = "";

    public MSDKWebViewRet() {
    }

    public MSDKWebViewRet(int retCode) {
        this.retCode = retCode;
    }

    /**
     * new MSDKWebViewRet(0) gives retCode 0, methodNameID 0 and extraJson "". extraJson is written
     * as a string value, so any JSON inside it comes out escaped, not nested.
     */
    @Override
    public String toString() {
        JSONObject json = new JSONObject();
        try {
            json.put("retCode", retCode);
            json.put("methodNameID", methodNameID);
            json.put("extraJson", extraJson);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }
}
