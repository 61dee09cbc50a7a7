package com.syrotro.gcloud.msdk.api.friend;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A share or message request, read from the page's JSON and handed on as given.
 */
public class MSDKFriendReqInfo {
    private final JSONObject json;

    public MSDKFriendReqInfo(String json) throws JSONException {
        // Text that is not a JSON object throws JSONException here, not later.
        this.json = new JSONObject(json);
    }

    public String toJSONString() throws JSONException {
        return json.toString();
    }
}
