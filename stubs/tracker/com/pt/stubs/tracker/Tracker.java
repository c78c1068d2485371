package com.pt.stubs.tracker;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.pt.sdk.EventParam;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

/**
 * Stand-in for the tracker (a device), the part shared by its BLE and USB sides: it answers the
 * SDK's requests from the state a test gives it, collects pushed files, sends the frames a caller
 * gives it, and records all it receives.
 */
public abstract class Tracker {
    /** The SIF parameters that answer RIF. */
    public volatile String info = "P=PT40,L=SN0001,M=1.4.2/142,B=2.0.1/201,I=356000000000001";
    /** Engine data (hex) that answers RVD; null answers without "g". */
    public volatile String dashboard;
    /** The "u" value of the RFE sent for a file the tracker has whole; below 0, no RFE is sent. */
    public volatile int fileResult = 0;

    public final List<String> frames = new CopyOnWriteArrayList<>();
    public final List<byte[]> files = new CopyOnWriteArrayList<>();

    private final StringBuilder mRx = new StringBuilder();
    protected int mFileSize = -1;
    protected ByteArrayOutputStream mFile = new ByteArrayOutputStream();

    /** Hands bytes to the SDK, as the tracker's TX would. */
    protected abstract void send(byte[] data);

    public void sendFrame(String frame) {
        send(frame.getBytes(StandardCharsets.US_ASCII));
    }

    /** Parameters of a frame "$TYPE,K=V,...\r" by key. */
    public static Map<String, String> params(String frame) {
        Map<String, String> kv = new HashMap<>();
        for (String f : frame.trim().split(",")) {
            if (f.length() > 1 && f.charAt(1) == '=') kv.put(f.substring(0, 1), f.substring(2));
        }
        return kv;
    }

    /** The frames received so far of one type, such as "RIF". */
    public List<String> framesOf(String type) {
        List<String> l = new CopyOnWriteArrayList<>();
        for (String f : frames) if (f.startsWith("$" + type)) l.add(f);
        return l;
    }

    /** Takes CTRL bytes from the SDK and answers each whole frame. */
    protected synchronized void onCtrlBytes(byte[] data) {
        mRx.append(new String(data, StandardCharsets.US_ASCII));
        for (int end; (end = mRx.indexOf("\r")) >= 0; ) {
            String frame = mRx.substring(0, end + 1);
            mRx.delete(0, end + 1);
            frames.add(frame);
            onFrame(frame);
        }
    }

    protected void onFrame(String frame) {
        if (frame.startsWith("$RIF")) {
            sendFrame("$SIF,S=0,Q=1," + info + "\r");
        } else if (frame.startsWith("$RVD")) {
            sendFrame("$SVD,S=0,Q=1" + (dashboard == null ? "" : ",g=" + dashboard) + "\r");
        } else if (frame.startsWith("$RFS")) {
            expectFile(Integer.parseInt(params(frame).get("Z")));
            sendFrame("$SFS,S=0,Q=1\r");
        }
    }

    /** Gets ready for a file of the given size. */
    public synchronized void expectFile(int size) {
        mFileSize = size;
        mFile = new ByteArrayOutputStream();
    }

    /** Adds file data; once the file is whole, reports RFE and restarts with EV_BLE_ON. */
    protected synchronized void onFileData(byte[] data, int off, int len) {
        if (mFileSize < 0) return;
        mFile.write(data, off, len);
        if (mFile.size() >= mFileSize) {
            files.add(java.util.Arrays.copyOf(mFile.toByteArray(), mFileSize));
            mFileSize = -1;
            if (fileResult >= 0) sendFrame("$RFE,Q=1,u=" + fileResult + "\r");
            if (fileResult == 0) sendFrame("$REV,Q=1,E=" + EventParam.EV_BLE_ON + "\r");
        }
    }

    /** Runs the main looper until the condition holds; false when the time runs out. */
    public static boolean await(BooleanSupplier condition, long timeoutMs) {
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) return false;
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                return false;
            }
        }
        return true;
    }
}
