package com.pelronix.embedded;

/**
 * Takes the bytes of a file that the engine asked for.
 */
interface PxEbdNativeFileLoaderListener {
    /**
     * strUrl names the file that was asked for; exceptions pass to the caller.
     */
    int OnLoadedCall(String strUrl, byte[] data) throws Exception;
}
