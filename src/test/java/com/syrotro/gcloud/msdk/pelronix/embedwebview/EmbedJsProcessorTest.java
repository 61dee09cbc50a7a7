/*
 * Drives the embedded web view end to end. Each test opens a page through EmbedWebViewManager,
 * then feeds JSON commands to EmbedJsProcessor.processJsMessage or to the page bridge. It then
 * checks the effect on the shadowed WebView, the tool-bar view or the messages captured for the
 * game. Replies to the page are read back as the last javascript: URL the WebView loaded. Each
 * test gets a freshly opened view, and the game callback is cleared after it.
 */
package com.syrotro.gcloud.msdk.pelronix.embedwebview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.syrotro.gcloud.msdk.SdkTest;
import com.syrotro.gcloud.msdk.pelronix.base.WebViewUtils;
import com.syrotro.gcloud.msdk.pelronix.view.ToolBarWebView;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The embedded web view: the page's commands through processJsMessage and calls into the page. */
public class EmbedJsProcessorTest extends SdkTest {
    /**
     * Each callback to the game as "type retJson"; with a three-digit type, substring(4) leaves
     * the JSON.
     */
    private final List<String> game = new ArrayList<>();
    private EmbedJsProcessor processor;
    private ToolBarWebView toolBarWebView;
    private ShadowWebView webView;

    @Before
    public void open() {
        // Set before open so that every reply the processor sends to the game lands in the list;
        // the after-test step sets it back to null.
        WebViewUtils.callback = (type, retJson, extra) -> game.add(type + " " + retJson);
        processor = EmbedWebViewManager.getInstance().open("https://localhost/page.html");
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The view just opened is taken as the content view's last child.
        toolBarWebView = (ToolBarWebView) content.getChildAt(content.getChildCount() - 1);
        webView = Shadows.shadowOf(toolBarWebView.getWebView());
    }

    @After
    public void close() {
        EmbedWebViewManager.getInstance().close();
        WebViewUtils.callback = null;
    }

    @Test
    public void pageScriptsReachTheProcessorAndTheGame() {
        assertEquals("https://localhost/page.html", webView.getLastLoadedUrl());
        // The page reaches native code through the interface registered as "msdk"; a jsCallNative
        // message goes to the game unchanged, with type 101.
        EmbedWebViewManager.JsBridge bridge = (EmbedWebViewManager.JsBridge) webView.getJavascriptInterface("msdk");
        bridge.postMessage("{\"ITOPMethod\":\"jsCallNative\",\"data\":\"to game\"}");
        assertEquals(List.of("101 {\"ITOPMethod\":\"jsCallNative\",\"data\":\"to game\"}"), game);
    }

    @Test
    public void emptyOversizedAndUnknownMessages() {
        assertFalse(processor.processJsMessage(null));
        // Padding grows in 16-character steps until the builder passes 3145728 characters (3 MiB),
        // so this otherwise valid goBack command is refused for its size alone.
        StringBuilder big = new StringBuilder("{\"MsdkMethod\":\"goBack\",\"pad\":\"");
        while (big.length() <= 3145728) big.append("xxxxxxxxxxxxxxxx");
        assertFalse(processor.processJsMessage(big.append("\"}").toString()));
        // JSON without a method key and text that is not JSON are both refused.
        assertFalse(processor.processJsMessage("{\"other\":1}"));
        assertFalse(processor.processJsMessage("not json"));
        // An unknown command is still accepted, but nothing reaches the game.
        assertTrue(processor.processJsMessage("{\"MsdkMethod\":\"noSuchCommand\"}"));
        assertTrue(game.isEmpty());
    }

    @Test
    public void navigationNetworkFullScreenAndPosition() {
        // Two history entries give the shadow somewhere to go back to.
        webView.pushEntryToHistory("https://localhost/one");
        webView.pushEntryToHistory("https://localhost/two");
        assertTrue(processor.processJsMessage("{\"ITOPMethod\":\"goBack\"}"));
        // Either method key works, and the command name is matched regardless of case, as
        // GOFORWARD shows.
        assertTrue(processor.processJsMessage("{\"MsdkMethod\":\"GOFORWARD\"}"));
        assertEquals(1, webView.getGoBackInvocations());
        assertEquals(1, webView.getGoForwardInvocations());
        processor.processJsMessage("{\"ITOPMethod\":\"getNetworkType\",\"Callback\":\"onNet\"}");
        // The result reaches the page as a quoted string argument to the function named by
        // Callback.
        assertEquals("javascript:onNet('2')", webView.getLastLoadedUrl());
        processor.processJsMessage("{\"ITOPMethod\":\"setFullScreen\",\"isFullScreen\":true}");
        // Full screen hides the first child of the tool-bar view; turning it off shows that child
        // again.
        assertEquals(View.GONE, toolBarWebView.getChildAt(0).getVisibility());
        processor.processJsMessage("{\"ITOPMethod\":\"setFullScreen\",\"isFullScreen\":false}");
        assertEquals(View.VISIBLE, toolBarWebView.getChildAt(0).getVisibility());
        processor.processJsMessage("{\"ITOPMethod\":\"setPosition\",\"left\":30,\"top\":40}");
        // left and top become the view's x and y unchanged, 30 and 40.
        assertEquals(30f, toolBarWebView.getX(), 0f);
        assertEquals(40f, toolBarWebView.getY(), 0f);
    }

