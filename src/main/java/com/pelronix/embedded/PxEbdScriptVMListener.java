/*
 * Declares the callbacks of a script VM: page open and close, messages, load completion and
 * internal errors with a code.
 */
package com.pelronix.embedded;

public interface PxEbdScriptVMListener {
    void OnOpen(String strSrcPageId,String strDstPageId,String strJSName,boolean bReplace);
    void OnClose();
    void OnMessage(String strJSMsg);
    void OnLoadComplete(String strUrl,boolean bSuccess);
    void OnInternalError(int nErrorCode,String strInfo);
}
