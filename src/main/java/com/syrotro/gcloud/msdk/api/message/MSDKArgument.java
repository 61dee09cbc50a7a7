package com.syrotro.gcloud.msdk.api.message;

/**
 * One named, typed argument of a call into the scripts.
 */
public class MSDKArgument {
    public MSDKArgumentType type;
    public String name;
    /**
     * Written to JSON as given; nothing here checks it against type.
     */
    public Object value;

    public MSDKArgument(MSDKArgumentType type, String name, Object value) {
        this.type = type;
        this.name = name;
        this.value = value;
    }
}
