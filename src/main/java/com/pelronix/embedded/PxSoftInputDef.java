/*
 * Asks the input method service to show or hide the soft keyboard and remembers the last request
 * in mShowKeyboard. showInput(View) asks for an implicit show and sets the flag, and
 * hideInput(IBinder) asks for a hide and clears it. IsKeyboardVisible reports that flag, not the
 * keyboard's real state.
 */
package com.pelronix.embedded;

import android.content.Context;
import android.os.IBinder;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class PxSoftInputDef {

    /**
     * Changes only when the input method service is available.
     */
    private boolean mShowKeyboard;

    private Context mContext;
    static PxInputDelegate mInputDelegate;

    public PxSoftInputDef(Context context) {
        mContext = context;
        mShowKeyboard = false;
    }

    public void showInput(PxInputDelegate inputDelegate) {
        showInput("", inputDelegate);
    }

    public void showInput(String defaultText, PxInputDelegate inputDelegate) {
        showInput(1, defaultText, inputDelegate);
    }

    public void showInput(int itype, String defaultText, PxInputDelegate inputDelegate) {
    }

    public void hideInput(IBinder windowToken) {
        InputMethodManager inputManager = (InputMethodManager) PxEmbeddedMgr.GetMainContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputManager != null) {
            // HIDE_IMPLICIT_ONLY hides the keyboard only if it was not shown explicitly, yet the
            // flag is cleared either way.
            inputManager.hideSoftInputFromWindow(windowToken,
                    InputMethodManager.HIDE_IMPLICIT_ONLY);
            mShowKeyboard = false;
        }
    }

    public void hideInput() {
    }

    /**
     * SHOW_IMPLICIT requests a show for targetView, which normally needs to be focused.
     */
    public void showInput(View targetView) {
        InputMethodManager inputManager = (InputMethodManager) PxEmbeddedMgr.GetMainContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputManager != null) {
            PxLog.Log("PxSoftInputDef showInput...");
            inputManager.showSoftInput(targetView, InputMethodManager.SHOW_IMPLICIT);
            mShowKeyboard = true;
        }
    }

    public boolean IsKeyboardVisible() {
        return mShowKeyboard;
    }
}
