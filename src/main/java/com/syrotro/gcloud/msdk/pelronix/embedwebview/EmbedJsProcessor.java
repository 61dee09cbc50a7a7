/*
 * Bridges an embedded web page and the native side: processJsMessage parses a JSON command string
 * from the page and routes it to the ToolBarWebView, to the EmbedWebViewManager singleton, or to
 * the share path, while sendToJs calls page functions back through javascript: URLs loaded into
 * the same view. The share path decodes an optional base64 image into a file, rewrites the JSON to
 * point at that file, checks that a channel plugin exists and reports through
 * WebViewUtils.callback. Failures are reported there too, or as a toast on the UI thread.
 */
package com.syrotro.gcloud.msdk.pelronix.embedwebview;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Base64;

import com.syrotro.gcloud.msdk.api.friend.MSDKFriendReqInfo;
import com.syrotro.gcloud.msdk.api.webview.MSDKWebViewRet;
import com.syrotro.gcloud.msdk.core.friend.IFriend;
import com.syrotro.gcloud.msdk.pelronix.base.WebViewUtils;
import com.syrotro.gcloud.msdk.pelronix.core.MSDKPlatform;
import com.syrotro.gcloud.msdk.pelronix.core.tools.IT;
import com.syrotro.gcloud.msdk.pelronix.core.tools.MSDKLog;
import com.syrotro.gcloud.msdk.pelronix.view.ToolBarWebView;
import com.syrotro.gcloud.msdk.pelronix.webview.ShareManager;
import com.syrotro.gcloud.msdk.tools.FileUtils;
import com.syrotro.gcloud.msdk.tools.MSDKModules;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 嵌入式网页Js消息处理类
 */
public class EmbedJsProcessor {

    /**
     * The view that receives navigation, toolbar and script calls; sendToJs is the only place that
     * checks it for null.
     */
    private ToolBarWebView mToolBarWebView;
    /**
     * 推送的函数参数名称
     */
    private static final String JS_FUNCNAME = "msdkCall";
    /**
     *  返回函数参数名称
     */
    private static final String JS_CALLBACK = "Callback";
    /**
     *  消息发送
     */
    protected static final int MSG_JS_OPT_WEBVIEW_SEND = 103;
    /**
     *  JS处理方法名
     */
    private static final String JS_METHOD_WEBVIEW_MSDK_BROWSER = "OpenUrlInMSDKBrowser";
    protected static final int MSG_JS_OPT_WEBVIEW_BROWSER = 105;
    private static final String JS_METHOD_WEBVIEW_MSDK_NAME_AUTH = "OnWebRealNameAuthNotify";
    /**
     *  实名验证回调
     */
    protected static final int MSG_JS_OPT_WEBVIEW_REAL_NAME_NOTIFY = 106;
    /**
     *  JS关闭WebView方法名
     */
    private static final String JS_METHOD_WEBVIEW_CLOSE = "closeWebView";
    protected static final int MSG_JS_OPT_WEBVIEW_CLOSE = 100;

    /**
     *  JS与游戏通信方法名
     */
    private static final String JS_METHOD_WEBVIEW_NATIVE = "jsCallNative";
    protected static final int MSG_JS_OPT_WEBVIEW_NATIVE = 101;

    /**
     *  分享方法名
     */
    protected static final int MSG_JS_OPT_WEBVIEW_SHARE = 102;
    private static final String JS_METHOD_WEBVIEW_SHARE = "shareWebView";
    private static final String JS_METHOD_WEBVIEW_SEND = "sendMsgWebView";

    private static final String JS_METHOD_WEBVIEW_SETPOSITION = "setPosition";

    /**
     * JS 中控制屏幕方向
     */
    private static final String JS_METHOD_WEBVIEW_SCREEN_ORIENTATION = "setScreenOrientation";
    protected static final int MSG_JS_OPT_WEBVIEW_SCREEN_ORIENTATION = 107;

    /**
     * JS 中控制全屏方式，全屏时隐藏ToolBar
     */
    private static final String JS_METHOD_WEBVIEW_SCREEN = "setFullScreen";
    protected static final int MSG_JS_OPT_WEBVIEW_FULLSCREEN = 104;
    /**
     *  消息方法KEY
     */
    private static final String TAG_JS_METHOD = "ITOPMethod";
    /**
     * Fallback command key, read only when the ITOPMethod key is absent or empty.
     */
    private static final String TAG_JS_METHOD_MSDK = "MsdkMethod";

    private static final String JS_PARAMKEY = "ParamKey";

