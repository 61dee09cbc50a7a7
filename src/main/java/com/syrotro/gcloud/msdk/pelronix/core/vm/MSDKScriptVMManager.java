/*
 * Starts the embedded script runtime, creates one shared script VM, loads the module scripts into
 * it and routes messages between Java and the scripts. Callers run startUp, then loadVM, which
 * needs a current activity because loadModules reads its assets. When hot update is enabled in the
 * ini file, each module is loaded from the path the hot-update call returns; otherwise it comes
 * from the asset folder. Asynchronous messages sent before the scripts report that loading is done
 * are buffered under arrayLock, then flushed once, in order.
 */
package com.syrotro.gcloud.msdk.pelronix.core.vm;

import android.app.Activity;
import android.content.res.AssetManager;
import android.text.TextUtils;

import com.syrotro.gcloud.msdk.pelronix.core.MSDKPlatform;
import com.syrotro.gcloud.msdk.pelronix.core.tools.MSDKLog;
import com.syrotro.gcloud.msdk.pelronix.core.tools.MSDKPIXINI;
import com.syrotro.gcloud.msdk.pelronix.core.tools.MSDKPIXInit;
import com.syrotro.gcloud.msdk.pelronix.core.tools.MSDKPIXMessageUtils;
import com.pelronix.embedded.PxEbdScriptVMListener;
import com.pelronix.embedded.PxEmbdScriptVM;
import com.pelronix.embedded.PxEmbeddedMgr;
import com.pelronix.embedded.PxLog;
import com.pelronix.embedded.PxLogDelegate;

import java.io.IOException;
import java.util.ArrayList;

public class MSDKScriptVMManager {
    private static Object initLock = new Object();
    /**
     * Both are volatile so the unlocked first check in startUp and loadVM sees writes made inside
     * initLock by another thread.
     */
    private static volatile PxEmbdScriptVM vm;
    private static volatile boolean vmInited = false;

    /**
     * True until the first flush; while true, asynchronous messages are appended to cacheMessage
     * instead of sent.
     */
    private static volatile boolean isCache = true;
    private static Object arrayLock = new Object();
    private static ArrayList<String> cacheMessage = new ArrayList<>();

    private static String MODULE_DIR = "msdkpix";
    private static String MODULE_CORE = "MSDKPIXCore";

    public static void startUp() {
        // vmInited is set only by loadVM, so until then each call reruns initParams, which draws a
        // new device id, and the log switch. The runtime StartUp itself is skipped once IsStartUp
        // reports it started.
        if (!vmInited) {
            synchronized (initLock) {
                if (!vmInited) {
                    MSDKPIXHotUpdateManager.initParams();
                    PxLog.SetLogSwitch(MSDKPIXINI.isDebug());
                    if (!PxEmbeddedMgr.IsStartUp()) {
                        PxLog.SetLogDelegate(new PxLogDelegate() {
                            @Override
                            public void Log(String s) {
                                MSDKLog.d("", s);
                            }

                            @Override
                            public void Warn(String s) {
                                MSDKLog.w("", s);
                            }

                            @Override
                            public void Error(String s) {
                                MSDKLog.e("", s);
                            }
                        });
                        Activity activityCur = MSDKPlatform.getActivityCur();
                        // With no current activity the runtime is not started and no error is
                        // reported.
                        if (activityCur != null) {
                            PxEmbeddedMgr.StartUp(activityCur, 0);
                        }
                    }
                }
            }
        }
    }


    public static void loadVM(final IMSDKVMListener listener) {
        if (!vmInited) {
            synchronized (initLock) {
                if (!vmInited) {
                    vm = PxEmbeddedMgr.CreatePxVM(new PxEbdScriptVMListener() {
                        @Override
                        public void OnOpen(String srcPageId, String dstPageId, String jsName, boolean replace) {
                        }

                        @Override
                        public void OnClose() {
                        }

                        @Override
                        public void OnLoadComplete(String url, boolean isSuccess) {
                            // Only failures are reported here; success is reported from OnMessage
                            // when the loading-done notice arrives.
                            if (!isSuccess && listener != null) {
                                listener.onVmInitComplete(isSuccess, url == null ? "create vm failed" : url);
                            }
                        }

                        @Override
                        public void OnMessage(String resp) {
                            // This exact text is the scripts' signal that loading finished. The
                            // buffered messages are sent last, after the listener and the pending
                            // callbacks have run; every other message goes to the listener.
                            if ("All msdk js are loaded".equals(resp)) {
                                MSDKPIXInit.jsDidLoadExtJavaLib();
                                MSDKPIXMessageUtils.sendMsgToJs("", "MSDKPIXVerify", null);
                                if (listener != null) {
                                    listener.onVmInitComplete(true, "success");
                                }
                                MSDKPIXInit.executeCallbacks();
                                sendCacheMessage();
                            } else {
                                if (listener != null) {
                                    listener.onReceiveMessage(resp);
                                }
                            }
                        }

                        @Override
                        public void OnInternalError(int codeType, String errorMsg) {
                            if (listener != null) {
                                listener.onVmInitComplete(false, errorMsg == null ? "pfbs is corrupted" : errorMsg);
                            }
                        }
                    });
                    // 加载模块
                    loadModules();
                    // Set only after all modules are queued, so a second loadVM waiting on
                    // initLock sees it and creates no second VM.
                    vmInited = true;
                }
            }
        }
    }

