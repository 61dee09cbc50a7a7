package com.pelronix.embedded;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import standin.PxEmbeddedStandIn;

/** Fonts the engine asks for: custom, default, registered and remote ones, and their metrics. */
public class FontTest extends RuntimeTest {
    private static final String MONO = "asset://fonts/mono.ttf";

    private static int font(String name) throws Exception {
        // Every request uses size 20 and weight 400, so only the name decides which face is used.
        return PxEbdNative.PxNative_CallBack_CreateFont(name, 20, 400, 0, 0);
    }

    private static boolean monospaced(int fontId) throws Exception {
        // In a proportional face "iii" is narrower than "WWW"; in mono.ttf the two widths are
        // equal.
        return PxEbdNative.PxNative_CallBack_TextWidth(fontId, "iii") == PxEbdNative.PxNative_CallBack_TextWidth(fontId, "WWW");
    }

    @Test
    public void customFontsAreUsedByName() throws Exception {
        // Before registration, "mono" resolves to the proportional fallback.
        assertFalse(monospaced(font("mono")));
        assertEquals(0, PxEmbeddedMgr.AddFontByPath(0, "mono", MONO, false));
        assertTrue(PxEmbeddedMgr.HasCustomFont("mono"));
        assertTrue(monospaced(font("mono")));
        assertTrue(PxEmbeddedStandIn.calls.contains("AddFontByPath mono " + MONO + " false"));

        assertEquals(0, PxEmbeddedMgr.AddNativeFontByPath("native", MONO, true));
        assertEquals(MONO, PxEmbeddedMgr.GetCustomFontPath("native"));
        assertEquals(0, PxEmbeddedMgr.AddFontByBuffer(0, "buffer", new byte[]{1, 2, 3}));
        // The recorded buffer call carries the byte count, 3, rather than the bytes.
        assertTrue(PxEmbeddedStandIn.calls.contains("AddFontByBuffer buffer 3"));
    }

    @Test
    public void defaultFontFollowsSetDefaultFont() throws Exception {
        PxEmbeddedMgr.AddFontByPath(0, "mono", MONO, false);
        assertEquals(0, PxEmbeddedMgr.SetDefaultFont("mono"));
        assertEquals(MONO, PxEmbeddedMgr.GetDefaultFontPath());
        assertTrue(PxEmbeddedStandIn.calls.contains("SetDefaultFont 0 mono"));
        // The name "default" resolves to whatever SetDefaultFont selected.
        assertTrue(monospaced(font("default")));

        assertEquals(0, PxEmbeddedMgr.SetDefaultFont(2, "other"));
        assertTrue(PxEmbeddedStandIn.calls.contains("SetDefaultFont 2 other"));
        // An unknown name still returns 0 but leaves the default path on mono.
        assertEquals(0, PxEmbeddedMgr.SetDefaultFont("unknown"));
        assertEquals(MONO, PxEmbeddedMgr.GetDefaultFontPath());
    }

    @Test
    public void engineRegisteredFontIsLoadedAndMetricsAreAnswered() throws Exception {
        assertTrue(PxEbdNative.PxNative_CallBack_RegFont("reg", MONO, "", ""));
        // Registering through the engine callback also makes the path visible to
        // GetCustomFontPath.
        assertEquals(MONO, PxEmbeddedMgr.GetCustomFontPath("reg"));
        int id = font("reg");
        assertTrue(monospaced(id));
        assertTrue(PxEbdNative.PxNative_CallBack_GetFontHeight(id) > 0);
        assertTrue(PxEbdNative.PxNative_CallBack_GetFontAscent(id) != 0);
        assertTrue(PxEbdNative.PxNative_CallBack_GetFontDescent(id) != 0);
        // Points convert to pixels at 4/3: 12 pt gives 16 px.
        assertEquals(16, PxEbdNative.PxNative_CallBack_PtToPix(12));

        assertTrue(PxEbdNative.PxNative_CallBack_DeleteFont(id));
        // After deletion the metrics fall back to 0, and a second delete returns false.
        assertEquals(0, PxEbdNative.PxNative_CallBack_GetFontHeight(id));
        assertEquals(0f, PxEbdNative.PxNative_CallBack_TextWidth(id, "x"), 0f);
        assertFalse(PxEbdNative.PxNative_CallBack_DeleteFont(id));
    }

    @Test
    public void remoteFontIsDownloadedToTheCacheAndApplied() throws Exception {
        final byte[] ttf;
        try (InputStream in = activity.getAssets().open("fonts/mono.ttf")) {
            ttf = in.readAllBytes();
        }
        // Port 0 lets the system pick a free port on the loopback address.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/fonts/remote.ttf", exchange -> {
            exchange.sendResponseHeaders(200, ttf.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(ttf);
            }
        });
        server.start();
        try {
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/fonts/remote.ttf";
            PxEmbeddedMgr.AddNativeFontByPath("remote", url, false);
            int id = font("remote");
            // Right after the request the download hasn't finished, so the fallback face is
            // measured.
            assertFalse(monospaced(id));
            File cached = new File(PxEmbeddedMgr.GetCachePath(), "font/remote.ttf");
            // Polls up to 250 times at 20 ms, about 5 seconds, idling the main looper so that work
            // posted when the download finishes can run.
            for (int i = 0; i < 250 && !monospaced(id); i++) {
                Thread.sleep(20);
                ShadowLooper.idleMainLooper();
            }
            // The cached file matches the served size, and the same font id now measures
            // monospaced, so the downloaded face replaced the fallback under that id.
            assertTrue(cached.isFile());
            assertEquals(ttf.length, cached.length());
            assertTrue(monospaced(id));
            // A fresh request for the same name also gets the downloaded face.
            assertNotEquals(0, font("remote"));
            assertTrue(monospaced(font("remote")));
        } finally {
            server.stop(0);
        }
    }
}
