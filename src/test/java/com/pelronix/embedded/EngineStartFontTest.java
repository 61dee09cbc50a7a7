package com.pelronix.embedded;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.PxEmbeddedStandIn;

/**
 * Fonts after a game engine started the runtime. A class of its own, so that no native start
 * in the same process comes first.
 */
@RunWith(RobolectricTestRunner.class)
public class EngineStartFontTest {

    @After
    public void leaveEngineMode() {
        // Shutting down and clearing engineMode keep this engine start out of later tests in the
        // same process.
        PxEmbeddedMgr.ShutDown();
        PxEmbeddedStandIn.engineMode = false;
    }

    @Test
    public void fontsAreAddedByPathAfterAnEngineStart() {
        PxEmbeddedStandIn.engineMode = true;
        // 1 is the result of a start in engine mode.
        assertEquals(1, PxEmbeddedMgr.StartUp(Robolectric.buildActivity(Activity.class).setup().get(), 0));
        // 0 means the font was added; the path is kept exactly as given.
        assertEquals(0, PxEmbeddedMgr.AddFontByPath(0, "mono", "asset://fonts/mono.ttf", false));
        assertEquals("asset://fonts/mono.ttf", PxEmbeddedMgr.GetCustomFontPath("mono"));
    }
}
