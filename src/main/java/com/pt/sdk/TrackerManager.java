package com.pt.sdk;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresPermission;

import com.pt.TLog;
import com.pt.sdk.request.ConfigureVDashboard;
import com.pt.sdk.request.GetTrackerInfo;
import com.pt.sdk.request.inbound.FileTransferResultRequest;
import com.pt.sdk.request.inbound.SPNEventRequest;
import com.pt.sdk.request.inbound.StoredTelemetryEventRequest;
import com.pt.sdk.request.inbound.TelemetryEventRequest;
import com.pt.sdk.request.inbound.VDashboardEventRequest;
import com.pt.sdk.response.ClearDiagTroubleCodesResponse;
import com.pt.sdk.response.ClearStoredEventsResponse;
import com.pt.sdk.response.ConfigureSPNEventResponse;
import com.pt.sdk.response.ConfigureVDashboardResponse;
import com.pt.sdk.response.GetDiagTroubleCodesResponse;
import com.pt.sdk.response.GetStoredEventsCountResponse;
import com.pt.sdk.response.GetSystemVarResponse;
import com.pt.sdk.response.GetTrackerInfoResponse;
import com.pt.sdk.response.GetVehicleInfoResponse;
import com.pt.sdk.response.RetrieveStoredEventsResponse;
import com.pt.sdk.response.SetSystemVarResponse;
import com.pt.sdk.response.outbound.AckVDashboardEvent;
import com.pt.sdk.response.outbound.CompleteFileTransfer;
import com.pt.ws.CHFirmwareMgt;
import com.pt.ws.Firmware;
import com.pt.ws.FirmwareMgt;
import com.pt.ws.PtError;
import com.pt.ws.TrackerInfo;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.atomic.AtomicBoolean;

import no.nordicsemi.android.ble.WriteRequest;
import no.nordicsemi.android.ble.callback.DataReceivedCallback;
import no.nordicsemi.android.ble.callback.DataSentCallback;
import no.nordicsemi.android.ble.data.Data;
import no.nordicsemi.android.log.LogContract;

/**
 * This is the main Tracker Bluetooth class. It provides Bluetooth communication
 * with the connected VIDA Tracker. In order to communicate with the device,
 * developer must use (or override) this class.
 */
public class TrackerManager extends BleuManager {
    public static final String TAG = "PT"; //prefix for all logging

    public static final int FT_CTRL = 0;
    public static final int FT_BLE = 1;
    /**
     * Reassembles CTRL frames from arbitrarily split chunks. A frame starts at '$' and ends at the
     * first '\r' after it.
     */
    protected static class Framer {
        boolean hasSof = false;
        int sof = 0; //Byte index of SOF '$'
        int eof = 0; //Byte index of EOF '\r'

        @NonNull
        StringBuffer sb = new StringBuffer();

        public Framer() {
            reset();
        }

        /**
         * Bytes are decoded with the platform default charset, so one multi-byte character split
         * across two chunks may not decode as it was sent.
         */
        public synchronized void append(byte[] chunk) {
            sb.append(new String(chunk));
        }

        /**
         * Returns the next complete CTRL frame in the buffer and removes it.
         * @return The frame, null if no complete frame is buffered.
         */
        @Nullable
        public synchronized ControlFrame getFrame() {
            boolean foundFrame = false;
            int i = 0;

            // Scans from index 0 on every call, so a '$' seen later replaces an earlier one as the
            // frame start: bytes before the last '$' that precedes a '\r' are discarded with the
            // frame. A '\r' seen before any '$' is ignored.
            while (sb.length() > 0) {
                if (sb.charAt(i) == '$') {
                    sof = i;
                    hasSof = true;
                } else if (sb.charAt(i) == '\r' && hasSof) {
                    eof = i;
                    foundFrame = true;
                    break;
                }

                // Stops after the last buffered character; without a '\r' after a '$' no frame is
                // returned and the partial data stays buffered until more chunks arrive.
                if (++i > sb.length() - 1)
                    break;
            }

            if (foundFrame) {
                // The frame spans from '$' to '\r' inclusive. For a buffer "xx$ABC\r$D", sof=2 and
                // eof=6, so the frame is "$ABC\r".
                StringBuffer tsb = new StringBuffer(sb.substring(sof, eof + 1));
                // Everything up to and including the '\r' is removed, including any junk before
                // the '$', so "$D" stays buffered for the next call.
                sb.delete(0, eof + 1);
                hasSof = false;

                return new ControlFrame(tsb);
            }

            return null;
        }

