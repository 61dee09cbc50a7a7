package com.syrotro.gcloud.msdk.api;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Result of an SDK call: retCode is the SDK's code, thirdCode and thirdMsg come from the party
 * that did the work.
 */
public class MSDKRet {
    public int retCode;
    public int thirdCode;
    /**
     * Starts as "" so a default object still writes thirdMsg; a null from the constructor drops
     * the key, since org.json put removes a key on null.
     */
    public String thirdMsg = "";

    public MSDKRet() {
    }

    public MSDKRet(int retCode, int thirdCode, String thirdMsg) {
        this.retCode = retCode;
        this.thirdCode = thirdCode;
        this.thirdMsg = thirdMsg;
    }

    /**
     * Keys are retCode, thirdCode and thirdMsg.
     */
    public String toJSONString() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("retCode", retCode);
        json.put("thirdCode", thirdCode);
        json.put("thirdMsg", thirdMsg);
        return json.toString();
    }
}
