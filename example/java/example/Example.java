/*
 * Drives the embedded runtime and the SDK plug-in end to end in one Robolectric test, printing
 * each call's result through step. The runtime is started first, then a page view is created,
 * attached, laid out and drawn, fonts and a script VM are exercised, and a page is opened through
 * PxMSDKMgr. The SDK part sets the platform activity, initializes lifecycle and script managers,
 * and creates a script-backed view. It then sends a message to the scripts and routes a web view
 * message back to the game callback. PxMSDKMgr.PxShutdown ends the run, and IsStartUp is read
 * afterwards.
 */
package example;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewGroup;

import com.pelronix.embedded.EPxTransformType;
import com.pelronix.embedded.PxCanvasMgr;
import com.pelronix.embedded.PxEbdScriptVMListener;
import com.pelronix.embedded.PxEmbdScriptVM;
import com.pelronix.embedded.PxEmbeddedMgr;
import com.pelronix.embedded.PxMSDKMgr;
import com.pelronix.embedded.PxUrlInfo;
import com.pelronix.embedded.PxView;
import com.pelronix.embedded.PxViewListener;
import com.syrotro.gcloud.msdk.pelronix.base.WebViewUtils;
import com.syrotro.gcloud.msdk.pelronix.core.MSDKPlatform;
import com.syrotro.gcloud.msdk.pelronix.core.lifecycle.MSDKPIXLifeCycleManager;
import com.syrotro.gcloud.msdk.pelronix.core.proxy.MSDKDynamicListenerMgr;
import com.syrotro.gcloud.msdk.pelronix.core.pxview.JSMSDKPxView;
import com.syrotro.gcloud.msdk.pelronix.core.pxview.JSMSDKPxViewCallback;
import com.syrotro.gcloud.msdk.pelronix.core.tools.IT;
import com.syrotro.gcloud.msdk.pelronix.core.tools.MSDKPIXMessageUtils;
import com.syrotro.gcloud.msdk.pelronix.core.vm.IMSDKVMListener;
import com.syrotro.gcloud.msdk.pelronix.core.vm.MSDKScriptVMManager;
import com.syrotro.gcloud.msdk.pelronix.embedwebview.EmbedJsProcessor;
import com.syrotro.gcloud.msdk.pelronix.embedwebview.EmbedWebViewManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.HashMap;
import java.util.concurrent.TimeUnit;

