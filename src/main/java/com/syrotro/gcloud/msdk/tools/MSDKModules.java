package com.syrotro.gcloud.msdk.tools;

import com.syrotro.gcloud.msdk.pelronix.core.tools.MSDKLog;

import java.util.HashMap;

/**
 * Finds the optional plug-ins that the game ships, by class name.
 */
public class MSDKModules {
    private static final MSDKModules INSTANCE = new MSDKModules();
    private final HashMap<String, Object> mSingletons = new HashMap<>();

    public static MSDKModules getInstance() {
        return INSTANCE;
    }

    /**
     * An instance of className when it is there and of type clazz, else null; with isSingleton
     * the first instance is kept and handed out again.
     */
    public synchronized <T> T getChannelInstance(Class<T> clazz, String className, String seqID, boolean isSingleton) {
        Object instance = isSingleton ? mSingletons.get(className) : null;
        try {
            if (instance == null) {
                instance = Class.forName(className).getDeclaredConstructor().newInstance();
                if (isSingleton) {
                    mSingletons.put(className, instance);
                }
            }
            return clazz.cast(instance);
        } catch (Exception e) {
            MSDKLog.d(seqID, "no module " + className + ": " + e);
            return null;
        }
    }
}