        /**
         * Leaves hasSof, sof and eof pointing at nothing; any partially received frame is dropped.
         */
        void reset() {
            hasSof = false;
            sof = 0;
            eof = 0;
            sb.setLength(0);
        }
    }

    /**
     * Session statistics
     */
    public class SessionStats {
        public long requestTxCnt = 0;
        public long requestRxCnt = 0;
        public long responseTxCnt = 0;
        public long responseRxCnt = 0;
        public long frameErrCnt = 0;

        protected void reset() {
            requestTxCnt = 0;
            requestRxCnt = 0;
            responseTxCnt = 0;
            responseRxCnt = 0;
            frameErrCnt = 0;
        }
    }

    public SessionStats mStats = new SessionStats();

    @Nullable
    private BluetoothGattCharacteristic mRXCharacteristic, mTXCharacteristic;

    @Nullable
    protected BluetoothGattCharacteristic mRXBinCharacteristic, mTXBinCharacteristic;

    /**
     * Never set to true in the code shown here, so sendRequest and sendResponse always split
     * writes into MTU - 3 byte chunks.
     */
    protected boolean mUseLongWrite = false;

    @Nullable
    protected TrackerInfo mTrackerInfo = null;

    @NonNull
    private final TrackerUpdater mUHT;
    /**
     * Set when the tracker reports a successful file transfer. The next EV_BLE_ON event then asks
     * for tracker info, and the SIF response consumes the flag.
     */
    boolean wasUpdatePerformed = false;

    @Nullable
    TelemetryEvent mLastEv = null;

    @Nullable
    protected TrackerManagerCallbacks mCallbacks = null;

    @NonNull
    Framer framer = new Framer();

    protected VirtualDashboard mVdbd = new VirtualDashboard();

    public TrackerManager(@NonNull Context context) {
        super(context);
        mUHT = new TrackerUpdater(this);
        mVdbd.reset();
        mStats.reset();
    }

    /**
     * Sets the callback for Tracker matters.
     *
     * @param callbacks
     */
    public void setTrackerManagerCallbacks(@NonNull TrackerManagerCallbacks callbacks) {
        Objects.requireNonNull(callbacks, "callbacks can not be null");
        mCallbacks = callbacks;
    }

    public void setVirtualDashboard(boolean flag) {
        ConfigureVDashboard cdbd = new ConfigureVDashboard(flag);

        sendRequest(cdbd, null, null);
    }

    public VirtualDashboard getVirtualDashboard() {
        return mVdbd;
    }

    @NonNull
    protected TrackerManagerCallbacks getTrackerManagerCallback() {
        return mCallbacks;
    }

    @NonNull
    @Override
    protected BleManagerGattCallback getGattCallback() {
        return new TrackerGattCallback();
    }

    /**
     * BluetoothGatt callbacks object.
     */
    private class TrackerGattCallback extends BleManagerGattCallback {
        @NonNull
        protected StringBuffer mCtrlBuffer = new StringBuffer();

