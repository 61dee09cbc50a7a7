/*
 * Tests drawing by writing engine frames as byte buffers of draw commands, sending them with
 * sendFrame and reading pixels back from render on a 40x40 view. Each helper writes one command:
 * its opcode byte from PxCanvas, then its fields in a fixed order, with a seven-float transform
 * from matrix and eight radius floats from radius. makeImage builds images through the same native
 * callbacks the engine uses. The tests cover fills, clip push and pop, text, borders, stretched,
 * tiled and nine-sliced images, line transforms across redraws, bad and unknown-view blocks, and
 * image lifetime.
 */
package com.pelronix.embedded;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Before;
import org.junit.Test;

import java.nio.ByteBuffer;

import standin.PxEmbeddedStandIn;

/** Engine frames (OnNeedUpdate blocks) drawn by PxCanvas on a PxView's Canvas. */
public class DrawTest extends RuntimeTest {
    private static final int RED = 0xFFFF0000, GREEN = 0xFF00FF00, BLUE = 0xFF0000FF;
    private PxView view;

    @Before
    public void attach() {
        // All pixel coordinates in the tests assume this 40x40 size.
        view = attachView(40, 40, new RecordingListener());
    }

    private static void matrix(ByteBuffer b, float tx, float ty) {
        // The first four floats form an identity 2x2 part and the next two are the translation;
        // the tests move drawings only through tx and ty.
        b.putFloat(1).putFloat(0).putFloat(0).putFloat(1).putFloat(tx).putFloat(ty).putFloat(0);
    }

    private static void rect(ByteBuffer b, float x, float y, float w, float h) {
        b.putFloat(x).putFloat(y).putFloat(w).putFloat(h);
    }

    private static void radius(ByteBuffer b, float r) {
        // All eight floats are set to r, so r = 0 gives square corners.
        for (int i = 0; i < 8; i++) b.putFloat(r);
    }

    private static void fillRect(ByteBuffer b, float x, float y, float w, float h, int color, float r) {
        b.put((byte) PxCanvas.EPxDrawCMD_FillRect);
        matrix(b, 0, 0);
        rect(b, x, y, w, h);
        b.putInt(color);
        radius(b, r);
    }

    private static void border(ByteBuffer b, int[] widths, int[] colors, float r) {
        b.put((byte) PxCanvas.EPxDrawCMD_DrawBorder);
        matrix(b, 0, 0);
        rect(b, 0, 0, 40, 40);
        // Four edge widths, a zero int, then four edge colors; widths {4,0,0,0} draw only the left
        // edge, as the second border case checks.
        for (int w : widths) b.putInt(w);
        b.putInt(0);
        for (int c : colors) b.putInt(c);
        radius(b, r);
    }

    private static void image(ByteBuffer b, int imageId, float srcW, float srcH, int repeat, int slice) {
        b.put((byte) PxCanvas.EPxDrawCMD_DrawImage);
        b.putInt(imageId);
        matrix(b, 0, 0);
        rect(b, 0, 0, 30, 30);
        rect(b, 0, 0, srcW, srcH);
        b.putInt(repeat).putInt(0);
        // The last four of these ints are the slice insets, all set to slice, so slice 1 on a 3x3
        // image keeps 1-pixel edges.
        b.putInt(0).putInt(0).putInt(slice).putInt(slice).putInt(slice).putInt(slice);
        b.putInt(0xFF000000);
        radius(b, 0);
    }

    private static void line(ByteBuffer b, float tx, int width, int color) {
        b.put((byte) PxCanvas.EPxDrawCMD_DrawLine);
        matrix(b, tx, 0);
        b.putInt(width).putInt(0).putInt(color);
        // Endpoints (0,10) and (20,10) are given before the matrix shifts them by tx.
        b.putFloat(0).putFloat(10).putFloat(20).putFloat(10);
    }

    /** An image made through the engine's draw-listener callbacks from RGBA pixels. */
    private static int makeImage(int w, int h, int... argb) throws Exception {
        int id = PxEbdNative.PxNative_CallBack_CreateImage("test");
        // Pixels past argb.length stay all-zero, that is, transparent.
        byte[] rgba = new byte[w * h * 4];
        for (int i = 0; i < argb.length; i++) {
            // ARGB ints become RGBA bytes: RED 0xFFFF0000 becomes FF 00 00 FF.
            rgba[i * 4] = (byte) (argb[i] >> 16);
            rgba[i * 4 + 1] = (byte) (argb[i] >> 8);
            rgba[i * 4 + 2] = (byte) argb[i];
            rgba[i * 4 + 3] = (byte) (argb[i] >>> 24);
        }
        // The callback returns 1 on success.
        assertEquals(1, PxEbdNative.PxNative_CallBack_InitImageByRawData(id, w, h, 0, 0, rgba));
        return id;
    }