/**
 * The host's part, step by step: runs under Robolectric with the stand-ins from stubs/ and prints
 * what each step returned.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    /**
     * Builds one output line by string concatenation, so a null result prints as "null"; step("x",
     * 3) prints "[example] x -> 3".
     */
    private static void step(String what, Object result) {
        System.out.println("[example] " + what + " -> " + result);
    }

    /** Prints what the engine reports to the page view. */
    static class PageListener implements PxViewListener {
        /**
         * Joins the code and error text with a space, e.g. "0 ok".
         */
        public void OnViewLoaded(int nRet, String nErr) { step("page view loaded", nRet + " " + nErr); }
        public void OnLoadComplete(String szUrl, int nRet) { step("page load complete", szUrl + " " + nRet); }
        public void OnInternalError(int nLevel, String szDesc) { step("page error", szDesc); }
        public void OnMessage(String msg) { step("page message", msg); }
        public void OnActiveInput() { }
        public void OnDeActiveInput() { }
        public void OnEventOpen(String url, String szUrl, String szUrl2, Boolean beReplace) { }
        public void OnEventAlert(String message) { }
        /**
         * Answers every confirm with false.
         */
        public Boolean OnEventConfirm(String message) { return false; }
        /**
         * Hands back the supplied default text unchanged.
         */
        public String OnEventPrompt(String message, String _default) { return _default; }
        public void OnEventClose() { }
        public void OnEventTransform(EPxTransformType pxEnum, int w, int h) { }
        public void OnViewDestroy() { step("page view destroyed", ""); }
        public void onNeedUpdate(byte[] data, int w, int h) { }
    }

    /**
     * All steps sit in one method because later ones depend on state set by earlier ones: the
     * started runtime, the same activity and the registered font.
     */
    @Test
    public void run() throws Exception {
        // setup() takes the activity through create, start and resume; it is the context for every
        // later call.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        // Embedded runtime
        step("PxEmbeddedMgr.StartUp", PxEmbeddedMgr.StartUp(activity, 0));
        step("PxEmbeddedMgr.Version", PxEmbeddedMgr.Version());

        // The 200x40 size matches the layout params, the layout bounds and the bitmap below, so
        // the drawn frame covers the whole view.
        PxView view = PxEmbeddedMgr.CreatePxView(activity, 200, 40);
        view.SetPxListener(new PageListener());
        // The load is requested before the view is added to the activity.
        step("PxView.PageLoadUrl (queued until attached)", view.PageLoadUrl("example/index.html"));
        activity.addContentView(view, new ViewGroup.LayoutParams(200, 40));
        // Runs the tasks queued on the main looper, so work posted when the view was attached
        // happens before layout and draw.
        ShadowLooper.idleMainLooper();
        // Gives the view explicit bounds of 0,0 to 200,40 so draw has a size to render into.
        view.layout(0, 0, 200, 40);
        Bitmap frame = Bitmap.createBitmap(200, 40, Bitmap.Config.ARGB_8888);
        // Draws into a bitmap-backed canvas rather than the screen, so a pixel can be read back.
        view.draw(new Canvas(frame));
        // getPixel returns a packed ARGB int; opaque white prints as ffffffff.
        step("frame pixel at (1,1)", Integer.toHexString(frame.getPixel(1, 1)));
        step("PxView.PageSendMsg", view.PageSendMsg("hello page"));

        // Registers the font file under the family name "mono" before CreateFont asks for that
        // name.
        step("PxEmbeddedMgr.AddFontByPath", PxEmbeddedMgr.AddFontByPath(0, "mono", "asset://fonts/mono.ttf", false));
        // The returned int is the handle that TextWidth takes.
        int font = PxCanvasMgr.Ptr().CreateFont("mono", 20, 400, 0, 0);
        step("text width of \"Hello\" in mono 20", PxCanvasMgr.Ptr().TextWidth(font, "Hello"));

        PxEmbdScriptVM vm = PxEmbeddedMgr.CreatePxVM(new PxEbdScriptVMListener() {
            public void OnOpen(String src, String dst, String name, boolean replace) { }
            public void OnClose() { }
            public void OnMessage(String msg) { step("script message", msg); }
            public void OnLoadComplete(String code, boolean success) { step("script loaded", code + " " + success); }
            public void OnInternalError(int code, String info) { step("script error", info); }
        });
        // The script is loaded, messaged and then destroyed in that order; vm is not used after
        // Destroy.
        step("PxEmbdScriptVM.DoFile", vm.DoFile("asset://example/hello.js"));
        step("PxEmbdScriptVM.SendMessage", vm.SendMessage("ping", 1000));
        step("PxEmbdScriptVM.Destroy", vm.Destroy());

        // The page is opened at the same 200x40 rectangle used for the first view.
        step("PxMSDKMgr.PxOpenPage", PxMSDKMgr.PxOpenPage(activity, new PxUrlInfo("", "example", "index.html", "example"),
                new Rect(0, 0, 200, 40), new PxMSDKMgr.PxCallBack() {
                    public void onClose() { step("PxMSDKMgr page closed", ""); }
                    public void onMessage(String message) { step("PxMSDKMgr page message", message); }
                    public void onLoadComplete(String url, boolean bSuccess) { step("PxMSDKMgr page loaded", url + " " + bSuccess); }
                    // The page's view is shown only if this callback adds it to the activity.
                    public void onAddSubView(View pageView) { activity.addContentView(pageView, new ViewGroup.LayoutParams(200, 40)); }
                }));
        // Advances the main looper clock by 5 ms, so tasks posted with short delays also run.
        ShadowLooper.idleMainLooper(5, TimeUnit.MILLISECONDS);

        // SDK plug-in
        MSDKPlatform.setActivity(activity);
        // setActivity comes first, so MSDKPlatform.getActivity already returns this activity
        // during initialization.
        new MSDKPIXLifeCycleManager().initialize(activity);
        // startUp is called before loadVM.
        MSDKScriptVMManager.startUp();
        MSDKScriptVMManager.loadVM(new IMSDKVMListener() {
            public void onVmInitComplete(boolean isSuccess, String message) { step("SDK scripts loaded", isSuccess + " " + message); }
            public void onReceiveMessage(String message) { step("SDK script message", message); }
        });
        // The interface is named by its slash-separated class path, and the cast requires the
        // returned object to implement JSMSDKPxViewCallback.
        JSMSDKPxViewCallback pxViewCallback = (JSMSDKPxViewCallback) MSDKDynamicListenerMgr.newDynamicListener(
                "com/syrotro/gcloud/msdk/pelronix/core/pxview/JSMSDKPxViewCallback", "examplePxView", null);
        // "example-seq" is the same sequence id that sendMsgToJs uses below, and 1 is the view id.
        JSMSDKPxView pxView = new JSMSDKPxView("example-seq", 1, pxViewCallback);
        pxView.addView();
        // Lets the work posted by addView run before visibility is read.
        ShadowLooper.idleMainLooper();
        step("JSMSDKPxView.isVisible", pxView.isVisible());
        step("IT.getConfig(MSDK_EXAMPLE, \"default\")", IT.getConfig("MSDK_EXAMPLE", "default"));
        HashMap<String, String> params = new HashMap<>();
        params.put("from", "example");
        // Sends the params map to the scripts with target "example", under the same sequence id as
        // the view.
        MSDKPIXMessageUtils.sendMsgToJs("example-seq", "example", params);

        // The static callback is set before the web view is opened, so a jsCallNative message has
        // somewhere to go; the extra argument is not printed.
        WebViewUtils.callback = (type, retJson, extra) -> step("game callback from the web view", type + " " + retJson);
        EmbedJsProcessor processor = EmbedWebViewManager.getInstance().open("https://localhost/example.html");
        step("EmbedJsProcessor.processJsMessage(jsCallNative)",
                processor.processJsMessage("{\"ITOPMethod\":\"jsCallNative\",\"data\":\"hello game\"}"));
        // Closes the web view opened above through the same singleton manager.
        EmbedWebViewManager.getInstance().close();

        // Shut everything down
        PxMSDKMgr.PxShutdown();
        // Reads the runtime's started state after the shutdown.
        step("PxEmbeddedMgr.IsStartUp after PxMSDKMgr.PxShutdown", PxEmbeddedMgr.IsStartUp());
    }
}