    /**
     * 返回、前进
     */
    private static final String JS_METHOD_WEBVIEW_GOBACK = "goBack";
    protected static final int MSG_JS_OPT_WEBVIEW_GOBACK = 108;
    private static final String JS_METHOD_WEBVIEW_GOFORWARD = "goForward";
    protected static final int MSG_JS_OPT_WEBVIEW_GOFORWARD= 109;

    /**
     *  获取网络状态
     */
    private static final String JS_METHOD_WEBVIEW_GETNETWORKTYPE = "getNetworkType";
    protected static final int MSG_JS_OPT_WEBVIEW_GETNETWORKTYPE = 110;
    
    protected static final int MSG_JS_OPT_EMBED_WEBVIEW_PROGRESS = 111;

    /**
     * Js消息最大长度 (3M)
     */
    private static final int MAX_JS_MSG_SIZE = 3145728;
    
    /**
     * Package-private, so instances come from this package.
     */
    EmbedJsProcessor(ToolBarWebView toolBarWebView) {
        super();
        mToolBarWebView = toolBarWebView;
    }

    // 解析Js发送的消息 ，以json的格式!
    public boolean processJsMessage(String jsonMessage) {
        // Empty input is rejected before parsing; false tells the caller no command was taken.
        if (IT.isEmpty(jsonMessage)) {
            MSDKLog.d("", "jsonMessage is empty");
            return false;
        }
        // The limit is 3 * 1024 * 1024 characters, counted in UTF-16 units rather than bytes.
        if (jsonMessage.length() > MAX_JS_MSG_SIZE) {
            MSDKLog.d("", "js content size should < 3M");
            return false;
        }
        MSDKLog.d("", "jsonMessage = " + jsonMessage);

        // ITOPMethod wins when both keys are present; MsdkMethod is consulted only if ITOPMethod
        // yields an empty string.
        String cmd = IT.getJsonString(jsonMessage, TAG_JS_METHOD, "");
        if (IT.isEmpty(cmd)) {
            cmd = IT.getJsonString(jsonMessage, TAG_JS_METHOD_MSDK, "");
        }

        if (IT.isEmpty(cmd)) {
            return false;
        }

        String strKey = IT.getJsonString(jsonMessage, JS_PARAMKEY, "");
        String strCallback = IT.getJsonString(jsonMessage, JS_CALLBACK, "");
        // Commands match case-insensitively, so "CLOSEWEBVIEW" also closes; the first matching
        // branch wins.
        if (JS_METHOD_WEBVIEW_CLOSE.equalsIgnoreCase(cmd)){
            //关闭浏览器
            this.closeWebview(strKey, strCallback); 
        }
       else if (JS_METHOD_WEBVIEW_SHARE.equalsIgnoreCase(cmd)){
            //分享
            processWebViewShare(MSG_JS_OPT_WEBVIEW_SHARE, jsonMessage);
        }
       else if(JS_METHOD_WEBVIEW_SEND.equalsIgnoreCase(cmd)){
    	   	//发送消息
    	   	processWebViewShare(MSG_JS_OPT_WEBVIEW_SEND, jsonMessage);
       }
       else if (JS_METHOD_WEBVIEW_NATIVE.equalsIgnoreCase(cmd)){
            //jsCallNative
            EmbedWebViewManager.getInstance().sendJsToGame(jsonMessage);
       }
       else if(JS_METHOD_WEBVIEW_GOBACK.equalsIgnoreCase(cmd)){
    	   mToolBarWebView.goBack();
       }
       else if(JS_METHOD_WEBVIEW_GOFORWARD.equalsIgnoreCase(cmd)){
    	   mToolBarWebView.goForward();
       }
       else if(JS_METHOD_WEBVIEW_GETNETWORKTYPE.equalsIgnoreCase(cmd)){    	   
    	   GetNetworkType(strKey, strCallback);
       }else if(JS_METHOD_WEBVIEW_SCREEN.equalsIgnoreCase(cmd)){
            // A missing flag counts as not full screen, which keeps the toolbar visible.
            boolean isFullScreen = IT.getJsonBoolean(jsonMessage, "isFullScreen", false);
            mToolBarWebView.setToolBarEnable(!isFullScreen);
        }else if(JS_METHOD_WEBVIEW_SETPOSITION.equalsIgnoreCase(cmd)){
           // Unlike the other branches, this one has no message id and passes the whole JSON to
           // the manager.
           EmbedWebViewManager.getInstance().setPosition("",jsonMessage);
       }else {
            // An unknown command is only logged; the method still returns true, so true means "a
            // command key was present", not "handled".
            MSDKLog.e("","can not find cmd");
       }
        return true;
    }

