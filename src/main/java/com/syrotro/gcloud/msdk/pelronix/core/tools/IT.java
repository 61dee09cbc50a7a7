/*
 * Static helpers used across the bridge: typed JSON field lookups that fall back to a default,
 * typed config reads that all end in one synchronous string request to the script VM, APK channel
 * ID lookup, bitmap and storage-path helpers, and a thread-per-request HTTP GET. queryBitmap ties
 * several of these together. It decodes local files and content URIs inline and hands web URLs to
 * httpGet, then uses a flag array guarded by the result map's lock to deliver the map once every
 * path has been handled. httpGet rereads its timeout through getConfig on each request. Lookup
 * failures are logged and turned into defaults rather than thrown.
 */
package com.syrotro.gcloud.msdk.pelronix.core.tools;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Patterns;
import android.widget.Toast;

import com.syrotro.gcloud.msdk.api.MSDKRet;
import com.syrotro.gcloud.msdk.api.message.JSMessageModel;
import com.syrotro.gcloud.msdk.api.message.MSDKArgument;
import com.syrotro.gcloud.msdk.api.message.MSDKArgumentType;
import com.syrotro.gcloud.msdk.api.message.MSDKMessageModel;
import com.syrotro.gcloud.msdk.core.MSDKInnerCallback;
import com.syrotro.gcloud.msdk.pelronix.core.MSDKPlatform;
import com.syrotro.gcloud.msdk.pelronix.core.tools.apkchannel.v1.ApkExternalInfoTool;
import com.syrotro.gcloud.msdk.pelronix.core.tools.apkchannel.v2.ApkChannelTool;
import com.syrotro.gcloud.msdk.pelronix.core.vm.MSDKScriptVMManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static helpers shared by the PelroNix bridge: JSON field lookup, config reads through the script
 * VM, file and bitmap I/O, and a background HTTP GET.
 */
public class IT {

    /**
     * Config key whose value, parsed as a decimal string, sets both the connect and the read
     * timeout in httpGet.
     */
    private static final String LABEL_HTTP_TIMEOUT = "MSDK_HTTP_TIMEOUT";

    /**
     * Timeout in milliseconds (15000), passed as the default when LABEL_HTTP_TIMEOUT is read.
     */
    private static final int DEFAULT_TIME_OUT = 15 * 1000;

