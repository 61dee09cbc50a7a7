/*
 * Exercises PxView end to end. A page load asked for before attaching is queued and runs once the
 * view is attached; engine callbacks addressed by view id reach that view's PxViewListener;
 * layout, visibility and touch are forwarded to the engine view; and PxInputSystem routes keyboard
 * input through an input field or an app delegate to the active view. Checks read the engine calls
 * recorded in PxEmbeddedStandIn.calls and the listener's event string. Detaching the view or
 * destroying its activity destroys the engine view, and attaching again makes a new one with the
 * next id.
 */
package com.pelronix.embedded;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import standin.PxEmbeddedStandIn;

/** A page in a PxView, the engine's callbacks to it, and keyboard input. */
public class PxViewTest extends RuntimeTest {

    @Test
    public void pageLoadsDrawsAndTalksToTheEngine() throws Exception {
        RecordingListener listener = new RecordingListener();
        PxView view = PxEmbeddedMgr.CreatePxView(activity, 120, 40);
        view.SetPxListener(listener);
        // Returns 1 because the view is not yet attached, so the load is queued.
        assertEquals(1, view.PageLoadUrl("pages/hello.html"));
        activity.addContentView(view, new ViewGroup.LayoutParams(120, 40));
        // Runs the attach-time work: the engine view is created and the queued load reports
        // complete and then loaded.
        ShadowLooper.idleMainLooper();
        // Gives the view bounds; without them its width and height are 0 and render could not
        // create a bitmap.
        view.layout(0, 0, 120, 40);

        assertEquals("complete pages/hello.html 0;loaded 0;", listener.events.toString());
        Bitmap px = render(view);
        // Pixel (1,1) is the white background; more than 20 pixels with red below 100 in the top
        // 24 rows show that the page's text was drawn.
        assertEquals(Color.WHITE, px.getPixel(1, 1));
        int dark = 0;
        for (int x = 0; x < 120; x++) for (int y = 0; y < 24; y++) if (Color.red(px.getPixel(x, y)) < 100) dark++;
        assertTrue("text pixels: " + dark, dark > 20);

        assertEquals(0, view.PageSendMsg("hi"));
        assertTrue(PxEmbeddedStandIn.calls.contains("ViewPostMessage 1 hi"));
        // Once attached, PageLoadUrl returns 0, and a missing page is reported as complete with
        // -1.
        assertEquals(0, view.PageLoadUrl("pages/missing.html"));
        assertTrue(listener.events.toString().endsWith("complete pages/missing.html -1;"));
        assertEquals(0, view.PageClose());
        // After PageClose nothing is drawn, so the same pixel is fully transparent.
        assertEquals(0, Color.alpha(render(view).getPixel(1, 1)));

        ((ViewGroup) view.getParent()).removeView(view);
        assertTrue(PxEmbeddedStandIn.calls.contains("ViewDestroy 1"));
        assertTrue(listener.events.toString().endsWith("destroy;"));
        assertEquals(null, PxEbdNative.FindViewById(1));
    }

    @Test
    public void engineCallbacksReachTheViewListener() throws Exception {
        RecordingListener listener = new RecordingListener();
        // This is the first view in the test, so the engine addresses it as id 1.
        attachView(40, 40, listener);
        PxEbdNative.PxNative_CallBack_OnMessage(1, "m");
        PxEbdNative.PxNative_CallBack_OnAlert(1, "a");
        // Confirm and prompt hand back what the listener returned: true and "answer".
        assertTrue(PxEbdNative.PxNative_CallBack_OnConfirm(1, "c"));
        assertEquals("answer", PxEbdNative.PxNative_CallBack_OnPrompt(1, "p", "d"));
        PxEbdNative.PxNative_CallBack_OnMoveBy(1, 3, 4);
        PxEbdNative.PxNative_CallBack_OnScrollTo(1, 5, 6);
        PxEbdNative.PxNative_CallBack_OnInternalError(1, 2, "e");
        PxEbdNative.PxNative_CallBack_OnOpen(1, "u", "n", "f", false);
        PxEbdNative.PxNative_CallBack_OnClose(1);
        // The open report is not yet seen before the looper runs; after 5 ms of looper time, every
        // report appears in call order.
        assertFalse(listener.events.toString().contains("open"));
        ShadowLooper.idleMainLooper(5, java.util.concurrent.TimeUnit.MILLISECONDS);
        // Transform events are written with the enum constant's name, such as
        // em_transform_move_by.
        assertEquals("loaded 0;message m;alert a;confirm c;prompt p;em_transform_move_by 3,4;"
                + "em_transform_scroll_to 5,6;error e;open u;close;", listener.events.toString());
        // Callbacks for a view the engine does not know are dropped.
        PxEbdNative.PxNative_CallBack_OnMessage(9, "lost");
        assertFalse(listener.events.toString().contains("lost"));
    }

