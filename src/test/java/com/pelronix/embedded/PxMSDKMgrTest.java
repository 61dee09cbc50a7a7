/*
 * Drives PxMSDKMgr from the host's side. PxStartUp reports native or engine mode. PxOpenPage
 * either hands the host a PxView or PxViewHD chosen by the page's config, or, in engine mode,
 * opens an engine page sized from the Rect, and it reports through the host's PxCallBack.
 * PxShutdown closes the host and stops the runtime. In native mode the load and message reports
 * reach the host only after the main looper runs, hence settle; in engine mode they arrive during
 * the call. The engine-mode test shuts down the runtime RuntimeTest started before setting
 * PxEmbeddedStandIn.engineMode.
 */
package com.pelronix.embedded;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import standin.PxEmbeddedStandIn;

/** Opening a page through PxMSDKMgr, natively and through an engine, and engine-mode pages. */
public class PxMSDKMgrTest extends RuntimeTest {

    /** The host's side: adds the view it is handed and records what it is told. */
    class Host implements PxMSDKMgr.PxCallBack {
        /**
         * Each host report is appended as a ';'-ended entry, so the tests compare whole sequences
         * or check the last entry.
         */
        final StringBuilder events = new StringBuilder();
        final List<View> views = new ArrayList<>();

        public void onClose() { events.append("close;"); }
        public void onMessage(String message) { events.append("message ").append(message).append(';'); }
        public void onLoadComplete(String url, boolean bSuccess) { events.append("loaded ").append(url).append(' ').append(bSuccess).append(';'); }
        /**
         * Adds each view it is handed to the activity, so the view is attached and can load;
         * 100x50 matches the Rect the native tests pass.
         */
        public void onAddSubView(View view) {
            views.add(view);
            activity.addContentView(view, new ViewGroup.LayoutParams(100, 50));
        }
    }

    /**
     * Advances the main looper's clock by 5 ms and runs the tasks that fall due, which delivers
     * the posted reports these tests wait for.
     */
    private static void settle() {
        ShadowLooper.idleMainLooper(5, TimeUnit.MILLISECONDS);
    }

    @Test
    public void nativePageIsLoadedIntoAPxViewAndShutDown() throws Exception {
        // RuntimeTest has already started the runtime; calling PxStartUp again still reports the
        // native type.
        assertEquals(PxEmbeddedMgr.PxEmbeddedType.PxEmbeddedNative, PxMSDKMgr.PxStartUp(activity));
        Host host = new Host();
        // Folder "pages" and entry "hello.html" are reported as "pages/hello.html". Config "demo"
        // has title "demo" and no HD flag, so a plain PxView is expected.
        assertTrue(PxMSDKMgr.PxOpenPage(activity, new PxUrlInfo("", "pages", "hello.html", "demo"), new Rect(0, 0, 100, 50), host));
        settle();
        assertTrue(host.views.get(0) instanceof PxView);
        assertEquals("loaded pages/hello.html true;", host.events.toString());
        // A known config and key give the value, a missing key in a known config gives "", and an
        // unknown config gives null.
        assertEquals("demo", PxMSDKMgr.PxGetConfigByKey("demo", "title"));
        assertEquals("", PxMSDKMgr.PxGetConfigByKey("demo", "absent"));
        assertNull(PxMSDKMgr.PxGetConfigByKey("other", "title"));

        // View id 1 is the first view made in this test, the one the host was handed.
        PxEbdNative.PxNative_CallBack_OnMessage(1, "from page");
        settle();
        assertTrue(host.events.toString().endsWith("message from page;"));
        // The close report is checked without settling, so PxShutdown delivers it during the call.
        PxMSDKMgr.PxShutdown();
        assertTrue(host.events.toString().endsWith("close;"));
        assertFalse(PxEmbeddedMgr.IsStartUp());
    }

    @Test
    public void hdConfigOpensAPxViewHD() throws Exception {
        Host host = new Host();
        // An empty folder still yields "pages/hello.html", so the entry alone forms the path;
        // config "hd" makes PxOpenPage hand over a PxViewHD.
        assertTrue(PxMSDKMgr.PxOpenPage(activity, new PxUrlInfo("", "", "pages/hello.html", "hd"), new Rect(0, 0, 100, 50), host));
        assertTrue(host.views.get(0) instanceof PxViewHD);
        ((PxViewHD) host.views.get(0)).onSurfaceTextureAvailable(new android.graphics.SurfaceTexture(0), 100, 50);
        settle();
        assertEquals("loaded pages/hello.html true;", host.events.toString());
    }

