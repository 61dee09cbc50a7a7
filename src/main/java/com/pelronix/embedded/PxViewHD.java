/*
 * Hosts a PxViewCtrl that draws into a Surface made from this TextureView's SurfaceTexture. When
 * the surface becomes available, onCreate builds the controller and loads any URL queued by
 * PageLoadUrl; when the surface is destroyed, the controller is destroyed and nulled. Visibility
 * changes pause or resume the controller, and size changes are passed to PxUpdateSize. Most
 * PxViewListener callbacks received here are forwarded to the listener set by SetPxListener. The
 * public Page methods must run on the main thread and return -2 otherwise.
 */
package com.pelronix.embedded;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;

public class PxViewHD extends TextureView implements TextureView.SurfaceTextureListener, PxViewListener {
    private PxViewListener mPxViewListener = null;
    /**
     * Set true on attach and false in onDestroy; PageLoadUrl calls the controller at once only
     * while this is true.
     */
    private Boolean mBeViewLoaded = false;
    /**
     * Together with mPreLoadUrl, holds the last URL passed to PageLoadUrl so that onCreate can
     * load it on a new surface; PageClose clears both.
     */
    private Boolean mBePreUrl = false;
    private String mPreLoadUrl = "";
    private PxUrlInfo mPreLoadUrlArg = null;
    private Boolean mBeSaveStatus = false;

    /**
     * Latest texture reported by the surface callbacks; onCreate wraps it in a Surface for the
     * controller.
     */
    private SurfaceTexture mSurfaceTexture = null;


    /**
     * Null until a surface is available and again after onDestroy, so every method that uses it
     * checks for null first.
     */
    private PxViewCtrl mPxViewCtrl = null;


    public PxViewHD(Context context) {
        super(context);
        setSurfaceTextureListener(this);
        preCreate();
    }

    /**
     * The sizes become layout params, so they take pixels or the ViewGroup.LayoutParams constants
     * such as MATCH_PARENT.
     */
    public PxViewHD(Context context, int width, int height) {
        super(context);
        setSurfaceTextureListener(this);
        setLayoutParams(new ViewGroup.LayoutParams(width, height));
        preCreate();
    }

    public PxViewHD(Context context, AttributeSet attrs) {
        super(context, attrs);
        setSurfaceTextureListener(this);
        preCreate();
    }

    public PxViewHD(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setSurfaceTextureListener(this);
        preCreate();
    }

    public PxViewHD(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        setSurfaceTextureListener(this);
        preCreate();
    }


    @Override
    protected void dispatchSaveInstanceState(SparseArray<Parcelable> container) {
        super.dispatchSaveInstanceState(container);
        mBeSaveStatus = true;
    }

    @Override
    protected void dispatchRestoreInstanceState(SparseArray<Parcelable> container) {
        super.dispatchRestoreInstanceState(container);
        mBeSaveStatus = false;
    }


    @Override
    public void onScreenStateChanged(int screenState) {
        super.onScreenStateChanged(screenState);
        if (screenState == View.SCREEN_STATE_ON) {
            mBeSaveStatus = false;
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        mBeViewLoaded = true;

        // TextureView only draws in a hardware-accelerated window, so in that case the listener
        // gets code -1 instead of the 0 sent from onSurfaceTextureAvailable.
        if (!isHardwareAccelerated()) {
            //no open HardwareAccelerated
            PxLog.Error("PxViewHD Create error do not open HardwareAccelerated,please check to open HardwareAccelerated");
            if (mPxViewListener != null) {
                mPxViewListener.OnViewLoaded(-1, "HardwareAccelerated not open");
            }
        }
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        // The visibility given is that of changedView, which may be an ancestor, so PxResume or
        // PxPause can follow an ancestor's change and may repeat a call already made from
        // onVisibilityAggregated.
        super.onVisibilityChanged(changedView, visibility);
        if (visibility == View.VISIBLE) {
            onResume();
        } else {
            onPause();
        }
    }

    @Override
    public void onVisibilityAggregated(boolean isVisible) {
        super.onVisibilityAggregated(isVisible);

        if (isVisible) {
            onResume();
        } else {
            onPause();
        }

    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        onSizeUpdate(w, h, oldw, oldh);
    }


    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture surfaceTexture, int width, int height) {
        // Mark that the surface is ready for drawing
        mSurfaceTexture = surfaceTexture;
        // The texture is stored before onCreate because onCreate builds the Surface from it. The
        // listener still gets 0 if a queued URL failed, since that failure goes out separately as
        // OnLoadComplete with -2.
        onCreate();
        if (mPxViewListener != null) {
            mPxViewListener.OnViewLoaded(0, "success");
        }
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surfaceTexture) {
        onDestroy();
        // true lets the TextureView release the texture; a new one comes with the next attach.
        return true;
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surfaceTexture, int width, int height) {
        // No old size is given here, so the new size fills both pairs; onSizeUpdate only uses w
        // and h anyway.
        onSizeUpdate(width, height, width, height);
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surfaceTexture) {
        // The stored texture is refreshed only while a controller exists.
        if (mPxViewCtrl != null) {
            mSurfaceTexture = surfaceTexture;
        }
    }

