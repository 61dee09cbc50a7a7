package standin;

import android.app.Activity;
import android.content.res.AssetManager;

import com.pelronix.embedded.PxEbdNative;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * STAND-IN for the native engine library PxEmbedded (page renderer and script VMs), which is not
 * part of this project. Bound to PxEbdNative's native methods as a Robolectric shadow. Pages are
 * fetched through the project's own loader and answered with one plain frame; scripts run in
 * Mozilla Rhino. What the project sends is recorded in {@link #calls}.
 */
@Implements(PxEbdNative.class)
public class PxEmbeddedStandIn {
    public static final String VERSION = "PxEmbedded stand-in 1.0";
    /** Stand-in switch: startup answers 1, as when a game engine already started the runtime. */
    public static boolean engineMode = false;
    public static int ticks = 0;
    public static final List<String> calls = new ArrayList<>();

    private static final Map<Integer, int[]> views = new HashMap<>();
    private static final Map<Integer, Scriptable> vms = new HashMap<>();
    private static int nextViewId = 0;
    private static int nextVMId = 0;
    private static int nextEnginePage = 0;
    private static byte[] delivered;

    /** A fresh engine: nothing recorded, no views or VMs, ids from 1 again. */
    private static void reset() {
        ticks = 0;
        calls.clear();
        views.clear();
        vms.clear();
        nextViewId = nextVMId = nextEnginePage = 0;
    }

    private static int record(String call) {
        calls.add(call);
        return 0;
    }

    /** Asks the project's loader for a file; null when nothing was delivered. */
    private static byte[] fetch(String url) {
        delivered = null;
        try {
            PxEbdNative.PxNative_CallBack_StartLoaderFile(url);
        } catch (Exception e) {
            return null;
        }
        return delivered;
    }

    @Implementation
    protected static int nativeStartup(Activity activity, AssetManager assets, String dataPath, int width, int height) {
        reset();
        record("Startup " + width + "x" + height);
        return engineMode ? 1 : 0;
    }

    @Implementation
    protected static int nativeShutdown() {
        views.clear();
        vms.clear();
        return record("Shutdown");
    }

    @Implementation
    protected static void nativeTick() {
        ticks++;
    }

    @Implementation
    protected static String nativeVersion() {
        return VERSION;
    }

    @Implementation
    protected static int nativeSetDefaultFont(int type, String fontName) {
        return record("SetDefaultFont " + type + " " + fontName);
    }

    @Implementation
    protected static int nativeAddFontByBuffer(int size, String fontId, byte[] bytes) {
        return record("AddFontByBuffer " + fontId + " " + bytes.length);
    }

    @Implementation
    protected static int nativeAddFontByPath(int count, String fontName, String path, boolean system) {
        return record("AddFontByPath " + fontName + " " + path + " " + system);
    }

    @Implementation
    protected static void nativeFileLoader(String url, byte[] bytes) {
        delivered = bytes;
    }

    @Implementation
    protected static String nativeLoadAppletConfig(String appPath, String configName) {
        byte[] config = fetch(appPath + "/" + configName + ".json");
        return config == null ? "" : new String(config, StandardCharsets.UTF_8);
    }

    // Views

    @Implementation
    protected static int nativeViewCreate(Object surface, int width, int height, int scaled) {
        int id = ++nextViewId;
        views.put(id, new int[]{width, height});
        record("ViewCreate " + id + " " + width + "x" + height + (surface != null ? " surface" : ""));
        return id;
    }

    @Implementation
    protected static int nativeViewLoadUrl(int viewId, String url) throws Exception {
        record("ViewLoadUrl " + viewId + " " + url);
        byte[] page = fetch(url);
        PxEbdNative.PxNative_CallBack_OnLoadComplete(viewId, url, page != null ? 0 : -1);
        if (page != null) {
            String text = new String(page, StandardCharsets.UTF_8).split("\n")[0].trim();
            byte[] frame = frame(viewId, text);
            PxEbdNative.PxNative_CallBack_OnNeedUpdate(frame, frame.length);
        }
        return 0;
    }

    /** One block: a white FillRect over the view and the page's first line in black. */
    private static byte[] frame(int viewId, String text) throws Exception {
        int[] size = views.get(viewId);
        int fontId = PxEbdNative.PxNative_CallBack_CreateFont("default", 16, 400, 0, 0);
        byte[] utf8 = text.getBytes(StandardCharsets.UTF_8);
        ByteBuffer cmd = ByteBuffer.allocate(256 + utf8.length).order(ByteOrder.LITTLE_ENDIAN);
        cmd.put((byte) 5);
        putMatrix(cmd);
        cmd.putFloat(0).putFloat(0).putFloat(size[0]).putFloat(size[1]);
        cmd.putInt(0xFFFFFFFF);
        for (int i = 0; i < 8; i++) cmd.putFloat(0);
        cmd.put((byte) 2);
        cmd.putInt(utf8.length).putInt(fontId);
        putMatrix(cmd);
        cmd.put(utf8);
        cmd.putInt(0xFF000000);
        cmd.putFloat(4).putFloat(4).putFloat(size[0]).putFloat(20);
        cmd.putFloat(0);
        return block(viewId, cmd);
    }

    public static void putMatrix(ByteBuffer cmd) {
        cmd.putFloat(1).putFloat(0).putFloat(0).putFloat(1).putFloat(0).putFloat(0).putFloat(0);
    }

    public static byte[] block(int viewId, ByteBuffer cmd) {
        int length = 4 + cmd.position();
        ByteBuffer out = ByteBuffer.allocate(8 + length).order(ByteOrder.LITTLE_ENDIAN);
        out.putInt(0xFE123456).putInt(length).putInt(viewId);
        out.put(cmd.array(), 0, cmd.position());
        return out.array();
    }

    @Implementation
    protected static int nativeViewMouseEvent(int viewId, int x, int y, int type, int button, boolean down) {
        return record("ViewMouseEvent " + viewId + " " + x + " " + y + " " + type + " " + button + " " + down);
    }

    @Implementation
    protected static int nativeViewTouchEvent(int viewId, int x, int y, int pointerId, int phase) {
        return record("ViewTouchEvent " + viewId + " " + x + " " + y + " " + pointerId + " " + phase);
    }

    @Implementation
    protected static int nativeViewKeyBoardInput(int viewId, String key, boolean systemKey, boolean alt, boolean ctrl) {
        return record("ViewKeyBoardInput " + viewId + " " + key + " " + systemKey);
    }

    @Implementation
    protected static boolean nativeViewKeyEvent(int viewId, int key) {
        record("ViewKeyEvent " + viewId + " " + key);
        return true;
    }

    @Implementation
    protected static int nativeViewUpdateSize(int viewId, int width, int height) {
        if (views.containsKey(viewId)) views.put(viewId, new int[]{width, height});
        return record("ViewUpdateSize " + viewId + " " + width + "x" + height);
    }

    @Implementation
    protected static void nativeViewUpdateScreenSize(int viewId, int width, int height) {
        record("ViewUpdateScreenSize " + viewId + " " + width + "x" + height);
    }

    @Implementation
    protected static void nativeViewResume(int viewId) {
        record("ViewResume " + viewId);
    }

    @Implementation
    protected static void nativeViewPause(int viewId) {
        record("ViewPause " + viewId);
    }

    @Implementation
    protected static int nativeViewPostMessage(int viewId, String message, int id) {
        return record("ViewPostMessage " + viewId + " " + message);
    }

    @Implementation
    protected static int nativeViewClose(int viewId) {
        return record("ViewClose " + viewId);
    }

    @Implementation
    protected static int nativeViewDestroy(int viewId) {
        views.remove(viewId);
        return record("ViewDestroy " + viewId);
    }

    // Script VMs

    @Implementation
    protected static int nativeScriptVMCreate() {
        final int id = ++nextVMId;
        Context cx = enter();
        try {
            ScriptableObject scope = cx.initStandardObjects();
            scope.put("postMessage", scope, new BaseFunction() {
                @Override
                public Object call(Context c, Scriptable s, Scriptable thisObj, Object[] args) {
                    try {
                        PxEbdNative.PxNative_CallBack_OnVMMessage(id, Context.toString(args.length > 0 ? args[0] : ""));
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                    return null;
                }
            });
            vms.put(id, scope);
        } finally {
            Context.exit();
        }
        record("ScriptVMCreate " + id);
        return id;
    }

    private static Context enter() {
        Context cx = Context.enter();
        cx.setOptimizationLevel(-1);
        return cx;
    }

    private static int run(int vmId, String name, byte[] source) throws Exception {
        Scriptable scope = vms.get(vmId);
        if (scope == null || source == null) {
            if (scope != null) PxEbdNative.PxNative_CallBack_OnVMLoadComplete(vmId, name, false);
            return -1;
        }
        Context cx = enter();
        try {
            cx.evaluateString(scope, new String(source, StandardCharsets.UTF_8), name, 1, null);
        } catch (RhinoException e) {
            PxEbdNative.PxNative_CallBack_OnVMInternalError(vmId, -1, e.getMessage());
            return -1;
        } finally {
            Context.exit();
        }
        PxEbdNative.PxNative_CallBack_OnVMLoadComplete(vmId, name, true);
        return 0;
    }

    @Implementation
    protected static int nativeScriptVMDoFile(int vmId, String path) throws Exception {
        record("ScriptVMDoFile " + vmId + " " + path);
        return run(vmId, path, fetch(path));
    }

    @Implementation
    protected static int nativeScriptVMDoBuffer(int vmId, byte[] bytes) throws Exception {
        record("ScriptVMDoBuffer " + vmId);
        return run(vmId, "buffer", bytes);
    }

    @Implementation
    protected static String nativeScriptVMSendMessage(int vmId, String message, int timeout) throws Exception {
        record("ScriptVMSendMessage " + vmId + " " + message);
        Scriptable scope = vms.get(vmId);
        Object onMessage = scope == null ? null : scope.get("onMessage", scope);
        if (!(onMessage instanceof Function)) {
            return "";
        }
        Context cx = enter();
        try {
            Object result = ((Function) onMessage).call(cx, scope, scope, new Object[]{message});
            return result == null || result instanceof org.mozilla.javascript.Undefined ? "" : Context.toString(result);
        } catch (RhinoException e) {
            PxEbdNative.PxNative_CallBack_OnVMInternalError(vmId, -1, e.getMessage());
            return "";
        } finally {
            Context.exit();
        }
    }

    @Implementation
    protected static int nativeScriptVMDestroy(int vmId) {
        record("ScriptVMDestroy " + vmId);
        return vms.remove(vmId) != null ? 0 : -1;
    }

    // Pages opened by a game engine

    @Implementation
    protected static int nativeEngineOpenPage(int engineId, String bundleUrl, String savedPath, String assetsPath, String entryName, String appletName) throws Exception {
        int handle = ++nextEnginePage;
        record("EngineOpenPage " + handle + " " + entryName);
        PxEbdNative.PxNative_CallBack_OnEngineMessage(handle, 1, 0, entryName);
        return handle;
    }

    @Implementation
    protected static int nativeEngineClosePage(int handle) throws Exception {
        record("EngineClosePage " + handle);
        PxEbdNative.PxNative_CallBack_OnEngineMessage(handle, 2, 0, "");
        return 0;
    }

    @Implementation
    protected static int nativeEnginePostMessage(int handle, String message) {
        return record("EnginePostMessage " + handle + " " + message);
    }
}
