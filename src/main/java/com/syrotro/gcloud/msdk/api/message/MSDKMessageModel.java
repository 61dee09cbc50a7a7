/*
 * Describes one call into the scripts as an immutable set of class name, method name, typed
 * arguments and return type. It turns that into a JSON string with the arguments as an array of
 * objects.
 */
package com.syrotro.gcloud.msdk.api.message;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A call of className.methodName in the scripts, e.g.
 * {"className":"config","methodName":"getString","args":[{"type":..,"name":..,"value":..}],"returnType":..}.
 */
public class MSDKMessageModel {
    private final String className;
    private final String methodName;
    private final List<MSDKArgument> args;
    private final MSDKArgumentType returnType;

    public MSDKMessageModel(String className, String methodName, List<MSDKArgument> args, MSDKArgumentType returnType) {
        this.className = className;
        this.methodName = methodName;
        this.args = args;
        this.returnType = returnType;
    }

    /**
     * Arguments keep their list order, and each type is written as its enum constant name, e.g.
     * "MSDKArgumentType_STRING". An argument with name "key" and value "lang" becomes
     * {"type":"MSDKArgumentType_STRING","name":"key","value":"lang"}.
     */
    public String toJsonString() {
        JSONObject json = new JSONObject();
        try {
            JSONArray array = new JSONArray();
            for (MSDKArgument arg : args) {
                JSONObject item = new JSONObject();
                item.put("type", arg.type.name());
                item.put("name", arg.name);
                // A null value removes the "value" key from the item rather than writing null.
                item.put("value", arg.value);
                array.put(item);
            }
            json.put("className", className);
            json.put("methodName", methodName);
            json.put("args", array);
            json.put("returnType", returnType.name());
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json.toString();
    }
}