    private static void loadModules() {
        // A null current activity throws NullPointerException here.
        AssetManager assetManager = MSDKPlatform.getActivityCur().getAssets();
        // 先加载core模块
        boolean isPixUpdate = MSDKPIXINI.isPixFaasUpdate();
        ArrayList<String> modules = new ArrayList<>();
        modules.add(getModuleJSPath(isPixUpdate, MODULE_CORE));

        // 加载其它模块
        try {
            // If listing the folder fails, the error is printed and only the core module and the
            // verifier are loaded.
            String[] list = assetManager.list(MODULE_DIR);
            for (String module : list) {
                // Core is skipped because it was already added first; the other modules keep the
                // order the asset list returns.
                if (MODULE_CORE.equals(module)) {
                    continue;
                }
                modules.add(getModuleJSPath(isPixUpdate, module));
            }
        } catch (IOException e) {
            e.printStackTrace();
        }

        for (String module : modules) {
            vm.DoFile(module);
        }

        // 最后加载verifier
        vm.DoFile("asset://verifier");
    }

    private static String getModuleJSPath(boolean isPixUpdate, String moduleName) {
        String uri = "asset://" + MODULE_DIR + "/" + moduleName;
        MSDKLog.d("", String.format("loadModule, uri: %s", uri));
        if (isPixUpdate) {
            try {
                // The 7-character "MSDKPIX" prefix is dropped for the bundle name, so
                // "MSDKPIXCore" becomes "Core", which the request builder lowercases to find the
                // plugin's BuildConfig.
                String bundleName = moduleName.startsWith("MSDKPIX") ? moduleName.substring(7) : moduleName;
                String param = MSDKPIXHotUpdateManager.getHotUpdateParams(bundleName, moduleName, uri);
                // A null, blank or failed result keeps the asset uri, so the preset script is
                // loaded instead.
                String hotUpdateFileUri = PxEmbeddedMgr.HotUpdate(param, 1000);
                if (hotUpdateFileUri != null) {
                    hotUpdateFileUri = hotUpdateFileUri.trim();
                }
                if (!TextUtils.isEmpty(hotUpdateFileUri)) {
                    uri = hotUpdateFileUri;
                    MSDKLog.d("", String.format("params: %s, hotUpdateFileUri: %s", param, hotUpdateFileUri));
                } else {
                    MSDKLog.e("", "hot-update uri is empty!");
                }
            } catch (Exception e) {
                MSDKLog.e("", "hot update failed!");
            }
        }
        return uri;
    }


    public static void sendAsyncMessage(String params) {
        // A message is sent directly only when the VM exists and the library load is done;
        // otherwise it goes through setCacheMessage.
        if (vm != null && MSDKPIXInit.isLoadLibDone()) {
            vm.SendMessage(params, 0);
        } else {
            // Once isCache is false, the VM is ready and the message is sent from there.
            setCacheMessage(params);
        }
    }

    public static String sendSyncMessage(String params) {
        String ret = "";
        if (vm != null) {
            // Passes timeout -1 and returns the VM's reply; before loadVM has created the VM, this
            // returns an empty string.
            ret = vm.SendMessage(params, -1);
        }
        return ret;
    }

    public static String sendMessage(String param, int timeOut) {
        String ret = "";
        if (vm != null) {
            ret = vm.SendMessage(param, timeOut);
        }
        return ret;
    }

    private static void sendCacheMessage() {
        if (vm != null) {
            synchronized (arrayLock) {
                for (String params : cacheMessage) {
                    vm.SendMessage(params, 0);
                }
                // After the first flush, buffering is switched off under the same lock, so no
                // message is buffered after the flush. The list is never cleared, so its entries
                // stay in memory.
                isCache = false;
            }
        }
    }

    private static void setCacheMessage(String params) {
        synchronized (arrayLock) {
            // isCache is cleared only inside sendCacheMessage after a non-null vm check, so in the
            // else branch vm is already set.
            if (isCache) {
                cacheMessage.add(params);
            } else {
                vm.SendMessage(params, 0);
            }
        }
    }
}