        /**
         * The notification callback must be registered before notifications are enabled, so that
         * early frames are not lost. The framer is reset so that bytes left from a previous link
         * do not join new frames.
         */
        @Override
        protected void initialize() {
            setNotificationCallback(mTXCharacteristic).with(new DataReceivedCallback() {
                @Override
                public void onDataReceived(@NonNull final BluetoothDevice device, @NonNull final Data data) {
                    if (device == null) {
                        TLog.e(TAG, "A null device encountered, ignoring callback!");
                        return;
                    }

                    if ((data == null) || (data.size() == 0)) {
                        TLog.e(TAG, "No data encountered, ignoring callback!");
                        return;
                    }

                    String text = data.getStringValue(0);
                    log(LogContract.Log.Level.APPLICATION, "\"" + text + "\" received");

                    framer.append(data.getValue());

                    try {
                        // One notification can hold several frames, or only part of one, so frames
                        // are drained in a loop until none is complete.
                        ControlFrame frame = framer.getFrame();

                        while (frame != null) {
                            // The frame type prefix decides the direction: "R" means a request
                            // from the tracker and "S" means a response to one of our requests.
                            if (frame.mType.startsWith("R")) {
                                onRxRequest(device, new BaseRequest(frame));
                                mStats.requestRxCnt++;
                            } else if (frame.mType.startsWith("S")) {
                                onRxResponse(device, new BaseResponse(frame));
                                mStats.responseRxCnt++;
                            } else {
                                TLog.w(TAG, "TM: Unexpected BLE control frame: " + frame.mType);
                            }

                            frame = framer.getFrame();
                        }
                    } catch (Exception ex) {
                        mStats.frameErrCnt++;
                        TLog.e(TAG, "TM: BLE Frame processing exception", ex.fillInStackTrace());
                        framer.reset();
                    }
                }
            });
            // Requests a 260-byte MTU. With split writes, each chunk then carries at most MTU - 3
            // bytes (257 if the full MTU is granted).
            requestMtu(260).enqueue();
            enableNotifications(mTXCharacteristic).enqueue();
            wasUpdatePerformed = false;
            framer.reset();
        }

        @Override
        protected boolean isRequiredServiceSupported(@NonNull final BluetoothGatt gatt) {
            final BluetoothGattService service = gatt.getService(Uart.RX_SERVICE_UUID);

            if (service != null) {
                mRXCharacteristic = service.getCharacteristic(Uart.RX_CHAR_UUID);
                mTXCharacteristic = service.getCharacteristic(Uart.TX_CHAR_UUID);
                mRXBinCharacteristic = service.getCharacteristic(Uart.RX_BIN_CHAR_UUID);
                mTXBinCharacteristic = service.getCharacteristic(Uart.TX_BIN_CHAR_UUID);
            }

            boolean writeRequest = false;
            boolean writeCommand = false;

            if (mRXCharacteristic != null) {
                final int rxProperties = mRXCharacteristic.getProperties();
                writeRequest = (rxProperties & BluetoothGattCharacteristic.PROPERTY_WRITE) > 0;
                writeCommand = (rxProperties & BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE) > 0;

                // Set the WRITE REQUEST type when the characteristic supports it.
                // This will allow to send long write (also if the characteristic
                // support it). In case there is no WRITE REQUEST property, this
                // manager will divide texts longer than MTU - 3 bytes into up to
                // MTU - 3 bytes chunks.
                if (writeRequest)
                    mRXCharacteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                else mUseLongWrite = false;
            }
            // The service is usable only with both UART characteristics and a write type on RX.
            // The binary characteristics are optional.
            return mRXCharacteristic != null &&
                    mTXCharacteristic != null &&
                    (writeRequest || writeCommand);
        }

        @Override
        protected void onDeviceDisconnected() {
            mRXCharacteristic = null;
            mTXCharacteristic = null;
            mRXBinCharacteristic = null;
            mTXBinCharacteristic = null;
            mUseLongWrite = false;
            // Unlike the framer, this is cleared only on disconnect. It is not read anywhere in
            // the code shown here.
            mCtrlBuffer.setLength(0);
            mTrackerInfo = null;
            wasUpdatePerformed = false;
            mLastEv = null;
        }

        @Override
        protected void onServicesInvalidated() {

        }

        /**
         * ControlRequests received over the air should go through this method.
         *
         * @param device
         * @param req    BaseRequest received.
         */
        void onRxRequest(@NonNull final BluetoothDevice device, @NonNull BaseRequest req) {
            String addr = device.getAddress();

            _onRxRequest(addr, req);
        }

