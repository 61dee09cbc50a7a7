/*
 * Reads two device identifiers: the telephony device id and the Settings.Secure Android ID.
 */
package com.syrotro.gcloud.msdk.tools;

import android.content.Context;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import com.syrotro.gcloud.msdk.pelronix.core.tools.MSDKLog;

public class MSDKDeviceInfo {
    /**
     * The IMEI where the app may read it, else null.
     */
    public static String getDeviceId(Context context) {
        // getDeviceId throws SecurityException when the app lacks the phone-state permission; the
        // catch logs that at debug level and turns it into null.
        try {
            TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            return manager == null ? null : manager.getDeviceId();
        } catch (Exception e) {
            MSDKLog.d("", "getDeviceId failed: " + e.getMessage());
            return null;
        }
    }

    public static String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
