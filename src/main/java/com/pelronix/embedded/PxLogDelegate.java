/*
 * Receives log text in place of Android logging, one method per severity.
 */
package com.pelronix.embedded;

public interface PxLogDelegate {
    void Log(String msg);

    void Warn(String msg);

    void Error(String msg);
}