        /**
         * Responses received over the air for control requests should go through
         * this method.
         *
         * @param device   Sender Bluetooth device.
         * @param resp
         */
        void onRxResponse(@NonNull final BluetoothDevice device, @NonNull BaseResponse resp) {
            String addr = device.getAddress();

            _onRxResponse(addr, resp);
        }
    }

    /**
     * This method is called by USB or Bluetooth receive processors.
     * @param addr
     * @param req
     */
    void _onRxRequest(@NonNull String addr, @NonNull BaseRequest req) {
        // These checks are independent ifs, except for the SPN/FT_END pair, so each type is
        // matched separately. mCallbacks must already be set, or a NullPointerException is caught
        // by the frame loop as a frame error.
        if (req.mType.equals(BaseRequest.Type.EVENT.value())) {
            TelemetryEventRequest tmr = new TelemetryEventRequest(req);
            mLastEv = tmr.mTm;
            // After a firmware update, the tracker reporting BLE_ON again triggers a fresh tracker
            // info request, so the new version can be reported.
            if ((tmr.mTm.mEvent == EventParam.EV_BLE_ON) && wasUpdatePerformed) {
                GetTrackerInfo gti = new GetTrackerInfo();
                sendRequest(gti, null, null);
            }
            mCallbacks.onRequest(addr, tmr);
        }

        if (req.mType.equals(BaseRequest.Type.STORED_EVENTS.value())) {
            StoredTelemetryEventRequest stmr = new StoredTelemetryEventRequest(req);
            mCallbacks.onRequest(addr, stmr);
        }

        if (req.mType.equals(BaseRequest.Type.SPN_DATA_EVENT.value())) {
            SPNEventRequest spner = new SPNEventRequest(req);
            mCallbacks.onRequest(addr, spner);
        } else if (req.mType.equals(BaseRequest.Type.FT_END.value())) {
            FileTransferResultRequest fh = new FileTransferResultRequest(req);
            FileTransferResultRequest.FUP_STATUS fus = fh.getUpdateStatus();

            TLog.i(TAG, "TM: RFE, status=" + req.getValue(BaseRequest.Key.fus));

            // A transfer result is expected only while the updater pushes a file. In any other
            // state the result is still acknowledged so the tracker is not left waiting, but the
            // updater is not touched.
            if (mUHT.mState != TrackerUpdater.ST_FILE_PUSH) {
                TLog.w(TAG, "TM: Ignoring unexpected RFE in state " + mUHT.mState);
                CompleteFileTransfer cft;

                cft = new CompleteFileTransfer(BaseResponse.SC_OK);
                sendResponse(cft, null, null);
                return;
            }

            // EV_FILE_PUSHED moves the updater forward. A failure marks the updater aborted after
            // reporting error 6.
            if (fus == FileTransferResultRequest.FUP_STATUS.FILE_OK) {
                mUHT.mHandler.sendEmptyMessage(TrackerUpdater.EV_FILE_PUSHED);
                wasUpdatePerformed = true;
            } else {
                mUHT.failed(6, "Tracker upgrade status: " + fus);
                mUHT.mIsAborted = true;
            }

            CompleteFileTransfer cft;

            cft = new CompleteFileTransfer(BaseResponse.SC_OK);
            sendResponse(cft, null, null);
        }

        if (req.mType.equals(BaseRequest.Type.EVENT_VDASH.value())) {
            VDashboardEventRequest vdbder = new VDashboardEventRequest(req);

            // A missing payload is acknowledged with status 1 and sequence 0 instead of 0 and the
            // event's sequence, and listeners are not notified.
            if (vdbder.vParam != null) {
                List<Integer> idList = VDbParser.pup(mVdbd, vdbder.vParam.engReport);

                AckVDashboardEvent avdbde = new AckVDashboardEvent(BaseResponse.SC_OK, vdbder.mSen);
                sendResponse(avdbde, null, null);
                mCallbacks.onVirtualDashboardUpdated(addr, idList);
            } else {
                AckVDashboardEvent avdbde = new AckVDashboardEvent(BaseResponse.SC_ERR, 0);
                sendResponse(avdbde, null, null);
            }
        }
    }