    @Test
    public void sendToJsAndForegroundEvents() {
        processor.sendToJs("{\"a\":1}");
        assertEquals("javascript:msdkCall('{\"a\":1}')", webView.getLastLoadedUrl());
        processor.sendToJs("it's \\ ok");
        // sendToJs wraps the text in msdkCall('...') and escapes single quotes and backslashes, so
        // it's \ ok arrives as it\'s \\ ok inside the quotes.
        assertEquals("javascript:msdkCall('it\\'s \\\\ ok')", webView.getLastLoadedUrl());
        processor.onResume();
        // onResume and onStop each tell the page through a named function with an empty string
        // argument.
        assertEquals("javascript:OnEnterForeground('')", webView.getLastLoadedUrl());
        processor.onStop();
        assertEquals("javascript:OnEnterBackground('')", webView.getLastLoadedUrl());
        // An empty function name sends nothing, so the last URL is still the background event.
        processor.sendToJs("", "ignored");
        assertEquals("javascript:OnEnterBackground('')", webView.getLastLoadedUrl());
    }

    @Test
    public void closeCallsBackThenCloses() {
        processor.processJsMessage("{\"ITOPMethod\":\"closeWebView\",\"Callback\":\"bye\"}");
        // The callback is sent first; only then is the view removed from its parent.
        assertEquals("javascript:bye('')", webView.getLastLoadedUrl());
        assertNull(toolBarWebView.getParent());
    }

    @Test
    public void shareAndMessageGoToTheGameWithTheRequest() throws Exception {
        // Share and message requests are forwarded to the game with type 404, methodNameID 414 and
        // the request in extraJson.
        assertTrue(processor.processJsMessage("{\"ITOPMethod\":\"shareWebView\",\"channel\":\"Test\",\"type\":1,"
                + "\"title\":\"t\",\"imgData\":\"data:image/png;base64,AQID\"}"));
        processor.processJsMessage("{\"ITOPMethod\":\"sendMsgWebView\",\"channel\":\"Test\",\"type\":2,\"desc\":\"d\"}");
        assertEquals(2, game.size());
        JSONObject share = new JSONObject(game.get(0).substring(4));
        assertTrue(game.get(0).startsWith("404 "));
        assertEquals(414, share.getInt("methodNameID"));
        JSONObject request = new JSONObject(share.getString("extraJson"));
        assertEquals("Test", request.getString("channel"));
        assertEquals(1, request.getInt("fromType"));
        // The page's type 1 arrives as shareType 102 here, and the message's type 2 as 103 below.
        assertEquals(102, request.getInt("shareType"));
        assertEquals("t", request.getString("title"));
        // The data: image is written to a file in an msdk_webview folder; here that file holds 3
        // bytes.
        File image = new File(request.getString("imagePath"));
        assertEquals("msdk_webview", image.getParentFile().getName());
        assertEquals(3, image.length());
        JSONObject message = new JSONObject(new JSONObject(game.get(1).substring(4)).getString("extraJson"));
        assertEquals(103, message.getInt("shareType"));
        assertEquals("d", message.getString("desc"));
    }

    @Test
    public void shareErrorsAreReportedOrToasted() throws Exception {
        // An unknown channel is answered with type 401, retCode 15 and methodNameID 414.
        processor.processJsMessage("{\"ITOPMethod\":\"shareWebView\",\"channel\":\"Nobody\",\"type\":1}");
        // a quote in the image's folder breaks the request's JSON: answered 11
        ShadowEnvironment.setExternalStoragePublicDirectory(Files.createTempDirectory("quote\"d"));
        processor.processJsMessage("{\"ITOPMethod\":\"shareWebView\",\"channel\":\"Test\",\"imgData\":\"AQID\"}");
        assertEquals(2, game.size());
        assertTrue(game.get(0).startsWith("401 "));
        assertEquals(15, new JSONObject(game.get(0).substring(4)).getInt("retCode"));
        assertEquals(414, new JSONObject(game.get(0).substring(4)).getInt("methodNameID"));
        assertEquals(11, new JSONObject(game.get(1).substring(4)).getInt("retCode"));

        // With isToastShow the same failure shows a toast instead of calling the game; idling the
        // main looper runs the work posted to it before the toast is read.
        processor.processJsMessage("{\"ITOPMethod\":\"shareWebView\",\"channel\":\"Nobody\",\"isToastShow\":true}");
        ShadowLooper.idleMainLooper();
        assertEquals(2, game.size());
        assertEquals("Plugin not found", ShadowToast.getTextOfLatestToast());
    }
}
