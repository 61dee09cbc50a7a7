/*
 * Builds APK files on disk to check the two channel readers. ApkChannelTool reads ID-value pairs
 * from an APK Signing Block inserted before the zip central directory, and ApkExternalInfoTool
 * reads JSON from the zip archive comment. ApkActivity points the platform at such a file, so
 * IT.getConfigChannelID and getAdjustTrackerToken can be checked with the file present and with it
 * missing. The last test covers IMEI and target API lookups, sequence ids, the delayed environment
 * toast and the plugin result message sent to the scripts.
 */
package com.syrotro.gcloud.msdk.pelronix.core.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;

import com.syrotro.gcloud.msdk.SdkTest;
import com.syrotro.gcloud.msdk.api.MSDKRet;
import com.syrotro.gcloud.msdk.pelronix.core.MSDKPlatform;
import com.syrotro.gcloud.msdk.pelronix.core.tools.apkchannel.v1.ApkExternalInfoTool;
import com.syrotro.gcloud.msdk.pelronix.core.tools.apkchannel.v2.ApkChannelTool;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Channel id and tracker token read from the APK, and the device and app helpers. */
public class ChannelAndDeviceTest extends SdkTest {

    /** An activity whose APK is a file the test writes. */
    public static class ApkActivity extends Activity {
        /**
         * Path the activity reports as its package code path; it is static, so it must be set
         * before the SDK reads it, and it can later be pointed at a missing file.
         */
        static String apk;

        @Override
        public String getPackageCodePath() {
            return apk;
        }
    }