    /**
     * This is the response RX processor. It is invoked by the USB and BLE
     * receive processors.
     *
     * @param addr Device address.
     * @param resp Control response.
     */
    void _onRxResponse(@NonNull String addr, @NonNull BaseResponse resp) {
        if (resp.mType.equals(BaseResponse.Type.SIF.value())) {
            GetTrackerInfoResponse tir = new GetTrackerInfoResponse(resp);
            mTrackerInfo = tir.mTi;
            // The last telemetry event is pushed on a separate thread so that network I/O stays
            // off the receive path.
            if (wasUpdatePerformed && (mLastEv != null)) {
                Thread t = new Thread(new PushTelemetry(addr,
                        mLastEv.mGeoloc, mLastEv.mDateTime, mLastEv.mOdometer, mTrackerInfo));
                t.start();
            }
            
            // onFwUpdated fires once per update. The flag is cleared so that later SIF responses
            // are reported only through onResponse.
            if (wasUpdatePerformed) {
                mCallbacks.onFwUpdated(addr, mTrackerInfo);
                wasUpdatePerformed = false;
            }
            mCallbacks.onResponse(addr, tir);
        } else if (resp.mType.equals(BaseResponse.Type.FT_START.value())) {
            // SFS means the tracker is ready for the file data. Without buffered content, nothing
            // is sent and the transfer waits.
            if ((mUHT.mFileContent != null) && (mUHT.mFileContent.length > 0)) {
                mUHT.pushContent(mUHT.mFileContent); //Start sending the file data now ...
            } else {
                TLog.w(TAG, "TM: Ignoring SFS, no file to send !!!");
            }
        }  else if (resp.mType.equals(BaseResponse.Type.GET_DTC.value())) {
            GetDiagTroubleCodesResponse dtcr = new GetDiagTroubleCodesResponse(resp);
            mCallbacks.onResponse(addr, dtcr);
        } else if (resp.mType.equals(BaseResponse.Type.CLEAR_STORED_EVENTS.value())) {
            ClearStoredEventsResponse cser = new ClearStoredEventsResponse(resp);
            mCallbacks.onResponse(addr, cser);
        } else if (resp.mType.equals(BaseResponse.Type.GET_STORED_EVENTS_COUNT.value())) {
            GetStoredEventsCountResponse gsecr = new GetStoredEventsCountResponse(resp);
            mCallbacks.onResponse(addr, gsecr);
        } else if (resp.mType.equals(BaseResponse.Type.RETRIEVE_STORED_EVENTS.value())) {
            RetrieveStoredEventsResponse rser = new RetrieveStoredEventsResponse(resp);
            mCallbacks.onResponse(addr, rser);
        }  else if (resp.mType.equals(BaseResponse.Type.CLEAR_DTC.value())) {
            ClearDiagTroubleCodesResponse cdtcr = new ClearDiagTroubleCodesResponse(resp);
            mCallbacks.onResponse(addr, cdtcr);
        }  else if (resp.mType.equals(BaseResponse.Type.GET_SYS_VAR.value())) {
            GetSystemVarResponse gsvr = new GetSystemVarResponse(resp);
            mCallbacks.onResponse(addr, gsvr);
        }  else if (resp.mType.equals(BaseResponse.Type.SET_SYS_VAR.value())) {
            SetSystemVarResponse ssvr = new SetSystemVarResponse(resp);
            mCallbacks.onResponse(addr, ssvr);
        }  else if (resp.mType.equals(BaseResponse.Type.GET_VEH_INFO.value())) {
            GetVehicleInfoResponse vir = new GetVehicleInfoResponse(resp);
            mCallbacks.onResponse(addr, vir);
        }  else if (resp.mType.equals(BaseResponse.Type.SET_SPN.value())) {
            ConfigureSPNEventResponse cspner = new ConfigureSPNEventResponse(resp);
            mCallbacks.onResponse(addr, cspner);
        } else if (resp.mType.equals(BaseResponse.Type.CONFIG_VDASH.value())) {
            ConfigureVDashboardResponse vdbdr = new ConfigureVDashboardResponse(resp);
            if (vdbdr.vParam != null) {
                List<Integer> idList = VDbParser.pup(mVdbd, vdbdr.vParam.engReport);
                mCallbacks.onVirtualDashboardUpdated(addr, idList);
            }
        }
    }

