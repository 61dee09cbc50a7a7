package com.pelronix.embedded;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Canvas;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

/**
 * Hosts one native page view. The native side is created lazily on window attach and torn down on
 * detach unless a saved-state pass is under way, so one PxView can outlive several native views.
 */
public class PxView extends View implements PxViewListener {
    private Boolean mBeViewLoaded = false;
    private Boolean mBePreUrl = false;
    private String mPreLoadUrl = "";
    private boolean mStrictMode = false;
    private PxViewListener mPxViewListener = null;
    private PxUrlInfo mPreLoadUrlArg = null;
    private PxCanvas mPxCanvas = null;
    /**
     * Set between dispatchSaveInstanceState and dispatchRestoreInstanceState, and cleared again by
     * screen-on or onResume. While it is true, a detach does not destroy the native view.
     */
    private Boolean mBeSaveStatus = false;
    private PxEditText mEditText = null;
    private PxViewCtrl mPxViewCtrl = null;

    /*
     PxView构造函数
    注意:
        - 不使用xml的情况下就使用这个构造函数
     */
    public PxView(Context context) {
        super(context);
    }
    /*
     PxView构造函数
     参数:
        - context:传入调用PxView的Activity的this
        - width:创建View的宽度(单位像素)
        - height:创建View的高度(单位像素)

    注意:
        - 不使用xml的情况下就使用这个构造函数
        - 会在Activity的DecorView中添加一个PxEditText用于输入
     */
    public PxView(Context context, int width, int height) {
        super(context);

        // This constructor creates mEditText at once. It casts context to Activity and the decor
        // view to FrameLayout, so a non-Activity context throws ClassCastException. With the other
        // constructors, or after a destroy, onCreate makes it on attach.
        FrameLayout frameLayout = (FrameLayout)((Activity) context).getWindow().getDecorView();
        mEditText = new PxEditText(context, frameLayout);
        frameLayout.addView(mEditText);
        ViewGroup.LayoutParams layoutParams = new ViewGroup.LayoutParams(width, height);
        setLayoutParams(layoutParams);
    }
    /*
     PxView构造函数
     参数:
        - context:上下文
        - attrs:xml中的部件属性

     注意:
        - 使用xml时调用这个函数
     */
    public PxView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    /*
     PxView构造函数
     参数:
        - context:上下文
        - attrs:xml中的部件属性
        - defStyleAttr:传给父类

     注意:
        - 使用xml时调用这个函数
     */
    public PxView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
    /*
     PxView构造函数
     参数:
        - context:上下文
        - attrs:xml中的部件属性
        - defStyleAttr:传给父类
        - defStyleRes:传给父类

     注意:
        - 使用xml时调用这个函数
     */
    public PxView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    protected void finalize() throws Throwable {
        super.finalize();
    }

