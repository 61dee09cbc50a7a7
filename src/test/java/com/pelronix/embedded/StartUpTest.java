package com.pelronix.embedded;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import standin.PxEmbeddedStandIn;

@RunWith(RobolectricTestRunner.class)
public class StartUpTest {

    @Test
    public void startUpTicksUntilShutDown() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        assertEquals(0, PxEmbeddedMgr.StartUp(activity, 0));
        assertTrue(PxEmbeddedMgr.IsStartUp());
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertTrue(PxEmbeddedStandIn.ticks > 0);

        assertEquals(0, PxEmbeddedMgr.ShutDown());
        assertFalse(PxEmbeddedMgr.IsStartUp());
        int ticks = PxEmbeddedStandIn.ticks;
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertEquals(ticks, PxEmbeddedStandIn.ticks);
    }
}
