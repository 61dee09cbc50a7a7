/*
 * Value kinds that an argument or a script call's return can have.
 */
package com.syrotro.gcloud.msdk.api.message;

public enum MSDKArgumentType {
    MSDKArgumentType_STRING,
    MSDKArgumentType_BOOLEAN,
}