    @Override
    protected void dispatchSaveInstanceState(SparseArray<Parcelable> container) {
        super.dispatchSaveInstanceState(container);
        // Set after super returns, so the flag is only raised once the save pass has gone through
        // the view hierarchy.
        mBeSaveStatus = true;
    }
    @Override
    protected void dispatchRestoreInstanceState(SparseArray<Parcelable> container) {
        super.dispatchRestoreInstanceState(container);
        mBeSaveStatus = false;
    }
    /*
   Android系统开关屏幕事件，当开关屏幕事件出现时，执行以下函数
    */
    @Override
    public void onScreenStateChanged(int screenState) {
        super.onScreenStateChanged(screenState);
        // Clearing the flag here means a detach after the screen wakes destroys the native view
        // again, even if no restore ever came.
        if (screenState == SCREEN_STATE_ON) // 屏幕唤醒时，清除保存状态标记
        {
            mBeSaveStatus = false;
        }
    }
    /*
    PxView部件 配置改变事件
    参数:
        - newConfig:Android 配置改变传回的结构体

    注意:
        - 当手机方向改变，会传来此次事件，需要调用onLayoutView,实现宽高度调整事件
     */
    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        PxLog.Log("PxView ConfigurationChanged...");
        // super is not called here. Resizing goes through onLayoutView, which reads the current
        // width and height rather than the values in newConfig.
        onLayoutView();
    }
    /*
    PxView部件 脱离父结点
    参数:
        - 空

    注意:
        - 当部件脱离父结点且未处于保存状态时，调用onDestroy,实现销毁PxView的事件
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // A detach during a save/restore cycle keeps mPxViewCtrl and mPxCanvas alive. A later
        // attach then skips creation, because onCreate checks for null. A destroyed activity
        // never attaches this view again, so its native view is destroyed all the same.
        if (!mBeSaveStatus || (getContext() instanceof Activity && ((Activity) getContext()).isDestroyed())){
            onDestroy();
        }
    }
    /*
    PxView部件 连接父结点
    参数:
        - 空

    注意:
        - 当部件连接父结点，会传来此次事件，调用onCreate和onResume
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // onCreate must run before onResume, because onResume does nothing until mPxViewCtrl
        // exists.
        onCreate();
        onResume();
    }
    /*
      PxView部件 可用状态改变,即从可见 <==>不可见
      参数：
        - changedView：发生的部件变化
        - visibility:
            - GONE：(不可见， 不占用空间)
            - INVISIBLE:(不可见， 占用空间)
            - VISIBLE:(可见)
     */
    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        // This path and onVisibilityAggregated can both fire for one visibility change, so
        // PxResume and PxPause may be called twice in a row.
        if (visibility == View.VISIBLE) {
            onResume();
        }
        else {
            onPause();
        }

    }
    /*
    部件窗口可用状态修改 当部件不可见时，会调用此函数，回调onPause，否则回调onResume
    参数:
        - visible:true为可见，false为不可见
     */
    @Override
    public void onVisibilityAggregated(boolean visible) {
        super.onVisibilityAggregated(visible);
        if (visible) {
            onResume();
        }
        else {
            onPause();
        }
    }
    /*
    PxView部件 宽高调整事件
    参数:
        - w:调整后的宽度(像素)
        - h:调整后的高度(像素)
        - oldw:原本的宽度(像素)
        - oldh:原本的高度(像素)

    注意:
        - 当修改了Layout,就会调用此事件,调用PxUpdateSize函数调整宽高
      */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        onSizeUpdate(w, h, oldw, oldh);
    }
    /*
    PxView部件 onDraw绘制事件
   参数:
       - canvas
       - 数据进行转码之后绘制,绘制信息存储在canvas里面
    */
    @Override
    protected void onDraw(Canvas canvas){
        super.onDraw(canvas);

        if (null != mPxCanvas) {
            // 绘制
            mPxCanvas.OnDraw(canvas);
        }
    }
    /*
    页面加载完成时，PxNative会回调此函数
    参数:
        - url: 加载的地址
        - ret: 加载结果
    */
    public void OnLoadComplete(String url, int ret) {
        if (null != mPxViewListener) {
            mPxViewListener.OnLoadComplete(url, ret);
        }
    }
    /*
    引擎内部出错时，PxNative会回调此函数
    参数:
        - code: 错误码
        - message: 常规错误信息
    */
    public void OnInternalError(int code, String message) {
        if (null != mPxViewListener) {
            mPxViewListener.OnInternalError(code, message);
        }
    }
    /*
    PxCanvas标记后的渲染接口
    @param data： PxNative传来的绘制数据
    @param begin: 数据起始位置
    @param end: 数据结束位置
    */
    public void onNeedUpdate(byte[] data, int begin, int end) {
        // invalidate runs even when mPxCanvas is null, so a redraw is still requested before
        // onCreate has allocated the canvas.
        if (null != mPxCanvas) {
             mPxCanvas.ParseCanvasData(data, begin, end);
        }
        invalidate();
    }
    /*
    消息接口
    参数:
        - message:消息接口
     */
    public void OnMessage(String message) {
        if (null != mPxViewListener) {
            mPxViewListener.OnMessage(message);
        }
    }
    /*
    PxView部件 用户操作事件，当PxView触发了open行为，会回调此函数
    参数:
        - url:open需要跳转的路由
        - target:目标容器名
        - features:特性配置参数
        - replace: 是否替换当前页面
    */
    public void OnEventOpen(String url,String target, String features, Boolean replace) {
        if (null != mPxViewListener) {
            mPxViewListener.OnEventOpen(url, target, features, replace);
        }
    }
    /*
    PxView部件 用户操作事件，当PxView触发了alert，会回调此函数
    参数:
        - message:alert所需显示的文本信息
        - 参考 OnEventConfirm，只是这里没有返回信息

    */
    public void OnEventAlert(String message) {
        if (null != mPxViewListener) {
            mPxViewListener.OnEventAlert(message);
        }
    }
    /*
    PxView部件 用户操作事件，当PxView触发了confirm(有是否选择的按钮),会回调此函数
    参数:
        - message:confirm所需显示的文本信息
        - 返回true，代表用户选择了确定、yes，返回false，代表用户选择了否、取消
    */
    public Boolean OnEventConfirm(String message) {
        if (null != mPxViewListener) {
            return mPxViewListener.OnEventConfirm(message);
        }
        // With no listener, a confirm counts as declined.
        return false;
    }
    /*
    PxView部件 用户操作事件，当PxView触发了prompt(可输入文本框),会回调此函数
    参数:
        - message:prompt所需显示的文本信息
        - defaultStr:默认的输入框内文本
    返回: 用户希望输入框内包含的文本
    */
    public String OnEventPrompt(String message, String defaultStr)
    {
        if (null != mPxViewListener) {
            return mPxViewListener.OnEventPrompt(message, defaultStr);
        }
        // With no listener, a prompt returns an empty string rather than null.
        return "";
    }
    /*
    PxView部件 用户操作事件，当PxView触发了关闭事件，会回调此函数

    */
    public void OnEventClose() {
        if (null != mPxViewListener) {
            mPxViewListener.OnEventClose();
        }
    }
    /*
    PxView部件 用户操作事件，当PxView触发了变换事件，会回调此函数
    参数:
        - type:触发类型
        - absoluteX:触发点所在绝对坐标X
        - absoluteY:触发点所在绝对坐标Y
    */
    public void OnEventTransform(EPxTransformType type, int absoluteX, int absoluteY) {
        if (null != mPxViewListener) {
            mPxViewListener.OnEventTransform(type, absoluteX, absoluteY);
        }
    }
    /*
    PxView部件 用户操作事件，用户触发点击Input的事件，回调此函数
    让输入框获取焦点并拉起键盘
     */
    public void OnActiveInput()
    {
        PxLog.Log("PxView OnActiveInput...");
        // mEditText is made on attach, so a view attached in an activity always has one.
        mEditText.requestFocus();
        PxInputSystem.GetInputManager().showInput(mEditText);
    }
    /*
    PxView部件 用户操作事件，用户触发键盘隐藏的事件，回调此函数
    键盘可见时隐藏键盘并清除输入框焦点
     */
    public void OnDeActiveInput()
    {
        PxLog.Log("PxView OnDeActiveInput...");
        // Only when the keyboard is showing is it hidden and the edit text's focus cleared.
        // Otherwise nothing happens.
        if(PxInputSystem.GetInputManager().IsKeyboardVisible())
        {
            PxInputSystem.GetInputManager().hideInput(getWindowToken());
            mEditText.clearFocus();
        }
    }
    /*
    PxView部件销毁接口
     */
    public void OnViewDestroy() {
        if (null != mPxViewListener) {
            mPxViewListener.OnViewDestroy();
        }

        // mEditText is nulled after Dispose, so a second destroy does not dispose it again.
        if (null != mEditText) {
            mEditText.Dispose();
            mEditText = null;
        }
    }
    /*
        PxView部件加载回调结果
    参数:
        - code: 错误码
        - message: 常规错误信息
    */
    public void OnViewLoaded(int code, String message) {

    }
    /*
      PxView部件的OnCreate事件,申请PxCanvas空间,创建PxViewCtrl,加载之前请求的页面,
      注册onLayoutView、onTouch等事件,并回调OnViewLoaded
      onDraw已经通过重载实现
     */
    private void onCreate() {
        // Both objects are kept across a detach/attach that happens during a save cycle, so each
        // is only built when missing, as is the input field. mPxCanvas is never nulled, only freed
        // in onDestroy.
        if (mPxCanvas == null) {
            mPxCanvas = new PxCanvas();
        }
        if (mEditText == null && getContext() instanceof Activity) {
            FrameLayout frameLayout = (FrameLayout)((Activity) getContext()).getWindow().getDecorView();
            mEditText = new PxEditText(getContext(), frameLayout);
            frameLayout.addView(mEditText);
        }
        if (mPxViewCtrl == null) {
            // The current width and height may still be 0 at attach time. In that case PxViewCtrl
            // substitutes 10, and the real size arrives later through onSizeChanged or a layout
            // change.
            mPxViewCtrl = new PxViewCtrl(this, null, this.getWidth(), this.getHeight());
            // 如果之前请求过加载页面 此时进行加载
            if (mBePreUrl) {
                // Replays the URL from PageLoadUrl. A failure is reported as OnLoadComplete with
                // -2, while a success produces no callback here.
                if (mPxViewCtrl.PxLoadUrl(mPreLoadUrl) != 0) {
                    if (null != mPxViewListener) {
                        mPxViewListener.OnLoadComplete(mPreLoadUrl, -2); // 加载失败
                    }
                }
            }
            // Set even when the native view id is invalid or the replayed load failed, so later
            // PageLoadUrl calls go straight to mPxViewCtrl.
            mBeViewLoaded = true;
            final PxView pxView = this;

            // These listeners are added on every fresh creation and are never removed. After a
            // destroy and re-attach, each layout change calls onLayoutView once per registered
            // listener.
            addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View view, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    pxView.onLayoutView();
                }
            });
            this.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    return pxView.onTouch(motionEvent);
                }
            });
        if (null != mPxViewListener) {
                mPxViewListener.OnViewLoaded(0, "success");
            }


        }
    }
    /*
    PxView部件onResume事件
    注意:
        - 此函数用来唤回PxView界面,和pause是一一对应的关系
     */
    private void onResume() {
        // mBeSaveStatus is only cleared here when a controller exists.
        if(null != mPxViewCtrl) {
            mPxViewCtrl.PxResume();
            mBeSaveStatus = false;
        }
    }
    /*
   布局改变回调
    注意:
        - 由addOnLayoutChangeListener注册,接受外部更新事件,此函数负责调用PxUpdateSize函数
     */
    public void onLayoutView() {
        if( null != mPxViewCtrl) {
            mPxViewCtrl.PxUpdateSize(this.getWidth(), this.getHeight());
            invalidate();
        }
    }
    /*
   OnSizeChange回调
   参数:
        - w:调整后的宽度(像素)
        - h:调整后的高度(像素)
        - oldw:原本的宽度(像素)
        - oldh:原本的高度(像素)

    注意:
        - 当修改了Layout,就会调用此事件,调用PxUpdateSize函数调整宽高
     */
    private void onSizeUpdate(int w, int h, int oldw, int oldh) {
        if( null != mPxViewCtrl) {
            mPxViewCtrl.PxUpdateSize(w, h);
            invalidate();
        }
    }
    /*
    PxView部件onPause事件
    注意:
        - 此函数用来停止PxView界面
     */
    private void onPause() {
        if(null != mPxViewCtrl) {
            mPxViewCtrl.PxPause();
        }
    }

    private void onDestroy() {
        if(null != mPxViewCtrl) {
            mPxViewCtrl.PxDestroy();
            // Nulling mPxViewCtrl lets the next attach build a new native view and replay
            // mPreLoadUrl.
            mPxViewCtrl = null;
        }
        if (null != mPxCanvas) {
            mPxCanvas.FreeAll();
        }
        mBeViewLoaded = false;
        // Calls the listener's OnViewDestroy and disposes the input field. A re-attach recreates
        // that field in onCreate.
        OnViewDestroy();

    }
    /*
   触摸事件回调
   参数:
        - event,实现的Touch事件结构体
    注意:
        - 由setOnTouchListener注册,接受外部点击事件,未初始化时返回true
     */
    private boolean onTouch(MotionEvent event) {
        if( null != mPxViewCtrl) {
            return mPxViewCtrl.PxTouchEvent(event);
        }
        // Before init, every touch is reported as consumed.
        return true;
    }
    // 设置回调监听
    public void SetPxListener(PxViewListener listener) {
        mPxViewListener = listener;
    }

    /*
     加载页面资源,需在主线程调用
    参数:
        - url：页面地址
     */
    public int PageLoadUrl(String url) {
        int ret = -1;
        // Returns -2 from a non-main thread without recording the URL.
        if (!PxEbdNative.IsInMainThread() ) {
            PxLog.Error("PageLoadUrl must cal InMainThread");
            return -2;
        }

        if (mBeViewLoaded) {
            if (mPxViewCtrl != null) {

                // The URL is recorded before loading, so it is replayed after a destroy and
                // re-attach even when this load failed.
                mBePreUrl = true;
                mPreLoadUrl = url;
                mStrictMode = false;

                ret = mPxViewCtrl.PxLoadUrl(url);
                if (ret != 0) {
                    PxLog.Error("PxView LoadPage Error ret:" + ret);
                }

            }
            else {
                PxLog.Error("PxView LoadPage Error not init");
            }
        }
        else {
            mBePreUrl = true;
            mPreLoadUrl = url;
            mStrictMode = false;
            // Returns 1 to mean the URL was queued until the view attaches. It is not a load
            // result.
            ret = 1;
        }
        return ret;
    }

    /*
    Android系统发送消息给pix,需在主线程调用
   参数:
        - msg:消息内容
    */
    public int PageSendMsg(String msg) {
        int ret = -1;
        if (!PxEbdNative.IsInMainThread() ) {
            PxLog.Error("PageSendMsg must cal InMainThread");
            return -2;
        }

        if (null != mPxViewCtrl) {
            ret = mPxViewCtrl.PxSendMsg(msg);
            if (ret != 0) {
                PxLog.Error("PxView PageSendMsg Error ret:" + ret);
            }
        }
        else {
            PxLog.Error("PxView PageSendMsg Error not init");
            ret = -1;
        }
        return ret;
    }
    /*
    Android系统关闭当前资源页面,需在主线程调用
   */
    public int PageClose() {
        int ret = -1;
        if (!PxEbdNative.IsInMainThread() ) {
            // The message names PageLoadUrl, but it is logged by PageClose.
            PxLog.Error("PageLoadUrl must cal InMainThread");

            return -2;
        }
        // The pending URL is cleared even when the close fails or no controller exists, so nothing
        // is replayed on the next attach.
        mBePreUrl = false;
        mPreLoadUrl = "";
        mStrictMode = false;

        if (null != mPxViewCtrl) {
            ret = mPxViewCtrl.PxClose();
            if (ret != 0) {
                PxLog.Error("PxView PageClose Error ret:" + ret);
            }
            else {
                // Buffered drawing data is freed only after a successful close.
                if (null != mPxCanvas) {
                    mPxCanvas.FreeAll();
                }
                invalidate();
            }
        }
        else {
            PxLog.Error("PxView PageClose Error not init");
            ret = -1;
        }
        return ret;
    }
}