    @Override
    public void onNeedUpdate(byte[] data, int begin, int end) {

    }

    @Override
    public void OnViewLoaded(int code, String message) {

    }

    @Override
    public void OnLoadComplete(String szUrl, int retCode) {
        if (mPxViewListener != null) {
            mPxViewListener.OnLoadComplete(szUrl, retCode);
        }
    }

    @Override
    public void OnInternalError(int Level, String szDesc) {
        if (mPxViewListener != null) {
            mPxViewListener.OnInternalError(Level, szDesc);
        }
    }

    @Override
    public void OnMessage(String message) {
        if (mPxViewListener != null) {
            mPxViewListener.OnMessage(message);
        }
    }

    @Override
    public void OnActiveInput() {

    }

    @Override
    public void OnDeActiveInput() {

    }


    @Override
    public void OnEventOpen(String url, String name, String windowOptions, Boolean isReplace) {
        if (mPxViewListener != null) {
            mPxViewListener.OnEventOpen(url, name, windowOptions, isReplace);
        }
    }

    @Override
    public void OnEventAlert(String message) {
        if (mPxViewListener != null) {
            mPxViewListener.OnEventAlert(message);
        }
    }

    @Override
    public Boolean OnEventConfirm(String message) {
        // With no listener set, the confirm is declined by returning false.
        if (mPxViewListener != null) {
            return mPxViewListener.OnEventConfirm(message);
        }
        return false;
    }

    @Override
    public String OnEventPrompt(String message, String _default) {
        if (mPxViewListener != null) {
            // With no listener set, an empty string is returned, not _default.
            return mPxViewListener.OnEventPrompt(message, _default);
        }
        return "";
    }

    @Override
    public void OnEventClose() {
        if (mPxViewListener != null) {
            mPxViewListener.OnEventClose();
        }
    }

    @Override
    public void OnEventTransform(EPxTransformType layerMode, int X, int Y) {
        if (mPxViewListener != null) {
            mPxViewListener.OnEventTransform(layerMode, X, Y);
        }
    }


    @Override
    public void OnViewDestroy() {
        // onDestroy calls this too, so the app listener hears of every surface destroy.
        if (mPxViewListener != null) {
            mPxViewListener.OnViewDestroy();
        }
    }


    private void preCreate() {
        // A non-opaque TextureView lets what lies behind it show through transparent pixels.
        this.setOpaque(false);
    }