    /**
     * Treats data ending with CR LF as a human-readable console message
     * rather than control frame data.
     */
    boolean mayBeConsoleMsg(@NonNull byte[] data) {
        // With a 1-byte array, slp and lp are both 0, so a lone byte is never '\r' followed by
        // '\n'. An empty array would index -1 and throw.
        int lp = data.length - 1;
        int slp = (lp > 0) ? lp - 1 : 0;

        if ((data[slp] == '\r') && (data[lp] == '\n'))
            return true;

        return false;
    }

    @Override
    /**
     * This callback is invoked when there is incoming USB serial data. Console
     * messages are only logged; everything else is framed and dispatched as
     * control requests or responses.
     */
    public void onSerialData(@NonNull byte[] data) {
        TLog.v(TAG, "TM:onSerialData: " + XModem.toHexString(data));

        // The address reported to callbacks for USB traffic is the USB device name, not a
        // Bluetooth address.
        String addr = getUsbDevice().getDeviceName();

        // Whole chunks ending in CR LF are only logged and never reach the framer, so a control
        // frame arriving in such a chunk would be dropped.
        if (mayBeConsoleMsg(data)) {
            TLog.v(TAG, "TM:Console: " + new String(data));
        } else {
            framer.append(data);

            try {
                ControlFrame frame = framer.getFrame();

                while (frame != null) {
                    if (frame.mType.startsWith("R")) {
                        _onRxRequest(addr, new BaseRequest(frame));
                        mStats.requestRxCnt++;
                    } else if (frame.mType.startsWith("S")) {
                        _onRxResponse(addr, new BaseResponse(frame));
                        mStats.responseRxCnt++;
                    } else {
                        TLog.w(TAG, "TM: USB Unexpected control frame: " + frame.mType);
                    }

                    frame = framer.getFrame();
                }
            } catch (Exception ex) {
                mStats.frameErrCnt++;
                TLog.e(TAG, "TM: USB Frame processing exception", ex.fillInStackTrace());
                framer.reset();
            }
        }
    }

    @Override
    public void onSerialIoError(@NonNull Exception e) {
        super.onSerialIoError(e);
        TLog.e(TAG, "TM:Device disconnected!");
    }

    /**
     * This is the core transmit response processor.
     * @param response
     * @param scb Write success callback
     * @param fcb Write failed callback
     */
    public void sendResponse(
            @NonNull BaseResponse response,
            @Nullable WriteSuccessCallback scb,
            @Nullable WriteFailCallback fcb) {
        Objects.requireNonNull(response, "response can not be null");

        if (isModeUsb) {
            mSerialSocket.write(response, scb, fcb);
            // Over USB, the counter goes up as soon as the write is handed off. Over BLE, it goes
            // up only when the data-sent callback fires.
            mStats.responseTxCnt++;
        } else {
            // Responses are silently dropped while BLE is not connected. The characteristic is
            // cleared on disconnect.
            if (mRXCharacteristic == null) return;

            WriteRequest writeReq;

            if (response != null) {
                writeReq = writeCharacteristic(mRXCharacteristic, response.toBytes())
                        .with(new DataSentCallback() {
                            @Override
                            public void onDataSent(@NonNull BluetoothDevice device, @NonNull Data data) {
                                log(LogContract.Log.Level.APPLICATION, "\"" + data.getStringValue(0) + "\" sent");
                                mStats.responseTxCnt++;
                            }
                        });

                if (scb != null) writeReq.done(scb);
                if (fcb != null) writeReq.fail(fcb);

                if (!mUseLongWrite) {
                    // This will automatically split the long data into MTU - 3 bytes
                    // chunks.
                    writeReq.split();
                }
                writeReq.enqueue();
            }
        }
    }

