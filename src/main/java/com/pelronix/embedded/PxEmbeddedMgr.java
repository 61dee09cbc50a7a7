/*
 * Static controller for the embedded SDK's lifecycle. StartUp installs a listener that native code
 * uses to load assets and to log, creates a cache directory and starts the native side; on result
 * 0 it starts a main-looper tick that calls PxNative_Tick and re-posts itself 20 ms later until
 * ShutDown, and on result 1 it marks the SDK as hosted by an engine. ShutDown destroys every
 * script VM and the meta VM, stops native code and then resets the shared static state. A font
 * name-to-path map feeds SetDefaultFont, and engine messages from native code are relayed to one
 * EngineCallBack on the main thread.
 */
package com.pelronix.embedded;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

public class PxEmbeddedMgr {
    /**
     * 内嵌设备的类型，分为：
     *
     * 	PxEmbeddedError			没有初始化
     * 	PxEmbeddedEngine		通过Pixui Engine初始化
     * 	PxEmbeddedNative		通过StartUp启动
     */
    public enum PxEmbeddedType {
        PxEmbeddedError,
        PxEmbeddedEngine,
        PxEmbeddedNative,
    }

    /**
     * Only a native start sets g_bStartUp; an engine start sets only this type, which ShutDown
     * also accepts.
     */
    public static PxEmbeddedType g_pxEmbeddedType = PxEmbeddedType.PxEmbeddedError;
    /**
     * 	SDK缓存路径
     */
    private static String g_cachePath = null;

    /**
     * Single receiver of engine messages; while null, OnEngineMessage drops them.
     */
    private static EngineCallBack g_engineCallBack;

    private static boolean g_bStartUp;
    private static PxEbdNativeListener g_PxEbdNativeImp;
    private static Handler g_tickTimer;
    private static Runnable g_runnable;
    /**
     * Milliseconds between the end of one tick and the start of the next, since RunTick re-posts
     * after the tick has run.
     */
    private static int g_nInterval = 20;
    private static Context g_context;
    /**
     * Font name to file path, filled by the AddFontByPath methods and cleared by ShutDown.
     */
    private static Map<String, String> g_customFontMap = new HashMap<String, String>();
    /**
     * Created lazily by getMetaVM and set back to null by ShutDown or a failed creation.
     */
    private static PxEmbdScriptVM g_pxMetaVM = null;
    private static int g_dpiRatio;
    private static String g_defaultFontPath = "";

    public static String GetDefaultFontPath() {
        return g_defaultFontPath;
    }

    public static String GetCachePath() {
        return g_cachePath;
    }