    /**
     * The controller is built once per surface; later surface callbacks just reinstall the touch
     * listener. A URL queued by PageLoadUrl is loaded here, and a nonzero result is reported to
     * the listener as code -2.
     */
    private void onCreate() {
        if (mPxViewCtrl == null) {
            Surface surface = null;
            if (mSurfaceTexture != null) {
                // If no texture is stored, the controller is built with a null Surface.
                surface = new Surface(mSurfaceTexture);
            }
            mPxViewCtrl = new PxViewCtrl(this, surface, getWidth(), getHeight());
            if (mBePreUrl) {
                if (mPxViewCtrl.PxLoadUrl(mPreLoadUrl) != 0) {
                    if (mPxViewListener != null) {
                        mPxViewListener.OnLoadComplete(mPreLoadUrl, -2);
                    }
                }
            }
        }
        // Each call installs a new touch listener that replaces the previous one.
        this.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return PxViewHD.this.onTouch(event);
            }
        });
    }

    private void onResume() {
        if (mPxViewCtrl != null) {
            mPxViewCtrl.PxResume();
        }
    }

    private void onSizeUpdate(int w, int h, int oldw, int oldh) {
        if (mPxViewCtrl != null) {
            mPxViewCtrl.PxUpdateSize(w, h);
        }
    }

    private void onPause() {
        if (mPxViewCtrl != null) {
            mPxViewCtrl.PxPause();
        }
    }

    /**
     * mBeViewLoaded is cleared, so PageLoadUrl calls after destroy only queue the URL. mPxViewCtrl
     * is set to null, so onCreate builds a new controller for a later surface and loads the URL.
     */
    private void onDestroy() {
        if (mPxViewCtrl != null) {
            mPxViewCtrl.PxDestroy();
            mPxViewCtrl = null;
        }
        mBeViewLoaded = false;
        OnViewDestroy();
    }

    private boolean onTouch(MotionEvent evt) {
        if (mPxViewCtrl != null) {
            return mPxViewCtrl.PxTouchEvent(evt);
        }
        // Without a controller, touch events are still reported as consumed.
        return true;
    }


    public void SetPxListener(PxViewListener listener) {
        mPxViewListener = listener;
    }


    /**
     * Returns -2 when called off the main thread, the controller's result when the view is loaded
     * and the controller exists, and 1 when the URL is only queued. For example, a call made
     * before attach returns 1, and onCreate loads the URL once the surface arrives.
     */
    public int PageLoadUrl(String szUrl) {
        if (!PxEbdNative.IsInMainThread()) {
            PxLog.Error("PageLoadUrl must cal InMainThread");
            return -2;
        }
        // The URL is stored even when it is loaded at once, so a later new surface loads it again
        // through onCreate.
        mBePreUrl = true;
        mPreLoadUrl = szUrl;
        if (mBeViewLoaded) {
            if (mPxViewCtrl != null) {
                int nRet = mPxViewCtrl.PxLoadUrl(szUrl);
                if (nRet != 0) {
                    PxLog.Error("PxView LoadUrl Error ret:" + nRet);
                }
                return nRet;
            } else {
                PxLog.Warn("PxView LoadUrl Error not init");
            }
        }
        return 1;
    }

    /**
     * Unlike PageLoadUrl, nothing is queued here: without a controller the message is dropped and
     * -1 is returned.
     */
    public int PageSendMsg(String data) {
        if (!PxEbdNative.IsInMainThread()) {
            PxLog.Error("PageSendMsg must cal InMainThread");
            return -2;
        }
        if (mPxViewCtrl != null) {
            int nRet = mPxViewCtrl.PxSendMsg(data);
            if (nRet != 0) {
                PxLog.Error("PxView PageSendMsg Error ret:" + nRet);
            }
            return nRet;
        } else {
            PxLog.Error("PxView PageSendMsg Error not init");
            return -1;
        }
    }

    public int PageClose() {
        if (!PxEbdNative.IsInMainThread()) {
            PxLog.Error("PageClose must cal InMainThread");
            return -2;
        }
        // The queued URL is cleared before the controller check, so a later surface does not
        // reload it even when this call returns -1.
        mBePreUrl = false;
        mPreLoadUrl = "";
        if (mPxViewCtrl != null) {
            int nRet = mPxViewCtrl.PxClose();
            if (nRet != 0) {
                PxLog.Error("PxView PageClose Error ret:" + nRet);
            }
            return nRet;
        } else {
            PxLog.Error("PxView PageClose Error not init");
            return -1;
        }
    }
}
