package com.pelronix.embedded;

import android.content.Context;

public class PxUtil {
    /**
     * The app's own cache directory, readable and writable without permissions.
     */
    public static String getCachePath(Context context) {
        // The system may clear this directory when storage runs low.
        return context.getCacheDir().getAbsolutePath();
    }
}
