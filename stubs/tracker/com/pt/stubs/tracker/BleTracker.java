package com.pt.stubs.tracker;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import com.pt.sdk.Uart;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import no.nordicsemi.android.ble.BleManager;

/**
 * Stand-in for the tracker (a device), BLE side, on Robolectric's Bluetooth shadows: the Uart
 * service, CTRL frames on RX and TX, file chunks on RX_BIN. Every callback to the SDK goes
 * through the main looper.
 */
public class BleTracker extends Tracker {
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    public final BluetoothDevice device;
    /** Every chunk written on RX and RX_BIN, in order. */
    public final List<byte[]> chunks = new CopyOnWriteArrayList<>();

    private final Handler mMain = new Handler(Looper.getMainLooper());
    private final BluetoothGattCharacteristic mRx = characteristic(Uart.RX_CHAR_UUID, false);
    private final BluetoothGattCharacteristic mTx = characteristic(Uart.TX_CHAR_UUID, true);
    private final BluetoothGattCharacteristic mRxBin = characteristic(Uart.RX_BIN_CHAR_UUID, false);
    private BluetoothGatt mGatt;
    private BluetoothGattCallback mSdk;

    public BleTracker(String address, String name) {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        BluetoothGattService service = new BluetoothGattService(Uart.RX_SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        service.addCharacteristic(mRx);
        service.addCharacteristic(mTx);
        service.addCharacteristic(mRxBin);
        service.addCharacteristic(characteristic(Uart.TX_BIN_CHAR_UUID, true));
        shadowOf(device).setGattConnectionInterceptor(gatt -> {
            mGatt = gatt;
            shadowOf(gatt).addDiscoverableService(service);
            mSdk = shadowOf(gatt).getGattCallback();
            shadowOf(gatt).setGattCallback(new Link());
        });
    }

    private static BluetoothGattCharacteristic characteristic(UUID uuid, boolean notify) {
        BluetoothGattCharacteristic c = new BluetoothGattCharacteristic(uuid,
                notify ? BluetoothGattCharacteristic.PROPERTY_NOTIFY
                        : BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE,
                notify ? BluetoothGattCharacteristic.PERMISSION_READ : BluetoothGattCharacteristic.PERMISSION_WRITE);
        if (notify) {
            c.addDescriptor(new BluetoothGattDescriptor(CCCD,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        }
        return c;
    }

    /** Connects the manager to this tracker and waits until it is ready. */
    public boolean connect(BleManager manager) {
        manager.connect(device).enqueue();
        shadowOf(mGatt).notifyConnection(device.getAddress());
        return await(manager::isReady, 10000);
    }

    @Override
    protected void send(byte[] data) {
        mMain.post(() -> mSdk.onCharacteristicChanged(mGatt, mTx, data));
    }

    /** Forwards the GATT callbacks to the SDK through the main looper and takes what it writes. */
    private class Link extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            mMain.post(() -> mSdk.onConnectionStateChange(gatt, status, newState));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            mMain.post(() -> mSdk.onServicesDiscovered(gatt, status));
        }

        @Override
        public void onMtuChanged(BluetoothGatt gatt, int mtu, int status) {
            mMain.post(() -> mSdk.onMtuChanged(gatt, mtu, status));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            mMain.post(() -> mSdk.onDescriptorWrite(gatt, descriptor, status));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic c, int status) {
            byte[] value = c.getValue().clone();
            chunks.add(value);
            mMain.post(() -> mSdk.onCharacteristicWrite(gatt, c, status));
            if (c.getUuid().equals(Uart.RX_CHAR_UUID)) {
                onCtrlBytes(value);
            } else if (c.getUuid().equals(Uart.RX_BIN_CHAR_UUID)) {
                // header: eof in bit 7, sequence in bits 5-6, payload length in bits 0-4
                onFileData(value, 1, value[0] & 0x1f);
            }
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic c) {
            mMain.post(() -> mSdk.onCharacteristicChanged(gatt, c));
        }

        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic c, byte[] value) {
            mMain.post(() -> mSdk.onCharacteristicChanged(gatt, c, value));
        }
    }
}
