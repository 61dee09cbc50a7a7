/*
 * Holds a sequence id, a target and a message and turns them into one JSON object string for the
 * scripts.
 */
package com.syrotro.gcloud.msdk.api.message;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The envelope of every message to the scripts: {"seqID":..,"target":..,"message":..}.
 */
public class JSMessageModel {
    private final String seqID;
    private final String target;
    private final String message;

    public JSMessageModel(String seqID, String target, String message) {
        this.seqID = seqID;
        this.target = target;
        this.message = message;
    }

    /**
     * A JSONException is printed and the object built so far is returned; a null field is dropped,
     * because JSONObject.put with a null value removes the key.
     */
    public String toJsonString() {
        JSONObject json = new JSONObject();
        try {
            json.put("seqID", seqID);
            json.put("target", target);
            json.put("message", message);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }
}
