/*
 * Runs a tracker file or firmware update as a state machine on its own handler thread. Events
 * posted to mHandler move mState from idle through the device status step, the firmware list
 * fetch, a download of each file, and a push of each file, with mFilePos walking mFileList. Over
 * BLE, a push sends a FileTransferStart request and writes the content in framed chunks when
 * EV_FILE_PUSH arrives; over USB it hands the content to XModem. An ack timer fails a push that is
 * not acknowledged in time. The failed, complete and notRequired paths each reset to ST_IDLE,
 * clear the list, position and content, and report through the tracker manager callback.
 */
package com.pt.sdk;

import android.bluetooth.BluetoothDevice;
import android.hardware.usb.UsbDevice;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Process;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pt.TLog;
import com.pt.sdk.request.FileTransferStart;
import com.pt.ws.AwsClient;
import com.pt.ws.CHFirmwareMgt;
import com.pt.ws.Firmware;
import com.pt.ws.FirmwareMgt;
import com.pt.ws.FtpClient;
import com.pt.ws.PtError;
import com.pt.ws.TrackerInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import no.nordicsemi.android.ble.WriteRequest;
import no.nordicsemi.android.ble.callback.DataSentCallback;
import no.nordicsemi.android.ble.callback.WriteProgressCallback;
import no.nordicsemi.android.ble.data.Data;
import no.nordicsemi.android.ble.data.DataSplitter;

public class TrackerUpdater extends HandlerThread {

    public static final String TAG = "PT";
    /**
     * Ack wait in milliseconds (15 s), armed after a push finishes writing; if it fires while
     * still in ST_FILE_PUSH, the update fails with code 8.
     */
    private static final long RFE_WAIT_TO = 15 * 1000;

    /**
     * Message.what codes dispatched by the handler's switch; EV_ERROR has no case there and only
     * reaches the default log.
     */
    public static final int EV_START = 0;
    public static final int EV_DS_RCVD = 1;
    public static final int EV_FW_RCVD = 2;
    public static final int EV_FILE_RCVD = 3;
    public static final int EV_FILE_PUSH = 4;
    public static final int EV_FILE_PUSHED = 5;
    public static final int EV_CANCEL = 6;
    public static final int EV_EOU = 7;
    public static final int EV_TIMEOUT = 10;
    public static final int EV_UPGRADE_NOT_REQUIRED = 11;
    public static final int EV_ERROR = 12;

    /**
     * States kept in mState; the handler steps, the terminal helpers and init(String, Long,
     * byte[]) write it.
     */
    public static final int ST_IDLE = 100;
    public static final int ST_DS_RX = 101;
    public static final int ST_FW_RX = 102;
    public static final int ST_FILE_RX = 103;
    public static final int ST_FILE_PUSH = 104;

    public int mProgress = 0;
    protected int mState = ST_IDLE;
    /**
     * Placeholder addresses reported to the callback when no USB or BLE device object is
     * available.
     */
    private static final String UNKNOWN_BLE_DEVICE   = "00:00:00:00:00:00";
    private static final String UNKNOWN_USB_DEVICE   = "/dev/bus/usb/?";

    protected Handler mHandler = null;
    final TrackerManager mTm;
    /**
     * mFileList is the queue of files for this run, and mFilePos indexes the current one;
     * mFileContent holds the current file's bytes, filled by download or init and read by push and
     * pushContent.
     */
    ArrayList<Firmware> mFileList = new ArrayList<>();
    int mFilePos = 0;
    protected byte[] mFileContent = null;
    /**
     * mIsCanceled stops the BLE chunk splitter and suppresses completion and up-to-date callbacks.
     */
    boolean mIsCanceled = false;
    boolean mIsAborted = false;

    BaseResponse mLastStatus = null;