    @Test
    public void fillRectAndRoundedFillRect() throws Exception {
        ByteBuffer b = commands();
        fillRect(b, 0, 0, 20, 40, RED, 0);
        // Radius 8 rounds the green rect's corners, so its corner pixel (39,0) stays transparent
        // while (30,20) in its middle is green.
        fillRect(b, 20, 0, 20, 40, GREEN, 8);
        sendFrame(1, b);
        Bitmap px = render(view);
        assertEquals(RED, px.getPixel(0, 0));
        assertEquals(GREEN, px.getPixel(30, 20));
        assertEquals(0, Color.alpha(px.getPixel(39, 0)));
    }

    @Test
    public void clipPushLimitsDrawingUntilClipPop() throws Exception {
        ByteBuffer b = commands();
        b.put((byte) PxCanvas.EPxDrawCMD_ClipPush);
        matrix(b, 0, 0);
        rect(b, 0, 0, 10, 10);
        // The full-view red fill shows only inside the 10x10 clip; after ClipPop the blue square
        // at 30..40 draws unclipped, and (20,20) is outside both.
        fillRect(b, 0, 0, 40, 40, RED, 0);
        b.put((byte) PxCanvas.EPxDrawCMD_ClipPop);
        fillRect(b, 30, 30, 10, 10, BLUE, 0);
        sendFrame(1, b);
        Bitmap px = render(view);
        assertEquals(RED, px.getPixel(5, 5));
        assertEquals(0, Color.alpha(px.getPixel(20, 20)));
        assertEquals(BLUE, px.getPixel(35, 35));

        // An image that fails to draw (repeat mode 9) gives back its saves, so ClipPop still ends
        // the clip.
        b = commands();
        b.put((byte) PxCanvas.EPxDrawCMD_ClipPush);
        matrix(b, 0, 0);
        rect(b, 0, 0, 10, 10);
        image(b, makeImage(1, 1, RED), 1, 1, 9, 0);
        b.put((byte) PxCanvas.EPxDrawCMD_ClipPop);
        fillRect(b, 30, 30, 10, 10, BLUE, 0);
        sendFrame(1, b);
        assertEquals(BLUE, render(view).getPixel(35, 35));
    }

    @Test
    public void drawTextUsesTheFontTheEngineMade() throws Exception {
        // Size 30 and weight 400 request a large regular font, so two glyphs cover many pixels.
        int font = PxEbdNative.PxNative_CallBack_CreateFont("default", 30, 400, 0, 0);
        byte[] text = "WW".getBytes("UTF-8");
        ByteBuffer b = commands();
        fillRect(b, 0, 0, 40, 40, 0xFFFFFFFF, 0);
        b.put((byte) PxCanvas.EPxDrawCMD_DrawText);
        // DrawText fields in order: text byte length, font id, matrix, the UTF-8 bytes, color, a
        // layout rect and a trailing float.
        b.putInt(text.length).putInt(font);
        matrix(b, 0, 0);
        b.put(text).putInt(0xFF000000);
        rect(b, 0, 0, 40, 40);
        b.putFloat(0);
        sendFrame(1, b);
        Bitmap px = render(view);
        int dark = 0;
        // On the white background only the black text lowers red below 100; more than 20 such
        // pixels means glyphs were drawn.
        for (int x = 0; x < 40; x++) for (int y = 0; y < 40; y++) if (Color.red(px.getPixel(x, y)) < 100) dark++;
        assertTrue("text pixels: " + dark, dark > 20);
    }

    @Test
    public void bordersSimpleColorfulAndRound() throws Exception {
        ByteBuffer b = commands();
        border(b, new int[]{4, 4, 4, 4}, new int[]{BLUE, BLUE, BLUE, BLUE}, 0);
        sendFrame(1, b);
        Bitmap px = render(view);
        // With 4-pixel blue edges, (1,20) lies on the left edge, (38,20) on the right edge, and
        // the center stays empty.
        assertEquals(BLUE, px.getPixel(1, 20));
        assertEquals(BLUE, px.getPixel(38, 20));
        assertEquals(0, Color.alpha(px.getPixel(20, 20)));

        b = commands();
        border(b, new int[]{4, 0, 0, 0}, new int[]{RED, 0, 0, 0}, 0);
        sendFrame(1, b);
        px = render(view);
        assertEquals(RED, px.getPixel(1, 20));
        assertEquals(0, Color.alpha(px.getPixel(38, 20)));

        b = commands();
        // Radius 12 curves the outer corner away from (0,0), while the straight part of the left
        // edge at (1,20) is still green.
        border(b, new int[]{4, 4, 4, 4}, new int[]{GREEN, GREEN, GREEN, GREEN}, 12);
        sendFrame(1, b);
        px = render(view);
        assertEquals(GREEN, px.getPixel(1, 20));
        assertEquals(0, Color.alpha(px.getPixel(0, 0)));
    }

