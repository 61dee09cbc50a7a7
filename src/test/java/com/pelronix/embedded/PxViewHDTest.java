/*
 * Checks PxViewHD, which the engine draws through a SurfaceTexture. Without hardware acceleration,
 * attaching the view reports a failed load and PageSendMsg returns -1. With it, a page load asked
 * for before any surface exists is queued, and when the surface arrives the engine view is created
 * and the page loads; each new surface gets a new engine view. The surface callbacks are called
 * directly, with a test-made SurfaceTexture.
 */
package com.pelronix.embedded;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.SurfaceTexture;
import android.view.ViewGroup;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

import standin.PxEmbeddedStandIn;

public class PxViewHDTest extends RuntimeTest {

    @Test
    public void withoutHardwareAccelerationTheViewReportsFailure() {
        RecordingListener listener = new RecordingListener();
        // A device without hardware acceleration.
        PxViewHD view = new PxViewHD(activity, 50, 50) {
            @Override
            public boolean isHardwareAccelerated() {
                return false;
            }
        };
        view.SetPxListener(listener);
        activity.addContentView(view, new ViewGroup.LayoutParams(50, 50));
        // The failure is reported from work that runs after attaching, so the main looper must run
        // before the check.
        ShadowLooper.idleMainLooper();
        assertEquals("loaded -1;", listener.events.toString());
        assertEquals(-1, view.PageSendMsg("x"));
    }

    @Test
    public void surfaceCreatesTheEngineViewAndLoadsTheQueuedPage() {
        RecordingListener listener = new RecordingListener();
        PxViewHD view = PxEmbeddedMgr.CreatePxViewHD(activity, 50, 50);
        view.SetPxListener(listener);
        // PageLoadUrl returns 1 while there is no surface, meaning the load is queued instead of
        // started.
        assertEquals(1, view.PageLoadUrl("pages/hello.html"));
        view.onSurfaceTextureAvailable(new SurfaceTexture(0), 50, 50);
        // The surface's arrival creates engine view 1 and then runs the queued load, which the
        // listener sees as complete, then loaded.
        assertTrue(PxEmbeddedStandIn.calls.contains("ViewCreate 1 10x10 surface"));
        assertEquals("complete pages/hello.html 0;loaded 0;", listener.events.toString());
        assertEquals(0, view.PageSendMsg("hd"));
        assertTrue(PxEmbeddedStandIn.calls.contains("ViewPostMessage 1 hd"));
        // A surface size change is forwarded to the engine view as its new size, here 70x30.
        view.onSurfaceTextureSizeChanged(null, 70, 30);
        assertTrue(PxEmbeddedStandIn.calls.contains("ViewUpdateSize 1 70x30"));
        assertEquals(0, view.PageClose());
        // Losing the surface destroys the engine view and tells the listener, even after
        // PageClose.
        view.onSurfaceTextureDestroyed(null);
        assertTrue(PxEmbeddedStandIn.calls.contains("ViewDestroy 1"));
        assertTrue(listener.events.toString().endsWith("destroy;"));

        // A new surface, as after a detach and attach, gets a new engine view and the queued page.
        assertEquals(1, view.PageLoadUrl("pages/hello.html"));
        // The engine view id keeps counting within the test, so the second surface gets id 2.
        view.onSurfaceTextureAvailable(new SurfaceTexture(0), 50, 50);
        assertTrue(PxEmbeddedStandIn.calls.contains("ViewCreate 2 10x10 surface"));
        assertTrue(listener.events.toString().endsWith("destroy;complete pages/hello.html 0;loaded 0;"));
    }
}
