package com.syrotro.gcloud.msdk.core.friend;

/**
 * A friend plug-in (share and message channels), found by MSDKModules under
 * com.syrotro.gcloud.msdk.pelronix.friend.<channel>Friend.
 */
public interface IFriend {
}
