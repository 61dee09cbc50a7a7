package com.syrotro.gcloud.msdk.api.friend;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A share or message request, read from the page's JSON.
 */
public class MSDKFriendReqInfo {
    public int type;
    public String user;
    public String title;
    public String desc;
    public String link;
    public String thumbPath;
    public String imagePath;
    public String extraJson;

    /**
     * "type" is required and must be a number; the other fields default to "".
     */
    public MSDKFriendReqInfo(String json) throws JSONException {
        JSONObject obj = new JSONObject(json);
        type = obj.getInt("type");
        user = obj.optString("user");
        title = obj.optString("title");
        desc = obj.optString("desc");
        link = obj.optString("link");
        thumbPath = obj.optString("thumbPath");
        imagePath = obj.optString("imagePath");
        extraJson = obj.optString("extraJson");
    }

    public String toJSONString() throws JSONException {
        JSONObject obj = new JSONObject();
        obj.put("type", type);
        obj.put("user", user);
        obj.put("title", title);
        obj.put("desc", desc);
        obj.put("link", link);
        obj.put("thumbPath", thumbPath);
        obj.put("imagePath", imagePath);
        obj.put("extraJson", extraJson);
        return obj.toString();
    }
}
