package com.pt.sdk;

/**
 * Receives what the SerialSocket's reader thread reads from the port.
 */
public interface SerialIOCallbacks {
    /**
     * Called on the reader thread with a fresh array holding only the bytes read.
     */
    void onSerialData(byte[] data);

    void onSerialIoError(Exception e);
}
