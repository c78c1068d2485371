package com.pt.stubs.tracker;

import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbManager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Part of the tracker stand-in: opening a device needs the USB permission, as on Android, and the
 * connections opened are kept for the device side.
 */
@Implements(UsbManager.class)
public class ShadowTrackerUsbManager extends ShadowUsbManager {
    /** The connection last opened to each device, by device name. */
    final Map<String, UsbDeviceConnection> connections = new ConcurrentHashMap<>();

    @Implementation
    @Override
    protected UsbDeviceConnection openDevice(UsbDevice device) {
        if (!hasPermission(device)) return null;
        UsbDeviceConnection connection = super.openDevice(device);
        connections.put(device.getDeviceName(), connection);
        return connection;
    }
}
