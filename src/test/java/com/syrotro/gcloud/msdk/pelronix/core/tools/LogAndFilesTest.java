/*
 * Checks MSDKLog's routing. When NDKHelper reports the native core not ready, messages go to the
 * Android log under tag MSDKPIX; otherwise they go under MSDKCore. Info and debug are kept only in
 * debug mode, and everything is dropped once the log is closed. The file also covers reading files
 * by name or path with MSDKLoginRetUtils.readFile, saving a bitmap as JPEG under the external
 * files directory, and looking up return messages by code.
 */
package com.syrotro.gcloud.msdk.pelronix.core.tools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.syrotro.gcloud.msdk.SdkTest;
import com.syrotro.gcloud.msdk.pelronix.core.MSDKPlatform;
import com.syrotro.gcloud.msdk.pelronix.core.NDKHelper;

import org.junit.After;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.stream.Collectors;

public class LogAndFilesTest extends SdkTest {

    /**
     * MSDKLog's debug and closed flags are static; without this reset, a test that turned debug on
     * or closed the log would change what later tests see.
     */
    @After
    public void resetLog() {
        MSDKLog.setIsDebug(false);
        MSDKLog.setIsCloseLog(false);
    }

    /**
     * Joins each entry for the tag as "priority message" with ";". Priorities are the
     * android.util.Log values, so 6 is ERROR, 5 WARN, 4 INFO and 3 DEBUG.
     */
    private static String logged(String tag) {
        return ShadowLog.getLogsForTag(tag).stream().map(l -> l.type + " " + l.msg).collect(Collectors.joining(";"));
    }

    /** A device where the SDK's native core has not loaded (yet). */
    @Implements(NDKHelper.class)
    public static class NativeCoreMissing {
        /**
         * Robolectric shadow that makes isCppReady return false, sending MSDKLog down its Java
         * path in tests configured with it.
         */
        @Implementation
        protected static boolean isCppReady() {
            return false;
        }
    }

    @Test
    @Config(shadows = NativeCoreMissing.class)
    public void javaLoggerServesUntilTheNativeCoreIsReady() {
        // A non-empty seq is written as "[ seq ] " before the text, and an empty one adds nothing;
        // info and debug are dropped while debug mode is off.
        MSDKLog.e("seq", "error line");
        MSDKLog.w("", "warn line");
        MSDKLog.i("", "info dropped");
        MSDKLog.d("", "debug dropped");
        assertEquals("6 [ seq ] error line;5 warn line", logged("MSDKPIX"));

        MSDKLog.setIsDebug(true);
        MSDKLog.i("", "info kept");
        MSDKLog.d("", "debug kept");
        assertTrue(logged("MSDKPIX").endsWith(";4 info kept;3 debug kept"));
        // Nothing reaches the native tag while the core is missing.
        assertEquals("", logged("MSDKCore"));
    }

    @Test
    public void nativeCoreTakesTheLevelsOnceReadyUnlessLogIsClosed() {
        // Without the shadow, the native core counts as ready, so logs go to MSDKCore.
        assertTrue(NDKHelper.isCppReady());
        MSDKLog.e("seq", "error line");
        MSDKLog.d("", "debug dropped");
        MSDKLog.setIsDebug(true);
        MSDKLog.i("", "info kept");
        // The native format writes "[seq]" with no inner spaces and adds more text before the
        // message, hence the prefix and suffix checks. The debug line logged before debug mode was
        // turned on is absent.
        String[] lines = logged("MSDKCore").split(";");
        assertEquals(2, lines.length);
        assertTrue(lines[0].startsWith("6 [seq] ") && lines[0].endsWith(" error line"));
        assertTrue(lines[1].startsWith("4 [] ") && lines[1].endsWith(" info kept"));

        // Once the log is closed, neither MSDKLog.e nor a direct logging call reaches the native
        // tag.
        MSDKLog.setIsCloseLog(true);
        MSDKLog.e("", "closed");
        MSDKLog.logging(MSDKLog.ERROR_LEVEL, "s", "F.java", 3, "f", "closed too");
        assertFalse(logged("MSDKCore").contains("closed"));
    }

    @Test
    public void loggingGoesStraightToTheNativeCore() {
        // A null seq is printed as "[]" and the line number 12.0 as 12, followed by the method
        // name and the message.
        MSDKLog.logging(MSDKLog.WARN_LEVEL, null, "Game.java", 12.0, "run", "from the game");
        assertEquals("5 [] Game.java:12 run from the game", logged("MSDKCore"));
    }

    @Test
    public void filesAreReadByPathOrNameUnderTheSdkRoot() throws Exception {
        File internal = new File(activity.getFilesDir(), "ret.txt");
        try (FileOutputStream out = new FileOutputStream(internal)) {
            out.write("saved".getBytes("UTF-8"));
        }
        // With the flag true, the name is resolved in the activity's files directory. With it
        // false, the argument is used as a path, so a bare name is not found and gives null.
        assertArrayEquals("saved".getBytes("UTF-8"), MSDKLoginRetUtils.readFile("ret.txt", true));
        assertArrayEquals("saved".getBytes("UTF-8"), MSDKLoginRetUtils.readFile(internal.getAbsolutePath(), false));
        assertNull(MSDKLoginRetUtils.readFile("ret.txt", false));
        assertNull(MSDKLoginRetUtils.readFile("missing.txt", true));
        // Without a current activity, a name cannot be resolved and the read gives null.
        MSDKPlatform.setActivity(null);
        assertNull(MSDKLoginRetUtils.readFile("ret.txt", true));
    }

    @Test
    public void bitmapIsSavedAsJpegUnderTheStoragePath() {
        Bitmap bitmap = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        // The saved file lands in the external files directory for "shots", named with the given
        // prefix and a ".jpeg" extension; the source bitmap is recycled afterwards.
        File file = IT.saveBitmapToLocal(activity, bitmap, "shots", "shot", 500);
        assertEquals(IT.getStoragePath(activity, "shots"), file.getParentFile());
        assertEquals(activity.getExternalFilesDir("shots"), file.getParentFile());
        assertTrue(file.getName().startsWith("shot") && file.getName().endsWith(".jpeg"));
        assertTrue(bitmap.isRecycled());
        Bitmap read = BitmapFactory.decodeFile(file.getPath());
        assertEquals(4, read.getWidth());
        // JPEG is lossy, so the red channel is only checked to be above 200 rather than exactly
        // 255.
        assertTrue(Color.red(read.getPixel(1, 1)) > 200);
    }

    @Test
    public void returnMessagesComeFromTheBundledAsset() {
        // Code 15 maps to a message from the bundled asset; a code with no entry gives an empty
        // string.
        assertEquals("Plugin not found", com.syrotro.gcloud.msdk.tools.IT.getRetMsg(15));
        assertEquals("", com.syrotro.gcloud.msdk.tools.IT.getRetMsg(999));
    }
}
