package com.syrotro.gcloud.msdk.tools;

import android.app.Activity;

import com.syrotro.gcloud.msdk.pelronix.core.MSDKPlatform;

import java.io.File;

public class FileUtils {
    private static final String MSDK_SHARE_PREFERENCE_FILE_NAME = "itop";

    /**
     * The SDK's file root: internal files, or the app's external files folder with internal files
     * as the fallback.
     */
    public String filePathForMSDK(boolean isInternal) {
        Activity activity = MSDKPlatform.getActivityCur();
        // getExternalFilesDir gives null when shared storage is unavailable, which falls through
        // to internal files.
        File file = isInternal ? null : activity.getExternalFilesDir(MSDK_SHARE_PREFERENCE_FILE_NAME);
        if (file == null) {
            file = activity.getFilesDir();
        }
        return file.toString();
    }

    /**
     * Deletes the folder with everything in it; false when something could not be deleted.
     */
    public boolean deleteDir(File dir) {
        // listFiles gives null for a plain file, so files end the recursion and are deleted
        // directly.
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                // Stops at the first failure, leaving the remaining entries in place.
                if (!deleteDir(child)) {
                    return false;
                }
            }
        }
        return dir.delete();
    }
}
