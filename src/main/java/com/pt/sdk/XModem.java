package com.pt.sdk;

import androidx.annotation.NonNull;

import com.pt.TLog;
import com.pt.ws.Firmware;

import java.io.IOException;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * XModem-CRC sender of a file over the USB serial link. While it sends, what the tracker answers
 * reaches it instead of the frame parser; progress and failure go through the updater.
 */
public class XModem implements SerialIOCallbacks {
    static final byte SOH = 0x01;
    static final byte EOT = 0x04;
    static final byte ACK = 0x06;
    static final byte NAK = 0x15;
    static final byte CAN = 0x18;
    static final byte CRC_MODE = 'C';
    static final byte PAD = 0x1A;
    /**
     * Each block is 133 bytes: SOH, the number, its complement, 128 data bytes, and the CRC with
     * its high byte first.
     */
    static final int BLOCK_SIZE = 128;
    private static final int MAX_RETRIES = 10;
    private static final long REPLY_WAIT_MS = 10000;

    private final TrackerUpdater mUpdater;
    private final SerialSocket mSocket;
    private final Firmware mFw;
    /**
     * Filled by the reader thread and drained by the thread that runs send.
     */
    private final LinkedBlockingQueue<Byte> mRx = new LinkedBlockingQueue<>();
    private SerialIOCallbacks mAppListener;
    /**
     * Guarded by this object's lock, together with onSerialData and restoreListener, so no byte is
     * lost or reordered at the handover.
     */
    private boolean mDone;

    public XModem(@NonNull TrackerUpdater updater, @NonNull SerialSocket socket, @NonNull Firmware fw) {
        mUpdater = updater;
        mSocket = socket;
        mFw = fw;
    }

    /**
     * Sends the whole file and returns when the tracker took the end of transmission, or on
     * failure or cancel, which it reports through the updater.
     */
    public void send(@NonNull byte[] data) {
        // Blocks the calling thread. It must not run on the reader thread, because it waits for
        // bytes that thread delivers.
        mAppListener = mSocket.setListener(this);
        try {
            TLog.i(TrackerModel.TAG, "XM: sending " + mFw.url + ", " + data.length + " bytes");
            // Other bytes are skipped. The wait lasts up to 10 polls of 10 s each.
            if (!waitFor(CRC_MODE)) {
                throw new IOException("receiver not ready");
            }
            // Rounds up: 2000 bytes make 16 blocks, and the last holds 80 data bytes and 48 PAD.
            int blocks = (data.length + BLOCK_SIZE - 1) / BLOCK_SIZE;
            for (int i = 0; i < blocks; i++) {
                if (mUpdater.mIsCanceled) {
                    // On cancel, three CANs go out with no EOT, and nothing is reported through
                    // failed.
                    mSocket.write(new byte[]{CAN, CAN, CAN});
                    TLog.i(TrackerModel.TAG, "XM: canceled");
                    return;
                }
                sendBlock(block(data, i));
                // With 16 blocks, the first block reports 6 and the last 100.
                mUpdater.emitProgressNotifications((i + 1) * 100 / blocks);
            }
            // EOT goes through sendBlock, so it is resent until it gets an ACK.
            sendBlock(new byte[]{EOT});
        } catch (IOException | InterruptedException e) {
            mUpdater.failed(6, "XModem: " + e.getMessage());
        } finally {
            restoreListener();
        }
    }

    /**
     * Writes up to 10 times, waiting up to 10 s after each write. A timeout, NAK or any other byte
     * resends the block; CAN ends the transfer.
     */
    private void sendBlock(byte[] block) throws IOException, InterruptedException {
        for (int retry = 0; retry < MAX_RETRIES; retry++) {
            mSocket.write(block);
            Byte reply;
            do {
                reply = mRx.poll(REPLY_WAIT_MS, TimeUnit.MILLISECONDS);
            } while (reply != null && reply == CRC_MODE); // the receiver's last calls to start
            if (reply == null) continue;
            if (reply == ACK) return;
            if (reply == CAN) throw new IOException("canceled by receiver");
            TLog.w(TrackerModel.TAG, "XM: block resent after " + reply);
        }
        throw new IOException("no ACK after " + MAX_RETRIES + " tries");
    }

    private boolean waitFor(byte expected) throws InterruptedException {
        for (int retry = 0; retry < MAX_RETRIES; retry++) {
            Byte b = mRx.poll(REPLY_WAIT_MS, TimeUnit.MILLISECONDS);
            if (b != null && b == expected) return true;
        }
        return false;
    }

    static byte[] block(byte[] data, int index) {
        byte[] b = new byte[BLOCK_SIZE + 5];
        // Numbers start at 1 and wrap, so index 255 gives 0. The complement of 1 is 254.
        int num = (index + 1) & 0xff;
        b[0] = SOH;
        b[1] = (byte) num;
        b[2] = (byte) (255 - num);
        int pos = index * BLOCK_SIZE;
        // index must be below the block count; past the end, len is negative and arraycopy throws.
        int len = Math.min(BLOCK_SIZE, data.length - pos);
        System.arraycopy(data, pos, b, 3, len);
        for (int i = 3 + len; i < 3 + BLOCK_SIZE; i++) b[i] = PAD;
        // The CRC covers only the 128 data bytes, padding included.
        int crc = crc16(b, 3, BLOCK_SIZE);
        b[BLOCK_SIZE + 3] = (byte) (crc >> 8);
        b[BLOCK_SIZE + 4] = (byte) crc;
        return b;
    }

    /** CRC-16/XMODEM: polynomial 0x1021, initial value 0. */
    public static int crc16(byte[] data, int off, int len) {
        // For the ASCII bytes "123456789" this gives 0x31C3.
        int crc = 0;
        for (int i = off; i < off + len; i++) {
            crc ^= (data[i] & 0xff) << 8;
            for (int k = 0; k < 8; k++) {
                crc = ((crc & 0x8000) != 0) ? (crc << 1) ^ 0x1021 : crc << 1;
            }
        }
        return crc & 0xffff;
    }

    /**
     * Gives the port back to the app; bytes that came after the last reply, such as the tracker's
     * next frame, go to it first, and what still reaches this sender after them is passed on.
     */
    private synchronized void restoreListener() {
        // The reader cannot add bytes while this drains, because onSerialData takes the same lock.
        byte[] rest = new byte[mRx.size()];
        for (int i = 0; i < rest.length; i++) rest[i] = mRx.poll();
        mDone = true;
        // Leftovers go to the app before the swap. Bytes that arrive later are forwarded by
        // onSerialData because mDone is set, so their order holds.
        if (rest.length > 0 && mAppListener != null) mAppListener.onSerialData(rest);
        mSocket.setListener(mAppListener);
    }

    @Override
    public synchronized void onSerialData(byte[] data) {
        if (!mDone) {
            for (byte b : data) mRx.add(b);
        } else if (mAppListener != null) {
            mAppListener.onSerialData(data);
        }
    }

    @Override
    public void onSerialIoError(Exception e) {
        // IO errors always go straight to the app. send itself only sees them as reply timeouts.
        if (mAppListener != null) mAppListener.onSerialIoError(e);
    }

    /**
     * Each byte gives two lowercase digits, with negative bytes unsigned: {0x01, (byte) 0xFF}
     * gives "01ff".
     */
    public static String toHexString(byte[] data) {
        StringBuilder sb = new StringBuilder(data.length * 2);
        for (byte b : data) sb.append(String.format("%02x", b));
        return sb.toString();
    }
}
