/*
 * Keeps one process-wide flag for the script library load and a list of listeners waiting on it.
 * Setting the flag and running the listeners are separate calls, and the caller has to make both.
 */
package com.syrotro.gcloud.msdk.pelronix.core.tools;

import java.util.ArrayList;

/**
 * Tracks whether the script libraries have loaded and runs the listeners waiting for that.
 */
public class MSDKPIXInit {
    public interface LibLoadListener {
        void onLibLoaded();
    }

    /**
     * volatile makes a flag set on one thread visible to readers on other threads.
     */
    private static volatile boolean mLoadLibDone = false;
    private static final ArrayList<LibLoadListener> mListeners = new ArrayList<>();

    public static void registerLibLoadListener(LibLoadListener listener) {
        synchronized (mListeners) {
            mListeners.add(listener);
        }
    }

    public static boolean isLoadLibDone() {
        return mLoadLibDone;
    }

    /**
     * Only sets the flag; waiting listeners run when executeCallbacks is called.
     */
    public static void jsDidLoadExtJavaLib() {
        mLoadLibDone = true;
    }

    /**
     * Does not check the flag or clear the list, so each call runs every listener registered so
     * far again.
     */
    public static void executeCallbacks() {
        ArrayList<LibLoadListener> listeners;
        synchronized (mListeners) {
            // Listeners run on a copy made under the lock, so they run without holding it and may
            // register more listeners; those new ones run on the next call.
            listeners = new ArrayList<>(mListeners);
        }
        for (LibLoadListener listener : listeners) {
            listener.onLibLoaded();
        }
    }
}