    /**
     * Shows msg as a long toast on the main thread after a 3000 ms delay. The activity is checked
     * for null only at posting time; when the delayed task runs, the toast is skipped if the
     * activity is finishing. With no activity, only an error is logged.
     */
    public static void showEnvAlert(final String msg) {
        if (MSDKPlatform.getActivity() == null) {
            MSDKLog.e("", "MSDKPlatform.getActivity() is null");
            return;
        }
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {

            @Override
            public void run() {
                Toast toast = Toast.makeText(MSDKPlatform.getActivity().getApplicationContext(), msg, Toast.LENGTH_LONG);
                if (!MSDKPlatform.getActivity().isFinishing()) {
                    toast.show();
                }
            }
        }, 3000);
    }

    /**
     * Reads the channel ID stored in the running APK. The V3 and V2 flags both pick the same
     * signing-block reader, and with both false the APK's external info is read instead. An
     * IOException or an empty result gives "00000000", so a returned value is never null or empty.
     */
    public static String getConfigChannelID(String seqID, boolean isV3Enable, boolean isV2Enable) {
        String channelID = null;
        String apkPath = MSDKPlatform.getActivity().getPackageCodePath();
        try {
            if (isV3Enable) {
                MSDKLog.d(seqID, "V3 Signing Enabled : true");
                channelID = ApkChannelTool.readChannel(apkPath);
            } else if (isV2Enable) {
                MSDKLog.d(seqID, "V2 Signing Enabled : true");
                channelID = ApkChannelTool.readChannel(apkPath);
            } else {
                MSDKLog.d(seqID, "V3 and V2 Signing Enabled : false");
                channelID = ApkExternalInfoTool.readChannelId(new File(apkPath));
            }
            MSDKLog.d(seqID, "APK comment : " + channelID);
        } catch (IOException e) {
            MSDKLog.e(seqID, "getConfigChannelID with error : " + e.getMessage());
            channelID = null;
            MSDKLog.d(seqID, "Read apk file for channelId Error");
        }
        if (!TextUtils.isEmpty(channelID)) {
            return channelID;
        }

        MSDKLog.d(seqID, "nothing read from apk, so return 00000000");
        return "00000000";
    }


    public static boolean isEmpty(final String str) {
        return str == null || str.length() == 0;
    }

    public static boolean isEmpty(final Map map) {
        return map == null || map.isEmpty();
    }

    /**
     * Parses the whole JSON text on every call, so reading several fields parses it once per
     * field. defVal comes back for null or empty text, malformed JSON, a missing field, or any
     * JSONException while reading; the error is only logged at debug level.
     */
    public static String getJsonString(String json, String field, String defVal) {
        if (isEmpty(json))
            return defVal;
        try {
            JSONObject obj = new JSONObject(json);

            if (obj.has(field)) {
                return obj.getString(field);
            }

        } catch (JSONException e) {
            MSDKLog.d("", e.getMessage());
        }
        return defVal;
    }

    /**
     * Same lookup as getJsonString, except that a value that cannot be read as an int, such as
     * "abc", raises JSONException and gives defVal.
     */
    public static int getJsonInt(String json, String field, int defVal) {
        if (isEmpty(json))
            return defVal;
        try {
            JSONObject obj = new JSONObject(json);

            if (obj.has(field)) {
                return obj.getInt(field);
            }
        } catch (JSONException e) {
            MSDKLog.d("", e.getMessage());
        }
        return defVal;
    }

    /**
     * Works like getJsonInt but uses getLong, so values beyond int range, such as 3000000000, are
     * returned intact.
     */
    public static long getJsonLong(String json, String field, long defVal) {
        if (isEmpty(json))
            return defVal;
        try {
            JSONObject obj = new JSONObject(json);

            if (obj.has(field)) {
                return obj.getLong(field);
            }
        } catch (JSONException e) {
            MSDKLog.d("", e.getMessage());
        }
        return defVal;
    }

    /**
     * Works like getJsonInt but uses getBoolean; a value it rejects, such as the number 1, raises
     * JSONException and gives defVal.
     */
    public static boolean getJsonBoolean(String json, String field, boolean defVal) {
        if (isEmpty(json))
            return defVal;
        try {
            JSONObject obj = new JSONObject(json);

            if (obj.has(field)) {
                return obj.getBoolean(field);
            }
        } catch (JSONException e) {
            MSDKLog.d("", e.getMessage());
        }

        return defVal;
    }

    /**
     * getIdentifier returns 0 when no resource matches. That 0 is returned as is, and a stack
     * trace is printed from an exception that is built but never thrown, so callers must check for
     * 0 themselves.
     */
    public static int loadIdByResource(Resources res,
                                       String name, String defType, String defPackage) {
        int result = res.getIdentifier(name, defType, defPackage);
        if (result == 0) {
            new Exception(String.format("Resources %s [type = %s, pkg = %s] is not found",
                            name,
                            defType,
                            defPackage))
                    .printStackTrace();
        }
        return result;
    }

    public static boolean isNonEmpty(String str) {
        return str != null && str.length() > 0;
    }

    /**
     * Writes bt as a JPEG under getStoragePath, named imageName plus the current time in
     * milliseconds plus ".jpeg"; for example, "shot" at 1234 ms gives "shot1234.jpeg". The bitmap
     * is recycled after compressing, so the caller must not draw or reuse it afterwards. The File
     * is returned whether or not the write succeeded.
     */
    public static File saveBitmapToLocal(Context context, Bitmap bt, String fileDir, String imageName, int quality) {
        File storePath = getStoragePath(context, fileDir);

        File file = new File(storePath, imageName + System.currentTimeMillis() + ".jpeg");
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
            // Clamps quality into 1..100: 0 becomes 1 and 150 becomes 100.
            if (quality < 1) {
                quality = 1;
            } else if (quality > 100) {
                quality = 100;
            }
            bt.compress(Bitmap.CompressFormat.JPEG, quality, out);
            bt.recycle();
            out.close();
        } catch (FileNotFoundException e) {
            MSDKLog.e("", "saveBitmapTo " + fileDir + " : " + e.getMessage());
        } catch (IOException e2) {
            MSDKLog.e("", "saveBitmapTo " + fileDir + " : " + e2.getMessage());
        }
        return file;
    }

    /**
     * Returns the app-specific external directory for fileDir when external storage is mounted or
     * built in; getExternalFilesDir can return null there, and that null is passed back. Otherwise
     * it returns filesDir/fileDir, created one level deep with mkdir; a failed mkdir is only
     * logged, so that directory may not exist.
     */
    public static File getStoragePath(Context context, String fileDir) {
        // Fall back to internal storage when removable external storage is not mounted.
        File file;
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) ||
                !Environment.isExternalStorageRemovable()) {
            file = context.getExternalFilesDir(fileDir);
        } else {
            File cacheDir = context.getFilesDir();

            file = new File(cacheDir, fileDir);

            if (!file.exists() && !file.mkdir()) {
                MSDKLog.d("", "make dir " + fileDir + " failed.");
            }
        }

        return file;
    }

    /**
     * Returns the package name that PackageManager reports for the context's own package, not a
     * display label. A null context or any lookup failure gives "".
     */
    public static String getAppName(Context pContext) {
        String packageName = "";
        if (pContext != null) {
            try {
                packageName = pContext.getPackageManager().getPackageInfo(pContext.getPackageName(), 0).packageName;
            } catch (Exception e) {
                MSDKLog.e("", e.getMessage());
            }
        }

        return packageName;
    }

    /**
     * 获取布尔类型配置项，配置值为"1"时返回true
     *
     * @param key    字段名
     * @param defVal 默认值
     * @return 布尔类型
     */
    public static boolean getConfig(String key, boolean defVal) {
        // Booleans travel as "1" or "0"; any other stored text, such as "true", reads as false.
        String def = defVal ? "1" : "0";
        return "1".equals(getConfig(key, def));
    }

    /**
     * 获取int类型配置项，解析失败时返回-1
     *
     * @param key    字段名
     * @param defVal 默认值
     * @return int类型
     */
    public static int getConfig(String key, int defVal) {
        // A non-numeric value, or a null reply from the VM, throws NumberFormatException. For
        // example, with defVal 30 and a stored "abc", the result is -1, not 30.
        String def = String.valueOf(defVal);
        try {
            return Integer.parseInt(getConfig(key, def));
        } catch (NumberFormatException e) {
            MSDKLog.d("", "catch exception : " + e.getMessage());
            return -1;
        }
    }

    /**
     * 获取long类型配置项，解析失败时返回-1
     *
     * @param key    字段名
     * @param defVal 默认值
     * @return long类型
     */
    public static long getConfig(String key, long defVal) {
        // Same as the int overload but with Long.parseLong, so a stored "3000000000" parses here,
        // while the int overload would return -1.
        String def = String.valueOf(defVal);
        try {
            return Long.parseLong(getConfig(key, def));
        } catch (NumberFormatException e) {
            MSDKLog.d("", "catch exception : " + e.getMessage());
            return -1;
        }
    }

    /**
     * 获取String类型配置项
     *
     * @param key    字段名称
     * @param defVal 默认值
     * @return String类型
     */
    public static String getConfig(String key, String defVal) {

        // Every typed getConfig overload ends here. The key and the default travel as string
        // arguments of a config getString message, so applying the default is left to the script
        // VM; this method adds no fallback of its own.
        MSDKArgument arg1 = new MSDKArgument(MSDKArgumentType.MSDKArgumentType_STRING, "seqID", "");
        MSDKArgument arg2 = new MSDKArgument(MSDKArgumentType.MSDKArgumentType_STRING, "key", key);
        MSDKArgument arg3 = new MSDKArgument(MSDKArgumentType.MSDKArgumentType_STRING, "defVal", defVal);
        ArrayList<MSDKArgument> args = new ArrayList<>();
        args.add(arg1);
        args.add(arg2);
        args.add(arg3);
        MSDKMessageModel message = new MSDKMessageModel("config", "getString", args, MSDKArgumentType.MSDKArgumentType_STRING);

        // The message is serialized to JSON, wrapped in a JSMessageModel addressed to "game" and
        // sent synchronously. The calling thread gets the VM's reply back directly and returns it
        // unchanged.
        return MSDKScriptVMManager.sendSyncMessage(new JSMessageModel("", "game", message.toJsonString()).toJsonString());
    }


    /**
     * Runs on a new thread, so callbacks arrive off the main thread. onNotify gets the body on 200
     * and null on any other status; a timeout or any other IO error calls onResult instead.
     */
    public static void httpGet(final String url, final MSDKInnerCallback<byte[]> callback) {

        // A new thread is started for each request, with no pooling and no handle for cancelling
        // it.
        new Thread(new Runnable() {
            public void run() {
                try {
                    MSDKLog.d("", "MSDK httpGet url: " + url);
                    URL objUrl = new URL(url);
                    HttpURLConnection conn = (HttpURLConnection) objUrl.openConnection();

                    conn.setRequestMethod("GET");

                    // Reread from config on every request, so a changed value applies to the next
                    // call; the same number of milliseconds is used for both connect and read.
                    String timeout = IT.getConfig(LABEL_HTTP_TIMEOUT, Integer.toString(DEFAULT_TIME_OUT));
                    conn.setConnectTimeout(Integer.parseInt(timeout));
                    conn.setReadTimeout(Integer.parseInt(timeout));

                    conn.connect();
                    int responseCode = conn.getResponseCode();

                    if (responseCode == HttpURLConnection.HTTP_OK) {

                        MSDKLog.d("", "MSDK HTTP responseCode: " + responseCode + ", url: " + objUrl);
                        InputStream is = conn.getInputStream();
                        // The body is copied in 1024-byte chunks into memory, so the whole
                        // response is held at once before onNotify receives it.
                        byte[] buf = new byte[1024];

                        int ch;
                        ByteArrayOutputStream baous = new ByteArrayOutputStream();
                        while ((ch = is.read(buf)) != -1) {
                            baous.write(buf, 0, ch);
                        }
                        baous.close();
                        is.close();

                        // 返回字节数组
                        callback.onNotify(baous.toByteArray());
                    } else {
                        // 服务器返回错误码时，如httpcode==404
                        MSDKLog.d("", "MSDK HTTP return host error responseCode: "
                                + responseCode + ", url: " + objUrl);
                        callback.onNotify(null);
                    }
                    conn.disconnect();
                } catch (SocketTimeoutException e) {
                    MSDKLog.d("", "MSDK HTTP request failed, timeout");
                    callback.onResult(new MSDKRet());
                } catch (IOException e) {
                    e.printStackTrace();
                    // MalformedURLException is an IOException, so a bad URL also lands here and is
                    // reported through onResult.
                    callback.onResult(new MSDKRet());
                }
            }
        }).start();
    }

    /**
     * Loads one bitmap per path into a map keyed by path and reports it through callback.onNotify.
     * Local files and content URIs are decoded on the calling thread; web URLs go through httpGet,
     * so the report may come from a download thread. Null or empty paths, failed content URIs and
     * downloads that hit an IO error get no entry. Oversized images and non-200 downloads map to
     * null.
     */
    public static void queryBitmap(final MSDKInnerCallback<HashMap<String, Bitmap>> callback, final String... path) {
        MSDKLog.d("", "[ " + callback.getInvokeSeqId() + " ] path : " + Arrays.deepToString(path));
        try {
            final int path_length = path.length;
            // Holds one flag per path, true once that path is resolved, plus a last flag that
            // turns true when the loop reaches the final path. For example, with paths [file, url]
            // the flags start [true, true, false]. The url sets its flag false and the last flag
            // becomes true. The download's completion then flips the url flag back and delivers
            // the map. With no paths, the loop is skipped and the empty map is delivered at once.
            final boolean[] isCanCallbackNow = new boolean[path_length + 1];
            for (int i = 0; i < path_length; ++i) {
                isCanCallbackNow[i] = true;
            }
            isCanCallbackNow[path_length] = false;
            final HashMap<String, Bitmap> bitmapHashMap = new HashMap<>();

            // Downloads report on their own threads and take this lock too, so none of them reads
            // the flags or fills the map until every path has been handled and checked here.
            synchronized (bitmapHashMap) {
                for (int i = 0; i < path_length; ++i) {
                    final String p = path[i];
                    // Set before the final path is handled. Downloads cannot read it until this
                    // block releases the lock, and by then it is true.
                    if (i == path_length - 1) {
                        isCanCallbackNow[path_length] = true;
                    }
                    if (isNonEmpty(p)) {
                        File f = new File(p);
                        if (f.isFile()) {

                            BitmapFactory.Options options = new BitmapFactory.Options();
                            // A bounds-only decode reads width and height without allocating
                            // pixels. Anything wider or taller than 2560, such as 3000 x 1000,
                            // maps to null instead of being decoded.
                            options.inJustDecodeBounds = true;
                            Bitmap bitmap = BitmapFactory.decodeFile(p, options);
                            if (options.outWidth > 2560 || options.outHeight > 2560) {
                                MSDKLog.e("", "[ " + callback.getInvokeSeqId() + " ] " + "current image size is " + options.outWidth + " * " + options.outHeight + " bigger than 2560 * 2560");
                                bitmapHashMap.put(p, null);
                            } else {
                                bitmap = BitmapFactory.decodeFile(p);
                                bitmapHashMap.put(p, bitmap);
                            }
                        } else if (Patterns.WEB_URL.matcher(p).matches()) {
                            // Marks this path pending, so neither the check after the loop nor
                            // another download's completion reports before it resolves.
                            isCanCallbackNow[i] = false;
                            final int curIndex = i;
                            httpGet(p, new MSDKInnerCallback<byte[]>() {

                                @Override
                                public void onNotify(byte[] b) {
                                    Bitmap bitmap = null;

                                    if (b != null && b.length > 0) {
                                        bitmap = BitmapFactory.decodeByteArray(b, 0, b.length);
                                    } else {
                                        MSDKLog.d("", "[ " + callback.getInvokeSeqId() + " ] " + "image from url is empty");
                                    }

                                    // The download runs on its own thread, and other downloads may
                                    // finish at the same time, so the map and the flags are only
                                    // touched under the map's lock.
                                    synchronized (bitmapHashMap) {
                                        // A null body from a non-200 reply is stored as a null
                                        // entry for this path.
                                        bitmapHashMap.put(p, bitmap);
                                        isCanCallbackNow[curIndex] = true;
                                        boolean canCallback = true;
                                        for (int i = 0; i < path_length; ++i) {

                                            if (!isCanCallbackNow[i]) {
                                                canCallback = false;
                                            }
                                        }
                                        if (canCallback && isCanCallbackNow[path_length]) {
                                            callback.onNotify(bitmapHashMap);
                                        }
                                    }
                                }

                                @Override
                                public void onResult(MSDKRet ret) {
                                    synchronized (bitmapHashMap) {
                                        // On an IO failure the path is marked done without a map
                                        // entry, so the delivered map simply lacks that key.
                                        isCanCallbackNow[curIndex] = true;
                                        boolean canCallback = true;
                                        for (int i = 0; i < path_length; ++i) {

                                            if (!isCanCallbackNow[i]) {
                                                canCallback = false;
                                            }
                                        }
                                        if (canCallback && isCanCallbackNow[path_length]) {
                                            callback.onNotify(bitmapHashMap);
                                        }
                                    }
                                }
                            });
                        } else {
                            try {
                                Uri uri = Uri.parse(p);
                                ContentResolver contentResolver = MSDKPlatform.getActivity().getContentResolver();
                                Bitmap bitmap = MediaStore.Images.Media.getBitmap(contentResolver, uri);
                                bitmapHashMap.put(p, bitmap);
                            } catch (Exception e) {
                                MSDKLog.e("", "[ " + callback.getInvokeSeqId() + " ] " + e.getMessage());
                            }
                        }
                    }
                }
                // Reports here only when no download is pending; otherwise the last download to
                // finish reports from its own thread. The last flag needs no check because the
                // loop has already finished.
                boolean canCallback = true;
                for (int i = 0; i < path_length; ++i) {

                    if (!isCanCallbackNow[i]) {
                        canCallback = false;
                    }
                }
                if (canCallback) {
                    callback.onNotify(bitmapHashMap);
                }
            }
        } catch (OutOfMemoryError e) {
            // Only an OutOfMemoryError raised on the calling thread is caught here; decoding
            // inside a download callback runs on another thread.
            callback.onResult(new MSDKRet(11, -1, "out of memory" + e.getMessage()));
        }
    }

    /**
     * Sends a "plugin-operate-callback" message to the JS side, carrying observerID and the
     * MSDKRet as JSON strings. If ret cannot be converted, only an error is logged and nothing is
     * sent.
     */
    public static void onPluginRetCallback(int observerID, MSDKRet ret, String seqID) {
        HashMap<String, String> map = new HashMap<>();
        map.put("observerID", String.valueOf(observerID));
        try {
            map.put("ret", ret.toJSONString());
            MSDKPIXMessageUtils.sendMsgToJs(seqID, "plugin-operate-callback", map);
        } catch (JSONException e) {
            MSDKLog.e(seqID, "can not convert MSDKRet to Json String");
        }
    }

    /**
     * Exposes MetaDataUtils under the name IT.Meta without adding any members.
     */
    public static class Meta extends MetaDataUtils {
    }

}