    /**
     * start() must run before getLooper(), or the handler would have no looper to bind to; the
     * handler then runs every event on this thread.
     */
    TrackerUpdater(TrackerManager tm) {
        super("UpgradeHandlerThread", Process.THREAD_PRIORITY_FOREGROUND);
        start();

        TLog.i(TAG, "UHT: Starting ...");

        mTm = tm;
        mProgress = 0;
        mHandler = new Handler(getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // An event that arrives in the wrong state is reported as failure -8, which also
                // resets to idle.
                TLog.v(TAG, "ST:" + mState + ",EV:" + msg.what);
                switch (msg.what) {
                    case EV_START:
                        if (mState == ST_IDLE) {
                            getDeviceStatus();
                        } else {
                            failed(-8, "Unhandled: State: " + mState + ", Event: " + msg.what);
                        }
                        break;
                    case EV_DS_RCVD:
                        if (mState == ST_DS_RX) {
                            getFirmware();
                        } else {
                            failed(-8, "Unhandled: State: " + mState + ", Event: " + msg.what);
                        }
                        break;
                    // The state moves to ST_FILE_RX before download so the EV_FILE_RCVD it posts
                    // is accepted; getFirmware posts this event only for a non-empty list.
                    case EV_FW_RCVD:
                        if (mState == ST_FW_RX) {
                            mState = ST_FILE_RX;
                            if (mFilePos < mFileList.size()) {
                                Firmware fw = mFileList.get(mFilePos);
                                download(fw);
                            }
                        } else {
                            TLog.w(TAG, "UHT: Unhandled: State: " + mState + ", Event: " + msg.what);
                            failed(-8, "Unhandled: State: " + mState + ", Event: " + msg.what);
                        }
                        break;
                    case EV_FILE_RCVD:
                        if (mState == ST_FILE_RX) {
                            mState = ST_FILE_PUSH;
                            Firmware fw = mFileList.get(mFilePos);
                            push(fw, mFileContent);
                        } else {
                            TLog.w(TAG, "UHT: Unhandled: State: " + mState + ", Event: " + msg.what);
                            failed(-8, "Unhandled: State: " + mState + ", Event: " + msg.what);
                        }
                        break;
                    // No state check here: the current mFileContent is written as it is.
                    case EV_FILE_PUSH:
                        pushContent(mFileContent);
                        break;
                    // After a push, mFilePos advances; if files remain, the state switches to
                    // ST_FILE_RX and this event is reposted, so the next pass downloads the next
                    // file. Example with two files: 0→1, 1<2, repost, download file 1; after its
                    // push 1→2, so EV_EOU follows.
                    case EV_FILE_PUSHED:
                        if (mState == ST_FILE_PUSH) {
                            mFilePos++;
                            if (mFilePos < mFileList.size()) {
                                mState = ST_FILE_RX;
                                mHandler.sendEmptyMessage(EV_FILE_PUSHED);
                            } else {
                                // EV_EOU is posted while still in ST_FILE_PUSH, which its case
                                // requires.
                                mHandler.sendEmptyMessage(EV_EOU);
                            }
                        } else if (mState == ST_FILE_RX) {
                            if (mFilePos < mFileList.size()) {
                                Firmware fw = mFileList.get(mFilePos);
                                download(fw);
                            }
                        } else {
                            TLog.w(TAG, "UHT: Unhandled: State: " + mState + ", Event: " + msg.what);
                            failed(-8, "Unhandled: State: " + mState + ", Event: " + msg.what);
                        }
                        break;
                    // Finishes from any state; because cancel() sets mIsCanceled first, complete()
                    // skips the completion callback.
                    case EV_CANCEL:
                        TLog.i(TAG, "UHT: Cancel, State:" + mState);
                        complete();
                        break;
                    case EV_EOU:
                        if (mState == ST_FILE_PUSH) {
                            TLog.i(TAG, "UHT: EOU");
                            complete();
                        } else {
                            TLog.w(TAG, "UHT: Unhandled: State: " + mState + ", Event: " + msg.what);
                            failed(-8, "Unhandled: State: " + mState + ", Event: " + msg.what);
                        }
                        break;
                    // Ignored outside ST_FILE_PUSH, so a timer left over after completion has no
                    // effect.
                    case EV_TIMEOUT:
                        if (mState == ST_FILE_PUSH) {
                            failed(8, "No file ack from device");
                        }
                        break;
                    case EV_UPGRADE_NOT_REQUIRED:
                        if (mState == ST_FW_RX) {
                            notRequired();
                        } else {
                            TLog.w(TAG, "UHT: Unhandled: State: " + mState + ", Event: " + msg.what);
                            failed(-8, "Unhandled: State: " + mState + ", Event: " + msg.what);
                        }
                        break;
                    default:
                        TLog.w(TAG, "UHT: Unhandled: State: " + mState + ", Event: " + msg.what);
                        break;
                }
            }
        };
    }

    /**
     * No device query is made; it only sets ST_DS_RX and posts EV_DS_RCVD so the handler moves on.
     */
    void getDeviceStatus() {
        TLog.i(TAG, "UHT: Get Device Status ");
        mState = ST_DS_RX;
        mHandler.sendEmptyMessage(EV_DS_RCVD);
    }

    /**
     * Copies the tracker info with model "PT40" renamed "PT40-C" and asks a firmware service for
     * files to install. A null list fails with code 6 and the error text, an empty list means no
     * upgrade, and any other list is appended to mFileList before EV_FW_RCVD.
     */
    void getFirmware() {
        TLog.i(TAG, "UHT: Get Firmware ");
        mState = ST_FW_RX;
        TrackerInfo tti = mTm.mTrackerInfo;
        String model = tti.product;
        if (model.equals("PT40")) {
            model = "PT40-C";
        }
        TrackerInfo ti = new TrackerInfo(model, tti.SN, tti.mvi, tti.bvi, tti.imei);
        TLog.i(TAG, "Main Version Info:" + ti.mvi.text +"," +ti.mvi.level);
        TLog.i(TAG, "BLE Version Info:" + ti.bvi.text +"," +ti.bvi.level);
        PtError err = new PtError();
        List<Firmware> lfw = null;
        String addr = null;

        // USB mode passes an empty address; BLE mode needs a device and passes its address.
        if (mTm.isModeUsb) {
            addr = "";
        } else {
            BluetoothDevice device = mTm.getBluetoothDevice();
            if (device == null) {
                failed(6, "BLE Device missing ");
                TLog.w(TAG, "BLE Device missing");
                return;
            }
            addr = mTm.getBluetoothDevice().getAddress();
        }
        // CHFirmwareMgt is used only over BLE with a device name starting "HOS"; USB mode and null
        // or other names use FirmwareMgt.
        if (mTm.isModeUsb || mTm.getBluetoothDevice().getName() == null || !mTm.getBluetoothDevice().getName().startsWith("HOS")) {
            lfw = FirmwareMgt.get(addr, ti, err);
        } else {
            lfw = CHFirmwareMgt.get(ti, err);
        }
        if (lfw == null) {
            failed(6, err.toString());
            TLog.w(TAG, "PT WS Error: " + err.toString());
            return;
        }
        if (lfw.isEmpty()) {
            mHandler.sendEmptyMessage(EV_UPGRADE_NOT_REQUIRED);
        } else {
            // Entries are appended, not replacing the list; a fresh run starts empty because each
            // terminal path clears it.
            for (Firmware fw : lfw) {
                TLog.d(TAG, "Model:" + fw.model + "," + fw.versionLabel + "," + fw.versionLevel + "," + fw.url);
                mFileList.add(fw);
            }
            mHandler.sendEmptyMessage(EV_FW_RCVD);
        }
    }


    void download(Firmware fw) {
        TLog.i(TAG, "UHT: download: " + fw.url);
        String fn;
        PtError err = new PtError();
        if (fw.url.startsWith("ftp")) {
            Uri uri = Uri.parse(fw.url);
            fn = uri.getLastPathSegment();
            FtpClient fc = new FtpClient();
            mFileContent = fc.getFile(fw.url, err);
        } else {
            Uri uri = Uri.parse("http://" + fw.url);
            if (!uri.isAbsolute()) {
                failed(6, "Firmware downloaded failed:malformed url");
                return;
            }
            fn = uri.getLastPathSegment();
            AwsClient fc = new AwsClient();
            mFileContent = fc.getFile(fw.url, err);
        }
        if (mFileContent == null || mFileContent.length <= 0) {
            failed(6, "Downloaded failed:" + err.toString());
        } else {
            // Start notice and next event are sent only while this thread is running.
            if (this.isAlive()) {
                emitStartedNotifications(fn);
                mHandler.sendEmptyMessage(EV_FILE_RCVD);
            }
        }
    }

    /**
     * Bit 7 marks end of file, seq (0–3) sits in bits 5–6, and len (up to 19) fits in bits 0–4.
     * Example: eof, seq 2, len 7 gives 128|64|7 = 199, which is -57 as a byte.
     */
    byte getFrameHdr(boolean eof, int seq, int len) {
        return (byte) ((eof ? 128 : 0) | (seq << 5) | len);
    }

    public byte[] pull(int fileId) {
        return null;
    }

    /**
     * Begins one file push. The BLE request carries the type as a decimal string, the file name
     * and the length, with no callbacks. USB arms the ack timer right after XModem.send; BLE arms
     * it once pushContent finishes. For init's "/name" urls, the name is the last path segment.
     */
    public void push(Firmware fw, byte[] data) {
        TLog.i(TAG, "UHT: push: " + fw.url + " of size: " + data.length);
        TLog.d(TAG, "UHT: push: Thread:" + Thread.currentThread().getName());

        Uri uri = Uri.parse("http://" + fw.url);
        String fn = uri.getLastPathSegment();
        int length = data.length;
        // An ack timeout left by an earlier push must not end this one.
        mHandler.removeMessages(EV_TIMEOUT);

        if (!mTm.isModeUsb) {
            FileTransferStart fts = new FileTransferStart(Long.toString(fw.type), fn, length);
            mTm.sendRequest(fts, null, null);
        } else {
            XModem xm = new XModem(this, mTm.mSerialSocket, fw);
            xm.send(data);
            mHandler.sendEmptyMessageDelayed(EV_TIMEOUT, RFE_WAIT_TO);
        }
    }

    /**
     * Chunking state shared with the splitter: mSendleft is the payload length of the latest
     * frame, mSeq its 2-bit sequence, and mNseq a count of frames modulo 10.
     */
    int mSendleft = 0;
    int mIndex = 0;
    int mSeq = 0;
    int mNseq = 0;
    /**
     * Writes data to the RX binary characteristic. Unless long writes are on, each frame is 20
     * bytes: a header plus up to 19 payload bytes, zero-padded. Example, 45 bytes: index 0 → 19
     * bytes, seq 0; index 1 → 19 bytes, seq 1; index 2 → 7 bytes with EOF; index 3 (pos 57 > 45)
     * returns null, which ends the split.
     */
    protected void pushContent(byte[] data) {
        final int MAX_FILEREC_LEN = 19;
        mSeq %= 4;
        mNseq %= 10;

        DataSplitter ds = new DataSplitter() {
            @Nullable
            @Override
            public byte[] chunk(@NonNull byte[] message, int index, int maxLength) {
                int pos = index * MAX_FILEREC_LEN;
                mSendleft = message.length - pos;
                boolean eof = false;
                if (mIsCanceled) {
                    TLog.v(TAG,"TM - Canceled");
                    return null;
                } else if (pos > message.length) {
                    TLog.v(TAG,"TM - End of data");
                    return null;
                } else {
                    if (mSendleft > MAX_FILEREC_LEN) {
                        mSendleft = MAX_FILEREC_LEN;
                    } else {
                        eof = true;
                    }
                    mSeq = index %4;
                    mNseq = mNseq %10;

                    // First byte is the frame header, followed by up to MAX_FILEREC_LEN bytes of payload
                    byte[] slice = new byte[MAX_FILEREC_LEN+1];
                    slice[0] = getFrameHdr(eof, mSeq, mSendleft);
                    if (BuildConfig.DEBUG) {
                        TLog.v(TAG, "TM: FH:" + pos + ":"+ (eof? "EOF" : "MORE") +","+mSeq+","+ mSendleft);
                    }
                    System.arraycopy(Arrays.copyOfRange(message,pos,pos+mSendleft), 0, slice, 1, mSendleft);
                    mNseq++;
                    return slice;
                }
            }
        };
        WriteProgressCallback wpcb = new WriteProgressCallback() {
            @Override
            public void onPacketSent(@NonNull BluetoothDevice device, @Nullable byte[] frame, int index) {
                // Percent is index*19*100/length, truncated; index 1 of a 45-byte file gives 42.
                emitProgressNotifications((int)((index *MAX_FILEREC_LEN *100f)/(data.length)));
            }
        };
        if (data.length > 0) {
            WriteRequest request =  mTm.writeCharacteristic(mTm.mRXBinCharacteristic, data)
                    .with(new DataSentCallback() {
                        @Override
                        public void onDataSent(@NonNull BluetoothDevice device, @NonNull Data data) {
                            TLog.v(TAG,"TM: -- file sent --");
                        }
                    })
                    .done(new WriteSuccessCallback() {
                        @Override
                        public void onRequestCompleted(@NonNull BluetoothDevice device) {
                            emitProgressNotifications(100);
                            mHandler.sendEmptyMessageDelayed(EV_TIMEOUT, RFE_WAIT_TO);
                            TLog.d(TAG,"TM: ------------ completed -----------");
                        }
                        @Override
                        public void onUsbRequestCompleted(@NonNull UsbDevice usbDevice) {

                        }
                    })
                    ;

            // With long writes, data goes out unsplit, so frames get no headers and wpcb reports
            // no progress.
            if (!mTm.mUseLongWrite) {
                request.split(ds, wpcb);
            }
            request.enqueue();
        }
    }

    /**
     * Resets flags and chunk counters, then starts the status step on the calling thread without
     * checking mState; mFilePos relies on the zeroing done by every terminal path.
     */
    public void init() {
        mIsAborted = false;
        mIsCanceled = false;
        mProgress = 0;
        mSendleft = 0;
        mIndex = 0;
        mSeq = 0;
        mNseq = 0;
        getDeviceStatus();
        TLog.v(TAG,"Upgrade initiated ...");
    }

    /**
     * Skips the status and firmware fetch: the given bytes become the content of a single Firmware
     * whose url "/"+fileName lets push recover the name, and the state is set so that EV_FILE_RCVD
     * starts the push.
     */
    public void init(String fileName, Long filetype, byte[] content) {
        mIsAborted = false;
        mIsCanceled = false;
        mProgress = 0;
        mFilePos = 0;
        mSendleft = 0;
        mIndex = 0;
        mSeq = 0;
        mNseq = 0;
        mFileContent = content;
        Firmware fw = new Firmware();
        fw.type = filetype;
        fw.url = "/" + fileName;
        mFileList.add(fw);
        mState = ST_FILE_RX;
        mHandler.sendEmptyMessage(EV_FILE_RCVD);
    }

    /**
     * The flag is set before the event, so chunking stops at once and complete() stays silent; the
     * event is posted only while the thread is alive.
     */
    public void cancel() {
        mIsCanceled = true;
        if (this.isAlive()) {
            mHandler.sendEmptyMessage(EV_CANCEL);
        }
        TLog.d(TAG,"UHT: canceled.");
    }

    /**
     * Notifies first, then resets. Codes used here: -8 for an event in the wrong state, 6 for a
     * missing device or failed fetch or download, and 8 for a missing ack.
     */
    void failed(Integer code, String cause) {
        emitErrorNotification(code,cause);
        mState = ST_IDLE;
        mFileList.clear();
        mFilePos = 0;
        mFileContent = null;

        TLog.w(TAG, "UHT: Failed, Error:" + code + ", cause:" + cause);
    }

    /**
     * The completion callback is skipped after a cancel, but the state reset always runs.
     */
    void complete() {
        if (!mIsCanceled) {
            emitCompletedNotifications();
        }
        mState = ST_IDLE;
        mFileList.clear();
        mFilePos = 0;
        mFileContent = null;
        TLog.i(TAG, "UHT: completed.");
    }

    /**
     * Reached when the firmware service returns an empty list; reports the device as up to date
     * unless canceled.
     */
    void notRequired() {
        if (!mIsCanceled) {
            emitNotRequiredNotifications();
        }
        mState = ST_IDLE;
        mFileList.clear();
        mFilePos = 0;
        mFileContent = null;
        TLog.i(TAG, "UHT: Update not required.");
    }

    /**
     * Each emit helper reports the USB device name or BLE address, or a placeholder when the
     * device object is null, with one callback; this one passes the pushed file's name.
     */
    protected void emitStartedNotifications(String fn) {
        String addr;
        if (mTm.isModeUsb) {
            if (mTm.getUsbDevice() != null) {
                addr = mTm.getUsbDevice().getDeviceName();
            } else {
                addr = UNKNOWN_USB_DEVICE;
            }
        } else {
            if (mTm.getBluetoothDevice() != null) {
                addr = mTm.getBluetoothDevice().getAddress();
            } else {
                addr = UNKNOWN_BLE_DEVICE;
            }
        }
        mTm.getTrackerManagerCallback().onFileUpdateStarted(addr,fn);
    }

    /**
     * Signals that the whole run finished; reached only through complete() without a cancel.
     */
    protected void emitCompletedNotifications() {
        String addr;
        if (mTm.isModeUsb) {
            if (mTm.getUsbDevice() != null) {
                addr = mTm.getUsbDevice().getDeviceName();
            } else {
                addr = UNKNOWN_USB_DEVICE;
            }
        } else {
            if (mTm.getBluetoothDevice() != null) {
                addr = mTm.getBluetoothDevice().getAddress();
            } else {
                addr = UNKNOWN_BLE_DEVICE;
            }
        }
        mTm.getTrackerManagerCallback().onFileUpdateCompleted(addr);
    }

    /**
     * Reports the firmware as current through onFwUptodate.
     */
    protected void emitNotRequiredNotifications() {
        String addr;
        if (mTm.isModeUsb) {
            if (mTm.getUsbDevice() != null) {
                addr = mTm.getUsbDevice().getDeviceName();
            } else {
                addr = UNKNOWN_USB_DEVICE;
            }
        } else {
            if (mTm.getBluetoothDevice() != null) {
                addr = mTm.getBluetoothDevice().getAddress();
            } else {
                addr = UNKNOWN_BLE_DEVICE;
            }
        }
        mTm.getTrackerManagerCallback().onFwUptodate(addr);
    }

    /**
     * pv is a percentage: per-frame values from pushContent, then 100 when the write completes.
     */
    protected void emitProgressNotifications(Integer pv) {
        String addr;
        if (mTm.isModeUsb) {
            if (mTm.getUsbDevice() != null) {
                addr = mTm.getUsbDevice().getDeviceName();
            } else {
                addr = UNKNOWN_USB_DEVICE;
            }
        } else {
            if (mTm.getBluetoothDevice() != null) {
                addr = mTm.getBluetoothDevice().getAddress();
            } else {
                addr = UNKNOWN_BLE_DEVICE;
            }
        }
        mTm.getTrackerManagerCallback().onFileUpdateProgress(addr,pv);
    }

    /**
     * Wraps the code and cause in a TSError for the failure callback.
     */
    protected void emitErrorNotification(Integer code, String cause) {
        String addr;
        if (mTm.isModeUsb) {
            if (mTm.getUsbDevice() != null) {
                addr = mTm.getUsbDevice().getDeviceName();
            } else {
                addr = UNKNOWN_USB_DEVICE;
            }
        } else {
            if (mTm.getBluetoothDevice() != null) {
                addr = mTm.getBluetoothDevice().getAddress();
            } else {
                addr = UNKNOWN_BLE_DEVICE;
            }
        }
        mTm.getTrackerManagerCallback().onFileUpdateFailed(addr,new TSError(code,cause));
    }
}
