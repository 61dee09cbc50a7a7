package com.pelronix.embedded;

/**
 * Receives the engine's plug-in log lines through PxLog.AddLogListener.
 */
public interface PxLogListener {
    /**
     * Level and id arrive as plain ints.
     */
    void Log(int iLevel, int iLogid, String pcMsg);
}
