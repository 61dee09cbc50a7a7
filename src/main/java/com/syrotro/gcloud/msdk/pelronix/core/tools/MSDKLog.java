/*
 * Routes SDK log calls to a native logger once the C++ layer is ready, and to MSDKPIXLogger before
 * that. A global close switch silences every level, while a debug switch gates only info and
 * debug. On the native path, the caller's file, line and method are taken from the current stack
 * trace. logging lets callers supply that location themselves.
 */
package com.syrotro.gcloud.msdk.pelronix.core.tools;

import com.syrotro.gcloud.msdk.pelronix.core.NDKHelper;
import com.syrotro.gcloud.msdk.pelronix.core.log.MSDKPIXLogger;

public class MSDKLog {
    private static final String TAG = "MSDKPIX";

    /**
     * Both switches start false: isCloseLog silences all levels, and isDebug gates only i and d.
     */
    static Boolean isDebug;
    static Boolean isCloseLog;

    public static final int NONE_LEVEL = 5;
    public static final int ERROR_LEVEL = 4;
    public static final int WARN_LEVEL = 3;
    public static final int INFO_LEVEL = 2;
    public static final int DEBUG_LEVEL = 1;
    static int level = ERROR_LEVEL;
    static {
        isDebug = false;
        isCloseLog = false;
    }
    public static boolean getIsDebug() {
        return isDebug;
    }
    public static boolean getIsCloseLog() {
        return isCloseLog;
    }
    /**
     * Stores the flag for the Java side and forwards it to native only when the C++ layer is
     * ready. If it is called earlier, nothing in this class later re-sends the value to native.
     */
    public static void setIsCloseLog(boolean isCloseLog) {
        MSDKLog.isCloseLog = isCloseLog;
        if(NDKHelper.isCppReady()){
            nativeSetIsCloseLog(isCloseLog);
        }
    }

    public static void setIsDebug(boolean isDebug) {
        MSDKLog.isDebug = isDebug;
        if(NDKHelper.isCppReady()){
            nativeSetIsDebug(isDebug);
        }
    }

    /**
     * This setter and setGameID do nothing at all when the C++ layer is not ready, because they
     * keep no Java copy of the value.
     */
    public static void setIsUseXLog(boolean isUseXLog) {
        if(NDKHelper.isCppReady()) {
            nativeUseXLog(isUseXLog);
        }
    }
    public static void setGameID(int gameID) {
        if(NDKHelper.isCppReady()){
            nativeSetGameID(gameID);
        }
    }
    /**
     * Errors and warnings are written whenever logging is not closed, regardless of isDebug.
     */
    public static void e(String msdkSeqId, String msg) {
        if(getIsCloseLog()) {
            return;
        }
        if(NDKHelper.isCppReady()) {
            nativeXLog(ERROR_LEVEL, msdkSeqId, msg);
        } else {
            MSDKPIXLogger.e(msdkSeqId, msg);
        }
    }

    public static void w(String msdkSeqId, String msg) {
        if(getIsCloseLog()) {
            return;
        }
        if(NDKHelper.isCppReady()) {
            nativeXLog(WARN_LEVEL, msdkSeqId, msg);
        } else {
            MSDKPIXLogger.w(msdkSeqId, msg);
        }
    }

    public static void i(String msdkSeqId, String msg) {
        if(getIsCloseLog()) {
            return;
        }
        if (!getIsDebug()) {
            return;
        }
        if(NDKHelper.isCppReady()) {
            nativeXLog(INFO_LEVEL, msdkSeqId, msg);
        } else {
            MSDKPIXLogger.i(msdkSeqId, msg);
        }
    }

    public static void d(String msdkSeqId, String msg) {
        if(getIsCloseLog()) {
            return;
        }
        if (!getIsDebug()) {
            return;
        }
        if(NDKHelper.isCppReady()) {
            nativeXLog(DEBUG_LEVEL, msdkSeqId, msg);
        } else {
            MSDKPIXLogger.d(msdkSeqId, msg);
        }
    }

    /**
     * Entry point for callers that already know their location. Nulls become "", the double line
     * is truncated to int (12.9 becomes 12), and the native logger is called without checking that
     * the C++ layer is ready.
     */
    public static void logging(long level, String seqID, String file, double line, String func, String message) {
        if(getIsCloseLog()) {
            return;
        }
        seqID = null == seqID||seqID.isEmpty()?"":seqID;
        file = null == file||file.isEmpty()?"":file;
        func = null == func||func.isEmpty()?"":func;
        message = null == message||message.isEmpty()?"":message;
        nativeXLog((int)level, seqID, file, (int)line, func, message);
    }

    static private void nativeXLog(int level, String msdkSeqId, String msg) {
        try {
            msdkSeqId = null == msdkSeqId||msdkSeqId.isEmpty()?"":msdkSeqId;
            msg = null == msg||msg.isEmpty()?"":msg;
            // The fifth frame is taken as the log call site, counting this method and the public
            // e, w, i or d wrapper above it. Calling this method any other way shifts which frame
            // is reported. With fewer than five frames, the placeholder file, line -1 and method
            // name are kept.
            StackTraceElement[] stackTraces = Thread.currentThread().getStackTrace();
            String fileName = "Unknown.java";
            int lineNumber = -1;
            String methodName = "UnknownFunction";
            if(stackTraces.length >= 5) {
                StackTraceElement element = stackTraces[4];
                fileName = element.getFileName();
                if (fileName == null) {
                    fileName = "Unknown.java";
                }
                lineNumber = element.getLineNumber();
                methodName = element.getMethodName();
                if(methodName == null) {
                    methodName = "UnknownFunction";
                }
            }
            // Any Exception from the stack lookup or from this call is swallowed, so a failure
            // here never reaches the caller as an Exception.
            nativeXLog(level, msdkSeqId, fileName, lineNumber, methodName, msg);
        } catch (Exception e) {
        }
    }

    static private native void nativeXLog(int level, String msdkSeqId, String filePath, int line, String funcName, String msg);
    static private native void nativeSetIsDebug(boolean isDebug);
    static private native void nativeUseXLog(boolean useXLog);
    static private native void nativeSetGameID(int gameID);
    static private native void nativeSetIsCloseLog(boolean isCloseLog);
}
