/*
 * Routes soft-keyboard input between native views and the host app, and reads and writes plain
 * text on the system clipboard. OnActivateInput stores the target view id in mCurrentViewId,
 * OnKeyboardInput and OnKeyEvent forward input to native code under that id, and OnDeativateInput
 * resets it. When a keyboard delegate is set, activation and deactivation go to it; otherwise the
 * view's own listener is told. Init must run first on the fallback path, because a null
 * g_SoftInputDef skips the listener call.
 */
package com.pelronix.embedded;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

public class PxInputSystem {
    /**
     * Created by Init; while null, fallback activation and deactivation do not notify the view's
     * listener.
     */
    static PxSoftInputDef g_SoftInputDef;
    private static PxEmbdKeyBoardInputDelegate mPxEmbdKeyBoardInputDelegate;
    public static final int EPxInputKeyBoard_Default = 0;
    public static final int EPxInputKeyBoard_Number = 1;
    public static final int EPxInputKeyBoard_Password = 2;

    public static void Init() {
        g_SoftInputDef = new PxSoftInputDef(PxEmbeddedMgr.GetMainContext());
    }

    public static PxSoftInputDef GetInputManager() {
        return g_SoftInputDef;
    }

    public static void SetInputDelegate(PxEmbdKeyBoardInputDelegate iDelegate) {
        mPxEmbdKeyBoardInputDelegate = iDelegate;
    }

    /**
     * View that receives keyboard text and key events; 0 after a fallback deactivation.
     */
    private static int mCurrentViewId;


    /**
     * The view id is stored before the delegate is consulted, so key input reaches this view even
     * when the delegate handles the keyboard UI. The fallback path returns true whether or not a
     * view was found.
     */
    public static boolean OnActivateInput(int iViewId, int itype, String defaultText, String placeholder) {
        mCurrentViewId = iViewId;
        if (mPxEmbdKeyBoardInputDelegate != null) {
            return mPxEmbdKeyBoardInputDelegate.OnActivateInput(itype, defaultText, placeholder);
        } else {
            PxSoftInputDef inputManager = new PxSoftInputDef(PxEmbeddedMgr.GetMainContext());
            if (g_SoftInputDef != null) {

                // 激活图层的键盘输入表示获取焦点
                PxNativeView view = PxEbdNative.FindViewById(iViewId);
                if (view != null && view.mPxViewListener != null) {
                    view.mPxViewListener.OnActiveInput();
                }
                return true;

            }
        }
        return true;
    }

    public static boolean OnDeativateInput(int iViewId) {
        if (mPxEmbdKeyBoardInputDelegate != null) {
            // Returning here skips the reset below, so with a delegate mCurrentViewId keeps the
            // last activated view.
            return mPxEmbdKeyBoardInputDelegate.OnDeativateInput();
        } else {
            if (g_SoftInputDef != null) {
                // 失效图层的键盘输入
                PxNativeView view = PxEbdNative.FindViewById(iViewId);
                if (view != null && view.mPxViewListener != null) {
                    view.mPxViewListener.OnDeActiveInput();
                }
            }
        }
        mCurrentViewId = 0;
        return true;
    }

    public static void OnKeyboardInput(String inputText, boolean isDelete, boolean beforeChange, boolean afterChange) {
        // There is no check that a view is active; after deactivation input is sent with view id
        // 0.
        PxEbdNative.PxNative_ViewKeyBoardInput(mCurrentViewId, inputText, isDelete, beforeChange, afterChange);
    }

    public static void OnKeyEvent(int iKey) {
        PxEbdNative.PxNative_ViewKeyEvent(mCurrentViewId, iKey);
    }


    /**
     * Reads only the first item of the primary clip. It returns an empty string when there is no
     * clipboard service, no clip, no items, or an item without text.
     */
    public static String GetClipboard() {

        ClipboardManager clm = (ClipboardManager) PxEmbeddedMgr.GetMainContext().getSystemService(Context.CLIPBOARD_SERVICE);
        if(clm!=null&&clm.hasPrimaryClip()&&clm.getPrimaryClip().getItemCount()>0){
            CharSequence text = clm.getPrimaryClip().getItemAt(0).getText();
            return text != null ? text.toString() : "";
        }
        return "";
    }

    public static void SetClipboard(String copyContent) {
        // get clip board service
        ClipboardManager clm = (ClipboardManager) PxEmbeddedMgr.GetMainContext().getSystemService(Context.CLIPBOARD_SERVICE);

        if (clm != null) {
            // copy string to the clipboard
            clm.setPrimaryClip(ClipData.newPlainText(null, copyContent));
        }
    }

}
