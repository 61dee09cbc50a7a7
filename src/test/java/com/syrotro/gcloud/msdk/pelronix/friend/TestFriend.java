package com.syrotro.gcloud.msdk.pelronix.friend;

import com.syrotro.gcloud.msdk.core.friend.IFriend;

/** A friend plug-in of channel "Test", as a game would ship one. */
public class TestFriend implements IFriend {
}
