/*
 * An invisible, focusable EditText that collects soft-keyboard input and hands it to
 * PxInputSystem. Typed text has newlines stripped by an input filter, is passed to
 * OnKeyboardInput, and the field is then emptied so it never holds text. The input connection
 * given to the keyboard is wrapped so that releases of delete and enter reach OnKeyEvent as codes
 * 8 and 13. Touches are not handled by the field itself.
 */
package com.pelronix.embedded;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.widget.EditText;
import android.widget.FrameLayout;

import java.util.HashMap;

public class PxEditText extends EditText {
    private TextWatcher mTextWatcher = null;
    private FrameLayout mLayout = null;
    private InputFilter mFilter;

    public PxEditText(Context context,FrameLayout frmLayout) {
        super(context);
        setFocusable(true);
        // Fully transparent yet focusable, so it can hold keyboard focus without ever being seen.
        setAlpha(0);
        setClickable(false);
        setWidth(100);
        setHeight(100);
        mLayout = frmLayout;
        setGravity(Gravity.BOTTOM);
        mFilter = new InputFilter() {
            @Override
            public CharSequence filter(CharSequence source, int start, int end, Spanned dest,
                                       int dstart, int dend) {
                String strSource = source.toString();
                // Returning the replaced string swaps out the whole inserted span, so typing or
                // pasting "a\nb" inserts "ab".
                return strSource.replace("\n","");
            }

        };
        setFilters(new InputFilter[]{mFilter});

        mTextWatcher = new TextWatcher() {
            public  void onTextChanged(CharSequence s, int start, int before, int count){
                // The setText("") below re-enters this callback with an empty sequence; returning
                // here keeps that from forwarding an empty string.
                if(s.length() == 0)
                {
                    return;
                }
                PxInputSystem.OnKeyboardInput(s.toString(),false,false,false);
                // Emptying after each forward means the next callback sees only text entered after
                // this one.
                setText("");
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void afterTextChanged(Editable s) {}
        };
        addTextChangedListener(mTextWatcher);
    }

    /**
     * Detaches the watcher and removes the view from its layout; after this the watcher reference
     * is null. The removal is posted, because a window being torn down may be walking the layout's
     * children at this moment and would then meet an empty slot.
     */
    public void Dispose(){
        if(mTextWatcher != null) {
            removeTextChangedListener(mTextWatcher);
        }
        if(mLayout != null)
            mLayout.post(new Runnable() {
                @Override
                public void run() {
                    mLayout.removeView(PxEditText.this);
                }
            });

        mTextWatcher = null;
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        InputConnection connection = super.onCreateInputConnection(outAttrs);
        // Every connection the keyboard receives is wrapped, so raw key events pass through
        // sendKeyEvent below.
        return new PxInputConnection(connection, true);
    }

    private class PxInputConnection extends InputConnectionWrapper {
        private HashMap<Integer, Integer> mKeyMap = new HashMap<>();
        public PxInputConnection(InputConnection target, boolean mutable) {
            super(target, mutable);
            // Only these two keys are translated; their codes match the character values of
            // backspace and carriage return.
            mKeyMap.put(KeyEvent.KEYCODE_DEL, 8);//退格键
            mKeyMap.put(KeyEvent.KEYCODE_ENTER, 13);//回车键
        }

        private int TranslateKeyCode(int nCode){
            if(mKeyMap.containsKey(nCode)) {
                return mKeyMap.get(nCode);
            }
            // -1 marks a key with no translation, which sendKeyEvent then skips.
            return -1;
        }
        @Override
        public boolean sendKeyEvent(KeyEvent event) {
            // Only the release is forwarded, so one press-and-release gives one OnKeyEvent call.
            if(event.getAction() == KeyEvent.ACTION_UP) {
                int nCode = TranslateKeyCode(event.getKeyCode());
                if(nCode != -1) {
                    PxInputSystem.OnKeyEvent(nCode);
                }
            }
            // The event still reaches the wrapped connection, so the editor handles it as well.
            return super.sendKeyEvent(event);
        }
    }

    private void showSoftKeyboard()
    {
        //调用显示键盘接口
        PxInputSystem.GetInputManager().showInput(this);
    }

    private void hideSoftKeyboard()
    {
        //调用隐藏键盘接口
        PxInputSystem.GetInputManager().hideInput(getWindowToken());
    }

    @Override
    public boolean checkInputConnectionProxy(View view) {
        // Accepting every view lets input-method connections made through another view act for
        // this field.
        return true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false handles no touch here, so touches pass on to the views beneath this
        // transparent field.
        return false;
    }
}