    @Test
    public void failedLoadShutsTheRuntimeDown() throws Exception {
        Host host = new Host();
        // PxOpenPage still returns true for a missing page; the failure shows up only in the load
        // report, and it also stops the runtime.
        assertTrue(PxMSDKMgr.PxOpenPage(activity, new PxUrlInfo("", "pages", "missing.html", "demo"), new Rect(0, 0, 100, 50), host));
        settle();
        assertEquals("loaded pages/missing.html false;", host.events.toString());
        assertFalse(PxEmbeddedMgr.IsStartUp());
    }

    @Test
    public void pageClosedByTheEngineClosesTheHostAndShutsDown() throws Exception {
        Host host = new Host();
        PxMSDKMgr.PxOpenPage(activity, new PxUrlInfo("", "pages", "hello.html", "demo"), new Rect(0, 0, 100, 50), host);
        PxEbdNative.PxNative_CallBack_OnClose(1);
        // Settled twice, so that work posted during the first round also runs before the host's
        // close and the shutdown are checked.
        settle();
        settle();
        assertTrue(host.events.toString().endsWith("close;"));
        assertFalse(PxEmbeddedMgr.IsStartUp());
    }

    @Test
    public void engineModePageOpensThroughTheEngine() throws Exception {
        // StartUp leaves an already running runtime in place, so the native one must be shut down
        // before engine mode takes effect.
        PxEmbeddedMgr.ShutDown();
        PxEmbeddedStandIn.engineMode = true;
        assertEquals(PxEmbeddedMgr.PxEmbeddedType.PxEmbeddedEngine, PxMSDKMgr.PxStartUp(activity));
        Host host = new Host();
        PxUrlInfo info = new PxUrlInfo("bundle.zip", "pages", "hello.html?lang=en", "demo");
        assertTrue(PxMSDKMgr.PxOpenPage(activity, info, new Rect(0, 0, 300, 200), host));
        // In engine mode the Rect's size is appended to entryName, changing the passed PxUrlInfo:
        // "hello.html?lang=en" already has a '?', so 300x200 is added as "&width=300&height=200".
        assertEquals("hello.html?lang=en&width=300&height=200", info.entryName);
        assertEquals("loaded hello.html?lang=en&width=300&height=200 true;", host.events.toString());
        // Engine message type 0 is a message for page handle 1, delivered here without settling.
        PxEbdNative.PxNative_CallBack_OnEngineMessage(1, 0, 0, "hi");
        assertTrue(host.events.toString().endsWith("message hi;"));

        PxMSDKMgr.PxShutdown();
        // PxShutdown closes the engine page (handle 1) before closing the host, and afterwards the
        // mode reads PxEmbeddedError.
        assertTrue(PxEmbeddedStandIn.calls.contains("EngineClosePage 1"));
        assertTrue(host.events.toString().endsWith("close;"));
        assertEquals(PxEmbeddedMgr.PxEmbeddedType.PxEmbeddedError, PxEmbeddedMgr.g_pxEmbeddedType);
    }

    @Test
    public void engineMessagesAreRoutedByType() throws Exception {
        final StringBuilder events = new StringBuilder();
        // The delegate is static state, so it is cleared again at the end of the test.
        PxEmbeddedMgr.SetOnEngineMessageDelegate(new PxEmbeddedMgr.EngineCallBack() {
            public void onMessage(int nId, String msgData) { events.append("message ").append(nId).append(' ').append(msgData).append(';'); }
            public void onLoadComplete(int nId, String strPage, int result) { events.append("loaded ").append(nId).append(' ').append(strPage).append(' ').append(result).append(';'); }
            public void onClose(int nId) { events.append("close ").append(nId).append(';'); }
        });
        // The first engine page opened in a test gets handle 1, which is what the expected strings
        // show.
        int handle = PxEmbeddedMgr.EngineOpenPage(0, "bundle.zip", "saved", "pages", "hello.html", "demo");
        assertEquals(0, PxEmbeddedMgr.EnginePostMessage(handle, "to page"));
        assertTrue(PxEmbeddedStandIn.calls.contains("EnginePostMessage 1 to page"));
        // A message raised on another thread is not delivered during the call. It appears only
        // after the main looper runs, while the load and close reports made on the main thread
        // arrive at once.
        Thread other = new Thread(() -> PxEmbeddedMgr.OnEngineMessage(handle, 0, 0, "from thread"));
        other.start();
        other.join();
        // Message type 7 is not routed to any delegate method, so nothing is recorded for it.
        PxEmbeddedMgr.OnEngineMessage(handle, 7, 0, "unknown type");
        assertEquals(0, PxEmbeddedMgr.EngineClosePage(handle));
        assertEquals("loaded 1 hello.html 0;close 1;", events.toString());
        ShadowLooper.idleMainLooper();
        assertEquals("loaded 1 hello.html 0;close 1;message 1 from thread;", events.toString());
        PxEmbeddedMgr.SetOnEngineMessageDelegate(null);
    }
}
