package com.pt.stubs.tracker;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbConstants;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbEndpoint;
import android.hardware.usb.UsbInterface;
import android.hardware.usb.UsbManager;

import com.pt.sdk.CustomProber;

import org.robolectric.shadow.api.Shadow;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the tracker (a device), USB side: a CDC-ACM device with the tracker's ids on
 * Robolectric's UsbManager, with the three shadows beside it (src/test/resources/robolectric.properties
 * names them). It serves the connection the
 * SDK opens: CTRL frames as the BLE side does, and XModem-CRC's receiver side once armed.
 */
public class UsbTracker extends Tracker {
    private static final byte SOH = 1, EOT = 4, ACK = 6, NAK = 0x15;

    public final UsbDevice device;
    /** How many of the next XModem blocks arrive damaged (CRC then fails). */
    public volatile int damageBlocks;
    /** NAKs sent for damaged XModem blocks. */
    public volatile int naks;

    private final ShadowTrackerUsbManager mManager;
    private volatile ShadowTrackerUsbConnection mLink;
    private volatile boolean mXModem;
    private boolean mBlocksStarted;
    private final ByteArrayOutputStream mXIn = new ByteArrayOutputStream();
    private final ByteArrayOutputStream mXFile = new ByteArrayOutputStream();

    public UsbTracker(Context context, String name, int vendorId, int productId, boolean permission) {
        UsbInterface comm = new UsbInterface(0, 0, "comm", UsbConstants.USB_CLASS_COMM, 2, 1);
        comm.setEndpoints(new UsbEndpoint[0]);
        UsbInterface data = new UsbInterface(1, 0, "data", UsbConstants.USB_CLASS_CDC_DATA, 0, 0);
        data.setEndpoints(new UsbEndpoint[]{
                new UsbEndpoint(0x81, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0),
                new UsbEndpoint(0x02, UsbConstants.USB_ENDPOINT_XFER_BULK, 64, 0)});
        UsbConfiguration config = new UsbConfiguration(1, "cdc", 0, 50);
        config.setInterfaces(new UsbInterface[]{comm, data});
        device = new UsbDevice.Builder(name, vendorId, productId, UsbConstants.USB_CLASS_COMM, 0, 0,
                "PT", "Tracker", "1.0", new UsbConfiguration[]{config}, "SN0001",
                false, false, false, false, false)
                .build(new IUsbSerialReader.Stub() {
                    @Override
                    public String getSerial(String packageName) {
                        return "SN0001";
                    }
                });
        UsbManager usbManager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        shadowOf(usbManager).addOrUpdateUsbDevice(device, permission);
        mManager = Shadow.extract(usbManager);
        Thread t = new Thread(this::serve, "UsbTracker");
        t.setDaemon(true);
        t.start();
    }

    /** A tracker with the ids CustomProber knows. */
    public UsbTracker(Context context, String name) {
        this(context, name, CustomProber.TRACKER_VENDOR_ID, CustomProber.TRACKER_PRODUCT_ID, true);
    }

    @Override
    protected void send(byte[] data) {
        link().toHost.add(data);
    }

    /** The connection the SDK opened to this device, null before. */
    private ShadowTrackerUsbConnection link() {
        UsbDeviceConnection c = mManager.connections.get(device.getDeviceName());
        if (c != null && (mLink == null || mLink.closed)) mLink = Shadow.extract(c);
        return mLink;
    }

    /** Gets ready to receive a file of the given size by XModem, asking for it with 'C'. */
    public synchronized void expectXModem(int size) {
        expectFile(size);
        mXFile.reset();
        mXIn.reset();
        mBlocksStarted = false;
        mXModem = true;
    }

    /** Makes the link fail, as when the cable is pulled. */
    public void unplug() {
        link().fail();
    }

    private void serve() {
        try {
            while (link() == null) {
                Thread.sleep(5);
            }
            long lastAsk = 0;
            while (!mLink.closed) {
                byte[] b = mLink.fromHost.poll(50, TimeUnit.MILLISECONDS);
                boolean xmodem;
                synchronized (this) {
                    xmodem = mXModem;
                    if (xmodem && !mBlocksStarted && System.currentTimeMillis() - lastAsk > 500) {
                        lastAsk = System.currentTimeMillis();
                        send(new byte[]{'C'});
                    }
                    if (b != null && xmodem) onXModemBytes(b);
                }
                if (b != null && !xmodem) onCtrlBytes(b);
            }
        } catch (InterruptedException ignored) {
            // the test is over
        }
    }

    private void onXModemBytes(byte[] b) {
        mXIn.write(b, 0, b.length);
        byte[] in = mXIn.toByteArray();
        if (in[0] == EOT) {
            mXModem = false;
            send(new byte[]{ACK});
            byte[] file = mXFile.toByteArray();
            onFileData(file, 0, file.length);
        } else if (in[0] == SOH && in.length >= 133) {
            mBlocksStarted = true;
            byte[] block = Arrays.copyOf(in, 133);
            if (damageBlocks > 0) {
                damageBlocks--;
                block[10] ^= 0x55;
            }
            int crc = ((block[131] & 0xff) << 8) | (block[132] & 0xff);
            int num = block[1] & 0xff;
            if (crc != crc16(block, 3, 128) || num != (~block[2] & 0xff)) {
                naks++;
                send(new byte[]{NAK});
            } else {
                // A block out of sequence is ACKed and dropped here, where an XModem receiver
                // would cancel the transfer.
                if (num == ((mXFile.size() / 128 + 1) & 0xff)) mXFile.write(block, 3, 128);
                send(new byte[]{ACK});
            }
        } else if (in[0] == SOH) {
            return;
        }
        mXIn.reset();
    }

    private static int crc16(byte[] b, int off, int len) {
        int crc = 0;
        for (int i = off; i < off + len; i++) {
            crc ^= (b[i] & 0xff) << 8;
            for (int k = 0; k < 8; k++) crc = (crc & 0x8000) != 0 ? (crc << 1) ^ 0x1021 : crc << 1;
        }
        return crc & 0xffff;
    }
}
