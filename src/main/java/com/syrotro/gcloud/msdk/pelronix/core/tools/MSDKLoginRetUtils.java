/*
 * Reads whole files, given either as an existing file path or as a name resolved under the current
 * activity's internal files directory or its external "itop" directory. readFile first checks
 * existence through isFileExist, then reads the resolved file in chunks. Both steps resolve the
 * name through getAbsoluteFilePath and filePathForMSDK, so bare names need a current activity.
 */
package com.syrotro.gcloud.msdk.pelronix.core.tools;

import android.app.Activity;

import com.syrotro.gcloud.msdk.pelronix.core.MSDKPlatform;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class MSDKLoginRetUtils {

    /**
     * Used as the subdirectory name under the app's external files directory.
     */
    private static final String MSDK_SHARE_PREFERENCE_FILE_NAME = "itop";

    /**
     * 读取文件内容
     *
     * @param fileName   文件名或文件路径
     * @param isInternal 是否是内存路径
     * @return 文件内容，文件不存在或读取失败时返回null
     */
    public static byte[] readFile(String fileName, boolean isInternal) {
        // Resolves without creating the file. A missing file, or a bare name with no current
        // activity, returns null before any stream is opened.
        String filePath = isFileExist(fileName, isInternal, false);
        if (filePath.isEmpty()) {
            return null;
        }
        FileInputStream fis = null;
        ByteArrayOutputStream baos = null;
        byte[] result = null;

        try {
            // The name is resolved a second time here. An empty file yields a zero-length array,
            // while any read error yields null.
            File file = getAbsoluteFilePath(fileName, isInternal);
            fis = new FileInputStream(file);
            baos = new ByteArrayOutputStream();

            byte[] buffer = new byte[4096];
            int len;
            while ((len = fis.read(buffer)) > 0) {
                baos.write(buffer, 0, len);
            }

            result = baos.toByteArray();
        } catch (Exception e) {
            MSDKLog.e("", "read file with error: " + e.getMessage());
        } finally {
            if (fis != null) {
                try {
                    fis.close();
                } catch (IOException e) {
                    MSDKLog.e("", "read file with close error: " + e.getMessage());
                }
            }
            if (baos != null) {
                try {
                    baos.close();
                } catch (IOException e) {
                    MSDKLog.e("", "read file with close error: " + e.getMessage());
                }
            }
        }
        return result;
    }

    /**
     * Returns the absolute path, or "" when the file does not exist and is not created, or when a
     * name cannot be resolved because there is no current activity.
     */
    private static String isFileExist(String pathOrName, boolean isInternal, boolean isCreate) {
        String path = "";
        try {
            File file = getAbsoluteFilePath(pathOrName, isInternal);
            if (file.exists()) {
                path = file.getAbsolutePath();
            } else {
                if (isCreate && file.createNewFile()) {
                    path = file.getAbsolutePath();
                }
            }
        } catch (IOException | NullPointerException e) {
            MSDKLog.e("", e.getMessage());
        }
        return path;
    }

    private static File getAbsoluteFilePath(String pathOrName, boolean isInternal) {
        File file = new File(pathOrName);
        // An existing regular file is used as given. Anything else, including a directory or a
        // missing path, is taken as relative to the MSDK root; for example, "a.bin" with
        // isInternal true becomes <filesDir>/a.bin.
        if (!file.isFile()) {
            String filePath = filePathForMSDK(isInternal);
            file = new File(filePath + File.separator + pathOrName);
        }
        return file;
    }

    /**
     * 获得存放文件的根路径
     *
     * @param isInternal 是否是内存路径
     * @return file根路径
     */
    private static String filePathForMSDK(boolean isInternal) {
        // A null current activity makes the calls below throw NullPointerException, which both of
        // this method's callers catch.
        Activity activity = MSDKPlatform.getActivityCur();
        File file;
        if (isInternal) {
            file = activity.getFilesDir();
        } else {
            file = activity.getExternalFilesDir(MSDK_SHARE_PREFERENCE_FILE_NAME);
            // getExternalFilesDir returns null when shared storage is unavailable, so internal
            // storage is used instead.
            if (file == null) {
                file = activity.getFilesDir();
            }
        }
        return file.toString();
    }
}
