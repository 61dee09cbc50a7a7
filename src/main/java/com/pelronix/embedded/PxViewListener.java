package com.pelronix.embedded;

/**
 * Callbacks from an embedded page view; PxViewHD implements it and relays most calls to an outer
 * listener.
 */
public interface PxViewListener {
    /**
     * view 加载回调
     * @param nRet
     * @param strMsg
     */
    void OnViewLoaded(int nRet,String strMsg);
    /**
     * 当完成某一文件下载请求后
     */
    void OnLoadComplete(String szUrl, int nRet);

    void OnInternalError(int nLevel, String szDesc);

    void OnMessage(String msg);

    void OnActiveInput();
    void OnDeActiveInput();
    /**
     * 弹框渲染
     */
    void OnEventOpen(String url, String target,String features, Boolean beReplace);

    /**
     * 提示
     * @param message 消息描述
     */
    void OnEventAlert(String message);

    /**
     * 询问
     * @param message 消息描述
     */
    Boolean OnEventConfirm(String message);

    /**
     * 获取数据
     * @param message 消息描述
     * @param _default 默认值
     */
    String OnEventPrompt(String message, String _default);

    /**
     * 关闭弹框
     */
    void OnEventClose();

    /**
     * 透明窗口
     */
    void OnEventTransform(EPxTransformType pxEnum, int x, int y);

    /**
     * 视图销毁
     */
    void OnViewDestroy();

    /**
     * need update
     */
    void onNeedUpdate(byte[] data, int begin, int end);
}
