package com.syrotro.gcloud.msdk.pelronix.core.tools;

import com.syrotro.gcloud.msdk.api.message.JSMessageModel;
import com.syrotro.gcloud.msdk.pelronix.core.vm.MSDKScriptVMManager;

import java.util.HashMap;

import org.json.JSONObject;

public class MSDKPIXMessageUtils {
    /**
     * Sends {"seqID", "target": name, "message": params as JSON text} to the scripts; null params
     * send an empty message.
     */
    public static void sendMsgToJs(String seqID, String name, HashMap<String, String> params) {
        // HashMap keeps no order, so keys in the JSON text may come in any order. An empty map
        // gives {}.
        String message = params == null ? "" : new JSONObject(params).toString();
        MSDKScriptVMManager.sendAsyncMessage(new JSMessageModel(seqID, name, message).toJsonString());
    }
}
