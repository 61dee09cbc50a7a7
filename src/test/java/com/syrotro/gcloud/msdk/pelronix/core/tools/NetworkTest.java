/*
 * Runs a JDK HttpServer on a loopback port to check IT.httpGet and IT.queryBitmap. httpGet reports
 * a body through onNotify, null for a non-OK answer, and an MSDKRet through onResult when the
 * connection fails. queryBitmap takes several sources (local files, content URIs and URLs) and
 * calls onNotify once with a map from each source to its bitmap. The tests check which sources
 * appear with a bitmap, with null, or not at all. Callbacks complete CompletableFutures, so the
 * tests can wait with a timeout.
 */
package com.syrotro.gcloud.msdk.pelronix.core.tools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import com.sun.net.httpserver.HttpServer;
import com.syrotro.gcloud.msdk.SdkTest;
import com.syrotro.gcloud.msdk.api.MSDKRet;
import com.syrotro.gcloud.msdk.core.MSDKInnerCallback;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.HashMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

/** httpGet and queryBitmap against a server on loopback. */
public class NetworkTest extends SdkTest {
    /**
     * Started before each test and stopped after it; base holds its URL with the chosen port.
     */
    private HttpServer server;
    private String base;

    /**
     * Encodes a blank ARGB bitmap of the given size as PNG bytes, used both as served content and
     * as local files.
     */
    private static byte[] png(int w, int h) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    @Before
    public void serve() throws Exception {
        // The scripts are loaded before any request is made.
        loadScripts();
        final byte[] image = png(3, 2);
        // Port 0 lets the system pick a free port, which is read back for base.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            // The slow path sleeps 300 ms before answering, so a query that mixes it with a
            // failing URL has to wait for it.
            if (exchange.getRequestURI().getPath().equals("/slow/image.png")) {
                try { Thread.sleep(300); } catch (InterruptedException e) { throw new IllegalStateException(e); }
            }
            // Any path ending in "/image.png" gets the 3x2 PNG, and "/text" gets "hello";
            // everything else is a 404.
            byte[] body = exchange.getRequestURI().getPath().endsWith("/image.png") ? image
                    : exchange.getRequestURI().getPath().equals("/text") ? "hello".getBytes("UTF-8") : null;
            // A length of -1 sends no body, which matches the 404 case.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                if (body != null) out.write(body);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stop() {
        // Stops at once, without waiting for open exchanges.
        server.stop(0);
    }

    /**
     * Turns the callback into a future. A body completes it with the bytes, a null body with the
     * marker string "null" so the test can compare it, and onResult with the MSDKRet.
     */
    private static CompletableFuture<Object> get(String url) {
        final CompletableFuture<Object> result = new CompletableFuture<>();
        IT.httpGet(url, new MSDKInnerCallback<byte[]>() {
            public void onNotify(byte[] data) { result.complete(data == null ? "null" : data); }
            public void onResult(MSDKRet ret) { result.complete(ret); }
        });
        return result;
    }

    @Test
    public void httpGetGivesTheBodyOnOkAndNullOtherwise() throws Exception {
        assertArrayEquals("hello".getBytes("UTF-8"), (byte[]) get(base + "/text").get(10, TimeUnit.SECONDS));
        // A 404 is delivered through onNotify with null, not through onResult.
        assertEquals("null", get(base + "/missing").get(10, TimeUnit.SECONDS));
    }

    @Test
    public void queryBitmapReadsFilesUrlsAndSkipsWhatItCannotRead() throws Exception {
        File small = new File(activity.getFilesDir(), "small.png");
        File huge = new File(activity.getFilesDir(), "huge.png");
        try (FileOutputStream out = new FileOutputStream(small)) { out.write(png(2, 2)); }
        // A PNG 2561 pixels wide and one pixel high is written to check how queryBitmap treats an
        // image it does not decode.
        try (FileOutputStream out = new FileOutputStream(huge)) { out.write(png(2561, 1)); }
        final CompletableFuture<HashMap<String, Bitmap>> result = new CompletableFuture<>();
        // Counts onNotify calls; all sources together must produce exactly one.
        final int[] calls = {0};
        String url = base + "/image.png";
        IT.queryBitmap(new MSDKInnerCallback<HashMap<String, Bitmap>>() {
            public void onNotify(HashMap<String, Bitmap> bitmaps) { calls[0]++; result.complete(bitmaps); }
            public void onResult(MSDKRet ret) { result.completeExceptionally(new AssertionError("onResult")); }
        }, small.getPath(), huge.getPath(), "content://nowhere/1", url);
        HashMap<String, Bitmap> bitmaps = result.get(10, TimeUnit.SECONDS);
        assertEquals(2, bitmaps.get(small.getPath()).getWidth());
        assertTrue(bitmaps.containsKey(huge.getPath()));
        // The wide image is listed with a null bitmap instead of being left out.
        assertNull(bitmaps.get(huge.getPath()));
        // Robolectric's media store answers any content URI.
        assertTrue(bitmaps.containsKey("content://nowhere/1"));
        // The URL is downloaded and decoded, giving the server's 3-pixel-wide image.
        assertNotNull(bitmaps.get(url));
        assertEquals(3, bitmaps.get(url).getWidth());
        assertEquals(1, calls[0]);
    }

    @Test
    public void refusedDownloadsAreReportedAndOthersStillAwaited() throws Exception {
        int port;
        // Binding and then closing a socket yields a loopback port that nothing listens on, so
        // connections to it are refused.
        try (ServerSocket closed = new ServerSocket(0, 0, InetAddress.getLoopbackAddress())) {
            port = closed.getLocalPort();
        }
        String refused = "http://127.0.0.1:" + port + "/image.png";
        // A refused connection goes to onResult with an MSDKRet rather than to onNotify.
        assertTrue(get(refused).get(10, TimeUnit.SECONDS) instanceof MSDKRet);

        final CompletableFuture<HashMap<String, Bitmap>> result = new CompletableFuture<>();
        String slow = base + "/slow/image.png";
        com.syrotro.gcloud.msdk.tools.IT.queryBitmap(new MSDKInnerCallback<HashMap<String, Bitmap>>() {
            public void onNotify(HashMap<String, Bitmap> bitmaps) { result.complete(bitmaps); }
            public void onResult(MSDKRet ret) { result.completeExceptionally(new AssertionError("onResult")); }
        }, slow, refused);
        HashMap<String, Bitmap> bitmaps = result.get(10, TimeUnit.SECONDS);
        assertEquals(3, bitmaps.get(slow).getWidth());
        // queryBitmap waits for the slow download. The refused URL is left out of the map
        // entirely, unlike the undecoded file, which was kept with null.
        assertFalse(bitmaps.containsKey(refused));
    }
}