    /**
     * Builds a minimal zip with one three-byte entry; a non-null comment becomes the archive
     * comment, which is where the external-info reader looks.
     */
    private static byte[] zip(String comment) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("classes.dex"));
            zip.write(new byte[]{1, 2, 3});
            zip.closeEntry();
            if (comment != null) zip.setComment(comment);
        }
        return bytes.toByteArray();
    }

    /** The zip with an APK Signing Block holding the given ID-value pairs before its central directory. */
    private static byte[] signed(byte[] zip, int[] ids, String[] values) {
        // Each pair is an 8-byte length counting the 4-byte id plus the value, then the id, then
        // the value bytes. For example, "20002" is 5 bytes, so its pair is 8 + 4 + 5 = 17 bytes
        // with a length field of 9. The 1024-byte buffer limits the total size of the pairs.
        ByteBuffer pairs = ByteBuffer.allocate(1024).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < ids.length; i++) {
            byte[] value = values[i].getBytes(StandardCharsets.UTF_8);
            pairs.putLong(4 + value.length).putInt(ids[i]).put(value);
        }
        // The size field counts the pairs, the trailing 8-byte size copy and the 16-byte magic,
        // but not the leading size field, so the block is allocated 8 bytes larger. With two
        // 17-byte pairs, size is 58 and the block is 66 bytes.
        long size = pairs.position() + 24;
        ByteBuffer block = ByteBuffer.allocate((int) size + 8).order(ByteOrder.LITTLE_ENDIAN);
        block.putLong(size).put(pairs.array(), 0, pairs.position()).putLong(size).put("APK Sig Block 42".getBytes(StandardCharsets.US_ASCII));
        ByteBuffer in = ByteBuffer.wrap(zip).order(ByteOrder.LITTLE_ENDIAN);
        // The end-of-central-directory record is at least 22 bytes long, so the scan starts there
        // and walks back over any archive comment until it finds the record's signature
        // 0x06054b50.
        int eocd = zip.length - 22;
        while (in.getInt(eocd) != 0x06054b50) eocd--;
        // Offset 16 in the end record holds the start of the central directory.
        int cd = in.getInt(eocd + 16);
        ByteBuffer out = ByteBuffer.allocate(zip.length + block.capacity()).order(ByteOrder.LITTLE_ENDIAN);
        // Copies everything before the central directory, then the block, then the central
        // directory and end record, so both of those move forward by the block size.
        out.put(zip, 0, cd).put(block.array()).put(zip, cd, zip.length - cd);
        // The end record has moved by the block's length, and its central directory offset is
        // raised by the same amount; without this, a reader would look for the central directory
        // at its old place.
        out.putInt(eocd + block.capacity() + 16, cd + block.capacity());
        return out.array();
    }

    private File write(String name, byte[] data) throws IOException {
        File file = new File(activity.getFilesDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
        return file;
    }

    @Test
    public void channelIdComesFromTheSigningBlockOrTheExternalInfo() throws Exception {
        loadScripts();
        File apk = write("game.apk", signed(zip("{\"channelId\":\"10001\",\"adjustTrackerToken\":\"v1tok\"}"),
                new int[]{ApkChannelTool.CHANNEL_BLOCK_ID, ApkChannelTool.ADJUST_TRACKER_TOKEN_BLOCK_ID}, new String[]{"20002", "v2tok"}));
        ApkActivity.apk = apk.getPath();
        MSDKPlatform.setActivity(Robolectric.buildActivity(ApkActivity.class).setup().get());
        // The first flag on one IT and the second flag on the other both return the signing-block
        // value "20002", while both flags clear select the comment's "10001". The token also comes
        // from the signing block.
        assertEquals("20002", IT.getConfigChannelID("seq", true, false));
        assertEquals("20002", com.syrotro.gcloud.msdk.tools.IT.getConfigChannelID("seq", false, true));
        assertEquals("10001", IT.getConfigChannelID("seq", false, false));
        assertEquals("v2tok", com.syrotro.gcloud.msdk.tools.IT.getAdjustTrackerToken());

        // With the APK missing, channel lookups fall back to "00000000" and the token to an empty
        // string, rather than throwing.
        ApkActivity.apk = new File(activity.getFilesDir(), "missing.apk").getPath();
        assertEquals("00000000", IT.getConfigChannelID("seq", true, false));
        assertEquals("00000000", com.syrotro.gcloud.msdk.tools.IT.getConfigChannelID("seq", false, false));
        assertEquals("", com.syrotro.gcloud.msdk.tools.IT.getAdjustTrackerToken());
    }

    @Test
    public void readersAnswerNullWhenAbsentAndFailOnNonZips() throws Exception {
        // A valid zip with neither a comment nor a signing block gives null from both readers.
        File plain = write("plain.apk", zip(null));
        assertNull(ApkExternalInfoTool.readChannelId(plain));
        assertNull(ApkChannelTool.readChannel(plain.getPath()));
        // An unknown block id and a comment that is not JSON also give null rather than an
        // exception.
        File other = write("other.apk", signed(zip("not json"), new int[]{0x12345678}, new String[]{"x"}));
        assertNull(ApkExternalInfoTool.readAdjustTrackerToken(other));
        assertNull(ApkChannelTool.readAdjustTrackerToken(other.getPath()));
        // Text that is not a zip makes both readers throw IOException, so a null result always
        // means a readable zip without the value.
        File text = write("text.apk", "not a zip at all, just some text".getBytes(StandardCharsets.UTF_8));
        try {
            ApkChannelTool.readChannel(text.getPath());
            fail();
        } catch (IOException expected) {
        }
        try {
            ApkExternalInfoTool.readChannelId(text);
            fail();
        } catch (IOException expected) {
        }
    }

    @Test
    public void deviceAndAppHelpers() throws Exception {
        loadScripts();
        // Under Robolectric the IMEI comes back empty and the target API is 34.
        assertEquals("", com.syrotro.gcloud.msdk.tools.IT.getIMEI(activity));
        assertEquals(34, com.syrotro.gcloud.msdk.tools.IT.getTargetApi(activity));

        String first = com.syrotro.gcloud.msdk.tools.IT.createSequenceId();
        String second = com.syrotro.gcloud.msdk.tools.IT.createSequenceId();
        // A sequence id is "12-", then a 36-character hex-and-dash id, then two decimal numbers;
        // the last number grows by one per call.
        assertTrue(first.matches("12-[0-9a-f-]{36}-\\d+-\\d+"));
        long firstIndex = Long.parseLong(first.substring(first.lastIndexOf('-') + 1));
        assertEquals(firstIndex + 1, Long.parseLong(second.substring(second.lastIndexOf('-') + 1)));

        // The toast appears only after a delay: nothing is visible until the main looper has been
        // advanced by three seconds.
        IT.showEnvAlert("test environment");
        assertNull(ShadowToast.getTextOfLatestToast());
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertEquals("test environment", ShadowToast.getTextOfLatestToast());

        // The plugin result is sent under target "plugin-operate-callback", with the observer id
        // as a string and the MSDKRet serialized as JSON in "ret", including its third message.
        com.syrotro.gcloud.msdk.tools.IT.onPluginRetCallback(8, new MSDKRet(1, 2, "third"), "seqP");
        List<String> sent = sentToScripts();
        JSONObject envelope = new JSONObject(sent.get(sent.size() - 1));
        assertEquals("plugin-operate-callback", envelope.getString("target"));
        JSONObject message = new JSONObject(envelope.getString("message"));
        assertEquals("8", message.getString("observerID"));
        assertEquals("third", new JSONObject(message.getString("ret")).getString("thirdMsg"));
    }
}
