/*
 * Reads a whole asset into a UTF-8 string, and returns an empty string when there is no context or
 * any step fails.
 */
package com.syrotro.gcloud.msdk.pelronix.core.common;

import android.content.Context;

import com.syrotro.gcloud.msdk.pelronix.core.tools.MSDKLog;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

public class MSDKFile {
    /**
     * Returns the asset's text, or "" when there is no context or the asset cannot be read.
     */
    public static String readAsset(Context context, String name) {
        if (context == null) {
            return "";
        }
        // try-with-resources closes the asset stream on both the success and the failure path.
        try (InputStream in = context.getAssets().open(name)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // The asset is copied in 4096-byte chunks until read returns -1.
            byte[] buffer = new byte[4096];
            int len;
            while ((len = in.read(buffer)) != -1) {
                out.write(buffer, 0, len);
            }
            // The collected bytes are decoded as UTF-8 only once all of them are read, so
            // multi-byte characters split across chunks stay intact.
            return out.toString("UTF-8");
        } catch (Exception e) {
            // The failure is logged with the asset name before the empty string is returned.
            MSDKLog.d("", "read asset " + name + " failed: " + e.getMessage());
            return "";
        }
    }
}
