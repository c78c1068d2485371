package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbDevice;

import java.util.List;

/*
 * Stand-in for usb-serial-for-android, which no registry here serves: only the members the SDK
 * calls, written from its callers.
 */
public interface UsbSerialDriver {
    UsbDevice getDevice();

    List<UsbSerialPort> getPorts();
}
