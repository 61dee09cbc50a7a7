/*
 * Builds the JSON request body that the hot-update call sends for one script module. initParams
 * must run first: it fills the shared static game id, app id and a random device id, which
 * getHotUpdateParams copies into every body; without it they stay empty strings. The plugin
 * version is read by reflection from the plugin's BuildConfig, and the game version is derived
 * from it.
 */
package com.syrotro.gcloud.msdk.pelronix.core.vm;

import com.syrotro.gcloud.msdk.pelronix.core.tools.MSDKLog;
import com.syrotro.gcloud.msdk.pelronix.core.tools.MSDKPIXINI;

import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class MSDKPIXHotUpdateManager {
    private static final String url = "backend_polaris/?namespace=Faas&fn=MatchCGI&env=prod&lg=javascript&pdr_appid=827&s=pandora&fpolaris=odpshanghais1.faas-inner-new.faas-manager&ppolaris=odpshanghais1.faas-inner-new.faas-manager";
    private static final boolean isTestEnv = false;
    private static final String type = "LoadAppletFile";
    private static final String appletName = "msdk";

    private static final String PLUGIN_CLASS_PATH_FORMAT = "com.syrotro.gcloud.msdk.pelronix.%s.BuildConfig";
    private static final String TYPE = "type";
    private static final String ENVIRONMENT = "environment";
    private static final String GAME_ID = "gameid";
    private static final String APP_ID = "appid";
    private static final String DEVICE_INFO = "deviceInfo";
    private static final String APPLET_NAME = "appletName";
    private static final String ENTRY_NAME = "entryName";
    private static final String PRESET_ASSETS_PATH = "presetAssetsPath";
    private static final String GAME_VERSION = "gameVersion";
    private static final String PRESET_VERSION = "presetVersion";

    private static final String REQUEST_CGI = "requestCGI";
    private static final String CHANNEL = "channel";

    /**
     * Shared by all requests and set only by initParams, each call of which replaces the device id
     * with a new random one.
     */
    private static String deviceInfo = "";
    private static String gameID = "";
    private static String appID = "";


    public static void initParams() {
        // 通过UUID.randomUUID()方法生成随机UUID对象
        deviceInfo = UUID.randomUUID().toString();
        gameID = String.valueOf(MSDKPIXINI.getGameID());
        appID = "0";
    }

    public static String getHotUpdateParams(String pluginName, String entryName, String bundlePath) {
        JSONObject bodyObj = new JSONObject();
        try {
            // 热更请求参数：模块信息、设备标识、预置版本及请求地址
            bodyObj.put(TYPE, type);
            bodyObj.put(ENVIRONMENT, "1");
            bodyObj.put(GAME_ID, gameID);
            bodyObj.put(APP_ID, appID);
            bodyObj.put(DEVICE_INFO, deviceInfo);
            bodyObj.put(APPLET_NAME, appletName);
            bodyObj.put(PRESET_ASSETS_PATH, bundlePath);
            bodyObj.put(ENTRY_NAME, entryName);

            // Plugin name is lowercased to find its BuildConfig, e.g. "Core" maps to
            // com.syrotro.gcloud.msdk.pelronix.core.BuildConfig.
            String pluginBuildClass = String.format(PLUGIN_CLASS_PATH_FORMAT, pluginName.toLowerCase());
            // Fallback used when the BuildConfig class or its VERSION_NAME field cannot be read.
            String pluginVersion = "5.34.100.4057";
            try {
                pluginVersion = (String) Class.forName(pluginBuildClass).getField("VERSION_NAME").get(null);
            } catch (Exception e) {
                MSDKLog.e("", "get plugin version failed : " + e.toString());
            }
            // The game version drops the last dot-separated part, so "5.34.100.4057" gives
            // "5.34.100"; a version without a dot is used whole.
            String gameVersion = pluginVersion.contains(".") ? pluginVersion.substring(0, pluginVersion.lastIndexOf(".")) : pluginVersion;
            bodyObj.put(GAME_VERSION, gameVersion);
            bodyObj.put(PRESET_VERSION, pluginVersion);

            // The host is read from the ini file on each call and joined to the fixed path with a
            // single slash.
            bodyObj.put(REQUEST_CGI, String.format("%s/%s", MSDKPIXINI.getFaasHost(), url));
            bodyObj.put(CHANNEL, pluginName);

        } catch (JSONException e) {
            MSDKLog.e("", e.toString());
        }
        return bodyObj.toString();
    }
}
