/*
 * Runs the firmware update path of TrackerManager end to end. A local FirmwareService stub serves
 * the firmware list, the files and the telemetry over HTTP, a fake FTP server serves one file, and
 * BLE or USB stub trackers receive what is pushed. setUp points Configuration.WS_URL at the stub
 * and collects logger warnings in a list. tearDown clears the URLs and the logger because Sdk is a
 * shared singleton that outlives each test. The tests cover the update check, pushes of two files
 * and over XModem, cancellation, API key errors, the separate service for trackers named HOS,
 * unknown names, and a tracker that refuses the file or never answers.
 */
package com.pt.sdk;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.os.Looper;

import com.pt.sdk.request.GetTrackerInfo;
import com.pt.stubs.tracker.BleTracker;
import com.pt.stubs.tracker.Tracker;
import com.pt.stubs.tracker.UsbTracker;
import com.pt.stubs.ws.FirmwareService;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.mockftpserver.fake.FakeFtpServer;
import org.mockftpserver.fake.UserAccount;
import org.mockftpserver.fake.filesystem.FileEntry;
import org.mockftpserver.fake.filesystem.UnixFakeFileSystem;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class FirmwareTest {
    /**
     * Info reporting a main level of 150, used to make the tracker look already updated to the
     * offered file.
     */
    static final String NEWER_MAIN = "P=PT40,L=SN0001,M=1.5.0/150,B=2.0.1/201,I=356000000000001";
    Context ctx = RuntimeEnvironment.getApplication();
    TrackerManager tm = new TrackerManager(ctx);
    Recorder rec = new Recorder();
    List<String> warnings = new CopyOnWriteArrayList<>();
    FirmwareService ws;

    @Before
    public void setUp() throws Exception {
        // The stub is built with the same key the SDK is given next, so requests pass until a test
        // changes the key.
        ws = new FirmwareService(0, "key-1");
        Sdk.getInstance().setApiKey("key-1");
        Sdk.getInstance().setProp(Configuration.WS_URL, ws.baseUrl());
        // The logger is a dynamic proxy that keeps only calls to w, and a[1] is the message, so
        // warnings holds the text of each warning.
        Sdk.getInstance().setLogger((Logger) Proxy.newProxyInstance(Logger.class.getClassLoader(),
                new Class<?>[]{Logger.class}, (p, m, a) -> {
                    if (m.getName().equals("w")) warnings.add((String) a[1]);
                    return null;
                }));
        tm.setTrackerManagerCallbacks(rec);
    }

    @After
    public void tearDown() {
        ws.close();
        Sdk.getInstance().setLogger(null);
        // Casting null to String selects the String overload of setProp.
        Sdk.getInstance().setProp(Configuration.WS_URL, (String) null);
        Sdk.getInstance().setProp(Configuration.WS_CH_URL, (String) null);
    }

    /**
     * Seeding Random with the size makes content deterministic: content(500) returns the same
     * bytes on every call, so a received file can be compared with a fresh call.
     */
    static byte[] content(int size) {
        byte[] b = new byte[size];
        new Random(size).nextBytes(b);
        return b;
    }

    /** A BLE tracker, connected, that has sent an event and its info. */
    BleTracker ble(String name) {
        BleTracker tracker = new BleTracker("00:11:22:33:44:55", name);
        assertTrue(tracker.connect(tm));
        // The event goes first so that both its telemetry and the tracker info are known when the
        // helper returns.
        tracker.sendFrame("$REV,Q=1,E=5,G=45.5;-73.6,D=01/02/2026,T=10:11:12,O=1234\r");
        tm.sendRequest(new GetTrackerInfo(), null, null);
        assertTrue(Tracker.await(() -> tm.getTrackerInfo() != null && rec.last("REV") != null, 5000));
        return tracker;
    }

    @Test
    public void updateCheckAsksForInfoFirstThenTheService() {
        BleTracker tracker = new BleTracker("00:11:22:33:44:55", "PT40-1");
        assertTrue(tracker.connect(tm));
        ws.add("PT40-C", "1.5.0", 150, false, 1, "main.bin", content(10));
        tracker.sendFrame("$REV,Q=1,E=5,G=45.5;-73.6,D=01/02/2026,T=10:11:12,O=1234\r");
        assertTrue(Tracker.await(() -> rec.last("REV") != null, 5000));
        // No info request has been sent here, so the test relies on the check itself asking for
        // the info; it answers false until the info arrives, and after that the same check finds
        // the file at level 150.
        assertFalse(tm.isUpdateAvailable(ctx));
        assertTrue(Tracker.await(() -> tm.getTrackerInfo() != null, 5000));
        assertTrue(tm.isUpdateAvailable(ctx));
        // Each check also posts one telemetry record carrying the BLE address and the odometer
        // from the last event.
        assertTrue(Tracker.await(() -> ws.telemetry.size() == 1, 5000));
        assertTrue(ws.telemetry.get(0), ws.telemetry.get(0).contains("\"addr\":\"00:11:22:33:44:55\""));
        assertTrue(ws.telemetry.get(0).contains("\"odometer\":\"1234\""));

        // The stub now reports main level 150, equal to the offered file, so no update remains.
        tracker.info = NEWER_MAIN;
        tm.sendRequest(new GetTrackerInfo(), null, null);
        assertTrue(Tracker.await(() -> tm.getTrackerInfo().mvi.level == 150, 5000));
        assertFalse(tm.isUpdateAvailable(ctx));
    }

    @Test
    public void twoFileUpdateOverBleFromHttpAndFtpRefusingASecondStart() throws Exception {
        FakeFtpServer ftp = new FakeFtpServer();
        // Port 0 lets the FTP server take a free port, which getServerControlPort reads back.
        ftp.setServerControlPort(0);
        // An anonymous account with no password check lets java.net.URL's FTP handler log in
        // without credentials.
        UserAccount anonymous = new UserAccount("anonymous", "", "/");
        anonymous.setPasswordRequiredForLogin(false);
        anonymous.setPasswordCheckedDuringValidation(false);
        ftp.addUserAccount(anonymous);
        UnixFakeFileSystem fs = new UnixFakeFileSystem();
        FileEntry ftpFile = new FileEntry("/fw/ble.bin");
        ftpFile.setContents(content(333));
        fs.add(ftpFile);
        ftp.setFileSystem(fs);
        ftp.start();
        try {
            BleTracker tracker = ble("PT40-1");
            ws.add("PT40-C", "1.5.0", 150, false, 1, "main.bin", content(500));
            ws.add("PT40-C", "2.1.0", 210, true, 2, "ftp://127.0.0.1:" + ftp.getServerControlPort() + "/fw/ble.bin");
            // The first call starts the update and returns 0; a second call while it runs is
            // refused with -1.
            assertEquals(0, tm.update(ctx));
            assertEquals(-1, tm.update(ctx));
            // Done means completed, both files received, and fwUpdated called at least twice,
            // which is shown by the last index of fwUpdated being past the first.
            assertTrue(rec.calls.toString(), Tracker.await(() -> rec.last("completed") != null
                    && tracker.files.size() == 2 && rec.calls.lastIndexOf("fwUpdated") > rec.calls.indexOf("fwUpdated"), 20000));
            assertArrayEquals(content(500), tracker.files.get(0));
            assertArrayEquals(content(333), tracker.files.get(1));
            assertEquals(2, tracker.framesOf("RFS").size());
            // Each file is announced by an RFS carrying its type, name and size before its content
            // is sent.
            assertEquals("$RFS,Q=1,I=1,F=main.bin,Z=500\r", tracker.framesOf("RFS").get(0));
            assertEquals(2, tracker.framesOf("SFE").size());
            assertTrue(rec.calls.contains("progress"));
            assertFalse(rec.calls.contains("failed"));
            assertFalse(tm.isUpdating());
        } finally {
            ftp.stop();
        }
    }

    @Test
    public void filePushedOverUsbByXModemWithADamagedBlockResent() {
        UsbTracker tracker = new UsbTracker(ctx, "/dev/bus/usb/001/002");
        tm.usbConnect(ctx, 1002, 0, new SerialManagerCallbacks() {
            public void onSerialConnected(UsbDevice device) { }
            public void onSerialConnectError(Exception e) { }
        });
        ws.add("PT40-C", "1.5.0", 150, false, 1, "main.bin", content(10));
        tracker.sendFrame("$REV,Q=1,E=5\r");
        tm.sendRequest(new GetTrackerInfo(), null, null);
        assertTrue(Tracker.await(() -> tm.getTrackerInfo() != null && rec.last("REV") != null, 5000));
        assertTrue(tm.isUpdateAvailable(ctx));
        assertTrue(Tracker.await(() -> ws.telemetry.size() == 1, 5000));
        // Over USB the telemetry carries an empty address.
        assertTrue(ws.telemetry.get(0).contains("\"addr\":\"\""));

        // One block arrives damaged, so the sender must resend it after the tracker's NAK; the
        // stub counts the NAK in naks, and the file must still match.
        tracker.damageBlocks = 1;
        tracker.expectXModem(1000);
        // The given name, type and bytes are pushed without picking a file from the service.
        assertEquals(0, tm.update(ctx, "cfg.bin", 3L, content(1000)));
        assertTrue(rec.calls.toString(), Tracker.await(() -> rec.last("completed") != null && rec.last("fwUpdated") != null, 20000));
        assertArrayEquals(content(1000), tracker.files.get(0));
        assertEquals(1, tracker.naks);
        // The last progress report at completion is 100.
        assertEquals(Integer.valueOf(100), rec.last("progress"));
        tm.usbDisconnect(ctx);
    }

    @Test
    public void cancelStopsThePushAndLeavesNoAckTimeoutBehind() {
        BleTracker tracker = ble("PT40-1");
        // Cancels from inside the progress callback once progress reaches 10, so the push is
        // stopped part way through.
        Recorder cancelling = new Recorder() {
            @Override
            public void onFileUpdateProgress(String uid, int i) {
                super.onFileUpdateProgress(uid, i);
                if (i >= 10) tm.cancelUpdate();
            }
        };
        tm.setTrackerManagerCallbacks(cancelling);
        tm.update(ctx, "big.bin", 4L, content(20000));
        // More than 50 chunks shows that the push was under way; the extra half second lets any
        // chunk still in flight arrive before the count is checked.
        assertTrue(Tracker.await(() -> tracker.chunks.size() > 50 && !tm.isUpdating(), 10000));
        Tracker.await(() -> false, 500);
        // Fewer than 200 chunks and no finished file show that the cancel stopped the push.
        assertTrue(tracker.chunks.size() < 200);
        assertTrue(tracker.files.isEmpty());
        assertFalse(cancelling.calls.contains("completed"));

        // Restarted 10 s later to a tracker that never answers: only the new push's 15 s wait counts.
        tm.setTrackerManagerCallbacks(rec);
        // With fileResult -1 the stub never sends a file result.
        tracker.fileResult = -1;
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        tm.update(ctx, "cfg.bin", 3L, content(100));
        assertTrue(Tracker.await(() -> rec.last("progress") != null, 5000));
        // The clock is now 16 s past the cancelled push but only 6 s into the new push's 15 s
        // wait, so the update must still be running.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertFalse(rec.calls.toString(), Tracker.await(() -> !tm.isUpdating(), 1000));
    }

    @Test
    public void apiKeyMissingOrWrong() {
        // A null key makes both the check and the update throw IllegalArgumentException.
        ble("PT40-1");
        ws.add("PT40-C", "1.5.0", 150, false, 1, "main.bin", content(10));
        Sdk.getInstance().setApiKey(null);
        assertThrows(IllegalArgumentException.class, () -> tm.isUpdateAvailable(ctx));
        assertThrows(IllegalArgumentException.class, () -> tm.update(ctx));
        // The stub refuses a wrong key with 401; the check answers false and logs a warning that
        // carries the status.
        Sdk.getInstance().setApiKey("key-2");
        assertFalse(tm.isUpdateAvailable(ctx));
        assertTrue(warnings.toString(), warnings.stream().anyMatch(w -> w.startsWith("TM: WS Error:401")));
    }

    @Test
    public void trackerNamedHosAsksItsOwnService() {
        // A name starting with HOS sends the check to WS_CH_URL. WS_URL is cleared so that only
        // that service can answer, and the model offered is PT40 rather than PT40-C.
        ble("HOS-7");
        ws.add("PT40", "1.5.0", 150, false, 1, "main.bin", content(10));
        Sdk.getInstance().setProp(Configuration.WS_CH_URL, ws.baseUrl());
        Sdk.getInstance().setProp(Configuration.WS_URL, (String) null);
        assertTrue(tm.isUpdateAvailable(ctx));
    }

    @Test
    public void upToDateForATrackerWhoseNameIsNotKnown() {
        // With no name, the file at level 142 is no newer than the tracker's, so the check is
        // false and update ends in onFwUptodate without starting a push.
        ble(null);
        ws.add("PT40-C", "1.4.2", 142, false, 1, "main.bin", content(10));
        assertFalse(tm.isUpdateAvailable(ctx));
        tm.update(ctx);
        assertTrue(Tracker.await(() -> rec.last("uptodate") != null, 5000));
        assertFalse(tm.isUpdating());
    }

    @Test
    public void trackerRefusesTheFileOrNeverAnswers() {
        BleTracker tracker = ble("PT40-1");
        // With fileResult 1 the stub refuses the file, and the failure reaches the app with code
        // 6.
        tracker.fileResult = 1;
        tm.update(ctx, "cfg.bin", 3L, content(100));
        assertTrue(Tracker.await(() -> rec.last("failed") != null, 5000));
        assertEquals(Integer.valueOf(6), ((TSError) rec.last("failed")).code);
        assertFalse(tm.isUpdating());

        tracker.fileResult = -1;
        tm.update(ctx, "cfg.bin", 3L, content(100));
        assertTrue(Tracker.await(() -> rec.calls.lastIndexOf("progress") > rec.calls.indexOf("failed"), 5000));
        // 14 s of idle time stays within the 15 s wait for the result, so the update still runs; 2
        // s more passes it, and the update fails with code 8.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(14));
        assertTrue(tm.isUpdating());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(Tracker.await(() -> !tm.isUpdating(), 5000));
        assertEquals(Integer.valueOf(8), ((TSError) rec.last("failed")).code);
        assertFalse(rec.calls.contains("completed"));
    }
}
