/*
 * Tests the PxEmbeddedMgr lifecycle without the RuntimeTest base, so each test starts and stops
 * the runtime itself. A native start returns 0 and the engine ticks on the main looper until
 * ShutDown. A second start leaves the first running, and ShutDown without a start returns -3. An
 * engine-mode start returns 1, does not count as started and does not tick. The last test checks
 * applet config loading and which paths the file-loader callback accepts.
 */
package com.pelronix.embedded;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import standin.PxEmbeddedStandIn;

@RunWith(RobolectricTestRunner.class)
public class StartUpTest {
    private Activity activity;

    @Before
    public void createActivity() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void leaveEngineMode() {
        // engineMode is static, so it is reset here because this class has no RuntimeTest
        // teardown.
        PxEmbeddedStandIn.engineMode = false;
    }

    @Test
    public void startUpTicksUntilShutDown() {
        assertEquals(0, PxEmbeddedMgr.StartUp(activity, 0));
        assertTrue(PxEmbeddedMgr.IsStartUp());
        assertEquals(PxEmbeddedStandIn.VERSION, PxEmbeddedMgr.Version());
        // The cache path is a fixed subfolder of the activity's cache directory.
        assertEquals(activity.getCacheDir() + "/pelronix", PxEmbeddedMgr.GetCachePath());
        // 100 ms of looper time lets the posted ticks run at least once.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertTrue(PxEmbeddedStandIn.ticks > 0);

        assertEquals(0, PxEmbeddedMgr.ShutDown());
        assertFalse(PxEmbeddedMgr.IsStartUp());
        // After shutdown, Version reads "".
        assertEquals("", PxEmbeddedMgr.Version());
        // The tick count must stay the same across another 100 ms, which shows that ShutDown
        // stopped the ticking.
        int ticks = PxEmbeddedStandIn.ticks;
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertEquals(ticks, PxEmbeddedStandIn.ticks);
    }

    @Test
    public void secondStartUpLeavesTheRunningEngineAndShutDownNeedsAStart() {
        assertEquals(-3, PxEmbeddedMgr.ShutDown());
        assertEquals(0, PxEmbeddedMgr.StartUp(activity, 0));
        assertEquals(0, PxEmbeddedMgr.StartUp(activity, 0));
        // The second StartUp returns 0 without starting the engine again: only one Startup call is
        // recorded.
        assertEquals(1, PxEmbeddedStandIn.calls.stream().filter(c -> c.startsWith("Startup")).count());
        assertEquals(0, PxEmbeddedMgr.ShutDown());
        assertEquals(-3, PxEmbeddedMgr.ShutDown());
    }

    @Test
    public void engineStartedRuntimeUsesTheEngine() {
        PxEmbeddedStandIn.engineMode = true;
        assertEquals(1, PxEmbeddedMgr.StartUp(activity, 0));
        assertEquals(PxEmbeddedMgr.PxEmbeddedType.PxEmbeddedEngine, PxEmbeddedMgr.g_pxEmbeddedType);
        // In engine mode the type is Engine, yet IsStartUp is false and no ticks run.
        assertFalse(PxEmbeddedMgr.IsStartUp());
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertEquals(0, PxEmbeddedStandIn.ticks);
        assertEquals(0, PxEmbeddedMgr.ShutDown());
        assertEquals(PxEmbeddedMgr.PxEmbeddedType.PxEmbeddedError, PxEmbeddedMgr.g_pxEmbeddedType);
    }

    @Test
    public void engineFileRequestsAreServedFromAssetsOnly() throws Exception {
        assertEquals(0, PxEmbeddedMgr.StartUp(activity, 0));
        // The config file is returned whole, trailing newline included; a missing config gives "".
        assertEquals("{\"isHD\":\"false\",\"title\":\"demo\"}\n", PxEmbeddedMgr.LoadAppletConfig("PxApplication", "demo"));
        assertEquals("", PxEmbeddedMgr.LoadAppletConfig("PxApplication", "missing"));
        assertTrue(PxEbdNative.PxNative_CallBack_StartLoaderFile("asset://pages/hello.html"));
        assertTrue(PxEbdNative.PxNative_CallBack_StartLoaderFile("pages/hello.html"));
        assertFalse(PxEbdNative.PxNative_CallBack_StartLoaderFile("http://localhost/pages/hello.html"));
        // The loop stops after the first length over 2048: "pages/" (6 chars) plus 1022 "x/"
        // pieces makes 2050, and "hello.html" brings the path to 2060, which is refused.
        StringBuilder longPath = new StringBuilder("pages/");
        while (longPath.length() <= 2048) longPath.append("x/");
        assertFalse(PxEbdNative.PxNative_CallBack_StartLoaderFile(longPath.append("hello.html").toString()));
        // Shut down by hand, since no base-class teardown does it here.
        PxEmbeddedMgr.ShutDown();
    }
}
