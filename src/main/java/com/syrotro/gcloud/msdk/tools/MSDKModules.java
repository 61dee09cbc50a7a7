package com.syrotro.gcloud.msdk.tools;

import com.syrotro.gcloud.msdk.pelronix.core.tools.MSDKLog;

/**
 * Finds the optional plug-ins that the game ships, by class name.
 */
public class MSDKModules {
    private static final MSDKModules INSTANCE = new MSDKModules();

    public static MSDKModules getInstance() {
        return INSTANCE;
    }

    /**
     * A new instance of className when it is there and of type clazz, else null.
     */
    public <T> T getChannelInstance(Class<T> clazz, String className, String seqID, boolean isSingleton) {
        try {
            // Every call builds a new object through the no-argument constructor. A missing class,
            // another type or a failing constructor all log and give null.
            return clazz.cast(Class.forName(className).getDeclaredConstructor().newInstance());
        } catch (Exception e) {
            MSDKLog.d(seqID, "no module " + className + ": " + e);
            return null;
        }
    }
}
