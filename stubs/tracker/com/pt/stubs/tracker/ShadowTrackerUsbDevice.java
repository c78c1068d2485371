package com.pt.stubs.tracker;

import android.hardware.usb.UsbDevice;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Part of the tracker stand-in: the device id that Android derives natively from the device
 * name, bus * 1000 + device ("/dev/bus/usb/001/002" is 1002).
 */
@Implements(UsbDevice.class)
public class ShadowTrackerUsbDevice {
    @Implementation
    protected static int native_get_device_id(String name) {
        String[] parts = name.split("/");
        return Integer.parseInt(parts[parts.length - 2]) * 1000 + Integer.parseInt(parts[parts.length - 1]);
    }
}