    @Test
    public void sizeVisibilityAndTouchReachTheEngine() {
        PxView view = attachView(40, 40, new RecordingListener());
        // A new layout size (60x30) is forwarded as the engine view's size.
        view.layout(0, 0, 60, 30);
        assertTrue(PxEmbeddedStandIn.calls.contains("ViewUpdateSize 1 60x30"));
        // Hiding the view pauses its engine view.
        view.setVisibility(View.INVISIBLE);
        assertTrue(PxEmbeddedStandIn.calls.contains("ViewPause 1"));
        long now = SystemClock.uptimeMillis();
        // The touch at (5,6) is consumed by the view and forwarded to engine view 1.
        assertTrue(view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 6, 0)));
        assertTrue(PxEmbeddedStandIn.calls.contains("ViewMouseEvent 1 5 6 0 1 true"));
    }

    @Test
    public void keyboardInputGoesToTheActiveView() {
        PxView view = attachView(40, 40, new RecordingListener());
        // With no app delegate, activating default input shows the keyboard and focuses a
        // PxEditText in the activity's window.
        assertTrue(PxEbdNative.PxNative_CallBack_OnActivateInput(1, PxInputSystem.EPxInputKeyBoard_Default, "", ""));
        assertTrue(PxInputSystem.GetInputManager().IsKeyboardVisible());
        PxEditText editText = (PxEditText) activity.getWindow().getDecorView().findFocus();

        // Text typed into the field is forwarded with its newline dropped, so "ab\ncd" becomes
        // "abcd", and the field is emptied afterwards.
        editText.setText("ab\ncd");
        assertTrue(PxEmbeddedStandIn.calls.contains("ViewKeyBoardInput 1 abcd false"));
        assertEquals("", editText.getText().toString());
        // Delete and Enter are sent as key codes 8 and 13; the letter key must not produce a
        // record with code -1.
        editText.onCreateInputConnection(new EditorInfo()).sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));
        editText.onCreateInputConnection(new EditorInfo()).sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
        editText.onCreateInputConnection(new EditorInfo()).sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A));
        assertTrue(PxEmbeddedStandIn.calls.contains("ViewKeyEvent 1 8"));
        assertTrue(PxEmbeddedStandIn.calls.contains("ViewKeyEvent 1 13"));
        assertFalse(PxEmbeddedStandIn.calls.stream().anyMatch(c -> c.startsWith("ViewKeyEvent 1 -1")));

        // Deactivating hides the keyboard and takes focus away from the field.
        assertTrue(PxEbdNative.PxNative_CallBack_OnDeativateInput(1));
        assertFalse(PxInputSystem.GetInputManager().IsKeyboardVisible());
        assertFalse(editText.isFocused());
        // With no active input view, the key is still forwarded, addressed to view 0.
        PxInputSystem.OnKeyEvent(8);
        assertTrue(PxEmbeddedStandIn.calls.contains("ViewKeyEvent 0 8"));

        // Detached and attached again, the view has a new engine view and a new input field.
        ViewGroup parent = (ViewGroup) view.getParent();
        parent.removeView(view);
        parent.addView(view);
        // After reattaching, the new engine view is id 2, and activating input for it shows the
        // keyboard again.
        assertTrue(PxEbdNative.PxNative_CallBack_OnActivateInput(2, PxInputSystem.EPxInputKeyBoard_Default, "", ""));
        assertTrue(PxInputSystem.GetInputManager().IsKeyboardVisible());
    }

    @Test
    public void anActivityDestroyedAfterSavingStateDestroysTheEngineView() {
        // A separate activity that is driven through its whole lifecycle; its view is the first in
        // the test, so it gets id 1.
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        controller.get().addContentView(new PxView(controller.get(), 40, 40), new ViewGroup.LayoutParams(40, 40));
        ShadowLooper.idleMainLooper();
        // Saving state before pause, stop and destroy is the order used when an activity may be
        // recreated; the engine view must still be destroyed.
        controller.saveInstanceState(new Bundle()).pause().stop().destroy();
        assertTrue(PxEmbeddedStandIn.calls.contains("ViewDestroy 1"));
    }

    @Test
    public void anAppDelegateTakesOverKeyboardInput() {
        attachView(40, 40, new RecordingListener());
        final StringBuilder asked = new StringBuilder();
        // With a delegate set, the delegate's answer becomes the callback's result, and the
        // built-in keyboard stays hidden.
        PxInputSystem.SetInputDelegate(new PxEmbdKeyBoardInputDelegate() {
            public boolean OnActivateInput(int type, String text, String hint) {
                asked.append("show ").append(type).append(' ').append(text).append(' ').append(hint).append(';');
                return false;
            }

            public boolean OnDeativateInput() {
                asked.append("hide;");
                return true;
            }
        });
        try {
            assertFalse(PxEbdNative.PxNative_CallBack_OnActivateInput(1, PxInputSystem.EPxInputKeyBoard_Password, "abc", "pin"));
            assertFalse(PxInputSystem.GetInputManager().IsKeyboardVisible());
            // Input still reaches view 1 while the delegate handles showing and hiding.
            PxInputSystem.OnKeyboardInput("x", false, false, false);
            assertTrue(PxEbdNative.PxNative_CallBack_OnDeativateInput(1));
            // The delegate received the password type as 2, together with the given text and hint.
            assertEquals("show 2 abc pin;hide;", asked.toString());
            assertTrue(PxEmbeddedStandIn.calls.contains("ViewKeyBoardInput 1 x false"));
        } finally {
            // The input delegate is static state, so it is cleared even when an assertion fails.
            PxInputSystem.SetInputDelegate(null);
        }
    }

    @Test
    public void clipboardIsReadAndWritten() {
        // The clipboard starts empty in each test and returns what was last set.
        assertEquals("", PxEbdNative.PxNative_Callback_GetClipboard());
        PxEbdNative.PxNative_Callback_SetClipboard("copied");
        assertEquals("copied", PxEbdNative.PxNative_Callback_GetClipboard());
    }
}
