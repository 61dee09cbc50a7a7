/*
 * Drives a JSMSDKPxView through adding, positioning, sizing, loading a URL, toggling visibility
 * and removal. It records each report its JSMSDKPxViewCallback receives as "name seqId viewId code
 * message;". Code 0 marks success, and code 11 marks a call made in the wrong state, such as
 * adding a view twice or removing one that does not exist. The view is looked up inside the test
 * activity's content frame.
 */
package com.syrotro.gcloud.msdk.pelronix.core.pxview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;

import com.syrotro.gcloud.msdk.SdkTest;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

public class JSMSDKPxViewTest extends SdkTest {

    /**
     * Records callbacks in order; the message is appended as is, so an empty message leaves a
     * space before the semicolon.
     */
    static class Recorder implements JSMSDKPxViewCallback {
        final StringBuilder events = new StringBuilder();

        private void add(String name, String seqId, int viewId, int code, String message) {
            events.append(name).append(' ').append(seqId).append(' ').append(viewId).append(' ').append(code).append(' ').append(message).append(';');
        }

        public void onViewCreated(String s, int v, int c, String m) { add("created", s, v, c, m); }
        public void onViewAdded(String s, int v, int c, String m) { add("added", s, v, c, m); }
        public void onSetPosition(String s, int v, int c, String m) { add("position", s, v, c, m); }
        public void onSetSize(String s, int v, int c, String m) { add("size", s, v, c, m); }
        public void onLoadUrl(String s, int v, int c, String m) { add("url", s, v, c, m); }
        public void onSetVisibility(String s, int v, int c, String m) { add("visibility", s, v, c, m); }
        public void onViewRemoved(String s, int v, int c, String m) { add("removed", s, v, c, m); }
        public void onViewMessage(String s, int v, int c, String m) { add("message", s, v, c, m); }
    }

    @Test
    public void scriptDrivenViewGoesThroughEveryStep() {
        Recorder recorder = new Recorder();
        // Construction itself reports "created" with code 0.
        JSMSDKPxView pxView = new JSMSDKPxView("s1", 3, recorder);
        pxView.addView();
        // Runs the tasks queued on the main looper, so the add has completed before the view is
        // positioned and sized.
        ShadowLooper.idleMainLooper();
        pxView.setPosition(10, 20);
        pxView.setSize(50, 60);
        pxView.loadUrl("pages/hello.html");
        pxView.setVisibility(false);
        assertFalse(pxView.isVisible());
        pxView.setVisibility(true);
        assertTrue(pxView.isVisible());
        // The newest child of the content frame is taken to be the view just added.
        ViewGroup content = activity.findViewById(android.R.id.content);
        View view = content.getChildAt(content.getChildCount() - 1);
        assertEquals(10f, view.getX(), 0f);
        // setSize(50, 60) sets the height to 60, so the second argument is the height.
        assertEquals(60, view.getLayoutParams().height);
        // A second add while the view is attached reports code 11 with "this view already has a
        // parent".
        pxView.addView();
        pxView.remove();
        assertEquals("created s1 3 0 ;added s1 3 0 success;position s1 3 0 ;size s1 3 0 ;url s1 3 0 pages/hello.html;"
                + "visibility s1 3 0 ;visibility s1 3 0 ;added s1 3 11 this view already has a parent;removed s1 3 0 ;",
                recorder.events.toString());
        // After removal the view reports itself as not visible.
        assertFalse(pxView.isVisible());
    }

    @Test
    public void callsBeforeTheViewExistsReport11() {
        Recorder recorder = new Recorder();
        JSMSDKPxView pxView = new JSMSDKPxView("s2", 4, recorder);
        // Removing before any add reports code 11; the second remove adds no further entry, so
        // only one "removed" report appears.
        pxView.remove();
        pxView.remove();
        assertEquals("created s2 4 0 ;removed s2 4 11 no view found to remove;", recorder.events.toString());
    }
}
