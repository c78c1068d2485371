package com.pt.sdk;

import android.hardware.usb.UsbDevice;

/**
 * The app's callbacks for a USB serial link.
 */
public interface SerialManagerCallbacks {
    void onSerialConnected(UsbDevice device);

    void onSerialConnectError(Exception e);
}