    /**
     *	启动PxEmbedded SDK引擎，返回结果分为三种
     *
     *	第一种，返回0；则表示，正常启动，并且使用Native；
     *	第二种，返回1；则表示，引擎通过Engine已经启动了；
     *	第三种，返回其他值；则表示，启动失败；
     *
     * 屏幕宽高取自Activity的DisplayMetrics
     *
     * @param activity 上下文APP中的Activity
     * @param nReserved 未使用
     * @return 0 native; 1 engine; 其他 failed!!!
     */
    public static int StartUp(Activity activity, int nReserved) {
        int ret = 0;
        // A second call returns 0 as though it had just started, and changes no state.
        if (PxEmbeddedMgr.IsStartUp()) {
            PxLog.Warn("PxEmbeddedMgr StartUp error already startup@!!!!!!!!!!!!!!!!!!!!");
            ret = 0;
            return ret;
        }

        //	Java侧实现PxEbdNativeListener接口，再调用PxEbdNative.PxNative_Startup启动服务
        g_PxEbdNativeImp = new PxEbdNativeListener() {
            // Reads the whole asset into one buffer and hands it to cb before returning; returns
            // false when no context is set, for http URIs, for URIs over 2048 characters, for
            // empty assets and when opening or reading throws. Only a failure in close escapes as
            // IOException.
            @Override
            public boolean StartLoaderFile(String strURI, final PxEbdNativeFileLoaderListener cb) throws IOException {
                boolean bReturn = false;
                InputStream inputStream = null;

                if(g_context==null){
                    return bReturn;
                }
                try {
                    // 只从asset中加载，读出字节流后回调给OnLoadedCall
                    if (strURI.startsWith("http")) {
                        return bReturn;
                    }
                    if (strURI.length() > 2048) {
                        return bReturn;
                    }
                    if(strURI.startsWith("asset://")){
                        strURI = strURI.substring(8);
                    }
                    inputStream = g_context.getAssets().open(strURI);

                    //读取资源
                    do {
                        if(inputStream==null){
                            break;
                        }

                        // The buffer is sized from available() and filled by a single read call.
                        int nBufferAvailable = inputStream.available();
                        if(nBufferAvailable<=0){
                            break;
                        }
                        byte[] buffer= new byte[nBufferAvailable];
                        inputStream.read(buffer);

                        // cb receives the path with any prefix removed, not the URI as passed in.
                        cb.OnLoadedCall(strURI, buffer);
                        bReturn = true;
                    } while(false);

                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    if (inputStream != null) {
                        inputStream.close();
                    }
                }

                return bReturn;
            }

            @Override
            //	用不上的，不处理就好
            public boolean StopLoaderFile(String strURI) {
                return false;
            }

            @Override
            //	Pix打印了Native侧的LOG，在这里给到Java层
            public void OnPixPluginLog(int nPixID, int nLevel, String strInfo) {
                // With the log switch off, lines are neither written nor passed to listeners.
                if (!PxLog.GetLogSwitch()) {
                    return;
                }

                // Levels 0 to 3 map to Log, Warn, Error and Debug; any other level is not written
                // but still reaches the listener below.
                switch(nLevel){
                    case 0:PxLog.Log(strInfo);break;
                    case 1:PxLog.Warn(strInfo);break;
                    case 2:PxLog.Error(strInfo);break;
                    case 3:PxLog.Debug(strInfo);break;
                    default:
                        break;
                }

                //回调给外界
                PxLog.CallLogListener(nLevel, nPixID, strInfo);
            }
        };

        //	可读写的缓存目录
        g_cachePath =  PxUtil.getCachePath(activity) + "/pelronix";
        File cacheDir = new File(g_cachePath);
        if( !cacheDir.exists() ){
            // mkdir creates only the last directory, so the directory from PxUtil must already
            // exist for this to succeed.
            cacheDir.mkdir();
        }

        PxLog.Error("need to set nScreenW nScreenH");
        final DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        int nScreenW = dm.widthPixels;
        int nScreenH = dm.heightPixels;
        // Integer division: 480 dpi gives 6, and 160 dpi gives 2 because 2.22 is truncated, so
        // GetDPIRatio never returns a fraction.
        g_dpiRatio =  dm.densityDpi/ 72;

        // Set before native startup; while it is null the asset loader returns false.
        PxEmbeddedMgr.g_context = activity;

        PxInputSystem.Init();

        // The return value selects the mode below: 0 native, 1 engine, anything else an error.
        ret = PxEbdNative.PxNative_Startup(activity, g_PxEbdNativeImp, PxCanvasMgr.Ptr(), g_cachePath, nScreenW, nScreenH);
        if(ret == 0){
            //	启动一个定时器，tick要循环调用
            g_tickTimer = new Handler(Looper.getMainLooper());
            g_runnable = new Runnable() {
                @Override
                public void run() {
                    RunTick();
                }
            };
            // The first tick runs as soon as the main looper reaches it; later ticks are re-posted
            // by RunTick.
            g_tickTimer.post(g_runnable);
            g_bStartUp = true;
            g_pxEmbeddedType = PxEmbeddedType.PxEmbeddedNative;
            // A native start begins with an empty font map; after an engine start the map made at
            // class load serves the AddFontByPath methods.
            g_customFontMap = new HashMap<String, String>();
        } else if(ret == 1) {
            // Engine mode neither sets g_bStartUp nor starts the tick, so IsStartUp stays false
            // and Version returns an empty string.
            g_pxEmbeddedType = PxEmbeddedType.PxEmbeddedEngine;
            PxLog.Debug("PxEmbeddedMgr has been StartUp by engine, Use Engine Render.");
        } else {
            g_pxEmbeddedType = PxEmbeddedType.PxEmbeddedError;
            PxLog.Error("PxEmbeddedMgr StartUp PxEbdNative.PxNative_Startup error ret:" + ret);
        }
        return ret;
    }

    /**
     * 加载目录下的Applet配置
     *
     * @param strAppletPath
     * @param strFile
     * @return
     */
    public static String LoadAppletConfig(String strAppletPath,String strFile) {
        // Called off the main thread, this returns null without reaching native code.
        if(!PxEbdNative.IsInMainThread()){
            PxLog.Error("SetDefautFont must cal InMainThread");
            return null;
        }
        return PxEbdNative.PxNative_LoadAppletConfig(strAppletPath,strFile);
    }