    /**
     * This is the core transmit request processor.
     * @param request
     * @param scb Write success callback
     * @param fcb Write failed callback
     */
    public void sendRequest(
            @NonNull BaseRequest request,
            @Nullable WriteSuccessCallback scb,
            @Nullable WriteFailCallback fcb) {
        Objects.requireNonNull(request, "request can not be null");

        if (isModeUsb) {
            mSerialSocket.write(request, scb, fcb);
            mStats.requestTxCnt++;
        } else {
            WriteRequest writeReq;

            // Unlike sendResponse, there is no null check on the characteristic here, so a request
            // made while disconnected is passed to the BLE library with a null characteristic.
            writeReq = writeCharacteristic(mRXCharacteristic, request.toBytes())
                    .with(new DataSentCallback() {
                        @Override
                        public void onDataSent(@NonNull BluetoothDevice device, @NonNull Data data) {
                            log(LogContract.Log.Level.APPLICATION, "\"" + data.getStringValue(0) + "\" sent");
                            mStats.requestTxCnt++;
                        }
                    });

            if (scb != null) writeReq.done(scb);
            if (fcb != null) writeReq.fail(fcb);

            if (!mUseLongWrite) {
                writeReq.split();
            }
            writeReq.enqueue();
        }
    }

    @Override
    @NonNull
    protected WriteRequest writeCharacteristic(@Nullable BluetoothGattCharacteristic characteristic, @Nullable byte[] data) {
        return super.writeCharacteristic(characteristic, data);
    }

    /**
     * Returns the TrackerInfo of the connected product.
     * @return TrackerInfo, null if not available yet.
     */
    @Nullable
    public TrackerInfo getTrackerInfo() {
        return mTrackerInfo;
    }

    /**
     * Checks if an update operation is in progress or not.
     * @return True if an update is being done. False if not.
     */
    public boolean isUpdating() {
        // Any state but the updater's idle one counts as updating, including downloading. Both
        // update() calls leave it before they return, so a second call gets -1.
        return (mUHT.mState != TrackerUpdater.ST_IDLE);
    }

    /**
     * Cancels an active firmware update or download operation.
     */
    public void cancelUpdate() {
        if (isUpdating()) {
            mUHT.cancel();
        }
    }

    /**
     * Calling this method will update the device with the latest published
     * firmware. If there is ongoing update process, it will return -1.
     * @param context Runtime context.
     * @return zero on success, -1 if already updating firmware.
     */
    @RequiresPermission(allOf = {"android.permission.INTERNET",
            "android.permission.BLUETOOTH",
            "android.permission.ACCESS_NETWORK_STATE"})
    public int update(@NonNull Context context) {
        Objects.requireNonNull(context, "context can not be null");

        String ak = Sdk.getInstance().getApiKey();
        // The API key and network are checked before the busy check, so these exceptions can be
        // thrown even while an update is running.
        if (TextUtils.isEmpty(ak)) {
            throw new IllegalArgumentException("API Key is not configured!");
        }

        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        boolean isNetAvailable = (activeNetwork != null) && activeNetwork.isConnected();

        if (!isNetAvailable) {
            throw new IllegalStateException("TM: No network connectivity!");
        }

        if (isUpdating()) {
            return -1;
        }

        mUHT.init();

        return 0;
    }

    /**
     * This method may be used to push content to the tracker. This is usually
     * used to send custom files to the tracker. The caller is responsible for
     * acquiring the content and type. For type codes, refer to {@link FileType}
     * class. File transfer operation can be cancelled by using {@link TrackerManager#cancelUpdate()} method.
     * @param context Runtime context
     * @param fileName File name
     * @param filetype One of the file code from {@link FileType}
     * @param content File content
     * @return zero on success, -1 if already updating firmware.
     */
    public int update(
            @NonNull Context context,
            @NonNull String fileName,
            Long filetype,
            @NonNull byte[] content) {
        Objects.requireNonNull(context, "context can not be null");
        Objects.requireNonNull(fileName, "fileName can not be null");
        Objects.requireNonNull(content, "content can not be null");

        if (isUpdating()) {
            return -1;
        }

        mUHT.init(fileName, filetype, content);

        return 0;
    }

