/*
 * Reads a UTF-8 value by numeric ID from the APK Signing Block, which sits right before the
 * central directory. The central-directory offset comes from the zip record that the v1 tool
 * finds. The 24-byte footer just before that offset holds the block size and the magic text, and
 * the ID-value pairs fill the block between its leading size field and that footer. A missing or
 * inconsistent block, or an ID that isn't there, gives null, while a pair whose length runs past
 * the block throws.
 */
package com.syrotro.gcloud.msdk.pelronix.core.tools.apkchannel.v2;

import com.syrotro.gcloud.msdk.pelronix.core.tools.apkchannel.v1.ApkExternalInfoTool;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/**
 * Reads ID-value pairs from the APK Signing Block that sits before the central directory of a
 * v2/v3 signed APK. The channel id and the tracker token are UTF-8 values under their own IDs.
 */
public class ApkChannelTool {
    public static final int CHANNEL_BLOCK_ID = 0x50584348;
    public static final int ADJUST_TRACKER_TOKEN_BLOCK_ID = 0x50584154;

    private static final String SIGNING_BLOCK_MAGIC = "APK Sig Block 42";
    private static final int FOOTER_SIZE = 24;

    public static String readChannel(String apkPath) throws IOException {
        return readValue(apkPath, CHANNEL_BLOCK_ID);
    }

    public static String readAdjustTrackerToken(String apkPath) throws IOException {
        return readValue(apkPath, ADJUST_TRACKER_TOKEN_BLOCK_ID);
    }

    private static String readValue(String apkPath, int id) throws IOException {
        try (RandomAccessFile file = new RandomAccessFile(new File(apkPath), "r")) {
            long cdOffset = ApkExternalInfoTool.centralDirectoryOffset(file,
                    ApkExternalInfoTool.findEndOfCentralDirectory(file));
            // With fewer than 24 bytes before the central directory there is no room for a footer.
            if (cdOffset < FOOTER_SIZE) {
                return null;
            }
            ByteBuffer footer = read(file, cdOffset - FOOTER_SIZE, FOOTER_SIZE);
            // The size counts everything after the block's leading 8-byte size field: the pairs
            // plus this 24-byte footer.
            long blockSize = footer.getLong();
            byte[] magic = new byte[16];
            footer.get(magic);
            if (!SIGNING_BLOCK_MAGIC.equals(new String(magic, StandardCharsets.US_ASCII))
                    || blockSize < FOOTER_SIZE || blockSize + 8 > cdOffset) {
                return null;
            }
            // The pairs lie between the leading size field and the footer.
            ByteBuffer pairs = read(file, cdOffset - blockSize, (int) blockSize - FOOTER_SIZE);
            // Each pair starts with an 8-byte length and a 4-byte ID, so fewer than 12 remaining
            // bytes can't hold another pair.
            while (pairs.remaining() >= 12) {
                long length = pairs.getLong();
                if (length < 4 || length > pairs.remaining()) {
                    throw new IOException("bad APK signing block pair length " + length);
                }
                int pairId = pairs.getInt();
                // The length includes the 4 ID bytes, so a length of 9 leaves a 5-byte value; the
                // first pair whose ID matches is returned.
                byte[] value = new byte[(int) length - 4];
                pairs.get(value);
                if (pairId == id) {
                    return new String(value, StandardCharsets.UTF_8);
                }
            }
            return null;
        }
    }

    private static ByteBuffer read(RandomAccessFile file, long pos, int size) throws IOException {
        byte[] bytes = new byte[size];
        file.seek(pos);
        file.readFully(bytes);
        return ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN);
    }
}
