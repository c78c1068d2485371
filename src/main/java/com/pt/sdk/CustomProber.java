package com.pt.sdk;

import com.hoho.android.usbserial.driver.CdcAcmSerialDriver;
import com.hoho.android.usbserial.driver.ProbeTable;
import com.hoho.android.usbserial.driver.UsbSerialProber;

/**
 * Knows the tracker's USB ids, which the default prober does not: the tracker is a CDC-ACM device.
 */
public class CustomProber {
    public static final int TRACKER_VENDOR_ID = 0x1915;
    public static final int TRACKER_PRODUCT_ID = 0x520F;

    /**
     * The table holds only the tracker's vendor and product pair, so this prober matches no other
     * device.
     */
    static UsbSerialProber getCustomProber() {
        ProbeTable customTable = new ProbeTable();
        customTable.addProduct(TRACKER_VENDOR_ID, TRACKER_PRODUCT_ID, CdcAcmSerialDriver.class);
        return new UsbSerialProber(customTable);
    }
}
