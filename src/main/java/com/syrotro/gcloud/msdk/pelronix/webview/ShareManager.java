package com.syrotro.gcloud.msdk.pelronix.webview;

import android.content.Context;
import android.widget.Toast;

import com.syrotro.gcloud.msdk.tools.IT;

public class ShareManager {
    /**
     * Shows the text of retCode from MSDKRetMsg.json, or the code itself when it has none.
     */
    public static void showToast(Context context, int retCode) {
        String msg = IT.getRetMsg(retCode);
        // msg must not be null. Only an empty string falls back to the number.
        Toast.makeText(context, msg.isEmpty() ? String.valueOf(retCode) : msg, Toast.LENGTH_SHORT).show();
    }
}
