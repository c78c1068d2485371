/*
 * Holder of shared constants for the tracker layer: log tags, a 20-byte BLE data length, and the
 * broadcast action names for GATT connection, data arrival, device sync, file upload and
 * diagnostic dump outcomes. getTrackerEventsIntentFilter bundles most of those actions into one
 * IntentFilter for registering a receiver.
 */
package com.pt.sdk;

import android.content.IntentFilter;

public class TrackerModel {

	public static final String TAG = "PT";
	public static final String TAG_MSG = "PT.MSG";

	public static final int BLE_NUS_MAX_DATA_LEN = 20;

	// Bluetooth events to establish service connections and send/receive data
	public static final String ACTION_GATT_CONNECTED = "com.pt.UART.ACTION_GATT_CONNECTED";
	public static final String ACTION_GATT_DISCONNECTED = "com.pt.UART.ACTION_GATT_DISCONNECTED";
	public static final String ACTION_GATT_SERVICES_DISCOVERED = "com.pt.UART.ACTION_GATT_SERVICES_DISCOVERED";
	public static final String ACTION_DATA_AVAILABLE = "com.pt.UART.ACTION_DATA_AVAILABLE";
	public static final String EXTRA_DATA = "com.pt.UART.EXTRA_DATA";
	public static final String DEVICE_DOES_NOT_SUPPORT_UART = "com.pt.UART.DEVICE_DOES_NOT_SUPPORT_UART";

	public static final String DEVICE_SYNC_OK = "com.pt.UART.DEVICE_SYNC_OK";
	public static final String DEVICE_SYNC_FAILURE = "com.pt.UART.DEVICE_SYNC_FAIL";

	public static final String ACTION_UPLOAD_PROGRESS = "com.pt.FUP.ACTION_UPLOAD_PROGRESS";
	public static final String ACTION_UPLOAD_FAILED = "com.pt.FUP.ACTION_UPLOAD_FAILED";
	public static final String ACTION_UPLOAD_COMPLETED = "com.pt.FUP.ACTION_UPLOAD_COMPLETED";
	public static final String ACTION_UPGRADE_NOT_REQUIRED = "com.pt.FUP.ACTION_UPGRADE_NOT_REQUIRED";

	public static final String ACTION_DIAG_DUMP_COMPLETED = "com.pt.FUP.ACTION_DIAG_DUMP_COMPLETED";
	public static final String ACTION_DIAG_DUMP_FAILED = "com.pt.FUP.ACTION_DIAG_DUMP_FAILED";


	/**
	 * Package-private constructor; every member is static, so instances are not needed outside
	 * com.pt.sdk.
	 */
	TrackerModel(){}


	/**
	 * Intent filter for the tracker events
	 */
	protected static IntentFilter getTrackerEventsIntentFilter() {
		// A new filter is built on each call. ACTION_DATA_AVAILABLE is not added, so a receiver
		// registered with this filter alone will not get data broadcasts. EXTRA_DATA is an extra
		// key, not an action, and is also left out.
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(TrackerModel.ACTION_GATT_CONNECTED);
		intentFilter.addAction(TrackerModel.ACTION_GATT_DISCONNECTED);
		intentFilter.addAction(TrackerModel.ACTION_GATT_SERVICES_DISCOVERED);
		intentFilter.addAction(TrackerModel.DEVICE_DOES_NOT_SUPPORT_UART);

		// FUP
		intentFilter.addAction(TrackerModel.ACTION_UPLOAD_PROGRESS);
		intentFilter.addAction(TrackerModel.ACTION_UPLOAD_FAILED);
		intentFilter.addAction(TrackerModel.ACTION_UPLOAD_COMPLETED);
		intentFilter.addAction(TrackerModel.ACTION_UPGRADE_NOT_REQUIRED);
		// The sync outcome actions are added with the upload group, after the four FUP actions.
		intentFilter.addAction(TrackerModel.DEVICE_SYNC_OK);
		intentFilter.addAction(TrackerModel.DEVICE_SYNC_FAILURE);

		intentFilter.addAction(TrackerModel.ACTION_DIAG_DUMP_COMPLETED);
		intentFilter.addAction(TrackerModel.ACTION_DIAG_DUMP_FAILED);
		return intentFilter;
	}

}
