/*
 * Bridges Java and the PxEmbedded native library, which a static initializer loads when the class
 * is first used. The PxNative_ wrappers forward calls to the native declarations. The
 * PxNative_CallBack_ methods take events keyed by a view or script VM id and deliver them to
 * listeners, to PxInputSystem or to PxEmbeddedMgr on the Android main thread. All state is static:
 * two listeners set by PxNative_Startup, and a map from view id to PxNativeView filled by
 * PxNative_ViewCreate and emptied by PxNative_ViewDestroy or by a successful PxNative_Shutdown.
 * Off the main thread, most callbacks repost themselves to the main looper, while those that must
 * return a value at once fall back to a fixed default.
 */
package com.pelronix.embedded;

import android.app.Activity;
import android.content.res.AssetManager;
import android.os.Handler;
import android.os.Looper;
import android.view.Surface;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PxEbdNative
{
    /**
     * Name handed to System.loadLibrary in the static block below; on Android the platform turns
     * it into the shared object file name it searches for, so renaming the library means changing
     * this value.
     */
    static String libName = "PxEmbedded";

    static {
        // A load failure is caught and only logged, so class initialization still succeeds; any
        // later call to one of the native methods then throws UnsatisfiedLinkError at that call
        // instead.
        try {
            System.loadLibrary(libName);
        } catch (UnsatisfiedLinkError e) {
            PxLog.Error(e.toString());
            PxLog.Error(libName + "PxEbdNative library not loaded and required!  ");
        }
    }

    /**
     * A unit of work for CallInMainThread and CallInMainThreadDelay to run on the main looper;
     * both helpers discard the int it returns, so implementations return 0 only to satisfy the
     * signature.
     */
    interface PxMainCall {
        public int CallInMainUI();
    }

    /**
     * Receives file loader and plugin log callbacks. PxNative_Startup sets it, ClearAll resets it
     * to null, and every use checks it for null, so callbacks arriving before startup or after
     * shutdown are dropped quietly.
     */
    private static PxEbdNativeListener mPxEbdNativeListener = null;
    /**
     * Serves the image and font callbacks. When it is null those callbacks return fixed fallbacks
     * instead: 0 ids, 10 pixel image sizes, font metrics of 1, size 16, name "default", points
     * passed through unchanged, and true or false for the delete and query calls.
     */
    private static PxEbdNativeDrawListener mPxEbdNativeDrawListener = null;

    /**
     * The native methods are implemented by the library loaded above. The PxNative_ wrappers
     * further down forward to many of them with their arguments unchanged, and some wrappers also
     * update the view registry or the listeners depending on the returned code.
     */
    public native static int nativeStartup(Activity mainActivity, AssetManager assetManager, String strDataPath, int nScreen_Width, int nScreen_Height);
    public native static int nativeShutdown();
    public native static void nativeTick();
    public native static int nativeSetDefaultFont(int nType, String strFontName);
    public native static int nativeAddFontByBuffer(int nSize, String strFontId, byte[] bytes);
    public native static String nativeGetDefaultFont(int nType);
    public native static String nativeVersion();
    public native static int nativeGetRenderCount();
    public native static String nativeGetRenderName(int nIndex);
    /**
     * PxNative_ViewCreate treats a positive return as the new view id and registers it; the same
     * id is then the key every view callback uses to find its listener.
     */
    public native static int nativeViewCreate(Object surface, int width, int height, int nScaled);
    public native static int nativeViewLoadUrl(int nViewId, String strUrl);
    public native static int nativeViewMouseEvent(int nViewId, int nXpos, int nYpos, int nType, int nButton, boolean bDown);
    public native static int nativeViewTouchEvent(int nViewId, int x, int y, int pointerId, int phase);
    public native static int nativeViewKeyBoardInput(int nViewId, String strKey, boolean bSystemKey, boolean bAlt, boolean bCtrl);
    public native static boolean nativeViewKeyEvent(int nViewId, int nChar);
    public native static int nativeViewUpdateSize(int nViewId, int width, int height);
    public native static void nativeViewUpdateScreenSize(int nViewId, int width, int height);
    public native static void nativeViewResume(int nViewId);
    public native static void nativeViewPause(int nViewId);
    public native static String nativeLoadAppletConfig(String strAppPath, String strConfigName);
    /**
     * nId is a separate argument from nViewId; PxNative_ViewSendMessage fills both with the view
     * id.
     */
    public native static int nativeViewPostMessage(int nViewId, String strMessage, int nId);
    public native static int nativeViewClose(int nViewId);
    public native static int nativeViewDestroy(int nViewId);
    public native static int nativeAddFontByPath(int nCount, String strFontName, String fname, boolean bSystem);
    public native static int nativeScriptVMCreate();
    public native static String nativeScriptVMSendMessage(int nVMId, String strMessage, int nTimeout);
    public native static int nativeScriptVMDoFile(int nVMId, String strFilePath);
    public native static int nativeScriptVMDoBuffer(int nVMId, byte[] bytes);
    public native static int nativeScriptVMDestroy(int nVMId);
    public native static int nativeEngineOpenPage(int nEngineID, String strZipBundleUrl, String strZipSavedPath, String strPresetAssetsPath, String strEntryName, String strAppletName);
    public native static int nativeEngineClosePage(int nEngineID);
    public native static int nativeEnginePostMessage(int nEngineID, String strMessage);
    /**
     * Receives the bytes fetched for a URL. It is reached through PxNative_Call_FileLoader, which
     * the loader listener built in PxNative_CallBack_StartLoaderFile calls once the data has
     * arrived.
     */
    public native static void nativeFileLoader(String strUrl, byte[] bytes);


/////////////////////////////////////////////////////////////////////////////////////////////////////

    private static Map<Integer, PxNativeView> g_mapView = new HashMap<Integer, PxNativeView>();
    /**
     * Highest id GetFreeId has handed out so far; starting at 0 makes the first fresh id 1.
     * ClearAll resets it to 0.
     */
    private static int g_nBaseId = 0;
    /**
     * Ids returned by FreeId, waiting to be reused. GetFreeId takes them from the front, so the
     * earliest freed id is reused first.
     */
    private static List<Integer> g_listId = new ArrayList<Integer>();

    /**
     * If the id is already registered, the existing entry and its listener are kept, the new
     * listener is dropped, and only an error is logged. The id is returned either way, so the
     * return value cannot tell success from a duplicate.
     */
    private static int CreateViewById(int nId, PxViewListener listener) {
        if (g_mapView.containsKey(nId)) {
            PxLog.Error("CreateViewById error g_mapView.containsKey nViewId:" + nId);
        } else {
            g_mapView.put(nId, new PxNativeView(listener));
        }
        return nId;
    }

    /**
     * Returns null for an id that was never registered or was already removed; every dispatch path
     * below checks for that and logs instead of calling a listener.
     */
    public static PxNativeView FindViewById(int nId) {
        return g_mapView.get(nId);
    }

    /**
     * Returns true only if an entry existed and was removed. Removing an unknown id changes
     * nothing and returns false.
     */
    private static boolean RemoveViewById(int nId) {
        PxNativeView ret = g_mapView.remove(nId);
        if (ret != null) {
            return true;
        }
        return false;
    }

    /**
     * Recycled ids come first, in the order they were freed. For example, after ids 1, 2 and 3 are
     * handed out and FreeId(2) then FreeId(1) run, the next three calls return 2, then 1, then 4.
     * FreeId does not check for duplicates, so an id freed twice is handed out twice.
     */
    private static int GetFreeId() {
        if (g_listId.size() > 0) {
            return g_listId.remove(0).intValue();
        }
        return ++g_nBaseId;
    }

    private static void FreeId(int nId) {
        g_listId.add(nId);
    }

    /**
     * Called only from PxNative_Shutdown after the native side reports 0. Afterwards view
     * callbacks find no views and listener callbacks skip their listeners, until PxNative_Startup
     * installs new listeners.
     */
    private static void ClearAll() {
        g_mapView.clear();
        g_listId.clear();
        g_nBaseId = 0;
        mPxEbdNativeListener = null;
        mPxEbdNativeDrawListener = null;
    }

    /**
     * True when the current thread is the one driving the main Looper. Every callback below tests
     * this first to decide whether it can call a listener directly.
     */
    public static boolean IsInMainThread() {
        if (Looper.getMainLooper().getThread() == Thread.currentThread()) {
            return true;
        }
        return false;
    }

    /**
     * Posts the work to the main looper's queue and returns at once, even when the caller is
     * already on the main thread, so the work never runs inside the current call. Work posted from
     * one thread runs in the order it was posted. The result of Handler.post is not checked, so
     * the method returns true regardless.
     */
    public static boolean CallInMainThread(final PxMainCall pxMainCall) {
        Handler handler = new Handler( Looper.getMainLooper() );
        handler.post(new Runnable() {
            @Override
            public void run() {
                // A null call is skipped when the task runs rather than rejected when it is
                // posted.
                if (pxMainCall != null) {
                    pxMainCall.CallInMainUI();
                }
            }
        });
        return true;
    }

    /**
     * Same as CallInMainThread but delayed by nDelayMs milliseconds. PxNative_CallBack_OnOpen and
     * PxNative_CallBack_OnClose pass 1, so their listeners run after the current callback has
     * returned rather than during it.
     */
    private static boolean CallInMainThreadDelay(final PxMainCall pxMainCall, int nDelayMs) {
        Handler handler = new Handler( Looper.getMainLooper() );
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (pxMainCall != null) {
                    pxMainCall.CallInMainUI();
                }
            }
        }, nDelayMs);
        return true;
    }

    /**
     * Works only on the main thread. Called from another thread it logs and returns false without
     * reposting, so the load is not started. It returns the listener's own result, or false when
     * no listener is set.
     */
    public static boolean PxNative_CallBack_StartLoaderFile(final String strUrl) throws IOException {
        if (IsInMainThread()) {
            if (mPxEbdNativeListener != null) {
                // The loader gets a callback object that feeds the fetched bytes straight to the
                // native side; the listener decides when, and on which thread, OnLoadedCall is
                // invoked.
                return mPxEbdNativeListener.StartLoaderFile(strUrl, new PxEbdNativeFileLoaderListener() {
                    @Override
                    public int OnLoadedCall(String strUrl, byte[] data) throws  Exception {
                        PxNative_Call_FileLoader(strUrl, data);
                        return 0;
                    }
                });
            }
        } else {
            PxLog.Debug("PxNative_CallBack_StartLoaderFile not in main thread");
        }
        return false;
    }

    /**
     * On the main thread this returns the listener's result. From any other thread it schedules
     * the stop on the main looper and returns false immediately, so in that case false means
     * deferred rather than failed.
     */
    public static boolean PxNative_CallBack_StopLoaderFile(final String strUrl) throws IOException {
        if (IsInMainThread()) {
            if (mPxEbdNativeListener != null) {
                return mPxEbdNativeListener.StopLoaderFile(strUrl);
            }
        } else {
            PxLog.Debug("PxNative_CallBack_StopLoaderFile not in main thread");
            // The listener is read again when the task runs, so a shutdown in the meantime that
            // clears it turns the stop into a no-op.
            CallInMainThread(new PxMainCall() {
                @Override
                public int CallInMainUI() {
                    if (mPxEbdNativeListener != null) {
                        mPxEbdNativeListener.StopLoaderFile(strUrl);
                    }
                    return 0;
                }
            });
        }
        return false;
    }

    /**
     * Unlike the other callbacks there is no main thread check here; the listener runs on
     * whichever thread delivers the log entry and must cope with that itself.
     */
    public static void PxNative_CallBack_OnPixPluginLog(int type, int level, String content) throws Exception {
        if (mPxEbdNativeListener != null) {
            mPxEbdNativeListener.OnPixPluginLog(type, level, content);
        }
    }

    /**
     * Follows the pattern shared by most view callbacks: on the main thread, look up the view by
     * id and call its listener right away; otherwise repost the same lookup to the main looper. A
     * missing view is logged as an error and a missing listener as a warning; neither throws.
     */
    static public void PxNative_CallBack_OnLoadComplete(final int nViewId, final String strUrl, final int nErrorCode) throws Exception {
        if (IsInMainThread()) {
            PxNativeView view = FindViewById(nViewId);
            if (view != null) {
                if (view.mPxViewListener != null) {
                    view.mPxViewListener.OnLoadComplete(strUrl, nErrorCode);
                } else {
                    PxLog.Warn("PxNative_CallBack_OnLoadComplete Vivew:" + nViewId + " mPxNativeViewListener null");
                }
            } else {
                PxLog.Error("PxNative_CallBack_OnLoadComplete Vivew:" + nViewId + " not");
            }
        } else {
            PxLog.Debug("PxNative_CallBack_OnLoadComplete not in main thread");
            // The lookup happens inside the posted task, not before posting, so a view destroyed
            // between the post and the run is reported as missing instead of having its listener
            // called.
            CallInMainThread(new PxMainCall() {
                @Override
                public int CallInMainUI() {
                    PxNativeView view = FindViewById(nViewId);
                    if (view != null) {
                        if (view.mPxViewListener != null) {
                            view.mPxViewListener.OnLoadComplete(strUrl, nErrorCode);
                        } else {
                            PxLog.Warn("PxNative_CallBack_OnLoadComplete Vivew:" + nViewId + " mPxNativeViewListener null");
                        }
                    } else {
                        PxLog.Error("PxNative_CallBack_OnLoadComplete Vivew:" + nViewId + " not");
                    }
                    return 0;
                }
            });
        }
    }

    /**
     * Same dispatch as OnLoadComplete, carrying a native error code and message to the view
     * listener's OnInternalError.
     */
    static public void PxNative_CallBack_OnInternalError(final int nViewId, final int error, final String msg) throws Exception {
        if (IsInMainThread()) {
            PxNativeView view = FindViewById(nViewId);
            if (view != null) {
                if (view.mPxViewListener != null) {
                    view.mPxViewListener.OnInternalError(error, msg);
                } else {
                    PxLog.Warn("PxNative_CallBack_OnInternalError Vivew:" + nViewId + " mPxNativeViewListener null");
                }
            } else {
                PxLog.Error("PxNative_CallBack_OnInternalError Vivew:" + nViewId + " not");
            }
        } else {
            PxLog.Debug("PxNative_CallBack_OnInternalError not in main thread");
            CallInMainThread(new PxMainCall() {
                @Override
                public int CallInMainUI() {
                    PxNativeView view = FindViewById(nViewId);
                    if (view != null) {
                        if (view.mPxViewListener != null) {
                            view.mPxViewListener.OnInternalError(error, msg);
                        } else {
                            PxLog.Warn("PxNative_CallBack_OnInternalError Vivew:" + nViewId + " mPxNativeViewListener null");
                        }
                    } else {
                        PxLog.Error("PxNative_CallBack_OnInternalError Vivew:" + nViewId + " not");
                    }
                    return 0;
                }
            });
        }
    }

    /**
     * Delivers a text message to the view listener; the message is passed as is and the view id is
     * used only for the lookup.
     */
    static public void PxNative_CallBack_OnMessage(final int nViewId, final String strMessage) throws Exception {
        if (IsInMainThread()) {
            PxNativeView view = FindViewById(nViewId);
            if (view != null) {
                if (view.mPxViewListener != null) {
                    view.mPxViewListener.OnMessage(strMessage);
                } else {
                    PxLog.Warn("PxNative_CallBack_OnMessage Vivew:" + nViewId + " mPxNativeViewListener null");
                }
            } else {
                PxLog.Error("PxNative_CallBack_OnMessage Vivew:" + nViewId + " not");
            }
        } else {
            PxLog.Debug("PxNative_CallBack_OnMessage not in main thread");
            CallInMainThread(new PxMainCall() {
                @Override
                public int CallInMainUI() {
                    PxNativeView view = FindViewById(nViewId);
                    if (view != null) {
                        if (view.mPxViewListener != null) {
                            view.mPxViewListener.OnMessage(strMessage);
                        } else {
                            PxLog.Warn("PxNative_CallBack_OnMessage Vivew:" + nViewId + " mPxNativeViewListener null");
                        }
                    } else {
                        PxLog.Error("PxNative_CallBack_OnMessage Vivew:" + nViewId + " not");
                    }
                    return 0;
                }
            });
        }
    }

    // Each block: 4-byte mask, 4-byte data length, then the data, which starts with the 4-byte view id
    static private void OnNeedUpdate_InSafe(byte[] drawCmdData, int nlen) {
        // Only buffers longer than 12 bytes can hold a header, a view id and draw data. Exactly 12
        // bytes is ignored without a log; anything shorter logs a warning that reports the array's
        // full length, not nlen.
        if (nlen > 12) {
            int nPos = 0;
            // Each pass needs 12 bytes, covering the mask, the length and the view id. If fewer
            // than 12 bytes remain after a block, they are ignored silently. For example, with
            // nlen 32 and two blocks whose length field is 8, the blocks start at 0 and 16, and
            // the loop stops at 32 because 32 plus 12 exceeds 32.
            while (nPos + 12 <= nlen) {
                // Each of the four header bytes must match a fixed marker. A single mismatch logs
                // the four bytes and abandons the rest of the buffer, since without a valid header
                // the next block's position cannot be known.
                if ( (drawCmdData[nPos+0] == (byte)0x56
                        && drawCmdData[nPos+1] == (byte)0x34
                        && drawCmdData[nPos+2] == (byte)0x12
                        && drawCmdData[nPos+3] == (byte)0xFE)
                ) {
                    // The length is little endian and counts the data from the view id onward,
                    // excluding the 8 byte header. Bytes 08 00 00 00 give a length of 8.
                    int nDataLen = bytes2int(drawCmdData[nPos+4], drawCmdData[nPos+5], drawCmdData[nPos+6], drawCmdData[nPos+7]);
                    // The data start points at the view id itself, so the range handed to the
                    // listener includes those 4 id bytes and not just the draw commands after
                    // them.
                    int nDataPos = nPos + 8;
                    int nViewId = bytes2int(drawCmdData[nPos+8], drawCmdData[nPos+9], drawCmdData[nPos+10], drawCmdData[nPos+11]);
                    // The end is the data start plus the stated length. It is not compared with
                    // nlen here, so the listener receives exactly the range the length field
                    // describes.
                    int nDataEndPos = nPos + 8 + nDataLen;
                    PxNativeView view = FindViewById(nViewId);
                    if (view != null) {
                        if (view.mPxViewListener != null) {
                            view.mPxViewListener.onNeedUpdate(drawCmdData, nDataPos, nDataEndPos);
                        } else {
                            PxLog.Warn("PxNative_CallBack_OnNeedUpdate Vivew:" + nViewId + " mPxNativeViewListener null");
                        }
                    } else {
                        PxLog.Error("PxNative_CallBack_OnNeedUpdate Vivew:" + nViewId + " not");
                    }
                    // Steps past the 8 byte header and the stated data length to the next block's
                    // mask. The step comes entirely from the length field, so blocks must be
                    // packed back to back with no padding between them.
                    nPos += 8 + nDataLen;
                } else {
                    PxLog.Warn("PxNative_CallBack_OnNeedUpdate data mask error:" + drawCmdData[nPos+0] + " " + drawCmdData[nPos+1] + " " + drawCmdData[nPos+2] + " " + drawCmdData[nPos+3]);
                    break;
                }
            }
        } else if (nlen == 12) {
            // a lone header carries no draw data
        } else {
            PxLog.Warn("PxNative_CallBack_OnNeedUpdate data len error:" + drawCmdData.length);
        }
    }

    /**
     * When reposted, the task holds a reference to the same array rather than a copy, so the bytes
     * parsed on the main thread are whatever the array contains at the moment the task runs.
     */
    static public void PxNative_CallBack_OnNeedUpdate(final byte[] drawCmdData, final int nlen) throws Exception {
        if (IsInMainThread()) {
            OnNeedUpdate_InSafe(drawCmdData, nlen);
        } else {
            PxLog.Debug("PxNative_CallBack_OnNeedUpdate not in main thread");
            CallInMainThread(new PxMainCall() {
                @Override
                public int CallInMainUI() {
                    OnNeedUpdate_InSafe(drawCmdData, nlen);
                    return 0;
                }
            });
        }
    }

    /**
     * Unlike most callbacks, this one also defers on the main thread, by 1 ms through
     * CallInMainThreadDelay, so OnEventOpen runs only after this call has returned. Off the main
     * thread it is posted with no delay. Both paths look up the view when the task runs.
     */
    public static void PxNative_CallBack_OnOpen(final int nViewId, final String pszUrl, final String pszName, final String pszFeatures, final boolean bReplace) throws Exception {
        if (IsInMainThread()) {
            CallInMainThreadDelay(new PxMainCall() {
                @Override
                public int CallInMainUI() {
                    PxNativeView view = FindViewById(nViewId);
                    if (view != null) {
                        if (view.mPxViewListener != null) {
                            view.mPxViewListener.OnEventOpen(pszUrl, pszName, pszFeatures, bReplace);
                        } else {
                            PxLog.Warn("PxNative_CallBack_OnOpen Vivew:" + nViewId + " mPxNativeViewListener null");
                        }
                    } else {
                        PxLog.Error("PxNative_CallBack_OnOpen Vivew:" + nViewId + " not");
                    }
                    return 0;
                }
            }, 1);
        } else {
            PxLog.Debug("PxNative_CallBack_OnOpen not in main thread");
            CallInMainThread(new PxMainCall() {
                @Override
                public int CallInMainUI() {
                    PxNativeView view = FindViewById(nViewId);
                    if (view != null) {
                        if (view.mPxViewListener != null) {
                            view.mPxViewListener.OnEventOpen(pszUrl, pszName, pszFeatures, bReplace);
                        } else {
                            PxLog.Warn("PxNative_CallBack_OnOpen Vivew:" + nViewId + " mPxNativeViewListener null");
                        }
                    } else {
                        PxLog.Error("PxNative_CallBack_OnOpen Vivew:" + nViewId + " not");
                    }
                    return 0;
                }
            });
        }
    }

    /**
     * Deferred exactly like OnOpen: 1 ms later when already on the main thread and posted right
     * away otherwise, so OnEventClose never runs inside the callback itself.
     */
    public static void PxNative_CallBack_OnClose(final int nViewId) throws Exception {
        if (IsInMainThread()) {
            CallInMainThreadDelay(new PxMainCall() {
                @Override
                public int CallInMainUI() {
                    PxNativeView view = FindViewById(nViewId);
                    if (view != null) {
                        if (view.mPxViewListener != null) {
                            view.mPxViewListener.OnEventClose();
                        } else {
                            PxLog.Warn("PxNative_CallBack_OnClose Vivew:" + nViewId + " mPxNativeViewListener null");
                        }
                    } else {
                        PxLog.Error("PxNative_CallBack_OnClose Vivew:" + nViewId + " not");
                    }
                    return 0;
                }
            }, 1);
        } else {
            PxLog.Debug("PxNative_CallBack_OnClose not in main thread");
            CallInMainThread(new PxMainCall() {
                @Override
                public int CallInMainUI() {
                    PxNativeView view = FindViewById(nViewId);
                    if (view != null) {
                        if (view.mPxViewListener != null) {
                            view.mPxViewListener.OnEventClose();
                        } else {
                            PxLog.Warn("PxNative_CallBack_OnClose Vivew:" + nViewId + " mPxNativeViewListener null");
                        }
                    } else {
                        PxLog.Error("PxNative_CallBack_OnClose Vivew:" + nViewId + " not");
                    }
                    return 0;
                }
            });
        }
    }

    /**
     * Dispatched like OnLoadComplete; any answer from OnEventAlert is not relayed back, so the
     * method returns nothing.
     */
    public static void PxNative_CallBack_OnAlert(final int nViewId, final String pszText) throws Exception {
        if (IsInMainThread()) {
            PxNativeView view = FindViewById(nViewId);
            if (view != null) {
                if (view.mPxViewListener != null) {
                    view.mPxViewListener.OnEventAlert(pszText);
                } else {
                    PxLog.Warn("PxNative_CallBack_OnAlert Vivew:" + nViewId + " mPxViewListener null");
                }
            } else {
                PxLog.Error("PxNative_CallBack_OnAlert Vivew:" + nViewId + " not");
            }
        } else {
            PxLog.Debug("PxNative_CallBack_OnAlert not in main thread");
            CallInMainThread(new PxMainCall() {
                @Override
                public int CallInMainUI() {
                    PxNativeView view = FindViewById(nViewId);
                    if (view != null) {
                        if (view.mPxViewListener != null) {
                            view.mPxViewListener.OnEventAlert(pszText);
                        } else {
                            PxLog.Warn("PxNative_CallBack_OnAlert Vivew:" + nViewId + " mPxViewListener null");
                        }
                    } else {
                        PxLog.Error("PxNative_CallBack_OnAlert Vivew:" + nViewId + " not");
                    }
                    return 0;
                }
            });
        }
    }


    /**
     * The caller needs the answer synchronously, so only the main thread path asks the listener.
     * Off the main thread, for an unknown view or with no listener, it returns false without
     * asking, which the caller cannot distinguish from a declined confirmation.
     */
    public static boolean PxNative_CallBack_OnConfirm(final int nViewId, final String strText) throws Exception {
        if (IsInMainThread()) {
            PxNativeView view = FindViewById(nViewId);
            if (view != null) {
                if (view.mPxViewListener != null) {
                    return view.mPxViewListener.OnEventConfirm(strText);
                } else {
                    PxLog.Warn("PxNative_CallBack_OnConfirm Vivew:" + nViewId + " mPxViewListener null");
                }
            } else {
                PxLog.Error("PxNative_CallBack_OnConfirm Vivew:" + nViewId + " not");
            }
        } else {
            PxLog.Debug("PxNative_CallBack_OnConfirm not in main thread");
        }
        return false;
    }

    /**
     * Also synchronous. Only the main thread path asks the listener, and every other path returns
     * an empty string instead of a typed answer.
     */
    public static String PxNative_CallBack_OnPrompt(final int nViewId, final String strText, final String strDefaultText) throws Exception {
        if (IsInMainThread()) {
            PxNativeView view = FindViewById(nViewId);
            if (view != null) {
                if (view.mPxViewListener != null) {
                    return view.mPxViewListener.OnEventPrompt(strText, strDefaultText);
                } else {
                    PxLog.Warn("PxNative_CallBack_OnPrompt Vivew:" + nViewId + " mPxViewListener null");
                }
            } else {
                PxLog.Error("PxNative_CallBack_OnPrompt Vivew:" + nViewId + " not");
            }
        } else {
            PxLog.Debug("PxNative_CallBack_OnPrompt not in main thread");
        }
        return "";
    }

    /**
     * Each movement and scroll callback maps to one EPxTransformType value and passes its two ints
     * through unchanged. Here they are offsets for em_transform_move_by. The main thread and
     * reposted paths are otherwise identical to OnLoadComplete.
     */
    public static void PxNative_CallBack_OnMoveBy(final int nViewId, final int nXposMoveBy, final int nYposMoveBy) throws Exception {
        if (IsInMainThread()) {
            PxNativeView view = FindViewById(nViewId);
            if (view != null) {
                if (view.mPxViewListener != null) {
                    view.mPxViewListener.OnEventTransform(EPxTransformType.em_transform_move_by, nXposMoveBy, nYposMoveBy);
                } else {
                    PxLog.Warn("PxNative_CallBack_OnMoveBy Vivew:" + nViewId + " mPxViewListener null");
                }
            } else {
                PxLog.Error("PxNative_CallBack_OnMoveBy Vivew:" + nViewId + " not");
            }
        } else {
            PxLog.Debug("PxNative_CallBack_OnMoveBy not in main thread");
            CallInMainThread(new PxMainCall() {
                @Override
                public int CallInMainUI() {
                    PxNativeView view = FindViewById(nViewId);
                    if (view != null) {
                        if (view.mPxViewListener != null) {
                            view.mPxViewListener.OnEventTransform(EPxTransformType.em_transform_move_by, nXposMoveBy, nYposMoveBy);
                        } else {
                            PxLog.Warn("PxNative_CallBack_OnMoveBy Vivew:" + nViewId + " mPxViewListener null");
                        }
                    } else {
                        PxLog.Error("PxNative_CallBack_OnMoveBy Vivew:" + nViewId + " not");
                    }
                    return 0;
                }
            });
        }
    }

    /**
     * Absolute position for em_transform_move_to; positions are not checked against the screen or
     * view bounds.
     */
    public static void PxNative_CallBack_OnMoveTo(final int nViewId, final int nXposMoveTo, final int nYposMoveTo) throws Exception {
        if (IsInMainThread()) {
            PxNativeView view = FindViewById(nViewId);
            if (view != null) {
                if (view.mPxViewListener != null) {
                    view.mPxViewListener.OnEventTransform(EPxTransformType.em_transform_move_to, nXposMoveTo, nYposMoveTo);
                } else {
                    PxLog.Warn("PxNative_CallBack_OnMoveTo Vivew:" + nViewId + " mPxViewListener null");
                }
            } else {
                PxLog.Error("PxNative_CallBack_OnMoveTo Vivew:" + nViewId + " not");
            }
        } else {
            PxLog.Debug("PxNative_CallBack_OnMoveTo not in main thread");
            CallInMainThread(new PxMainCall() {
                @Override
                public int CallInMainUI() {
                    PxNativeView view = FindViewById(nViewId);
                    if (view != null) {
                        if (view.mPxViewListener != null) {
                            view.mPxViewListener.OnEventTransform(EPxTransformType.em_transform_move_to, nXposMoveTo, nYposMoveTo);
                        } else {
                            PxLog.Warn("PxNative_CallBack_OnMoveTo Vivew:" + nViewId + " mPxViewListener null");
                        }
                    } else {
                        PxLog.Error("PxNative_CallBack_OnMoveTo Vivew:" + nViewId + " not");
                    }
                    return 0;
                }
            });
        }
    }

    /**
     * Width and height offsets for em_transform_size_by; they may be negative, since they are
     * passed through as plain ints.
     */
    public static void PxNative_CallBack_OnResizeBy(final int nViewId, final int nOffsetWidth, final int nOffsetHeight) throws Exception {
        if (IsInMainThread()) {
            PxNativeView view = FindViewById(nViewId);
            if (view != null) {
                if (view.mPxViewListener != null) {
                    view.mPxViewListener.OnEventTransform(EPxTransformType.em_transform_size_by, nOffsetWidth, nOffsetHeight);
                } else {
                    PxLog.Warn("PxNative_CallBack_OnResizeBy Vivew:" + nViewId + " mPxViewListener null");
                }
            } else {
                PxLog.Error("PxNative_CallBack_OnResizeBy Vivew:" + nViewId + " not");
            }
        } else {
            PxLog.Debug("PxNative_CallBack_OnResizeBy not in main thread");
            CallInMainThread(new PxMainCall() {
                @Override
                public int CallInMainUI() {
                    PxNativeView view = FindViewById(nViewId);
                    if (view != null) {
                        if (view.mPxViewListener != null) {
                            view.mPxViewListener.OnEventTransform(EPxTransformType.em_transform_size_by, nOffsetWidth, nOffsetHeight);
                        } else {
                            PxLog.Warn("PxNative_CallBack_OnResizeBy Vivew:" + nViewId + " mPxViewListener null");
                        }
                    } else {
                        PxLog.Error("PxNative_CallBack_OnResizeBy Vivew:" + nViewId + " not");
                    }
                    return 0;
                }
            });
        }
    }

    /**
     * New width and height for em_transform_size_to, passed through as given.
     */
    public static void PxNative_CallBack_OnResizeTo(final int nViewId, final int nNewWidth, final int nNewHeight) throws Exception {
        if (IsInMainThread()) {
            PxNativeView view = FindViewById(nViewId);
            if (view != null) {
                if (view.mPxViewListener != null) {
                    view.mPxViewListener.OnEventTransform(EPxTransformType.em_transform_size_to, nNewWidth, nNewHeight);
                } else {
                    PxLog.Warn("PxNative_CallBack_OnResizeTo Vivew:" + nViewId + " mPxViewListener null");
                }
            } else {
                PxLog.Error("PxNative_CallBack_OnResizeTo Vivew:" + nViewId + " not");
            }
        } else {
            PxLog.Debug("PxNative_CallBack_OnResizeTo not in main thread");
            CallInMainThread(new PxMainCall() {
                @Override
                public int CallInMainUI() {
                    PxNativeView view = FindViewById(nViewId);
                    if (view != null) {
                        if (view.mPxViewListener != null) {
                            view.mPxViewListener.OnEventTransform(EPxTransformType.em_transform_size_to, nNewWidth, nNewHeight);
                        } else {
                            PxLog.Warn("PxNative_CallBack_OnResizeTo Vivew:" + nViewId + " mPxViewListener null");
                        }
                    } else {
                        PxLog.Error("PxNative_CallBack_OnResizeTo Vivew:" + nViewId + " not");
                    }
                    return 0;
                }
            });
        }
    }

    /**
     * Scroll offsets for em_transform_scroll_by.
     */
    public static void PxNative_CallBack_OnScrollBy(final int nViewId, final int nOffsetXpos, final int nOffsetYpos) throws Exception {
        if (IsInMainThread()) {
            PxNativeView view = FindViewById(nViewId);
            if (view != null) {
                if (view.mPxViewListener != null) {
                    view.mPxViewListener.OnEventTransform(EPxTransformType.em_transform_scroll_by, nOffsetXpos, nOffsetYpos);
                } else {
                    PxLog.Warn("PxNative_CallBack_OnScrollBy Vivew:" + nViewId + " mPxViewListener null");
                }
            } else {
                PxLog.Error("PxNative_CallBack_OnScrollBy Vivew:" + nViewId + " not");
            }
        } else {
            PxLog.Debug("PxNative_CallBack_OnScrollBy not in main thread");
            CallInMainThread(new PxMainCall() {
                @Override
                public int CallInMainUI() {
                    PxNativeView view = FindViewById(nViewId);
                    if (view != null) {
                        if (view.mPxViewListener != null) {
                            view.mPxViewListener.OnEventTransform(EPxTransformType.em_transform_scroll_by, nOffsetXpos, nOffsetYpos);
                        } else {
                            PxLog.Warn("PxNative_CallBack_OnScrollBy Vivew:" + nViewId + " mPxViewListener null");
                        }
                    } else {
                        PxLog.Error("PxNative_CallBack_OnScrollBy Vivew:" + nViewId + " not");
                    }
                    return 0;
                }
            });
        }
    }

    /**
     * Absolute scroll position for em_transform_scroll_to.
     */
    public static void PxNative_CallBack_OnScrollTo(final int nViewId, final int nNewXpos, final int nNewYpos) throws Exception {
        if (IsInMainThread()) {
            PxNativeView view = FindViewById(nViewId);
            if (view != null) {
                if (view.mPxViewListener != null) {
                    view.mPxViewListener.OnEventTransform(EPxTransformType.em_transform_scroll_to, nNewXpos, nNewYpos);
                } else {
                    PxLog.Warn("PxNative_CallBack_OnScrollTo Vivew:" + nViewId + " mPxViewListener null");
                }
            } else {
                PxLog.Error("PxNative_CallBack_OnScrollTo Vivew:" + nViewId + " not");
            }
        } else {
            PxLog.Debug("PxNative_CallBack_OnScrollTo not in main thread");
            CallInMainThread(new PxMainCall() {
                @Override
                public int CallInMainUI() {
                    PxNativeView view = FindViewById(nViewId);
                    if (view != null) {
                        if (view.mPxViewListener != null) {
                            view.mPxViewListener.OnEventTransform(EPxTransformType.em_transform_scroll_to, nNewXpos, nNewYpos);
                        } else {
                            PxLog.Warn("PxNative_CallBack_OnScrollTo Vivew:" + nViewId + " mPxViewListener null");
                        }
                    } else {
                        PxLog.Error("PxNative_CallBack_OnScrollTo Vivew:" + nViewId + " not");
                    }
                    return 0;
                }
            });
        }
    }

    /**
     * Checks only that the view is registered; its listener is not involved, and PxInputSystem
     * handles the request. On the main thread it returns PxInputSystem's result, or false for an
     * unknown view. Off the main thread it posts the request and returns true at once, so true
     * then means scheduled, not performed.
     */
    public static boolean PxNative_CallBack_OnActivateInput(final int nViewId, final int nKeyboardType, final String strDefaultText, final String pszHintText) {
        if (IsInMainThread()) {
            PxNativeView view = FindViewById(nViewId);
            if (view != null) {
                return PxInputSystem.OnActivateInput(nViewId, nKeyboardType, strDefaultText, pszHintText);
            } else {
                PxLog.Error("PxNative_CallBack_OnActivateInput Vivew:" + nViewId + " not");
            }
        } else {
            PxLog.Debug("PxNative_CallBack_OnActivateInput not in main thread");
            CallInMainThread(new PxMainCall() {
                @Override
                public int CallInMainUI() {
                    PxNativeView view = FindViewById(nViewId);
                    if (view != null) {
                        // PxInputSystem's result is discarded here because the caller has already
                        // received true.
                        PxInputSystem.OnActivateInput(nViewId, nKeyboardType, strDefaultText, pszHintText);
                    } else {
                        PxLog.Error("PxNative_CallBack_OnActivateInput Vivew:" + nViewId + " not");
                    }
                    return 0;
                }
            });
            return true;
        }
        return false;
    }

    /**
     * Mirrors OnActivateInput: synchronous result on the main thread, or false for an unknown
     * view, and an immediate true when reposted from another thread.
     */
    public static boolean PxNative_CallBack_OnDeativateInput(final int nViewId) {
        if (IsInMainThread()) {
            PxNativeView view = FindViewById(nViewId);
            if (view != null) {
                return PxInputSystem.OnDeativateInput(nViewId);
            } else {
                PxLog.Error("PxNative_CallBack_OnDeativateInput Vivew:" + nViewId + " not");
            }
        } else {
            PxLog.Debug("PxNative_CallBack_OnScrollTo not in main thread");
            CallInMainThread(new PxMainCall() {
                @Override
                public int CallInMainUI() {
                    PxNativeView view = FindViewById(nViewId);
                    if (view != null) {
                        PxInputSystem.OnDeativateInput(nViewId);
                    } else {
                        PxLog.Error("PxNative_CallBack_OnDeativateInput Vivew:" + nViewId + " not");
                    }
                    return 0;
                }
            });
            return true;
        }
        return false;
    }

    /**
     * Off the main thread the clipboard is not read and an empty string is returned, which looks
     * the same as an empty clipboard.
     */
    public static  String PxNative_Callback_GetClipboard() {
        String strText = "";
        if (IsInMainThread()) {
            strText = PxInputSystem.GetClipboard();
        }
        return  strText;
    }

    /**
     * Off the main thread the request is dropped without a log or a repost.
     */
    public static void PxNative_Callback_SetClipboard(String strText) {
        if (IsInMainThread()) {
            PxInputSystem.SetClipboard(strText);
        }
    }

    /**
     * An id has to come back synchronously, so off the main thread this logs an error and returns
     * 0, as it also does when no draw listener is set; callers see 0 as the failed result.
     */
    public static int PxNative_CallBack_CreateImage(String strPath) throws Exception {
        if (!IsInMainThread()) {
            PxLog.Error("PxNative_CallBack_CreateImage must be call in main thread");
            return 0;
        }
        if (mPxEbdNativeDrawListener != null) {
            return mPxEbdNativeDrawListener.CreateImage(strPath);
        }
        return 0;
    }

    /**
     * Off the main thread the initialization is posted and 0 is returned at once, whatever the
     * listener later returns. The posted task keeps a reference to imageData rather than a copy,
     * so the pixels must stay unchanged until it runs.
     */
    public static int PxNative_CallBack_InitImageByRawData(final int nImageId, final int nWidth, final int nHeight, final int nImageFlag, final int nPixelFormat, final byte[] imageData) throws Exception {
        if (!IsInMainThread()) {
            PxLog.Warn("PxNative_CallBack_InitImageByRawData not called in main thread");
            CallInMainThread(new PxMainCall() {
                @Override
                public int CallInMainUI() {
                    if (mPxEbdNativeDrawListener != null) {
                        mPxEbdNativeDrawListener.InitImageByRawData(nImageId, nWidth, nHeight, nImageFlag, nPixelFormat, imageData);
                    }
                    return 0;
                }
            });
            return 0;
        } else {
            if (mPxEbdNativeDrawListener != null) {
                return mPxEbdNativeDrawListener.InitImageByRawData(nImageId, nWidth, nHeight, nImageFlag, nPixelFormat, imageData);
            }
        }
        return 0;
    }

    /**
     * Same split as InitImageByRawData: the listener's result is returned only on the main thread,
     * the reposted path always returns 0, and the posted task reads imageData when it runs.
     */
    public static int PxNative_CallBack_UpdateImage(final int nImageId, final int nPixelFormat, final byte[] imageData) throws Exception {
        if (!IsInMainThread()) {
            PxLog.Warn("PxNative_CallBack_UpdateImage not called in main thread");
            CallInMainThread(new PxMainCall() {
                @Override
                public int CallInMainUI() {
                    if (mPxEbdNativeDrawListener != null) {
                        mPxEbdNativeDrawListener.UpdateImage(nImageId, nPixelFormat, imageData);
                    }
                    return 0;
                }
            });
            return 0;
        } else {
            if (mPxEbdNativeDrawListener != null) {
                return mPxEbdNativeDrawListener.UpdateImage(nImageId, nPixelFormat, imageData);
            }
        }
        return 0;
    }

    /**
     * Synchronous query: false off the main thread and false with no draw listener, the same value
     * as a non-external image.
     */
    public static boolean PxNative_CallBack_IsImageExternal(int nImageId) throws Exception {
        if (!IsInMainThread()) {
            PxLog.Error("PxNative_CallBack_IsImageExternal must be call in main thread");
            return false;
        }
        if (mPxEbdNativeDrawListener != null) {
            return mPxEbdNativeDrawListener.IsImageExternal(nImageId);
        }
        return false;
    }

    /**
     * Falls back to 10 off the main thread or with no listener, so the caller always gets a
     * nonzero width.
     */
    public static int PxNative_CallBack_GetImageWidth(int nImageId) throws Exception {
        if (!IsInMainThread()) {
            PxLog.Error("PxNative_CallBack_GetImageWidth must be call in main thread");
            return 10;
        }
        if (mPxEbdNativeDrawListener != null) {
            return mPxEbdNativeDrawListener.GetImageWidth(nImageId);
        }
        return 10;
    }

    /**
     * Height counterpart of GetImageWidth, with the same fallback of 10.
     */
    public static int PxNative_CallBack_GetImageHeight(int nImageId) throws Exception {
        if (!IsInMainThread()) {
            PxLog.Error("PxNative_CallBack_GetImageHeight must be call in main thread");
            return 10;
        }
        if (mPxEbdNativeDrawListener != null) {
            return mPxEbdNativeDrawListener.GetImageHeight(nImageId);
        }
        return 10;
    }

    /**
     * Returns true whenever the delete is posted or no listener is set; only the main thread path
     * with a listener can return false.
     */
    public static boolean PxNative_CallBack_DeleteImage(final int nImageId) throws Exception {
        if (!IsInMainThread()) {
            PxLog.Warn("PxNative_CallBack_DeleteImage not called in main thread");
            CallInMainThread(new PxMainCall() {
                @Override
                public int CallInMainUI() {
                    if (mPxEbdNativeDrawListener != null) {
                        mPxEbdNativeDrawListener.DeleteImage(nImageId);
                    }
                    return 0;
                }
            });
            return true;
        } else {
            if (mPxEbdNativeDrawListener != null) {
                return mPxEbdNativeDrawListener.DeleteImage(nImageId);
            }
        }
        return true;
    }

    /**
     * Synchronous like CreateImage; 0 off the main thread or with no draw listener.
     */
    public static int PxNative_CallBack_CreateFont(String fontfamily, int nSize, int nWeight, int nUnderline, int nItalic) throws Exception {
        if (!IsInMainThread()) {
            PxLog.Error("PxNative_CallBack_CreateFont must be call in main thread");
            return 0;
        }

        if (mPxEbdNativeDrawListener != null) {
            return mPxEbdNativeDrawListener.CreateFont(fontfamily, nSize, nWeight, nUnderline, nItalic);
        }
        return 0;
    }

    /**
     * This and the following font metric callbacks fall back to 1 off the main thread or with no
     * draw listener, so callers never receive 0 to divide by.
     */
    public static int PxNative_CallBack_GetFontHeight(int nFontId) throws Exception {
        if (!IsInMainThread()) {
            PxLog.Error("PxNative_CallBack_GetFontHeight must be call in main thread");
            return 1;
        }
        if (mPxEbdNativeDrawListener != null) {
            return mPxEbdNativeDrawListener.GetFontHeight(nFontId);
        }
        return 1;
    }

    /**
     * Ascent from the draw listener for the given font id, with the fallback of 1.
     */
    public static int PxNative_CallBack_GetFontAscent(int nFontId) throws Exception {
        if (!IsInMainThread()) {
            PxLog.Error("PxNative_CallBack_GetFontAscent must be call in main thread");
            return 1;
        }
        if (mPxEbdNativeDrawListener != null) {
            return mPxEbdNativeDrawListener.GetFontAscent(nFontId);
        }
        return 1;
    }

    /**
     * Descent from the draw listener, with the fallback of 1.
     */
    public static int PxNative_CallBack_GetFontDescent(int nFontId) throws Exception {
        if (!IsInMainThread()) {
            PxLog.Error("PxNative_CallBack_GetFontDescent must be call in main thread");
            return 1;
        }
        if (mPxEbdNativeDrawListener != null) {
            return mPxEbdNativeDrawListener.GetFontDescent(nFontId);
        }
        return 1;
    }

    /**
     * Forwards to GetFontXHeight on the draw listener, with the fallback of 1.
     */
    public static int PxNative_CallBack_GetFontXheight(int nFontId) throws Exception {
        if (!IsInMainThread()) {
            PxLog.Error("PxNative_CallBack_GetFontXheight must be call in main thread");
            return 1;
        }
        if (mPxEbdNativeDrawListener != null) {
            return mPxEbdNativeDrawListener.GetFontXHeight(nFontId);
        }
        return 1;
    }

    /**
     * False off the main thread or with no draw listener.
     */
    public static boolean PxNative_CallBack_GetFontDrawSpaces(int nFontId) throws Exception {
        if (!IsInMainThread()) {
            PxLog.Error("PxNative_CallBack_GetFontDrawSpaces must be call in main thread");
            return false;
        }
        if (mPxEbdNativeDrawListener != null) {
            return mPxEbdNativeDrawListener.GetFontDrawSpaces(nFontId);
        }
        return false;
    }

    /**
     * Same split as DeleteImage: true when posted or with no listener, and the listener's result
     * only on the main thread.
     */
    public static boolean PxNative_CallBack_DeleteFont(final int nFontId) throws Exception {
        if (!IsInMainThread()) {
            PxLog.Warn("PxNative_CallBack_DeleteFont not called in main thread");
            CallInMainThread(new PxMainCall() {
                @Override
                public int CallInMainUI() {
                    if (mPxEbdNativeDrawListener != null) {
                        mPxEbdNativeDrawListener.DeleteFont(nFontId);
                    }
                    return 0;
                }
            });
            return true;
        } else {
            if (mPxEbdNativeDrawListener != null) {
                return mPxEbdNativeDrawListener.DeleteFont(nFontId);
            }
        }
        return true;
    }

    /**
     * Not reposted: off the main thread the registration is dropped and false is returned, the
     * same as a failed registration.
     */
    public static boolean PxNative_CallBack_RegFont(final String fontfamily, final String fontfile, final String srcType, final String custom) throws Exception {
        if (!IsInMainThread()) {
            PxLog.Warn("PxNative_CallBack_RegFont not called in main thread");
            return false;
        } else {
            if (mPxEbdNativeDrawListener != null) {
                return mPxEbdNativeDrawListener.RegFont(fontfamily, fontfile, srcType, custom);
            }
        }
        return false;
    }

    /**
     * Width comes back as a float; the fallback of 1 applies off the main thread or with no draw
     * listener.
     */
    public static float PxNative_CallBack_TextWidth(int nFontId, String strText) throws Exception {
        if (!IsInMainThread()) {
            PxLog.Error("PxNative_CallBack_TextWidth must be call in main thread");
            return 1;
        }
        if (mPxEbdNativeDrawListener != null) {
            return mPxEbdNativeDrawListener.TextWidth(nFontId, strText);
        }
        return 1;
    }

    /**
     * Without a usable draw listener the point value is returned unchanged, so 12 points become 12
     * pixels.
     */
    public static int PxNative_CallBack_PtToPix(int nPt) throws Exception {
        if (!IsInMainThread()) {
            PxLog.Error("PxNative_CallBack_PtToPix must be call in main thread");
            return nPt;
        }
        if (mPxEbdNativeDrawListener != null) {
            return mPxEbdNativeDrawListener.PtToPix(nPt);
        }
        return nPt;
    }

    /**
     * Falls back to 16 off the main thread or with no draw listener.
     */
    public static int PxNative_CallBack_DefaultFontSize() throws Exception {
        if (!IsInMainThread()) {
            PxLog.Error("PxNative_CallBack_DefaultFontSize must be call in main thread");
            return 16;
        }
        if (mPxEbdNativeDrawListener != null) {
            return mPxEbdNativeDrawListener.DefaultFontSize();
        }
        return 16;
    }

    /**
     * Falls back to the name "default" off the main thread or with no draw listener.
     */
    public static String PxNative_CallBack_DefaultFontName() throws Exception {
        if (!IsInMainThread()) {
            PxLog.Error("PxNative_CallBack_DefaultFontName must be call in main thread");
            return "default";
        }
        if (mPxEbdNativeDrawListener != null) {
            return mPxEbdNativeDrawListener.DefaultFontName();
        }
        return "default";
    }

    /**
     * Routed to PxEmbeddedMgr rather than to a view listener, and without a registry lookup here,
     * so messages for any id are forwarded.
     */
    public static void PxNative_CallBack_OnEngineMessage(final int nViewId, final int nType, final int nCode, final String strMsg) throws Exception {
        if (IsInMainThread()) {
            PxEmbeddedMgr.OnEngineMessage(nViewId, nType, nCode, strMsg);
        } else {
            PxLog.Debug("PxNative_CallBack_OnEngineMessage not in main thread");
            CallInMainThread(new PxMainCall() {
                @Override
                public int CallInMainUI() {
                    PxEmbeddedMgr.OnEngineMessage(nViewId, nType, nCode, strMsg);
                    return 0;
                }
            });
        }
    }

    /**
     * The script VM callbacks follow the view pattern but look the VM up through
     * PxEmbdScriptVM.GetVMById. An unknown VM is logged as an error, while a VM without a listener
     * is skipped with no log at all.
     */
    public static void PxNative_CallBack_OnVMOpen(final int nVMId, final String pszUrl, final String pszName, final String pszFeatures, final boolean bReplace) throws Exception {
        if (IsInMainThread()) {
            PxEmbdScriptVM vm = PxEmbdScriptVM.GetVMById(nVMId);
            if (vm != null) {
                if (vm.GetListener() != null) {
                    vm.GetListener().OnOpen(pszUrl, pszName, pszFeatures, bReplace);
                }
            } else {
                PxLog.Error("PxNative_CallBack_OnVMOpen not found vm" + nVMId);
            }
        } else {
            PxLog.Debug("PxNative_CallBack_OnVMOpen not in main thread");
            CallInMainThread(new PxMainCall() {
                @Override
                public int CallInMainUI() {
                    PxEmbdScriptVM vm = PxEmbdScriptVM.GetVMById(nVMId);
                    if (vm != null) {
                        if (vm.GetListener() != null) {
                            vm.GetListener().OnOpen(pszUrl, pszName, pszFeatures, bReplace);
                        }
                    } else {
                        PxLog.Error("PxNative_CallBack_OnVMOpen not found vm" + nVMId);
                    }
                    return 0;
                }
            });
        }
    }

    /**
     * VM close notification, dispatched as in OnVMOpen.
     */
    public static void PxNative_CallBack_OnVMClose(final int nVMId) throws Exception {
        if (IsInMainThread()) {
            PxEmbdScriptVM vm = PxEmbdScriptVM.GetVMById(nVMId);
            if (vm != null) {
                if (vm.GetListener() != null) {
                    vm.GetListener().OnClose();
                }
            } else {
                PxLog.Error("PxNative_CallBack_OnVMClose not found vm" + nVMId);
            }
        } else {
            PxLog.Debug("PxNative_CallBack_OnVMClose not in main thread");
            CallInMainThread(new PxMainCall() {
                @Override
                public int CallInMainUI() {
                    PxEmbdScriptVM vm = PxEmbdScriptVM.GetVMById(nVMId);
                    if (vm != null) {
                        if (vm.GetListener() != null) {
                            vm.GetListener().OnClose();
                        }
                    } else {
                        PxLog.Error("PxNative_CallBack_OnVMClose not found vm" + nVMId);
                    }
                    return 0;
                }
            });
        }
    }

    /**
     * bSuccess is passed to the VM listener unchanged.
     */
    public static void PxNative_CallBack_OnVMLoadComplete(final int nVMId, final String pszUrl, final boolean bSuccess) throws Exception {
        if (IsInMainThread()) {
            PxEmbdScriptVM vm = PxEmbdScriptVM.GetVMById(nVMId);
            if (vm != null) {
                if (vm.GetListener() != null) {
                    vm.GetListener().OnLoadComplete(pszUrl, bSuccess);
                }
            } else {
                PxLog.Error("PxNative_CallBack_OnVMLoadComplete not found vm" + nVMId);
            }
        } else {
            PxLog.Debug("PxNative_CallBack_OnVMLoadComplete not in main thread");
            CallInMainThread(new PxMainCall() {
                @Override
                public int CallInMainUI() {
                    PxEmbdScriptVM vm = PxEmbdScriptVM.GetVMById(nVMId);
                    if (vm != null) {
                        if (vm.GetListener() != null) {
                            vm.GetListener().OnLoadComplete(pszUrl, bSuccess);
                        }
                    } else {
                        PxLog.Error("PxNative_CallBack_OnVMLoadComplete not found vm" + nVMId);
                    }
                    return 0;
                }
            });
        }
    }

    /**
     * Error code and message go to the VM listener's OnInternalError.
     */
    public static void PxNative_CallBack_OnVMInternalError(final int nVMId, final int error, final String msg) throws Exception {
        if (IsInMainThread()) {
            PxEmbdScriptVM vm = PxEmbdScriptVM.GetVMById(nVMId);
            if (vm != null) {
                if (vm.GetListener() != null) {
                    vm.GetListener().OnInternalError(error, msg);
                }
            } else {
                PxLog.Error("PxNative_CallBack_OnVMInternalError not found vm" + nVMId);
            }
        } else {
            PxLog.Debug("PxNative_CallBack_OnVMInternalError not in main thread");
            CallInMainThread(new PxMainCall() {
                @Override
                public int CallInMainUI() {
                    PxEmbdScriptVM vm = PxEmbdScriptVM.GetVMById(nVMId);
                    if (vm != null) {
                        if (vm.GetListener() != null) {
                            vm.GetListener().OnInternalError(error, msg);
                        }
                    } else {
                        PxLog.Error("PxNative_CallBack_OnVMInternalError not found vm" + nVMId);
                    }
                    return 0;
                }
            });
        }
    }

    /**
     * Text message for the VM listener.
     */
    public static void PxNative_CallBack_OnVMMessage(final int nVMId, final String pszMessage) throws Exception {
        if (IsInMainThread()) {
            PxEmbdScriptVM vm = PxEmbdScriptVM.GetVMById(nVMId);
            if (vm != null) {
                if (vm.GetListener() != null) {
                    vm.GetListener().OnMessage(pszMessage);
                }
            } else {
                PxLog.Error("PxNative_CallBack_OnVMMessage not found vm" + nVMId);
            }
        } else {
            PxLog.Debug("PxNative_CallBack_OnVMMessage not in main thread");
            CallInMainThread(new PxMainCall() {
                @Override
                public int CallInMainUI() {
                    PxEmbdScriptVM vm = PxEmbdScriptVM.GetVMById(nVMId);
                    if (vm != null) {
                        if (vm.GetListener() != null) {
                            vm.GetListener().OnMessage(pszMessage);
                        }
                    } else {
                        PxLog.Error("PxNative_CallBack_OnVMMessage not found vm" + nVMId);
                    }
                    return 0;
                }
            });
        }
    }

    /**
     * Hands the bytes to the native side on the calling thread, with no main thread check; called
     * by the loader callback built in PxNative_CallBack_StartLoaderFile.
     */
    public static void PxNative_Call_FileLoader(final String strUrl, final byte[] bytes) throws Exception {
        nativeFileLoader(strUrl, bytes);
    }

    /**
     * Both listeners are stored before nativeStartup runs, so callbacks made during startup
     * already find them. They stay set even when startup returns an error code. mainActivity must
     * be non-null because its assets are fetched here.
     */
    public static int PxNative_Startup(Activity mainActivity,
                                PxEbdNativeListener listener,
                                PxEbdNativeDrawListener drawListener,
                                String strDataPath, int nScreen_Width, int nScreen_Height) {
        mPxEbdNativeListener = listener;
        mPxEbdNativeDrawListener = drawListener;
        AssetManager assetManager = mainActivity.getAssets();
        return PxEbdNative.nativeStartup(mainActivity, assetManager, strDataPath, nScreen_Width, nScreen_Height);
    }

    public static String PxNative_LoadAppletConfig(String strAppPath, String strConfigName) {
        return PxEbdNative.nativeLoadAppletConfig(strAppPath, strConfigName);
    }

    /**
     * No thread check; it runs native work on whichever thread calls it, and any callbacks that
     * arrive off the main thread are reposted as described above.
     */
    public static void PxNative_Tick() {
        PxEbdNative.nativeTick();
    }

    public static int PxNative_SetDefaultFont(int nType, String strFont) {
        return PxEbdNative.nativeSetDefaultFont(nType, strFont);
    }

    public static int PxNative_AddFontByBuffer(int nSize, String ttfId, byte[] data) {
        return PxEbdNative.nativeAddFontByBuffer(nSize, ttfId, data);
    }

    /**
     * add font file to SDK, if the font file is system font,  setting bSystem = true
     * @param ttfId  font name
     * @param ttfpath  font file path
     * @param bSystem   if the font file is system font
     */
    public static int PxNative_AddFontByPath(int nCount, String ttfId, String ttfpath, boolean bSystem) {
        // nCount is passed through as given, along with the name, path and system flag.
        return PxEbdNative.nativeAddFontByPath(nCount, ttfId,  ttfpath, bSystem);
    }

    /**
     * ClearAll runs only when the native side returns 0. Any other code leaves the view registry
     * and both listeners in place, so callbacks keep reaching them.
     */
    public static int PxNative_Shutdown() {
        int ret = PxEbdNative.nativeShutdown();
        if (ret == 0) {
            ClearAll();
        }
        return ret;
    }

    /**
     * Only positive ids are registered. A zero or negative result is returned to the caller
     * unregistered, and any callback naming such an id is logged as an unknown view.
     */
    public static int PxNative_ViewCreate(PxViewListener listener, Surface surface, int width, int height, int nScaled) {
        int ret = PxEbdNative.nativeViewCreate(surface, width, height, nScaled);
        if (ret > 0) {
            CreateViewById(ret, listener);
        }
        return ret;
    }

    static public int PxNative_ViewLoadUrl(int nViewId, String strUrl) {
        return PxEbdNative.nativeViewLoadUrl(nViewId, strUrl);
    }

    static public int PxNative_ViewMouseEvent(int nViewId, int nXpos, int nYpos, int nType, int nButton, boolean bDown) {
        return PxEbdNative.nativeViewMouseEvent(nViewId, nXpos, nYpos, nType, nButton, bDown);
    }

    static public int PxNative_ViewTouchEvent(int nViewId, int x, int y, int pointerId, int phase) {
        return PxEbdNative.nativeViewTouchEvent(nViewId, x, y, pointerId, phase);
    }

    static public int PxNative_ViewKeyBoardInput(int nViewId, String strKey, boolean bSystemKey, boolean bAlt, boolean bCtrl) {
        return PxEbdNative.nativeViewKeyBoardInput(nViewId, strKey, bSystemKey, bAlt, bCtrl);
    }

    static public boolean PxNative_ViewKeyEvent(int nViewId, int nChar) {
        return PxEbdNative.nativeViewKeyEvent(nViewId, nChar);
    }

    static public int PxNative_ViewUpdateSize(int nViewId, int nWidth, int nHeight) {
        return PxEbdNative.nativeViewUpdateSize(nViewId, nWidth, nHeight);
    }

    static public void PxNative_ViewUpdateScreenSize(int nViewId, int nWidth, int nHeight){
        PxEbdNative.nativeViewUpdateScreenSize(nViewId, nWidth, nHeight);
    }

    static public void PxNative_ViewResume(int nViewId) {
        PxEbdNative.nativeViewResume(nViewId);
    }

    static public void PxNative_ViewPause(int nViewId) {
        PxEbdNative.nativeViewPause(nViewId);
    }

    static public int PxNative_ViewSendMessage(int nViewId, String strMessage){
        // The view id is passed both as the target view and as the nId argument.
        return PxEbdNative.nativeViewPostMessage(nViewId, strMessage, nViewId);
    }

    /**
     * Closing does not unregister the view; its listener keeps receiving callbacks until
     * PxNative_ViewDestroy succeeds.
     */
    static public int PxNative_ViewClose(int nViewId) {
        return PxEbdNative.nativeViewClose(nViewId);
    }

    /**
     * The registry entry is removed only when the native side returns 0; on failure the view and
     * its listener stay registered.
     */
    static public int PxNative_ViewDestroy(int nViewId) {
        int ret = PxEbdNative.nativeViewDestroy(nViewId);
        if (ret == 0) {
            RemoveViewById(nViewId);
        }
        return ret;
    }

    /**
     * VM ids are kept in no registry here; the VM callbacks resolve them through
     * PxEmbdScriptVM.GetVMById instead.
     */
    public static int PxNative_ScriptVMCreate() {
        return nativeScriptVMCreate();
    }

    public static String PxNative_ScriptVMSendMessage(int nVMId, String strMessage, int nTimeout) {
        return nativeScriptVMSendMessage(nVMId, strMessage, nTimeout);
    }

    public static int  PxNative_ScriptVMDoFile(int nVMId, String fileName) {
        return nativeScriptVMDoFile(nVMId, fileName);
    }

    public static int  PxNative_ScriptVMDoBuffer(int nVMId, byte[] chaBuffer) {
        return nativeScriptVMDoBuffer(nVMId, chaBuffer);
    }

    public static int  PxNative_ScriptVMDestroy(int nVMId) {
        return nativeScriptVMDestroy(nVMId);
    }

    // little-endian
    private static int bytes2int(byte b1,byte b2, byte b3, byte b4) {
        // Masking each byte with 0xff stops sign extension, which would otherwise set every higher
        // bit for bytes of 0x80 and above. For example, 0x10, 0x02, 0x00, 0x00 gives 16 plus 2
        // times 256, which is 528.
        return b1&0xff|(b2&0xff)<<8|(b3&0xff)<<16|(b4&0xff)<<24;
    }

}