    /**
     * 调起JS方法
     */
    public void sendToJs(String funcParam) {
        // Calls the page's default msdkCall entry point.
        sendToJs(JS_FUNCNAME, funcParam);
    }

    /**
     * 调起JS方法
     */
    public void sendToJs(String jsFunction, String param) {
        // Calls made after the view is gone are dropped silently.
        if (mToolBarWebView == null) {
            return;
        }

        // An empty name is refused because it would produce "javascript:('...')", which calls
        // nothing.
        if (TextUtils.isEmpty(jsFunction)) {
            MSDKLog.d("", "sendToJs funcName is empty");
            return;
        }

        // The param is escaped so that the script literal holds it exactly, quotes and all.
        String js = String.format("javascript:%s('%s')", jsFunction, String.valueOf(param).replace("\\", "\\\\")
                .replace("'", "\\'").replace("\n", "\\n").replace("\r", "\\r"));
        // Backslashes are doubled first so the backslashes added for quotes are not doubled again;
        // for example a'b becomes javascript:f('a\'b'). A null param becomes the text "null".
        MSDKLog.d("", js);
        mToolBarWebView.loadUrl(js);

    }

    /**
     * Builds a share request for the game rather than sharing here; the plugin lookup only checks
     * that the channel is supported.
     */
    private void processWebViewShare(int msgId, String msgJsData) {
        MSDKLog.d("", "processWebViewShare jsonParam:" + msgJsData);
        //用channel拼接类名来找到相对应的类
        String channel = IT.getJsonString(msgJsData, "channel", "");
        boolean isToastShow = IT.getJsonBoolean(msgJsData, "isToastShow", false);
        IT.getJsonInt(msgJsData, "from_key", -1);
        //通信插件
        String pluginName = String.format("com.syrotro.gcloud.msdk.pelronix.friend.%sFriend",channel);
        MSDKLog.d("","packageName:" + pluginName);
        IFriend plugin = MSDKModules.getInstance().getChannelInstance(IFriend.class,
                pluginName, "", false);

        // Return code 15 goes to the toast or to the 401 callback, depending on isToastShow.
        if (plugin == null) {
            MSDKLog.e("", "no plugin (" + pluginName + ") include!");
            MSDKWebViewRet ret = new MSDKWebViewRet(15);
            onJniNotify(isToastShow, ret);
            return;
        }

        MSDKFriendReqInfo info;

        try {

            String imgData = IT.getJsonString(msgJsData, "imgData", "");
            // Returns "" on any failure, in which case the JSON is passed on with its original
            // imgData.
            String imgLocalPath = getJsImgDataPath(imgData);
            MSDKLog.d("","processWebViewShare imgLocalPath:" + imgLocalPath);
            if(!TextUtils.isEmpty(imgLocalPath)){
                JSONObject jsonObject = new JSONObject(msgJsData);
                jsonObject.remove("imgData");
                MSDKLog.d("","processWebViewShare remove imgdata:" + jsonObject);
                // The image data is removed first to keep the request small, then imagePath is
                // spliced in by replacing the closing brace, e.g. {"a":1} becomes
                // {"a":1,"imagePath":"/x.png"}.
                String lastjsonStr = jsonObject.toString();
                StringBuilder stringBuilder = new StringBuilder();
                stringBuilder.append(lastjsonStr);
                stringBuilder.deleteCharAt(stringBuilder.length() - 1);
                stringBuilder.append(",");
                stringBuilder.append("\"imagePath\":");
                stringBuilder.append("\"" + imgLocalPath + "\"");
                stringBuilder.append("}");
                msgJsData = stringBuilder.toString();
            }
            MSDKLog.d("", "processWebViewShare json:" + msgJsData);
            // Parsing into MSDKFriendReqInfo and back normalises the fields before channel,
            // fromType and shareType are added.
            info = new MSDKFriendReqInfo(msgJsData);
            String jsonString =  info.toJSONString();
            JSONObject jsonObjectTemp = new JSONObject(jsonString);
            jsonObjectTemp.put("channel",channel);
            jsonObjectTemp.put("fromType",1);
            jsonObjectTemp.put("shareType",msgId);
            MSDKWebViewRet wRet = new MSDKWebViewRet();
            wRet.extraJson = jsonObjectTemp.toString();
            wRet.methodNameID = 414;
            // A successful request goes out with event code 404, while failures from onJniNotify
            // use 401; both carry methodNameID 414.
            WebViewUtils.callback.embedwebviewCallback(404,wRet.toString(),"");
        } catch (JSONException e) {
            MSDKLog.e("", "parse MSDKFriendReqInfo with json(" + msgJsData + ") error!");
            // Code 11 marks JSON that could not be parsed, as opposed to 15 for a missing plugin.
            MSDKWebViewRet ret = new MSDKWebViewRet(11);
            onJniNotify(isToastShow, ret);
            return;
        }
    }

