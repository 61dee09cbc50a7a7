/*
 * Reads a string value by key from the JSON object stored as the APK's zip comment. The file is
 * searched backwards for the end-of-central-directory record. The two-byte little-endian length at
 * byte 20 of that record gives how many comment bytes follow its fixed 22-byte part, and those
 * bytes are parsed as UTF-8 JSON. An empty comment, text that is not JSON or a missing key gives
 * null, while a file with no such record throws. The v2 reader reuses the record search and the
 * central-directory offset.
 */
package com.syrotro.gcloud.msdk.pelronix.core.tools.apkchannel.v1;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the external info that a channel tool writes into the APK's zip comment, a JSON object
 * such as {"channelId":"10001","adjustTrackerToken":"abc"}.
 */
public class ApkExternalInfoTool {
    public static final String KEY_CHANNEL_ID = "channelId";
    public static final String KEY_ADJUST_TRACKER_TOKEN = "adjustTrackerToken";

    private static final int EOCD_SIGNATURE = 0x06054b50;
    /**
     * These offsets follow the zip record layout: 22 bytes is the record without its comment, the
     * central-directory offset sits at byte 16 and the comment length at byte 20.
     */
    private static final int EOCD_MIN_SIZE = 22;
    private static final int EOCD_CD_OFFSET = 16;
    private static final int EOCD_COMMENT_LENGTH = 20;

    public static String readChannelId(File apk) throws IOException {
        return readValue(apk, KEY_CHANNEL_ID);
    }

    public static String readAdjustTrackerToken(File apk) throws IOException {
        return readValue(apk, KEY_ADJUST_TRACKER_TOKEN);
    }

    private static String readValue(File apk, String key) throws IOException {
        try (RandomAccessFile file = new RandomAccessFile(apk, "r")) {
            long eocd = findEndOfCentralDirectory(file);
            int commentLength = readShortLE(file, eocd + EOCD_COMMENT_LENGTH);
            if (commentLength == 0) {
                return null;
            }
            byte[] comment = new byte[commentLength];
            file.seek(eocd + EOCD_MIN_SIZE);
            file.readFully(comment);
            JSONObject info = new JSONObject(new String(comment, StandardCharsets.UTF_8));
            return info.has(key) ? info.getString(key) : null;
        } catch (JSONException e) {
            return null;
        }
    }

    /**
     * The offset of the zip's end-of-central-directory record; an IOException when the file is
     * not a zip.
     */
    public static long findEndOfCentralDirectory(RandomAccessFile file) throws IOException {
        // The record needs at least 22 bytes, so the latest place it can start is 22 bytes before
        // the end. The comment length is 16 bits, so it can start at most 0xFFFF bytes earlier.
        // For a 100000-byte file the scan runs from 99978 down to 34443. A file under 22 bytes
        // gives first = 0 above last, so the loop never runs and the method throws.
        long last = file.length() - EOCD_MIN_SIZE;
        long first = Math.max(0, last - 0xFFFF);
        for (long pos = last; pos >= first; pos--) {
            if (readIntLE(file, pos) == EOCD_SIGNATURE) {
                return pos;
            }
        }
        throw new IOException("not a zip file: no end of central directory");
    }

    public static long centralDirectoryOffset(RandomAccessFile file, long eocd) throws IOException {
        // The mask reads the 32-bit field as unsigned, so offsets of 2 GiB and more don't turn
        // negative.
        return readIntLE(file, eocd + EOCD_CD_OFFSET) & 0xFFFFFFFFL;
    }

    private static int readShortLE(RandomAccessFile file, long pos) throws IOException {
        file.seek(pos);
        return file.read() | (file.read() << 8);
    }

    private static int readIntLE(RandomAccessFile file, long pos) throws IOException {
        file.seek(pos);
        byte[] b = new byte[4];
        file.readFully(b);
        return (b[0] & 0xff) | (b[1] & 0xff) << 8 | (b[2] & 0xff) << 16 | (b[3] & 0xff) << 24;
    }
}
