/*
 * Owns one native view, identified by the id that PxEbdNative returns on creation, and forwards
 * loading, messages, touches, size, pause, resume, close and destroy to it. Every forwarding
 * method first checks that the id is positive, so a failed creation or a successful destroy turns
 * later calls into logged no-ops that return -1. PxView builds one instance on attach, feeds it
 * layout and touch events, and calls PxDestroy on detach.
 */
package com.pelronix.embedded;

import android.view.MotionEvent;
import android.view.Surface;

/*
PxView核心控制类,封装原生View的创建、页面加载、消息发送、触摸事件以及生命周期调用
*/
public class PxViewCtrl {
    /**
     * Positive while a native view exists. It stays 0 or negative when creation fails, and it is
     * reset to 0 after a successful destroy.
     */
    private int mPxNativeViewId = 0;
    private boolean mBeUseTouch = false;
    /*
    构造函数
    参数:
        - pxViewListener:回调地址
        - pxSurface:绘制的Surface
        - width:宽度,为0时使用10
        - height:高度,为0时使用10
    */
    public PxViewCtrl(PxViewListener pxViewListener, Surface pxSurface, int width, int height) {
        // A zero size is replaced by 10. For example, a view that is not yet laid out reports 0x0
        // and creates a 10x10 native view; PxView then sends the real size through PxUpdateSize on
        // the next layout or size change.
        mPxNativeViewId = PxEbdNative.PxNative_ViewCreate(pxViewListener, pxSurface, width==0?10:width,height==0?10:height,0);//原生创建窗体
        if (mPxNativeViewId <= 0) {
             PxLog.Error("PxViewCtrl PxEbdNative PxNative_ViewCreate error" + " mPxNativeViewId:" + mPxNativeViewId);
        }
    }

    /*
      加载页面
     参数:
         - url：页面地址
      */
    public int PxLoadUrl(String url) {
        int ret = -1;

        // Without a live id the native call is skipped and -1 is returned. PxView's onCreate
        // treats any nonzero result as a failed load and reports -2 to its listener.
        if (mPxNativeViewId > 0 ) {
            ret = PxEbdNative.PxNative_ViewLoadUrl(mPxNativeViewId, url);
        }
        else {
            PxLog.Error("PxViewCtrl PxLoadUrl error" + " mPxNativeViewId:" + mPxNativeViewId);
        }
        return ret;
    }
    /*
      Android系统给Px发送消息的
      参数:
          - msg：消息内容
       */
    public int PxSendMsg(String msg) {
        int ret = -1;

        if (mPxNativeViewId > 0 ) {
            ret = PxEbdNative.PxNative_ViewSendMessage(mPxNativeViewId, msg);
        }
        else {
            PxLog.Error("PxViewCtrl PxSendMsg error" + " mPxNativeViewId:" + mPxNativeViewId);
        }
        return ret;
    }