    private void onJniNotify(boolean isToastShow, final MSDKWebViewRet ret) {
        // The toast path only informs the user; no callback goes to the game in that case.
        if (isToastShow) {
            final Activity activity = MSDKPlatform.getActivity();
            if (activity != null) {
                // Toasts must be shown on the main thread, and this method can be reached from the
                // JS bridge thread.
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        ShareManager.showToast(activity.getApplicationContext(), ret.retCode);
                    }
                });
            } else {
                MSDKLog.e("", "MSDKPlatform.getActivity() return null");
            }
        } else {
            MSDKLog.d("", "WebViewIPCActivity onJniResult:" + ret.toString());
            ret.methodNameID = 414;
            WebViewUtils.callback.embedwebviewCallback(401, ret.toString(), "");
        }
    }

    public void onResume(){
        // Lifecycle changes reach the page as calls to global functions with an empty argument.
        sendToJs("OnEnterForeground","");
    }

    public void onStop(){
        sendToJs("OnEnterBackground","");
    }

    private void closeWebview(String strKey, String strCallback){
        MSDKLog.d("", "Close embed WebView from js");
        // The page callback is queued before close so it is loaded while the view still exists; an
        // empty callback name is refused by sendToJs and the close still happens.
        sendToJs(strCallback,"");
        EmbedWebViewManager.getInstance().close();
    }
    
    private void GetNetworkType(String strKey, String strCallback){
        // The network type is turned into a string and passed to the page callback as its single
        // argument.
        sendToJs(strCallback , "" + EmbedWebViewNetwork.getNetworkType(MSDKPlatform.getActivity()));
    }

    /**
     * Writes the decoded image to a file and returns its absolute path, or "" if the input is
     * empty, the folder cannot be cleared, or decoding or writing fails.
     */
    private String getJsImgDataPath(String imgData){
        if(TextUtils.isEmpty(imgData)){
            MSDKLog.e("","data is empty");
            return "";
        }

        MSDKLog.d("","imgData length is " + imgData.length());

        String imgPath = "";

        FileUtils fileUtils = new FileUtils();
        
        File dir = new File(fileUtils.filePathForMSDK(false), "msdk_webview");
        MSDKLog.e("", "file:" + dir.getAbsolutePath());
        // The whole folder is cleared on each call, so only the latest image is kept; a failed
        // delete stops here rather than mixing in old files.
        if (dir.exists() && dir.isDirectory()) {
            if (!fileUtils.deleteDir(dir)) {
                MSDKLog.e("", "create sdcard file error");
                return "";
            }
        }

        // 注意一定要mkdirs，否则无法创建
        dir.mkdirs();

        String fileName = "";
        // The MIME text inside a data URL only picks the extension: png gives .png, and everything
        // else, including jpeg, gives .jpg.
        if(imgData.indexOf("image/png") != -1){
            fileName = ("thumb" + System.currentTimeMillis() + ".png");
        }else if(imgData.indexOf("image/jpeg") != -1){
            fileName = ("thumb" + System.currentTimeMillis() + ".jpg");
        }else{
            fileName = ("thumb" + System.currentTimeMillis() + ".jpg");
        }
        File file = new File(dir,fileName);
        MSDKLog.d("","file name:" + file.getAbsolutePath());
        if (file.exists()) {
            file.delete();
        }

        FileOutputStream fos = null;
        try {
        	file.createNewFile();
            fos = new FileOutputStream(file);
            // A data URL such as "data:image/png;base64,AAAA" is cut after "base64," (7 chars),
            // leaving "AAAA"; without the marker the whole string is decoded.
            int index = imgData.indexOf("base64,");
            byte[] decode;
            if(index != -1){
                String split = "base64,";
                String content = imgData.substring(index + split.length());
                decode = Base64.decode(content,Base64.DEFAULT);
            }else{
                decode = Base64.decode(imgData,Base64.DEFAULT);
            }
            fos.write(decode);
            imgPath = file.getAbsolutePath();
        } catch (Exception e) {
            MSDKLog.e("",e.getMessage());
        }finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (Exception e) {
                    MSDKLog.e("",e.getMessage());
                }
            }
        }

        // Set only after the bytes are written, so a non-empty result means the write succeeded.
        return imgPath;
    }
}
