/*
 * Reads single settings from the MSDKConfig.ini asset of the current activity and turns them into
 * flags, a game id and a host string. Each public getter calls getValue with its key and a
 * default. getValue reopens and rescans the file on every call, so nothing is cached. A missing
 * activity, a read failure or an empty value gives the caller's default.
 */
package com.syrotro.gcloud.msdk.pelronix.core.tools;

import android.app.Activity;

import com.syrotro.gcloud.msdk.pelronix.core.MSDKPlatform;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Objects;

public class MSDKPIXINI {

    private static final String INI_FILE = "MSDKConfig.ini";
    private static final String INI_KEY_MSDK_GCLOUD_LOG_ENABLE = "MSDK_GCLOUD_LOG_ENABLE";
    private static final String INI_KEY_MSDK_DEBUG = "MSDK_DEBUG";
    private static final String INI_KEY_MSDK_DISABLE_LOG = "MSDK_DISABLE_LOG";
    private static final String INI_KEY_MSDK_GAME_ID = "MSDK_GAME_ID";
    private static final String INI_KEY_MSDK_PIX_FAAS_HOST = "MSDK_PIX_FAAS_HOST";
    private static final String INI_KEY_MSDK_PIX_FAAS_UPDATE = "MSDK_PIX_FAAS_UPDATE";

    private static final String INI_VAL_ENABLE = "1";

    private static final String INI_VAL_DISABLE = "0";

    private static final String INI_VAL_MSDK_GAME_ID_DEFAULT = "12";



    public static boolean isUseXLog() {
        // A flag is on only when its value equals "1", ignoring case; a missing key falls back to
        // "0", so the flag is off.
        String resUseXLog = getValue(INI_KEY_MSDK_GCLOUD_LOG_ENABLE, INI_VAL_DISABLE);
        return INI_VAL_ENABLE.equalsIgnoreCase(resUseXLog);
    }


    public static boolean isDebug() {
        String resUseDebug = getValue(INI_KEY_MSDK_DEBUG, INI_VAL_DISABLE);
        return INI_VAL_ENABLE.equalsIgnoreCase(resUseDebug);
    }


    public static boolean isClose() {
        String resUseClose = getValue(INI_KEY_MSDK_DISABLE_LOG, INI_VAL_DISABLE);
        return INI_VAL_ENABLE.equalsIgnoreCase(resUseClose);
    }

    public static int getGameID() {
        // A missing key gives 12; a value that is not a whole number, such as "12a", makes
        // Integer.parseInt throw NumberFormatException out of this method.
        String gameid = getValue(INI_KEY_MSDK_GAME_ID, INI_VAL_MSDK_GAME_ID_DEFAULT);
        return Integer.parseInt(gameid);

    }

    public static String getFaasHost() {
        String host = getValue(INI_KEY_MSDK_PIX_FAAS_HOST, "");
        return host;
    }

    public static boolean isPixFaasUpdate() {
        // Unlike the other flags this one defaults to on, so hot update stays enabled unless the
        // file sets the key to something other than "1".
        String faasUpDate = getValue(INI_KEY_MSDK_PIX_FAAS_UPDATE, INI_VAL_ENABLE);
        return INI_VAL_ENABLE.equals(faasUpDate);

    }

    public static String getValue(String key, String defaultValue) {
        Activity act = MSDKPlatform.getActivityCur();
        // Without a current activity there is no AssetManager to read from, so the default is
        // returned without logging.
        if (act == null) {
            return defaultValue;
        }
        InputStream open = null;
        BufferedReader reader = null;
        try {
            open = act.getAssets().open(INI_FILE);
            reader = new BufferedReader(new InputStreamReader(open));
            String value = parseLine(reader, key);
            // A key that is absent, or has nothing after '=', yields "", which is mapped to the
            // default.
            return value.length() != 0 ? value : defaultValue;
        } catch (Exception ex) {
            MSDKLog.e("", "read INI file error : " + ex.getMessage());
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception ex) {
                    MSDKLog.e("", "read INI file error : " + ex.getMessage());
                }
            }
            if (open != null) {
                try {
                    open.close();
                } catch (Exception ex) {
                    MSDKLog.e("", "read INI file error : " + ex.getMessage());
                }
            }
        }
        return defaultValue;
    }

    private static String parseLine(BufferedReader reader, String key) throws IOException {
        String readline;
        // Returns on the first matching key, so a later duplicate is ignored; section headers
        // count as lines without '=' and are skipped. Example: "MSDK_GAME_ID = 42 # test" loses
        // the comment, splits at the first '=' and yields "42".
        while ((readline = reader.readLine()) != null) {
            int pos = readline.indexOf('#');
            if (pos >= 0) {
                readline = readline.substring(0, pos);
            }
            String line = readline.trim();
            if (line.matches(".*=.*")) {
                int eqPos = line.indexOf('=');
                if (Objects.equals(key, line.substring(0, eqPos).trim())) {
                    return line.substring(eqPos + 1).trim();
                }
            }
        }
        return "";
    }
}
