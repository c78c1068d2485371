package com.pt.sdk;

import android.hardware.usb.UsbDevice;

import androidx.annotation.NonNull;

import no.nordicsemi.android.ble.callback.FailCallback;

/**
 * Told when a write failed, over BLE or over USB, with a FailCallback reason.
 */
public interface WriteFailCallback extends FailCallback {
    /**
     * USB counterpart of onRequestFailed; SerialSocket passes FailCallback.REASON_REQUEST_FAILED.
     */
    void onUsbRequestFailed(@NonNull UsbDevice usbDevice, int status);
}
