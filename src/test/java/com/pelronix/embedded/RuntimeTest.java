/*
 * Base for the runtime tests. Before each test it builds a fresh Robolectric activity and starts
 * the runtime on it, expecting 0. After each test it leaves engine mode and shuts down whatever is
 * still running, so static runtime state does not reach the next test. Helpers attach and lay out
 * a PxView, draw a view into a bitmap, create little-endian command buffers, and hand a frame to
 * the engine's update callback. RecordingListener writes each PxViewListener call into one string
 * so tests can check order.
 */
package com.pelronix.embedded;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import standin.PxEmbeddedStandIn;

/** Starts the runtime on an activity before each test and shuts it down after. */
@RunWith(RobolectricTestRunner.class)
public abstract class RuntimeTest {
    protected Activity activity;

    @Before
    public void startRuntime() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // 0 means a native start; an engine-mode start returns 1, as StartUpTest shows.
        assertEquals(0, PxEmbeddedMgr.StartUp(activity, 0));
    }

    @After
    public void stopRuntime() {
        PxEmbeddedStandIn.engineMode = false;
        // In engine mode IsStartUp is false, so the type is checked too; otherwise an engine-mode
        // runtime would stay up into the next test.
        if (PxEmbeddedMgr.IsStartUp() || PxEmbeddedMgr.g_pxEmbeddedType == PxEmbeddedMgr.PxEmbeddedType.PxEmbeddedEngine) {
            PxEmbeddedMgr.ShutDown();
        }
    }

    /** A PxView of w x h added to the activity and laid out. */
    protected PxView attachView(int w, int h, PxViewListener listener) {
        PxView view = PxEmbeddedMgr.CreatePxView(activity, w, h);
        view.SetPxListener(listener);
        activity.addContentView(view, new ViewGroup.LayoutParams(w, h));
        // Runs the work posted on attach, so the engine view exists and its load has been reported
        // before the test addresses it.
        ShadowLooper.idleMainLooper();
        // Bounds are needed for render, because Bitmap.createBitmap rejects a width or height of
        // 0.
        view.layout(0, 0, w, h);
        return view;
    }

    /**
     * Draws the view into a new ARGB_8888 bitmap of its current size, so the view must be laid out
     * first.
     */
    protected static Bitmap render(View view) {
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    protected static ByteBuffer commands() {
        // 4096 bytes in little-endian order, for tests to write draw commands into before
        // sendFrame.
        return ByteBuffer.allocate(4096).order(ByteOrder.LITTLE_ENDIAN);
    }

    /** The draw commands as one block for viewId, handed over as the engine does. */
    protected static void sendFrame(int viewId, ByteBuffer commands) throws Exception {
        // PxEmbeddedStandIn.block packs the commands with the view id, and the update callback
        // receives the whole array with its length.
        byte[] block = PxEmbeddedStandIn.block(viewId, commands);
        PxEbdNative.PxNative_CallBack_OnNeedUpdate(block, block.length);
    }

    /** Records what the engine reports to a view. */
    public static class RecordingListener implements PxViewListener {
        public final StringBuilder events = new StringBuilder();

        public void OnViewLoaded(int nRet, String nErr) { events.append("loaded ").append(nRet).append(';'); }
        public void OnLoadComplete(String szUrl, int nRet) { events.append("complete ").append(szUrl).append(' ').append(nRet).append(';'); }
        public void OnInternalError(int nLevel, String szDesc) { events.append("error ").append(szDesc).append(';'); }
        public void OnMessage(String msg) { events.append("message ").append(msg).append(';'); }
        public void OnActiveInput() { events.append("activeInput;"); }
        public void OnDeActiveInput() { events.append("deactiveInput;"); }
        public void OnEventOpen(String url, String szUrl, String szUrl2, Boolean beReplace) { events.append("open ").append(url).append(';'); }
        public void OnEventAlert(String message) { events.append("alert ").append(message).append(';'); }
        /**
         * Fixed answers let tests check that confirm and prompt results pass back through the
         * callback: true and "answer".
         */
        public Boolean OnEventConfirm(String message) { events.append("confirm ").append(message).append(';'); return true; }
        public String OnEventPrompt(String message, String _default) { events.append("prompt ").append(message).append(';'); return "answer"; }
        public void OnEventClose() { events.append("close;"); }
        /**
         * The transform type is written through the enum's toString, for example
         * "em_transform_move_by 3,4;".
         */
        public void OnEventTransform(EPxTransformType pxEnum, int w, int h) { events.append(pxEnum).append(' ').append(w).append(',').append(h).append(';'); }
        public void OnViewDestroy() { events.append("destroy;"); }
        public void onNeedUpdate(byte[] data, int w, int h) { events.append("update;"); }
    }
}
