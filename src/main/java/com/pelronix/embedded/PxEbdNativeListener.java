/*
 * Declares callbacks for starting and stopping a file load and for native log lines;
 * PxEmbeddedMgr.StartUp supplies the implementation.
 */
package com.pelronix.embedded;

import java.io.IOException;

interface PxEbdNativeListener {
    boolean StartLoaderFile(String strPath, PxEbdNativeFileLoaderListener listener) throws IOException;
    boolean StopLoaderFile(String strPath);
    void OnPixPluginLog(int nPixID,int nLevel, String strInfo);    //打日志用，自己实现
}
