package com.pt.stubs.tracker;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Part of the tracker stand-in: bulk transfers carried both ways. An IN transfer blocks until the
 * device side gives data (-1 after the timeout, or once the link is closed or fails); an OUT
 * transfer is queued for the device side.
 */
@Implements(UsbDeviceConnection.class)
public class ShadowTrackerUsbConnection extends ShadowUsbDeviceConnection {
    private static final byte[] DOWN = new byte[0];

    final LinkedBlockingQueue<byte[]> toHost = new LinkedBlockingQueue<>();
    final LinkedBlockingQueue<byte[]> fromHost = new LinkedBlockingQueue<>();
    volatile boolean closed;
    private byte[] mPending;

    @Implementation
    @Override
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int offset, int length, int timeout) {
        // An OUT transfer here always takes every byte at once and never fails; on Android it can
        // return -1.
        if (endpoint.getDirection() == UsbConstants.USB_DIR_OUT) {
            fromHost.add(Arrays.copyOfRange(buffer, offset, offset + length));
            return length;
        }
        try {
            byte[] chunk = mPending != null ? mPending
                    : timeout == 0 ? toHost.take() : toHost.poll(timeout, TimeUnit.MILLISECONDS);
            if (chunk == null || chunk == DOWN) {
                if (chunk == DOWN) toHost.add(DOWN);
                return -1;
            }
            int n = Math.min(length, chunk.length);
            System.arraycopy(chunk, 0, buffer, offset, n);
            mPending = n < chunk.length ? Arrays.copyOfRange(chunk, n, chunk.length) : null;
            return n;
        } catch (InterruptedException e) {
            return -1;
        }
    }

    @Implementation
    @Override
    protected int bulkTransfer(UsbEndpoint endpoint, byte[] buffer, int length, int timeout) {
        return bulkTransfer(endpoint, buffer, 0, length, timeout);
    }

    @Implementation
    protected void close() {
        closed = true;
        fail();
    }

    /** Makes every IN transfer from now on fail, as when the cable is pulled. */
    void fail() {
        toHost.add(DOWN);
    }
}