    /**
     * 获取DPI变换后的屏幕比率
     *
     */
    public static float GetDPIRatio() {
        return g_dpiRatio;
    }

    /**
     * 判断PxEmbedded SDK引擎是否已经启动
     *
     * @return 是否已经启动
     */
    public static boolean IsStartUp() {
        return g_bStartUp;
    }

    /**
     * 获取PxEmbedded SDK当前版本号
     *
     * @return 版本号
     */
    public static String Version() {
        if (IsStartUp()) {
            return PxEbdNative.nativeVersion();
        } else {
            PxLog.Warn("PxEmbeddedMgr Get Version error not startup");
        }
        return "";
    }

    /**
     * 判断是否存在自定义字体
     *
     * @param strFontName 字体的Name
     */
    public static boolean HasCustomFont(String strFontName){
        boolean bHas = false;
        if(g_customFontMap == null) {
            return bHas;
        }
        bHas = g_customFontMap.containsKey(strFontName);
        return bHas;
    }

    public static String GetCustomFontPath(String strFontName){
        // Returns null for a name never added through an AddFontByPath method.
        return g_customFontMap.get(strFontName);
    }

    /**
     * 设置全局的字体，从而使用自己的字体
     *
     * @return  设置结果0：成果，其他：失败
     *
     */
    public static int SetDefaultFont(String strFontName) {
        //加载默认字体
        if(!PxEbdNative.IsInMainThread()){
            PxLog.Error("SetDefautFont must cal InMainThread");
            return -2;
        }
        // Only a name recorded by an AddFontByPath method changes g_defaultFontPath; the native
        // call with VM id 0 is made either way.
        if(HasCustomFont(strFontName)){
            g_defaultFontPath = g_customFontMap.get(strFontName);
        }
        return PxEbdNative.PxNative_SetDefaultFont(0,strFontName);
    }

    /**
     * These instance lifecycle hooks only read the started flag and change no state.
     */
    public void OnStarted(Activity activity) {
        IsStartUp();
    }

    public void OnResumed(Activity activity) {
        IsStartUp();
    }

    public void OnPaused(Activity activity) {
        IsStartUp();
    }

    public void OnStopped(Activity activity) {
        IsStartUp();
    }

    public static int AddNativeFontByBuffer(String strFontName, byte[] byBuffer){
        if(!PxEbdNative.IsInMainThread()){
            PxLog.Error("AddNativeFontByBuffer must cal InMainThread");
            return -2;
        }
        PxLog.Error("AddNativeFontByPath to do");
        return -1;
    }

    public static int AddNativeFontByPath(String strFontName, String strFontPath, boolean bRegister) {
        if(!PxEbdNative.IsInMainThread()){
            PxLog.Error("AddNativeFontByPath must cal InMainThread");
            return -2;
        }
        // The path is recorded before the native call, so it stays in the map even when
        // registration fails.
        g_customFontMap.put(strFontName,strFontPath);
        return PxEbdNative.PxNative_AddFontByPath(0,strFontName,strFontPath,bRegister);
    }

    /**
     * Unlike the one-argument overload, this neither checks the thread nor updates
     * g_defaultFontPath.
     */
    public static int SetDefaultFont(int nVMId,String strFontName) {
        //加载默认字体
        return PxEbdNative.PxNative_SetDefaultFont(nVMId,strFontName);
    }

    /**
     * 通过Buffer加载字体，并命名好对应的字体名称
     *
     * @param  nVMId
     * @param  strFontName
     * @param  byBuffer
     *
     * @return
     *          	0			成功
     *			负数		失败
     */
    public static int AddFontByBuffer(int nVMId,String strFontName,byte[] byBuffer){
        if(!PxEbdNative.IsInMainThread()){
            PxLog.Error("AddFontByBuffer must cal InMainThread");
            return -2;
        }
        return PxEbdNative.PxNative_AddFontByBuffer(nVMId,strFontName,byBuffer);
    }

