package standin;

import android.util.Log;

import com.syrotro.gcloud.msdk.pelronix.core.tools.MSDKLog;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * STAND-IN for the SDK's native core behind MSDKLog's native methods (not part of this project):
 * log lines go to android.util.Log under the tag "MSDKCore"; the switches do nothing here.
 */
@Implements(MSDKLog.class)
public class MSDKLogStandIn {
    public static final String TAG = "MSDKCore";

    @Implementation
    protected static void nativeXLog(int level, String seqId, String file, int line, String func, String msg) {
        int priority = level >= MSDKLog.ERROR_LEVEL ? Log.ERROR : level == MSDKLog.WARN_LEVEL ? Log.WARN
                : level == MSDKLog.INFO_LEVEL ? Log.INFO : Log.DEBUG;
        Log.println(priority, TAG, "[" + seqId + "] " + file + ":" + line + " " + func + " " + msg);
    }

    @Implementation
    protected static void nativeSetIsDebug(boolean isDebug) {
    }

    @Implementation
    protected static void nativeUseXLog(boolean useXLog) {
    }

    @Implementation
    protected static void nativeSetGameID(int gameID) {
    }

    @Implementation
    protected static void nativeSetIsCloseLog(boolean isCloseLog) {
    }
}
