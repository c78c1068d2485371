package com.pt.sdk;

import android.hardware.usb.UsbDevice;

import androidx.annotation.NonNull;

import no.nordicsemi.android.ble.callback.SuccessCallback;

/**
 * Told when a write has gone out, over BLE or over USB.
 */
public interface WriteSuccessCallback extends SuccessCallback {
    /**
     * USB counterpart of onRequestCompleted; SerialSocket calls it once the port write has
     * returned.
     */
    void onUsbRequestCompleted(@NonNull UsbDevice usbDevice);
}