    public static int AddFontByPath(int nVMId,String strFontName,String strFontPath,boolean bRegister) {
        if(!PxEbdNative.IsInMainThread()){
            PxLog.Error("AddFontByPath must cal InMainThread");
            return -2;
        }
        // As in AddNativeFontByPath, the map entry is kept whatever the native result, and a later
        // add under the same name replaces the path.
        g_customFontMap.put(strFontName,strFontPath);
        return PxEbdNative.PxNative_AddFontByPath(nVMId,strFontName,strFontPath,bRegister);
    }


    /**
     * 停止PxEmbedded SDK引擎
     *
     * @return 0，OK；其他则停止失败
     */
    public static int ShutDown() {
        int ret = -1;
        // Proceeds when started natively or in engine mode; otherwise returns -3 and changes
        // nothing.
        if (!PxEmbeddedMgr.IsStartUp()
                && PxEmbeddedType.PxEmbeddedEngine != g_pxEmbeddedType) {
            ret = -3;
            PxLog.Warn("PxEmbeddedMgr IsStartUp error not startup !!!!!!!!!!!!!!!!!!!!");
            return ret;
        }

        // ClearVM also destroys the meta VM, since its constructor registered it, so the Destroy
        // call below finds its id already 0 and only logs; clearing the field is what takes
        // effect.
        PxEmbdScriptVM.ClearVM();
        if (PxEmbeddedMgr.g_pxMetaVM != null) {
            PxEmbeddedMgr.g_pxMetaVM.Destroy();
            PxEmbeddedMgr.g_pxMetaVM = null;
        }
        ret = PxEbdNative.PxNative_Shutdown();
        // On failure nothing below is reset, so the tick keeps running and IsStartUp stays true,
        // while all script VMs are already destroyed.
        if (ret == 0) {
            if (g_tickTimer != null) {
                // Removing the queued runnable stops the tick at once; RunTick would also stop
                // re-posting once g_bStartUp is false.
                g_tickTimer.removeCallbacks(g_runnable);
                g_runnable = null;
                g_tickTimer = null;
            }

            PxCanvasMgr.Destroy();
            if (g_customFontMap != null) {
                g_customFontMap.clear();
            }
            g_PxEbdNativeImp = null;
            g_bStartUp = false;
            g_context = null;

            g_pxEmbeddedType = PxEmbeddedType.PxEmbeddedError;

            // Log delegate and listeners are dropped, so a later StartUp starts with none
            // registered.
            PxLog.SetLogDelegate(null);
            PxLog.ClearListener();
        } else {
            PxLog.Error("PxEmbeddedMgr ShutDown PxEbdNative.PxNative_Startup error ret:" + ret);
        }
        return ret;
    }

    public static Context GetMainContext() {
        return PxEmbeddedMgr.g_context;
    }

    /** 创建PxView
     *
     * @param context Activity
     * @param nMaxWidth
     * @param nMaxHeight
     * @return
     */
    public static PxView CreatePxView(Context context,int nMaxWidth, int nMaxHeight) {
        return new PxView(context, nMaxWidth, nMaxHeight);
    }

    public static PxViewHD CreatePxViewHD(Context context,int nMaxWidth, int nMaxHeight){
        return new PxViewHD(context, nMaxWidth, nMaxHeight);
    }

    public static int EngineOpenPage(int nEngineID,String strZipBundleUrl, String strZipSavedPath, String strPresetAssetsPath, String strEntryName, String strAppletName) {
        return PxEbdNative.nativeEngineOpenPage(nEngineID,strZipBundleUrl, strZipSavedPath, strPresetAssetsPath, strEntryName, strAppletName);
    }

    public static int EngineClosePage(int nId) {
        return PxEbdNative.nativeEngineClosePage(nId);
    }

    public static int EnginePostMessage(int nId,String strMessage) {
        return PxEbdNative.nativeEnginePostMessage(nId,strMessage);
    }

    public interface EngineCallBack {
        /*
         *	@msgData 消息数据
         */
        void onMessage(int nId,String msgData);

        //	strPage 					 完成加载的页面
        //	isSuccesss       			 加载结果
        void onLoadComplete(int nId,String strPage, int isSuccesss);

        //	关闭
        void onClose(int nId);
    }