    /**
     * The returned boolean is what PxView's touch listener returns, so false lets Android pass the
     * event on to the view's own onTouchEvent.
     */
    public boolean PxTouchEvent(MotionEvent event) {
        int res = -1;
        boolean ret2 = false;
        try {
            if (mBeUseTouch == true) {
                int pointerCount = 0;
                int index = 0;
                int ID = 0;
                int AbsoluteX = 0;
                int AbsoluteY = 0;
                // 触摸阶段,未处理的动作为-1
                int Phase = -1;
                // Phase codes sent to native: 0 down, 1 move, 3 up, 4 cancel. Down and up send
                // only the pointer named by the action index. Move and cancel send every pointer,
                // and ret2 keeps only the last pointer's result; with two fingers moving there are
                // two calls, and the second decides.
                switch (event.getActionMasked()) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_POINTER_DOWN:
                        Phase = 0;
                        index = event.getActionIndex();
                        ID = event.getPointerId(index);
                        AbsoluteX = (int) event.getX(index);
                        AbsoluteY = (int) event.getY(index);
                        res = PxEbdNative.PxNative_ViewTouchEvent(mPxNativeViewId, AbsoluteX, AbsoluteY, ID, 0);
                        ret2 = res > 0;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        pointerCount = event.getPointerCount();
                        for (int i = 0; i < pointerCount; i++) {
                            ID = event.getPointerId(i);
                            AbsoluteX = (int) event.getX(i);
                            AbsoluteY = (int) event.getY(i);
                            res = PxEbdNative.PxNative_ViewTouchEvent(mPxNativeViewId, AbsoluteX, AbsoluteY, ID, 1);
                            ret2 = res > 0;
                        }
                        Phase = 1;
                        break;
                    case MotionEvent.ACTION_CANCEL:
                        pointerCount = event.getPointerCount();
                        for (int i = 0; i < pointerCount; i++) {
                            ID = event.getPointerId(i);
                            AbsoluteX = (int) event.getX(i);
                            AbsoluteY = (int) event.getY(i);
                            res = PxEbdNative.PxNative_ViewTouchEvent(mPxNativeViewId, AbsoluteX, AbsoluteY, ID, 4);
                            ret2 = res > 0;
                        }
                        Phase = 4;
                        break;
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_POINTER_UP:
                        Phase = 3;
                        index = event.getActionIndex();
                        ID = event.getPointerId(index);
                        AbsoluteX = (int) event.getX(index);
                        AbsoluteY = (int) event.getY(index);
                        res = PxEbdNative.PxNative_ViewTouchEvent(mPxNativeViewId, AbsoluteX, AbsoluteY, ID, 3);
                        ret2 = res > 0;
                        break;
                }

                if (mPxNativeViewId <= 0 && Phase < 0) {
                    PxLog.Error("PxViewCtrl PxTouchEvent error" + " mPxNativeViewId:" + mPxNativeViewId);
                }
            } else {
                // The mouse path uses only the first pointer. NeedHide is true for down and move
                // and false for up or any other action. Here a result of 0 or more counts as
                // handled, while the touch path needs more than 0.
                int AbsoluteX = (int) event.getX(0);
                int AbsoluteY = (int) event.getY(0);
                Boolean NeedHide = false;
                int action = event.getAction();
                if (action == MotionEvent.ACTION_DOWN) {
                    NeedHide = true;
                } else if (action == MotionEvent.ACTION_UP) {
                    NeedHide = false;
                } else if (action == MotionEvent.ACTION_MOVE) {
                    NeedHide = true;
                }

                if (mPxNativeViewId > 0 ) {
                    res = PxEbdNative.PxNative_ViewMouseEvent(mPxNativeViewId, AbsoluteX, AbsoluteY, 0, 1, NeedHide);
                    ret2 = res >= 0;
                } else {
                    PxLog.Error("PxViewCtrl PxTouchEvent error" + " mPxNativeViewId:" + mPxNativeViewId);
                }
            }
        }
        catch (IllegalArgumentException e){
            e.printStackTrace();
        }

        return ret2;
    }
    /*
     Android 系统发出恢复
    注意：
        - 此函数会恢复渲染当前view
     */
    public void PxResume() {
        // Resume and pause skip silently without a live id, unlike the other forwarding methods,
        // which log an error.
        if (mPxNativeViewId > 0) {
            PxEbdNative.PxNative_ViewResume(mPxNativeViewId);
        }
    }
    /*
    Android 系统发出尺寸更新
   参数：
       - w:宽度(像素)
       - h:高度(像素)
   */
    public void PxUpdateSize(int w, int h) {
        if (mPxNativeViewId > 0) {
             PxEbdNative.PxNative_ViewUpdateSize(mPxNativeViewId, w, h);
        }
        else {
            PxLog.Error("PxViewCtrl PxUpdateSize error" + " mPxNativeViewId:" + mPxNativeViewId);
        }
    }
    /*
    Android 系统发出暂停
   注意：
       - 此函数会暂停正在渲染的view
   */
    public void PxPause() {
        if (mPxNativeViewId > 0) {
          PxEbdNative.PxNative_ViewPause(mPxNativeViewId);
        }
    }
    /*
    Android 请求PxNative关闭当前页面
   */
    public int PxClose() {
        int ret = -1;

        if (mPxNativeViewId > 0) {
            ret = PxEbdNative.PxNative_ViewClose(mPxNativeViewId);
        }
        else {
            PxLog.Error("PxViewCtrl PxClose error" + " mPxNativeViewId:" + mPxNativeViewId);
        }
        return ret;
    }
    /*
    Android 系统发出销毁
   注意：
       - 此函数会销毁当前引擎View，成功后清除View的id
   */
    public int PxDestroy() {
        int ret = -1;

        if (mPxNativeViewId > 0) {
            ret =  PxEbdNative.PxNative_ViewDestroy(mPxNativeViewId);
            // The id is cleared only when native reports 0. On failure the id is kept, so a later
            // PxDestroy on this object would try again.
            if (ret == 0) {
                mPxNativeViewId = 0;
            }
        }
        else {
            PxLog.Error("PxViewCtrl PxDestroy error" + " mPxNativeViewId:" + mPxNativeViewId);
        }
        return ret;
    }
}
