/*
 * Owns one open USB serial port to the tracker. connect registers a not-exported receiver for the
 * disconnect broadcast, opens the port at the given baud rate with 8 data bits, 1 stop bit and no
 * parity, and starts a reader thread. That thread hands each read, copied, to whichever listener
 * is current; XModem swaps itself in with setListener while it sends. disconnect stops the loop,
 * unregisters the receiver and closes the port and connection; the null context makes repeated
 * calls do nothing.
 */
package com.pt.sdk;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.hoho.android.usbserial.driver.UsbSerialPort;
import com.pt.TLog;

import java.io.IOException;
import java.util.Arrays;

import no.nordicsemi.android.ble.callback.FailCallback;

/**
 * A USB serial link to the tracker: writes frames to the port, and a reader thread of its own
 * hands what it reads to the listener.
 */
public class SerialSocket implements Runnable {
    /**
     * Timeout in ms given to each port write.
     */
    private static final int WRITE_WAIT_MILLIS = 2000;

    private final UsbDevice mDevice;
    private Context mContext;
    private UsbDeviceConnection mConnection;
    private UsbSerialPort mPort;
    /**
     * Read by the reader thread while other threads swap or clear it, hence volatile.
     */
    private volatile SerialIOCallbacks mListener;
    private volatile boolean mConnected = false;

    /**
     * On the disconnect broadcast it reports an IOException to the listener first, then tears the
     * link down.
     */
    private final BroadcastReceiver mDisconnectReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (mListener != null) {
                mListener.onSerialIoError(new IOException("background disconnect"));
            }
            disconnect();
        }
    };

    public SerialSocket(@NonNull UsbDevice device) {
        mDevice = device;
    }

    public void connect(@NonNull Context context, @NonNull SerialIOCallbacks listener,
                        @NonNull UsbDeviceConnection connection, @NonNull UsbSerialPort port,
                        int baudRate) throws IOException {
        mContext = context;
        mListener = listener;
        mConnection = connection;
        mPort = port;
        IntentFilter filter = new IntentFilter(BleuManager.INTENT_ACTION_DISCONNECT);
        // From Android 13 on, a receiver must state whether it is exported; RECEIVER_NOT_EXPORTED
        // takes broadcasts from this app only.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(mDisconnectReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(mDisconnectReceiver, filter);
        }
        // If opening or configuring fails, disconnect unregisters the receiver and closes the
        // connection before the exception is rethrown; mConnected stays false and no reader thread
        // starts.
        try {
            port.open(connection);
            port.setParameters(baudRate, UsbSerialPort.DATABITS_8, UsbSerialPort.STOPBITS_1, UsbSerialPort.PARITY_NONE);
        } catch (IOException e) {
            disconnect();
            throw e;
        }
        // Set before the thread starts so that its loop condition is already true.
        mConnected = true;
        new Thread(this, "SerialSocket").start();
    }

    public void disconnect() {
        // mContext is null before connect and after a disconnect, so both cases return here.
        if (mContext == null) return;
        // Cleared first, so the reader loop exits and an exception caused by closing the port
        // below is not reported.
        mConnected = false;
        mListener = null;
        try {
            // unregisterReceiver throws IllegalArgumentException when the receiver is not
            // registered.
            mContext.unregisterReceiver(mDisconnectReceiver);
        } catch (IllegalArgumentException ignored) {
            // not registered
        }
        try {
            mPort.close();
        } catch (IOException ignored) {
            // closing anyway
        }
        mConnection.close();
        mContext = null;
    }

    public UsbDevice getDevice() {
        return mDevice;
    }

    /**
     * Hands what the port reads to another listener, as XModem does while it sends.
     * @return the listener that had it.
     */
    SerialIOCallbacks setListener(SerialIOCallbacks listener) {
        SerialIOCallbacks previous = mListener;
        mListener = listener;
        return previous;
    }

    void write(@NonNull byte[] data) throws IOException {
        // Fails before touching the port when not connected, including before connect, when mPort
        // is still null.
        if (!mConnected) throw new IOException("not connected");
        mPort.write(data, WRITE_WAIT_MILLIS);
    }

    /**
     * Turns an IOException into the fail callback with REASON_REQUEST_FAILED; no exception reaches
     * the caller.
     */
    public void write(@NonNull ControlFrame frame, @Nullable WriteSuccessCallback scb, @Nullable WriteFailCallback fcb) {
        try {
            write(frame.toBytes());
            if (scb != null) scb.onUsbRequestCompleted(mDevice);
        } catch (IOException e) {
            TLog.w(TrackerModel.TAG, "USB write failed", e);
            if (fcb != null) fcb.onUsbRequestFailed(mDevice, FailCallback.REASON_REQUEST_FAILED);
        }
    }

    @Override
    public void run() {
        byte[] buffer = new byte[4096];
        try {
            while (mConnected) {
                // A timeout of 0 makes the read wait with no time limit until data arrives.
                int len = mPort.read(buffer, 0);
                // Read once into a local, so a listener swapped or cleared meanwhile cannot be
                // null at the call.
                SerialIOCallbacks listener = mListener;
                if (len > 0 && listener != null) {
                    // The buffer is reused by the next read, so each listener gets its own copy of
                    // just the bytes read.
                    listener.onSerialData(Arrays.copyOf(buffer, len));
                }
            }
        } catch (Exception e) {
            SerialIOCallbacks listener = mListener;
            // Errors are passed on only while still connected, so the failed read that follows
            // disconnect stays silent.
            if (mConnected && listener != null) {
                listener.onSerialIoError(e);
            }
        }
    }
}
