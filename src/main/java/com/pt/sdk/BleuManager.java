/*
 * Bluetooth manager base that adds a USB serial link beside the BLE one. usbConnect finds the USB
 * device by id and probes a driver, first with the default prober and then with CustomProber. It
 * opens the device and hands it to a SerialSocket at 115200 baud, recording the socket, the
 * connection flags and the caller's callbacks. The socket reports back through the
 * SerialIOCallbacks methods: received bytes go to the subclass's onSerialData. An IO error clears
 * the connected flag, notifies the stored callbacks and tears the link down through usbDisconnect.
 */
package com.pt.sdk;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.hoho.android.usbserial.driver.UsbSerialDriver;
import com.hoho.android.usbserial.driver.UsbSerialPort;
import com.hoho.android.usbserial.driver.UsbSerialProber;
import com.pt.TLog;

import no.nordicsemi.android.ble.BleManager;
import no.nordicsemi.android.log.ILogSession;
import no.nordicsemi.android.log.LogContract;

public abstract class BleuManager extends BleManager implements SerialIOCallbacks{
	public static final String TAG="PT";
	//Intent
	public static final String INTENT_ACTION_GRANT_USB = "com.pt.android.intent.GRANT_USB";
	public static final String INTENT_ACTION_DISCONNECT = "com.pt.android.intent.DISCONNECT";

	protected SerialSocket mSerialSocket=null;
	protected boolean isSerialConnected=false;
	protected boolean isModeUsb=false;
	private ILogSession mLogSession;

	/**
	 * Assigned only after a successful connect in usbConnect and cleared by usbDisconnect;
	 * onSerialIoError reports through it.
	 */
	SerialManagerCallbacks mSMCallbacks=null;


	public BleuManager(@NonNull Context context){
		super(context);
	}


	public void setLogger(@Nullable final ILogSession session) {
		mLogSession = session;
	}

	/**
	 * Writes to the nRF log session, which may be null, and also to logcat under the tag "nRF".
	 */
	public void log(final int priority, @NonNull final String message) {
		no.nordicsemi.android.log.Logger.log(mLogSession, LogContract.Log.Level.fromPriority(priority), message);
		Log.println(priority, "nRF", message);
	}


	/**
	 * Each failure before the socket is created is only logged through TLog and returns without
	 * invoking callbacks. Only an exception from creating or connecting the SerialSocket reaches
	 * onSerialConnectError.
	 */
	public void usbConnect(@NonNull Context context,Integer deviceId,int portNum,SerialManagerCallbacks callbacks){
		UsbManager mUsbManager=(UsbManager)context.getSystemService(Context.USB_SERVICE);
		UsbDevice device=null;
		// There is no break, so if several devices matched, the last one would win.
		for(UsbDevice usbdevice:mUsbManager.getDeviceList().values()){
			if(usbdevice.getDeviceId()==deviceId){
				device=usbdevice;
			}
		}
		if (device == null) {
			TLog.e(TAG,"connection failed: device not found");
			return;
		}
		UsbSerialDriver driver = UsbSerialProber.getDefaultProber().probeDevice(device);
		if (driver == null) {
			driver = CustomProber.getCustomProber().probeDevice(device);
		}
		if(driver == null){
			TLog.e(TAG,"connection failed: no driver for device");
			return;
		}
		// Ports are zero-indexed, so a driver with 1 port accepts only portNum 0; portNum 1 gives
		// 1 <= 1 and is rejected.
		if(driver.getPorts().size() <= portNum) {
			TLog.e(TAG,"connection failed: not enough ports at device");
			return;
		}
		TLog.i(TAG,"Available ports:"+driver.getPorts().size());
		UsbSerialPort usbSerialPort = driver.getPorts().get(portNum);
		UsbDeviceConnection usbConnection = mUsbManager.openDevice(driver.getDevice());
		// openDevice yields null both when permission is missing and when opening fails, so
		// hasPermission is checked only to pick the log message.
		if(usbConnection == null) {
			if (!mUsbManager.hasPermission(driver.getDevice()))
				TLog.e(TAG,"connection failed: permission denied");
			else
				TLog.e(TAG,"connection failed: open failed");
			return;
		}
		try {
			mSerialSocket=new SerialSocket(device);
			mSerialSocket.connect(context,this,usbConnection,usbSerialPort,115200);
			// The flags and callbacks are set only after connect returns without throwing, so a
			// failed connect leaves isSerialConnected false.
			isModeUsb=true;
			isSerialConnected=true;
			mSMCallbacks=callbacks;
			TLog.d(TAG,"Serial USB connected. Serial IO manager running ...");
			callbacks.onSerialConnected(device);
		} catch (Exception e) {
			callbacks.onSerialConnectError(e);
		}
	}

	/**
	 * Only isSerialConnected and the callbacks are reset; mSerialSocket and isModeUsb keep their
	 * values, so getUsbDevice still returns the last device afterwards.
	 */
	public void usbDisconnect(@NonNull Context context){
		if(mSerialSocket!=null){
			mSerialSocket.disconnect();
			isSerialConnected=false;
			mSMCallbacks=null;
			TLog.d(TAG,"Serial USB disconnected.");
		}
	}

	public UsbDevice getUsbDevice(){
		if(mSerialSocket!=null){
			return mSerialSocket.getDevice();
		}
		return null;
	}

	public boolean isSerialConnected() {
		return isSerialConnected;
	}

	@Override
	public abstract void onSerialData(byte[] data);

	@Override
	public void onSerialIoError(Exception e){
		// The flag is cleared before the callbacks run, so isSerialConnected already reads false
		// inside onSerialConnectError.
		TLog.d(TAG,"Serial IO manager error:" + e);
		isSerialConnected=false;
		mSMCallbacks.onSerialConnectError(e);
		usbDisconnect(getContext());
	}

}
