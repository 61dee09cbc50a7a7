/*
 * Hosts one embedded page at a time for an Activity. PxStartUp starts the runtime, and PxOpenPage,
 * which must run on the main thread, opens a page in one of two ways. In native mode it makes a
 * PxView or PxViewHD, based on the applet's cached JSON config, and hands it to the host. In
 * engine mode it asks the engine to open the page. Page events reach the single stored PxCallBack.
 * A close, or a load error, clears the callback and shuts the runtime down. mIsRunning stops
 * PxOpenPage and PxShutdown from running again while either one is in progress. PxShutdown resets
 * the mode to PxEmbeddedError, so a later open needs a new PxStartUp.
 */
package com.pelronix.embedded;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PxMSDKMgr {

    /**
     * Saved-path name used to load applet config; it is also copied into info.zipSavedPath on
     * every open.
     */
    private static String pxZipSavedPath = "PxApplication";
    /**
     * Maps applet name to its raw config JSON; each open of the same applet overwrites the entry,
     * and nothing here removes it.
     */
    private static Map<String, String> pxAppConfigMap = new HashMap<>();

    /**
     * Looks up one top-level key; the path is not split into parts. It returns null for a missing,
     * empty or invalid config, or a null path, and "" for an absent key. Example: with config
     * {"isHD":true}, optString("isHD") returns "true".
     */
    public static String PxGetConfigByKey(String appid, String path) {
        String appConfig = pxAppConfigMap.get(appid);
        if (appConfig != null && !appConfig.isEmpty() && path != null) {
            try {
                JSONObject configObj = new JSONObject(appConfig);
                String value = configObj.optString(path);
                return value;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            Log.d("pix", "PxGetConfigByKey Error");
        }
        return null;
    }

    /**
     * While an open or shutdown is in progress this returns PxEmbeddedError. If the runtime is
     * already started, it returns the current mode without starting it again.
     */
    public static PxEmbeddedMgr.PxEmbeddedType PxStartUp(Activity activity) {
        if (mIsRunning) {
            Log.d("pix", "PxStartUp IsRunning");
            return PxEmbeddedMgr.PxEmbeddedType.PxEmbeddedError;
        } else if (PxEmbeddedMgr.IsStartUp()) {
            Log.d("pix", "PxStartUp IsStartUp");
            return PxEmbeddedMgr.g_pxEmbeddedType;
        }
        Log.d("pix", "PxStartUp");
        PxEmbeddedMgr.StartUp(activity, 16);

        return PxEmbeddedMgr.g_pxEmbeddedType;
    }

    public interface PxCallBack {
        void onClose();

        void onMessage(String message);

        void onLoadComplete(String url, boolean bSuccess);

        void onAddSubView(View view);
    }

    /**
     * Single host callback shared by both modes; set by PxOpenPage and cleared on close, load
     * error or PxShutdown.
     */
    private static PxCallBack mPxCallback;
    private static boolean mIsRunning = false;

    /**
     * -1 means no engine page is open. EngineOpenPage sets it, engine close or error resets it to
     * -1, and PxShutdown sets it to 0 after closing the page.
     */
    private static int pxCoreHandle = -1;

    /**
     * Listener for native-mode views. Forwarded events are posted to the main looper with a 1 ms
     * delay, so the host is called on the main thread after the current native call returns.
     * Events not forwarded are ignored, and the confirm and prompt handlers return null.
     */
    private static PxViewListener mPxViewListener = new PxViewListener() {
        @Override
        public void OnMessage(String strMsg) {
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    // The null check runs when the post executes, so a callback cleared in the
                    // meantime by PxShutdown or a close is skipped.
                    if (mPxCallback != null)
                        mPxCallback.onMessage(strMsg);
                }
            }, 1);
        }

        @Override
        public void OnLoadComplete(final String pszUrl, final int nErrorCode) {
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (mPxCallback != null)
                        mPxCallback.onLoadComplete(pszUrl, nErrorCode == 0);
                    if (nErrorCode != 0) {
                        try {
                            mPxCallback = null;
                            PxEmbeddedMgr.ShutDown();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }, 1);
        }

        @Override
        public Boolean OnEventConfirm(String pszMsg) {
            return null;
        }

        @Override
        public void OnEventAlert(String pszMsg) {
        }

        @Override
        public void OnEventOpen(String pchUrl, String pchName, String pchInfo, Boolean bNewTab) {
        }

        @Override
        public String OnEventPrompt(String pchText, String pchDefault) {
            return null;
        }

        @Override
        public void OnEventTransform(EPxTransformType nEventTransform, int nXOffset, int nYOffset) {
        }

        @Override
        public void OnEventClose() {
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (mPxCallback != null)
                        mPxCallback.onClose();
                    try {
                        mPxCallback = null;
                        PxEmbeddedMgr.ShutDown();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, 1);
        }

        @Override
        public void OnViewLoaded(int iRet, String pszMsg) {
        }

        @Override
        public void OnInternalError(int iError, String pchMsg) {
        }

        @Override
        public void onNeedUpdate(byte[] data, int iBegin, int iEnd) {
        }

        @Override
        public void OnViewDestroy() {
        }

        @Override
        public void OnActiveInput() {
        }

        @Override
        public void OnDeActiveInput() {
        }
    };

    /**
     * Returns false when another open or shutdown is running, when native mode is not started, or
     * when the mode is neither native nor engine. In the last case it also shuts the runtime down.
     * It throws when called off the main thread.
     */
    public static boolean PxOpenPage(Activity activity, PxUrlInfo info, Rect rect, PxCallBack callBack) throws Exception {

        if (Looper.getMainLooper().getThread() != Thread.currentThread()) {
            throw new Exception(String.format("PxOpenPage only call in MainThread: %d, but now %d",
                    Looper.getMainLooper().getThread().getId(), Thread.currentThread().getId()));
        }
        if (mIsRunning) {
            Log.d("pix", "PxOpenPage IsRunning");
            return false;
        }
        Log.d("pix", "PxOpenPage");
        mIsRunning = true;
        if (PxEmbeddedMgr.g_pxEmbeddedType == PxEmbeddedMgr.PxEmbeddedType.PxEmbeddedNative) {
            if (PxEmbeddedMgr.IsStartUp() == false) {
                Log.d("pix", "PxOpenPage not StartUp");
                mIsRunning = false;
                return false;
            }
            info.zipSavedPath = pxZipSavedPath;
            // The config is cached before the isHD lookup because PxGetConfigByKey reads only from
            // the map.
            String appConfig = PxEmbeddedMgr.LoadAppletConfig(pxZipSavedPath, info.appletName);
            pxAppConfigMap.put(info.appletName, appConfig);
            String isHD = PxGetConfigByKey(info.appletName, "isHD");
            // Example: presetAssetsPath "web" and entryName "index.html" give "web/index.html"; an
            // empty presetAssetsPath gives just "index.html".
            String pageUrl = info.presetAssetsPath.isEmpty() ? info.entryName : info.presetAssetsPath + "/" + info.entryName;
            // The match ignores case. A null, empty or any other value selects the standard
            // PxView.
            if (isHD != null && isHD.toLowerCase().equals("true")) {
                PxViewHD pixView = PxEmbeddedMgr.CreatePxViewHD(activity, rect.width(), rect.height());
                // The callback is set before the listener is attached and the page is loaded, so
                // events raised during loading find it.
                mPxCallback = callBack;
                pixView.SetPxListener(mPxViewListener);
                pixView.PageLoadUrl(pageUrl);
                // The host gets the view at once and is responsible for adding it to its layout.
                callBack.onAddSubView(pixView);
            } else {
                PxView pixView = PxEmbeddedMgr.CreatePxView(activity, rect.width(), rect.height());
                mPxCallback = callBack;
                pixView.SetPxListener(mPxViewListener);
                pixView.PageLoadUrl(pageUrl);
                callBack.onAddSubView(pixView);
            }
            mIsRunning = false;
            return true;
        } else if (PxEmbeddedMgr.g_pxEmbeddedType == PxEmbeddedMgr.PxEmbeddedType.PxEmbeddedEngine) {
            mPxCallback = callBack;
            // This changes the caller's PxUrlInfo. Example: "main.html?x=1" with a 800x600 rect
            // becomes "main.html?x=1&width=800&height=600", and "main.html" becomes
            // "main.html?width=800&height=600".
            if (info.entryName.contains("?")) {
                info.entryName = String.format("%s&width=%d&height=%d", info.entryName, rect.width(), rect.height());
            } else {
                info.entryName = String.format("%s?width=%d&height=%d", info.entryName, rect.width(), rect.height());
            }
            // Engine callbacks call the host directly, without posting to the main looper. A load
            // error or a close clears the callback, shuts down and resets the handle to -1.
            PxEmbeddedMgr.SetOnEngineMessageDelegate(new PxEmbeddedMgr.EngineCallBack() {
                @Override
                public void onMessage(int iHandle, String message) {
                    mPxCallback.onMessage(message);
                }

                @Override
                public void onLoadComplete(int iHandle, String header, int errorCode) {
                    mPxCallback.onLoadComplete(header, errorCode == 0);
                    if (errorCode != 0) {
                        try {
                            mPxCallback = null;
                            PxEmbeddedMgr.ShutDown();
                            pxCoreHandle = -1;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }

                @Override
                public void onClose(int iHandle) {
                    mPxCallback.onClose();
                    try {
                        mPxCallback = null;
                        PxEmbeddedMgr.ShutDown();
                        pxCoreHandle = -1;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            info.zipSavedPath = pxZipSavedPath;
            // The returned handle is kept so PxShutdown can close this page.
            pxCoreHandle = PxEmbeddedMgr.EngineOpenPage(0,
                    info.zipBundleUrl,
                    info.zipSavedPath,
                    info.presetAssetsPath,
                    info.entryName,
                    info.appletName);
            mIsRunning = false;
            return true;
        }
        // Reached when the mode is neither native nor engine, for example PxEmbeddedError before
        // PxStartUp.
        PxEmbeddedMgr.ShutDown();

        mIsRunning = false;
        return false;


    }


    /**
     * Off the main thread this only logs and carries on. It returns silently while an open or
     * shutdown is in progress.
     */
    public static void PxShutdown() throws Exception {
        if (Looper.getMainLooper().getThread() != Thread.currentThread()) {
            Log.d("pix", String.format("PxShutdown only call in MainThread: %d, but now %d",
                    Looper.getMainLooper().getThread().getId(), Thread.currentThread().getId()));
        }
        Log.d("pix", "PxShutdown");
        if (mIsRunning) {
            return;
        } else {
            mIsRunning = true;
        }

        if (PxEmbeddedMgr.g_pxEmbeddedType == PxEmbeddedMgr.PxEmbeddedType.PxEmbeddedError) {
            Log.d("pix", "PelroNix not Init");
        } else if (PxEmbeddedMgr.g_pxEmbeddedType == PxEmbeddedMgr.PxEmbeddedType.PxEmbeddedNative) {
            // The mode is reset first so PxOpenPage cannot reuse the runtime; the host hears
            // onClose if a callback is set.
            PxEmbeddedMgr.g_pxEmbeddedType = PxEmbeddedMgr.PxEmbeddedType.PxEmbeddedError;
            if (mPxCallback != null) {
                mPxCallback.onClose();
            }
        } else if (PxEmbeddedMgr.g_pxEmbeddedType == PxEmbeddedMgr.PxEmbeddedType.PxEmbeddedEngine) {
            PxEmbeddedMgr.g_pxEmbeddedType = PxEmbeddedMgr.PxEmbeddedType.PxEmbeddedError;
            // onClose is sent only if an engine page was opened; the runtime is still shut down
            // below either way.
            if (pxCoreHandle != -1) {
                PxEmbeddedMgr.EngineClosePage(pxCoreHandle);
                if (mPxCallback != null) {
                    mPxCallback.onClose();
                }
                pxCoreHandle = 0;
            }
        }
        mPxCallback = null;
        if (PxEmbeddedMgr.IsStartUp()) {
            PxEmbeddedMgr.ShutDown();
        }
        mIsRunning = false;
    }
}