    @Test
    public void imagesNormalRepeatedAndNineSliced() throws Exception {
        int plain = makeImage(1, 1, RED);
        ByteBuffer b = commands();
        // Repeat mode 0 stretches the 1x1 source over the 30x30 destination, so (15,15) is red and
        // (35,35), outside it, stays empty.
        image(b, plain, 1, 1, 0, 0);
        sendFrame(1, b);
        Bitmap px = render(view);
        assertEquals(RED, px.getPixel(15, 15));
        assertEquals(0, Color.alpha(px.getPixel(35, 35)));

        int stripes = makeImage(2, 1, RED, GREEN);
        b = commands();
        // Repeat mode 3 tiles the 2x1 image at its own size: even columns are red and odd ones
        // green, so x = 29 is green.
        image(b, stripes, 2, 1, 3, 0);
        sendFrame(1, b);
        px = render(view);
        assertEquals(RED, px.getPixel(2, 5));
        assertEquals(GREEN, px.getPixel(3, 5));
        assertEquals(GREEN, px.getPixel(29, 29));

        int nine = makeImage(3, 3, RED, GREEN, RED, GREEN, BLUE, GREEN, RED, GREEN, RED);
        b = commands();
        // With slice 1, the red corners stay 1 pixel at (0,0) and (29,29), the green edge
        // stretches along the top to (15,0), and the blue center fills (15,15).
        image(b, nine, 3, 3, 0, 1);
        sendFrame(1, b);
        px = render(view);
        assertEquals(RED, px.getPixel(0, 0));
        assertEquals(GREEN, px.getPixel(15, 0));
        assertEquals(BLUE, px.getPixel(15, 15));
        assertEquals(RED, px.getPixel(29, 29));
    }

    @Test
    public void lineStaysWhereItsMatrixPutsItOnEveryRedraw() throws Exception {
        ByteBuffer b = commands();
        line(b, 10, 2, RED);
        sendFrame(1, b);
        // Rendering twice checks that the translation is not applied again on a redraw: the line
        // must still span x 10..30 rather than move to 20..40, so (15,10) is red and (5,10) and
        // (35,10) are empty.
        render(view);
        Bitmap px = render(view);
        assertEquals(RED, px.getPixel(15, 10));
        assertEquals(0, Color.alpha(px.getPixel(5, 10)));
        assertEquals(0, Color.alpha(px.getPixel(35, 10)));
    }

    @Test
    public void badMaskStopsAndUnknownViewIsSkipped() throws Exception {
        ByteBuffer red = commands();
        fillRect(red, 0, 0, 40, 40, RED, 0);
        byte[] good = PxEmbeddedStandIn.block(1, red);
        byte[] bad = good.clone();
        // A copy with its first byte zeroed is rejected as a whole, so nothing is drawn.
        bad[0] = 0;
        PxEbdNative.PxNative_CallBack_OnNeedUpdate(bad, bad.length);
        assertEquals(0, Color.alpha(render(view).getPixel(20, 20)));

        // A block for unknown view 99 placed before the good one is skipped, and parsing goes on
        // to paint the red block for view 1.
        byte[] other = PxEmbeddedStandIn.block(99, red);
        byte[] both = new byte[other.length + good.length];
        System.arraycopy(other, 0, both, 0, other.length);
        System.arraycopy(good, 0, both, other.length, good.length);
        PxEbdNative.PxNative_CallBack_OnNeedUpdate(both, both.length);
        assertEquals(RED, render(view).getPixel(20, 20));
    }

    @Test
    public void imagesAreUpdatedMeasuredDeletedAndTheirIdsReused() throws Exception {
        int id = makeImage(2, 1, RED, RED);
        assertEquals(2, PxEbdNative.PxNative_CallBack_GetImageWidth(id));
        assertEquals(1, PxEbdNative.PxNative_CallBack_GetImageHeight(id));
        // Two opaque blue RGBA pixels, matching the 2x1 image.
        byte[] blue = {0, 0, (byte) 255, (byte) 255, 0, 0, (byte) 255, (byte) 255};
        assertEquals(1, PxEbdNative.PxNative_CallBack_UpdateImage(id, 0, blue));
        ByteBuffer b = commands();
        image(b, id, 2, 1, 0, 0);
        sendFrame(1, b);
        assertEquals(BLUE, render(view).getPixel(15, 15));

        assertTrue(PxEbdNative.PxNative_CallBack_DeleteImage(id));
        // After deletion the image reports width 0, a second delete fails, and the next
        // CreateImage gets the freed id back.
        assertEquals(0, PxEbdNative.PxNative_CallBack_GetImageWidth(id));
        assertFalse(PxEbdNative.PxNative_CallBack_DeleteImage(id));
        assertEquals(id, PxEbdNative.PxNative_CallBack_CreateImage("again"));
    }
}