    /**
     * Checks if there is an firmware update available or not.
     * @param context (non-null) Runtime context.
     * @return True if a firmware update is available, false if not.
     * @throws IllegalArgumentException
     * @throws IllegalStateException
     */
    @SuppressLint("MissingPermission")
    @RequiresPermission(allOf = {"android.permission.INTERNET",
            "android.permission.BLUETOOTH",
            "android.permission.ACCESS_NETWORK_STATE"})
    public boolean isUpdateAvailable(@NonNull Context context) {
        Objects.requireNonNull(context, "context can not be null");

        String ak = Sdk.getInstance().getApiKey();
        if (TextUtils.isEmpty(ak)) {
            throw new IllegalArgumentException("TM: API Key is not configured!");
        }

        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        boolean isNetAvailable = (activeNetwork != null) && activeNetwork.isConnected();

        if (!isNetAvailable) {
            throw new IllegalStateException("TM: No network connectivity!");
        }

        if (isModeUsb) {
            if (getUsbDevice() == null) {
                throw new IllegalStateException("TM: No USB device available!");
            }
        } else {
            if (getBluetoothDevice() == null) {
                throw new IllegalStateException("TM: No BLE device available!");
            }
        }

        // A running update counts as available, and no web service query is made.
        if (isUpdating()) {
            return true;
        }

        // The query needs both the last telemetry event and tracker info. Missing tracker info
        // starts a request and returns false, so the caller must try again after the SIF response
        // arrives.
        if (mLastEv == null) return false;

        if (mTrackerInfo == null) {
            GetTrackerInfo gti = new GetTrackerInfo();
            sendRequest(gti, null, null);

            return false;
        }

        // Runs the web service query on the calling thread, so this method blocks and must not be
        // called from the main thread. Over USB the address is empty, as in TrackerUpdater.
        String addr = isModeUsb ? "" : getBluetoothDevice().getAddress();
        TLog.d(TAG, "TM: Chk for update for device " + addr + " ...");
        AtomicBoolean isAvailable = new AtomicBoolean();

        Thread t = new Thread(new PushTelemetry(addr,
                mLastEv.mGeoloc, mLastEv.mDateTime, mLastEv.mOdometer, mTrackerInfo));
        t.start();

        PtError err = new PtError();
        List<Firmware> lfw = null;
        // BLE devices whose advertised name starts with "HOS" are queried through CHFirmwareMgt;
        // one whose name is not known (null) through FirmwareMgt.
        if (!isModeUsb && getBluetoothDevice().getName() != null && getBluetoothDevice().getName().startsWith("HOS")) {
            lfw = CHFirmwareMgt.get(mTrackerInfo, err);
        } else {
            // PT40 is queried as PT40-C.
            String model = mTrackerInfo.product;
            if (model.equals("PT40")) {
                model = "PT40-C";
            }

            TrackerInfo ti = new TrackerInfo(
                    model,
                    mTrackerInfo.SN,
                    mTrackerInfo.mvi,
                    mTrackerInfo.bvi,
                    mTrackerInfo.imei);

            lfw = FirmwareMgt.get(addr, ti, err);
        }
        // A null list means a web service error, logged from err. An empty list means no newer
        // firmware.
        if (lfw != null) {
            if (!lfw.isEmpty()) isAvailable.set(true);
        } else {
            TLog.w(TAG, "TM: WS Error:" + err.toString());
        }

        TLog.d(TAG, "TM: Chk for update done.");

        return isAvailable.get();
    }

    /**
     * Returns PT session statistics.
     * @return Statistics
     */
    public SessionStats getSessionStats() {
        return mStats;
    }
}