    /**
     * nMsgType 0, 1 and 2 select onMessage, onLoadComplete and onClose, and any other type is
     * dropped; nCode is used only as the load result. On the main thread the callback runs at
     * once, otherwise the call is posted there.
     */
    public static void OnEngineMessage(final int nViewId, int nMsgType, final int nCode, final String strMsg) {
        if (g_engineCallBack == null) {
            return;
        }

        if (0 == nMsgType) {   //	onMessage
            /* 说明：消息总锚回到主线程处理 */
            if (PxEbdNative.IsInMainThread()) {
                g_engineCallBack.onMessage(nViewId, strMsg);
            } else {
                // The callback is read again when the posted call runs, so a delegate swapped in
                // the meantime gets the message, and a cleared one drops it.
                PxEbdNative.CallInMainThread(new PxEbdNative.PxMainCall() {
                    @Override
                    public int CallInMainUI() {
                        if (g_engineCallBack != null) {
                            g_engineCallBack.onMessage(nViewId, strMsg);
                        }
                        return 0;
                    }
                });
            }
        } else if (1 == nMsgType) {	//	onLoadComplete
            /* 说明：消息总锚回到主线程处理 */
            if (PxEbdNative.IsInMainThread()) {
                g_engineCallBack.onLoadComplete(nViewId, strMsg, nCode);
            } else {
                PxEbdNative.CallInMainThread(new PxEbdNative.PxMainCall() {
                    @Override
                    public int CallInMainUI() {
                        if (g_engineCallBack != null) {
                            g_engineCallBack.onLoadComplete(nViewId, strMsg, nCode);
                        }
                        return 0;
                    }
                });
            }
        } else if (2 == nMsgType) {	//	onClose
            /* 说明：消息总锚回到主线程处理 */
            if (PxEbdNative.IsInMainThread()) {
                g_engineCallBack.onClose(nViewId);
            } else {
                PxEbdNative.CallInMainThread(new PxEbdNative.PxMainCall() {
                    @Override
                    public int CallInMainUI() {
                        if (g_engineCallBack != null) {
                            g_engineCallBack.onClose(nViewId);
                        }
                        return 0;
                    }
                });
            }
        }
    }

    /**
     * Replaces any earlier delegate; passing null makes later and still-queued messages be
     * dropped.
     */
    public static void SetOnEngineMessageDelegate(EngineCallBack engineCallBack) {
        PxEmbeddedMgr.g_engineCallBack = engineCallBack;
    }

    /**
     * Re-posting stops once IsStartUp is false or the handler is gone, which ends the loop after
     * ShutDown.
     */
    private static void RunTick() {
        if(IsStartUp()) {
            PxEbdNative.PxNative_Tick();
            if (g_tickTimer != null) {
                g_tickTimer.postDelayed(g_runnable, g_nInterval);
            }
        }
    }


    /**
     * 创建一个脚本虚拟机
     *
     * @param cb 表示回调给JS脚本侧的信息
     * @return  创建的虚拟机，ID通过VMId得到
     */
    public static PxEmbdScriptVM CreatePxVM(PxEbdScriptVMListener cb){
        return new PxEmbdScriptVM(cb);
    }

    /**
     * Creates the meta VM once, runs the loader entrance script and waits up to 5000 for a reply
     * to "ready"; any reply other than "ok", null included, destroys it so the next call tries
     * again. Once it exists, cb is ignored and the cached VM is returned.
     */
    public static PxEmbdScriptVM getMetaVM(PxEbdScriptVMListener cb){
        if (g_pxMetaVM == null){
            g_pxMetaVM = PxEmbeddedMgr.CreatePxVM(cb);
            // The result of loading the script is not checked here; a failed load shows up as a
            // reply other than "ok" below.
            g_pxMetaVM.DoFile("asset://metaJs/applet_loader_entrance");
            String mainMsg = g_pxMetaVM.SendMessage("ready", 5000);
            if (!"ok".equals(mainMsg)) {
                g_pxMetaVM.Destroy();
                g_pxMetaVM = null;
                PxLog.Error("Create MetaVM failed " + mainMsg);
            }
        }
        return g_pxMetaVM;
    }

    public static String HotUpdate(String strMessage, int nTimeOut){
        if(!PxEmbeddedMgr.IsStartUp()) {
            PxLog.Error("not startup!!!");
            return null;
        }
        // Passes no listener, so a meta VM first created here has a null listener for its whole
        // life.
        PxEmbdScriptVM metaVM = getMetaVM(null);
        String result = null;
        if(null != metaVM) {
            // Returns null when the meta VM cannot be created or gives no reply.
            result =  metaVM.SendMessage(strMessage, nTimeOut);
        }

        return result;
    }


}
