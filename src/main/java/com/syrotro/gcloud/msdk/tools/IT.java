/*
 * Static helpers shared across the SDK: null-safe emptiness checks, JSON field reads, permission
 * and device-id lookups, reading a channel id or token stored inside the installed APK, sequence
 * ids, localized return messages, and a background HTTP GET used by bitmap loading. Configuration
 * is not read locally. Each getConfig overload funnels into the string version, which packs the
 * key and default into a message and sends it synchronously to the script VM. queryBitmap is the
 * most involved path: it resolves each path as a file, web URL or content URI and starts httpGet
 * for URLs. A shared lock and a flag array make its callback fire only after every pending
 * download has reported.
 */
package com.syrotro.gcloud.msdk.tools;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.LocaleList;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Patterns;

import com.syrotro.gcloud.msdk.api.MSDKRet;
import com.syrotro.gcloud.msdk.api.message.JSMessageModel;
import com.syrotro.gcloud.msdk.api.message.MSDKArgument;
import com.syrotro.gcloud.msdk.api.message.MSDKArgumentType;
import com.syrotro.gcloud.msdk.api.message.MSDKMessageModel;
import com.syrotro.gcloud.msdk.core.MSDKInnerCallback;
import com.syrotro.gcloud.msdk.pelronix.core.MSDKPlatform;
import com.syrotro.gcloud.msdk.pelronix.core.common.MSDKFile;
import com.syrotro.gcloud.msdk.pelronix.core.tools.MSDKLog;
import com.syrotro.gcloud.msdk.pelronix.core.tools.MSDKPIXINI;
import com.syrotro.gcloud.msdk.pelronix.core.tools.MSDKPIXMessageUtils;
import com.syrotro.gcloud.msdk.pelronix.core.tools.MetaDataUtils;
import com.syrotro.gcloud.msdk.pelronix.core.tools.apkchannel.v1.ApkExternalInfoTool;
import com.syrotro.gcloud.msdk.pelronix.core.tools.apkchannel.v2.ApkChannelTool;
import com.syrotro.gcloud.msdk.pelronix.core.vm.MSDKScriptVMManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class IT {
	/**
	 * Config key whose value, in milliseconds, sets both the connect and read timeout in httpGet;
	 * DEFAULT_TIME_OUT (15 s) is sent as its default.
	 */
	private static final String LABEL_HTTP_TIMEOUT = "MSDK_HTTP_TIMEOUT";
	private static final int DEFAULT_TIME_OUT = 15000;

	public static boolean isDebug() {
		return getConfig("MSDK_DEBUG", false);
	}

	/**
	 * Exposes MetaDataUtils under the name IT.Meta without adding members.
	 */
	public static class Meta extends MetaDataUtils{
	}

	public static boolean isNonEmpty(String str) {
		return str != null && str.length() > 0;
	}

	public static boolean isEmpty(String str) {
		return str == null || str.length() == 0;
	}

	public static boolean isEmpty(List list) {
		return list == null || list.isEmpty();
	}

	public static boolean isEmpty(Map map) {
		return map == null || map.isEmpty();
	}

	/**
	 * Returns "" when msg is null or empty, when the key is absent, or when msg is not valid JSON;
	 * parse errors are only logged.
	 */
	public static String getJsonString(String msg, String name) {
		if (isEmpty(msg)) {
			return "";
		}
		try {
			JSONObject jsonObject = new JSONObject(msg);
			if (jsonObject.has(name)) {
				return jsonObject.getString(name);
			}
		} catch (JSONException e) {
			MSDKLog.e("", e.getMessage());
		}
		return "";
	}

	/**
	 * Treats the config value as a comma-separated list and matches name against each trimmed
	 * item, ignoring case; for example a value "a, B" matches name "b".
	 */
	public static boolean isInConfigList(String name, String keyInConfig) {
		String config = IT.getConfig(keyInConfig, "");
		String[] split = config.split(",");
		for (String channelPlug : split) {
			if (channelPlug.trim().equalsIgnoreCase(name)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns the app's targetSdkVersion, or 0 when context is null or the package lookup fails.
	 */
	public static int getTargetApi(Context context) {
		int targetSdkVersion = 0;
		if (context != null) {
			try {
				targetSdkVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).applicationInfo.targetSdkVersion;
			} catch (PackageManager.NameNotFoundException e) {
				MSDKLog.e("", e.getMessage());
			}
		}
		return targetSdkVersion;
	}

	public static boolean checkPermission(Context context, String permission) {
	    // Runtime permission checks apply only when the device runs Android 6 (M) or later and the
	    // app also targets M or later; otherwise true is returned without a check.
	    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && getTargetApi(context) >= Build.VERSION_CODES.M) {
			MSDKLog.d("", "Android version is up 6, check permission");
			if (context == null) {
				MSDKLog.e("", "context is null, return false");
				return false;
			}
			int permissionCheckResult = context.checkSelfPermission(permission);

			MSDKLog.d("", "Permission " + permission + " check result:" + permissionCheckResult);
			return permissionCheckResult == PackageManager.PERMISSION_GRANTED;
		}
		MSDKLog.d("", "Android version is below 6\uff0c " + "returns true");
		return true;
	}

	/**
	 * Normalizes the device id: null and the two fixed ids below all become "", so callers only
	 * need an emptiness check.
	 */
	public static String getIMEI(Context context) {
		String id = MSDKDeviceInfo.getDeviceId(context);
		if (id == null) {
			id = "";
		} else if (id.equals("000000000000000") || id.equals("012345678912345")) {
			id = "";
		}
		return id;
	}

	public static String getAndroidId(Context context) {
		return MSDKDeviceInfo.getAndroidId(context);
	}

	public static native byte[] getDecryptData(String seqID, byte[] sourceData);

	/**
	 * Reads the channel id from the installed APK at the package code path. v3 is tested first,
	 * but v3 and v2 signing both use ApkChannelTool.readChannel; with neither, ApkExternalInfoTool
	 * reads the APK file. A null or empty result, or an IOException, falls back to the fixed
	 * string "00000000", so the return value is never empty.
	 */
	public static String getConfigChannelID(String seqID, boolean v3SigningEnabled, boolean v2SigningEnabled) {
		String channelId = null;
		String path = MSDKPlatform.getActivity().getPackageCodePath();
		try {
			if (v3SigningEnabled) {
				MSDKLog.d(seqID, "V3 Signing Enabled : true");
				channelId = ApkChannelTool.readChannel(path);
			} else if (v2SigningEnabled) {
				MSDKLog.d(seqID, "V2 Signing Enabled : true");
				channelId = ApkChannelTool.readChannel(path);
			} else {
				MSDKLog.d(seqID, "V3 and V2 Signing Enabled : false");
				File apk = new File(path);
				channelId = ApkExternalInfoTool.readChannelId(apk);
			}
			MSDKLog.d(seqID, "APK comment : " + channelId);
		} catch (IOException e) {
			MSDKLog.e(seqID, "getConfigChannelID with error : " + e.getMessage());
			MSDKLog.d(seqID, "Read apk file for channelId Error");
		}
		if (!TextUtils.isEmpty(channelId)) {
			return channelId;
		} else {
			MSDKLog.d(seqID, "nothing read from apk, so return 00000000");
			return "00000000";
		}
	}

	/**
	 * Same APK lookup for a token, but the signing scheme comes from the MSDK_V2_SIGN_ENABLE
	 * config (default true) rather than from parameters, and failure yields "" instead of a fixed
	 * fallback.
	 */
	public static String getAdjustTrackerToken() {
		String token = null;
		String path = MSDKPlatform.getActivity().getPackageCodePath();
		try {
			boolean v2Signing = IT.getConfig("MSDK_V2_SIGN_ENABLE", true);
			if (v2Signing) {
				MSDKLog.d("", "V2SigningEnabled: true");
				token = ApkChannelTool.readAdjustTrackerToken(path);
			} else {
				MSDKLog.d("", "V2SigningEnabled: false");
				File apk = new File(path);
				token = ApkExternalInfoTool.readAdjustTrackerToken(apk);
			}
			MSDKLog.d("", "Comment: " + token);
		} catch (IOException e) {
			e.printStackTrace();
			MSDKLog.d("", "Read apk file for adjust tracker token error");
		}
		if (IT.isNonEmpty(token)) {
			return token;
		} else {
			MSDKLog.d("", "nothing read from apk, so return empty");
			return "";
		}
	}

	/**
	 * Mirrors getJsonString: false for empty input, a missing key, a parse error, or a value that
	 * cannot be read as a boolean.
	 */
	public static boolean getJsonBoolean(String msg, String name) {
		if (isEmpty(msg)) {
			return false;
		}
		try {
			JSONObject jsonObject = new JSONObject(msg);
			if (jsonObject.has(name)) {
				return jsonObject.getBoolean(name);
			}
		} catch (JSONException e) {
			MSDKLog.e("", e.getMessage());
		}
		return false;
	}

	/**
	 * Prefers the app-specific external files directory when external storage is mounted or built
	 * in; otherwise uses a subfolder of internal storage. A failed mkdir is only logged, so the
	 * returned File may not exist.
	 */
	public static File getStoragePath(Context context, String lastName) {
		File path;
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) ||
				!Environment.isExternalStorageRemovable()) {
			path = context.getExternalFilesDir(lastName);
		} else {
			File dir = context.getFilesDir();
			path = new File(dir, lastName);
			if (!path.exists()) {
				if (!path.mkdir()) {
					MSDKLog.d("", "make dir " + lastName + " failed.");
				}
			}
		}
		return path;
	}

	/**
	 * Counter appended to each sequence id; kept across all calls of createSequenceId.
	 */
	private static int seqIdPrimaryIndex;

	/**
	 * Builds gameID-uuid-millis-counter. The counter wraps before it increments, so its values run
	 * from 1 to 420000000: at 420000000 it resets to 0 and the next id ends in 1.
	 */
	public static String createSequenceId() {
		String gameID = MSDKPIXINI.getValue("MSDK_GAME_ID", "");
		String uuid = UUID.randomUUID().toString();
		long curTimeMillis = System.currentTimeMillis();
		String result;

		if (seqIdPrimaryIndex >= 420000000) {
			seqIdPrimaryIndex = 0;
		}
		seqIdPrimaryIndex++;
		result = String.format("%s-%s-%d-%d", gameID, uuid, curTimeMillis, seqIdPrimaryIndex);
		return result;
	}

	public static void reportLog(String logLevel, String SDK_TAG, String message) {

	}

	public static void reportPlugin(String pluginVer, String flavor, String pluginClassName, String classLoaderId, String pluginId) {

	}


	/**
	 * Sends the observer id and the MSDKRet serialized as JSON to the script side as a
	 * plugin-operate-callback message; if serialization fails, nothing is sent and the error is
	 * only logged.
	 */
	public static void onPluginRetCallback(int observerID, MSDKRet msdkRet, String seqID) {
		HashMap<String, String> map = new HashMap<>();
		map.put("observerID", String.valueOf(observerID));
		try {
			map.put("ret", msdkRet.toJSONString());
			MSDKPIXMessageUtils.sendMsgToJs(seqID, "plugin-operate-callback", map);
		} catch (JSONException e) {
			MSDKLog.e(seqID, "can not convert MSDKRet to Json String");
		}

	}


	/**
	 * Language comes from the first user locale on Android 7 (N) and later, else from the default
	 * locale. For "en" the asset MSDKRetMsg_en.json is read, falling back to MSDKRetMsg.json when
	 * that read gives empty text. The code is used as a decimal string key, so 5 looks up "5"; bad
	 * JSON or a missing key returns "".
	 */
	public static String getRetMsg(int retCode) {
		String language;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
			language = LocaleList.getDefault().get(0).getLanguage();
		} else {
			language = Locale.getDefault().getLanguage();
		}

		String fileName = String.format("MSDKRetMsg_%s.json", language);
		String retMsgJsonString = MSDKFile.readAsset(MSDKPlatform.getActivityCur(), fileName);
		if (TextUtils.isEmpty(retMsgJsonString)) {
			retMsgJsonString = MSDKFile.readAsset(MSDKPlatform.getActivityCur(), "MSDKRetMsg.json");
		}
		try {
			JSONObject json = new JSONObject(retMsgJsonString);
			return json.getString(String.valueOf(retCode));
		} catch (JSONException e) {
			e.printStackTrace();
			return "";
		}
	}

	/**
	 * Config values travel as strings, so the default is sent as "1" or "0" and the result is true
	 * only for exactly "1"; a reply such as "true" gives false.
	 */
	public static boolean getConfig(String key, boolean def) {
		return "1".equals(getConfig(key, def ? "1" : "0"));
	}

	/**
	 * A config value that is not an integer returns -1, not def.
	 */
	public static int getConfig(String key, int def) {
		String strV = String.valueOf(def);
		try {
			return Integer.parseInt(getConfig(key, strV));
		} catch(NumberFormatException e) {
			MSDKLog.d("", "catch exception : " + e.getMessage());
			return -1;
		}
	}

	/**
	 * As in the int overload, an unparseable value gives -1 rather than def.
	 */
	public static long getConfig(String key, long def) {
		String strV = String.valueOf(def);
		try {
			return Long.parseLong(getConfig(key, strV));
		} catch(NumberFormatException e) {
			MSDKLog.d("", "catch exception : " + e.getMessage());
			return -1;
		}
	}

	/**
	 * The key and default are wrapped as string arguments (after an empty seqID) of a
	 * config.getString message. That message is nested in a JSMessageModel addressed to "game" and
	 * sent synchronously to the script VM, and its reply is returned unchanged.
	 */
	public static String getConfig(String key, String def) {
		MSDKArgument seqID = new MSDKArgument(MSDKArgumentType.MSDKArgumentType_STRING, "seqID", "");
		MSDKArgument key1 = new MSDKArgument(MSDKArgumentType.MSDKArgumentType_STRING, "key", key);
		MSDKArgument defVal = new MSDKArgument(MSDKArgumentType.MSDKArgumentType_STRING, "defVal", def);
		ArrayList<MSDKArgument> params = new ArrayList<>();
		params.add(seqID);
		params.add(key1);
		params.add(defVal);
		MSDKMessageModel msdkMessageModel = new MSDKMessageModel("config", "getString", params, MSDKArgumentType.MSDKArgumentType_STRING);
		JSMessageModel jsMessageModel = new JSMessageModel("", "game", msdkMessageModel.toJsonString());
		return MSDKScriptVMManager.sendSyncMessage(jsMessageModel.toJsonString());
	}

	/**
	 * Calls config.getDebugConfig with the default passed as a boolean argument and the arguments
	 * in key, defVal, seqID order. Boolean.valueOf gives true only for "true" ignoring case;
	 * anything else, null included, gives false.
	 */
	public static boolean getDebugConfig(String key, boolean def) {
		MSDKArgument k = new MSDKArgument(MSDKArgumentType.MSDKArgumentType_STRING, "key", key);
		MSDKArgument defVal = new MSDKArgument(MSDKArgumentType.MSDKArgumentType_BOOLEAN, "defVal", def);
		MSDKArgument seqID = new MSDKArgument(MSDKArgumentType.MSDKArgumentType_STRING, "seqID", "");
		ArrayList<MSDKArgument> params = new ArrayList<>();
		params.add(k);
		params.add(defVal);
		params.add(seqID);
		MSDKMessageModel msdkMessageModel = new MSDKMessageModel("config", "getDebugConfig", params, MSDKArgumentType.MSDKArgumentType_BOOLEAN);
		JSMessageModel jsMessageModel = new JSMessageModel("", "game", msdkMessageModel.toJsonString());
		String result = MSDKScriptVMManager.sendSyncMessage(jsMessageModel.toJsonString());
		return Boolean.valueOf(result);
	}

	/**
	 * get请求
	 */
	public static void httpGet(final String url, final MSDKInnerCallback<byte[]> callback) {
		// Each call runs on a new thread, and the callback is invoked on that thread, not on the
		// caller's.
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					MSDKLog.d("", "MSDK httpGet url: " + url);
					URL urlPath = new URL(url);
					HttpURLConnection conn = (HttpURLConnection) urlPath.openConnection();
					conn.setRequestMethod("GET");
					// The timeout is read on every request, so a config change applies to the next
					// call.
					String timeoutCfg = IT.getConfig(LABEL_HTTP_TIMEOUT, Integer.toString(DEFAULT_TIME_OUT));
					int timeout = Integer.parseInt(timeoutCfg);
					conn.setConnectTimeout(timeout);
					conn.setReadTimeout(timeout);
					conn.connect();

					int responseCode = conn.getResponseCode();
					// Only status 200 counts as success; any other status reports onNotify(null),
					// which queryBitmap stores as a null bitmap.
					if (responseCode == 200) {
						MSDKLog.d("", "MSDK HTTP responseCode: " + responseCode + ", url: " + urlPath);
						InputStream inputStream = conn.getInputStream();
						// The body is copied in 1024-byte chunks until read returns -1, so the
						// whole response is held in memory before the callback.
						byte[] data = new byte[1024];
						int len;
						ByteArrayOutputStream outStream = new ByteArrayOutputStream();
						while ((len = inputStream.read(data)) != -1) {
							outStream.write(data, 0, len);
						}
						outStream.close();
						inputStream.close();
						callback.onNotify(outStream.toByteArray());

					} else {
						MSDKLog.d("", "MSDK HTTP return host error responseCode: " + responseCode + ", url: " + urlPath);
						callback.onNotify(null);
					}
					conn.disconnect();
				} catch (SocketTimeoutException e) {
					MSDKLog.d("", "MSDK HTTP request failed, timeout");
					callback.onResult(new MSDKRet());
				} catch (IOException e) {
					// Any other network failure is reported like a timeout, so callers such as
					// queryBitmap are not left waiting.
					e.printStackTrace();
					callback.onResult(new MSDKRet());
				}
			}
		});
		thread.start();
	}

	/**
	 * Loads each path into a map keyed by the path string and delivers it through
	 * callback.onNotify. Local files and content URIs are decoded inline; web URLs download in the
	 * background. isCanCallbackNow holds one flag per path, true unless a download is pending,
	 * plus a final flag for whether the loop has reached the last path. A path given twice shares
	 * one map key. An empty path gets no entry, and with no paths an empty map is delivered at
	 * once.
	 */
	public static void queryBitmap(final MSDKInnerCallback<HashMap<String, Bitmap>> callback, String... path) {
		MSDKLog.d("", "[ " + callback.getInvokeSeqId() + " ] path : " + Arrays.deepToString(path));
		try {
			int count = path.length;

			final boolean[] isCanCallbackNow = new boolean[count + 1];
			for (int i = 0; i < count; i++) {
				isCanCallbackNow[i] = true;
			}
			isCanCallbackNow[count] = false; //最后一张是urlBitmap时，需要完成之后才能回调onNotify;

			final HashMap<String, Bitmap> bitmapHashMap = new HashMap<>();
			// Downloads report on their own threads and take this lock too, so none of them reads
			// the flags or fills the map until every path has been handled and checked here.
			synchronized (bitmapHashMap) {
				for (int index = 0; index < count; index++) {
					final String itemPath = path[index];

					// The final flag turns true only when the loop reaches the last path. Download
					// callbacks wait on the lock until the loop and the check after it are done, so
					// they always find it set.
					if (index == count - 1) {
						//mark  最后一张图是动态大图时，需要在图片获取完之后，在回调onNotify
						isCanCallbackNow[count] = true;
					}
					if (isNonEmpty(itemPath)) {
						File itemFile = new File(itemPath);
						if (itemFile.isFile()) {
							/*大图文件*/
							BitmapFactory.Options options = new BitmapFactory.Options();
							// Decoding bounds only reads the size without allocating pixels, so
							// oversized images are rejected before a full decode; for example 3000
							// x 2000 maps to null because the width exceeds 2560.
							options.inJustDecodeBounds = true;
							BitmapFactory.decodeFile(itemPath, options);
							if (options.outWidth > 2560 || options.outHeight > 2560) {
								MSDKLog.e("", "[ " + callback.getInvokeSeqId() + " ] current image size is " + options.outWidth + " * " + options.outHeight + " bigger than 2560 * 2560");
								bitmapHashMap.put(itemPath, null);
							} else {
								Bitmap bitmap = BitmapFactory.decodeFile(itemPath);
								bitmapHashMap.put(itemPath, bitmap);
							}

						} else if (Patterns.WEB_URL.matcher(itemPath).matches()) {
							/*动态大图*/
							final int curIndex = index;
							// Marks this path pending, so neither the check after the loop nor
							// another download delivers the map before this one reports.
							isCanCallbackNow[index] = false;

							httpGet(itemPath, new MSDKInnerCallback<byte[]>() {
								@Override
								public void onNotify(byte[] data) {
									// Null or empty data maps this path to null, and
									// decodeByteArray also returns null for bytes it cannot
									// decode.
									Bitmap bitmap = null;
									if (data != null && data.length > 0) {
										bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
									} else {
										MSDKLog.d("", "[ " + callback.getInvokeSeqId() + " ] image from url is empty");
									}
									// Other downloads may report at the same time on their own
									// threads, so the map and the flags are only touched under its lock.
									synchronized (bitmapHashMap) {
										bitmapHashMap.put(itemPath, bitmap);
										isCanCallbackNow[curIndex] = true;
										boolean isAllReady = true;
										for (int i = 0; i < count; i++) {
											// isCanCallbackNow[count]表示urlBitmap是否状态返回了，也属于要判断是否可以callback的范围
											if (!isCanCallbackNow[i]) {
												isAllReady = false;
											}
										}
										// The map is delivered here only when no per-path flag is
										// still false and the loop has finished.
										if (isAllReady && isCanCallbackNow[count]) {
											callback.onNotify(bitmapHashMap);
										}
									}
								}

								@Override
								public void onResult(MSDKRet msdkRet) {
									// A timeout or other network failure arrives here instead of
									// onNotify. The map then has no entry for this path, and the
									// callback still waits for every other URL path.
									synchronized (bitmapHashMap) {
										isCanCallbackNow[curIndex] = true;
										boolean isAllReady = true;
										for (int i = 0; i < count; i++) {
											if (!isCanCallbackNow[i]) {
												isAllReady = false;
											}
										}
										//有可能onResult比onNotify先回来，所以也要做一次
										if (isAllReady && isCanCallbackNow[count]) {
											callback.onNotify(bitmapHashMap);
										}
									}
								}
							});


						} else {
							/* uri bitmap*/
							try {
								// Anything that is neither an existing file nor a web URL is tried
								// as a content URI; a failure is only logged and leaves no entry
								// for the path.
								Uri uri = Uri.parse(itemPath);
								Bitmap bm = MediaStore.Images.Media.getBitmap(MSDKPlatform.getActivity().getContentResolver(), uri);
								bitmapHashMap.put(itemPath, bm);
							} catch (Exception e) {
								MSDKLog.e("", "[ " + callback.getInvokeSeqId() + " ] " + e.getMessage());
							}
						}
					}
				}
				//有可能大图小图都没好, 而isCanCallbackNow还标记为true
				boolean isAllReadyWithoutUrlBitmap = true;
				for (int i = 0; i < count; i++) {
					if (!isCanCallbackNow[i]) {
						isAllReadyWithoutUrlBitmap = false;
					}
				}
				// This fires only when no download is pending; otherwise the last download to
				// report delivers the map from its own thread.
				if (isAllReadyWithoutUrlBitmap) {
					callback.onNotify(bitmapHashMap);
				}
			}
		} catch (OutOfMemoryError error) {
			// Running out of memory while loading reports through onResult with 11, -1 and the
			// error text.
			callback.onResult(new MSDKRet(11, -1, "out of memory" + error.getMessage()));
		}
	}
}
