package com.hoho.android.usbserial.driver;

import java.util.HashMap;
import java.util.Map;

/*
 * Stand-in for usb-serial-for-android, which no registry here serves: only the members the SDK
 * calls, written from its callers.
 */
public class ProbeTable {
    private final Map<Integer, Class<? extends UsbSerialDriver>> mProducts = new HashMap<>();

    public ProbeTable addProduct(int vendorId, int productId, Class<? extends UsbSerialDriver> driverClass) {
        mProducts.put((vendorId << 16) | productId, driverClass);
        return this;
    }

    public Class<? extends UsbSerialDriver> findDriver(int vendorId, int productId) {
        return mProducts.get((vendorId << 16) | productId);
    }
}
