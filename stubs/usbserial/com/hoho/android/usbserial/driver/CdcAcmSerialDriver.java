package com.hoho.android.usbserial.driver;

import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

/*
 * Stand-in for usb-serial-for-android, which no registry here serves: only the members the SDK
 * calls, written from its callers.
 */
public class CdcAcmSerialDriver implements UsbSerialDriver {
    private static final int USB_RT_ACM = UsbConstants.USB_TYPE_CLASS | 0x01;
    private static final int SET_LINE_CODING = 0x20;

    private final UsbDevice mDevice;
    private final UsbSerialPort mPort = new CdcAcmSerialPort();

    public CdcAcmSerialDriver(UsbDevice device) {
        mDevice = device;
    }

    @Override
    public UsbDevice getDevice() {
        return mDevice;
    }

    @Override
    public List<UsbSerialPort> getPorts() {
        return Collections.singletonList(mPort);
    }

    /** The port of the device's CDC data interface, carried by bulk transfers. */
    class CdcAcmSerialPort implements UsbSerialPort {
        private UsbDeviceConnection mConnection;
        private UsbInterface mControlInterface;
        private UsbInterface mDataInterface;
        private UsbEndpoint mReadEndpoint;
        private UsbEndpoint mWriteEndpoint;

        @Override
        public void open(UsbDeviceConnection connection) throws IOException {
            for (int i = 0; i < mDevice.getInterfaceCount(); i++) {
                UsbInterface intf = mDevice.getInterface(i);
                if (intf.getInterfaceClass() == UsbConstants.USB_CLASS_COMM) mControlInterface = intf;
                if (intf.getInterfaceClass() == UsbConstants.USB_CLASS_CDC_DATA) mDataInterface = intf;
            }
            if (mControlInterface == null || mDataInterface == null) throw new IOException("Not a CDC-ACM device");
            if (!connection.claimInterface(mDataInterface, true)) throw new IOException("Could not claim data interface");
            for (int i = 0; i < mDataInterface.getEndpointCount(); i++) {
                UsbEndpoint ep = mDataInterface.getEndpoint(i);
                if (ep.getType() != UsbConstants.USB_ENDPOINT_XFER_BULK) continue;
                if (ep.getDirection() == UsbConstants.USB_DIR_IN) mReadEndpoint = ep;
                else mWriteEndpoint = ep;
            }
            if (mReadEndpoint == null || mWriteEndpoint == null) throw new IOException("No bulk endpoints");
            mConnection = connection;
        }

        @Override
        public void setParameters(int baudRate, int dataBits, int stopBits, int parity) throws IOException {
            // Any stop-bits value other than STOPBITS_1 is sent as 2 here, whereas
            // usb-serial-for-android sends 1 for STOPBITS_1_5. The baud rate is not checked
            // either, where the library rejects values of zero or below.
            byte[] lineCoding = {
                    (byte) baudRate, (byte) (baudRate >> 8), (byte) (baudRate >> 16), (byte) (baudRate >> 24),
                    (byte) (stopBits == STOPBITS_1 ? 0 : 2), (byte) parity, (byte) dataBits};
            if (mConnection.controlTransfer(USB_RT_ACM, SET_LINE_CODING, 0, mControlInterface.getId(), lineCoding, lineCoding.length, 5000) < 0) {
                throw new IOException("SET_LINE_CODING failed");
            }
        }

        @Override
        public int read(byte[] dest, int timeout) throws IOException {
            int n = mConnection.bulkTransfer(mReadEndpoint, dest, dest.length, timeout);
            if (n < 0) {
                if (timeout == 0) throw new IOException("Connection lost");
                return 0;
            }
            return n;
        }

        @Override
        public void write(byte[] src, int timeout) throws IOException {
            for (int off = 0; off < src.length; ) {
                int n = mConnection.bulkTransfer(mWriteEndpoint, src, off, src.length - off, timeout);
                if (n <= 0) throw new IOException("Write failed at " + off + " of " + src.length);
                off += n;
            }
        }

        @Override
        public void close() throws IOException {
            if (mConnection == null) throw new IOException("Already closed");
            mConnection.releaseInterface(mDataInterface);
            mConnection.close();
            mConnection = null;
        }
    }
}
