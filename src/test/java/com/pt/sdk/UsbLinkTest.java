/*
 * Robolectric tests that open the SDK's USB serial link with TrackerManager against a simulated
 * tracker on the shadow UsbManager, exchange CTRL frames and close the link again. Connect results
 * reach the test through smc, decoded inbound frames reach it through the Recorder, and error logs
 * reach it through a proxy Logger set on the shared Sdk instance. Each test builds its tracker
 * first and then calls usbConnect with a device id and port index. Tracker.await then runs the
 * main looper until the asynchronous result shows.
 */
package com.pt.sdk;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;

import com.pt.sdk.request.GetTrackerInfo;
import com.pt.sdk.request.inbound.TelemetryEventRequest;
import com.pt.stubs.tracker.Tracker;
import com.pt.stubs.tracker.UsbTracker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class UsbLinkTest {
    /**
     * The shadowed device id is bus * 1000 + device, so this name gives 1 * 1000 + 2 = 1002, the
     * id passed to usbConnect below.
     */
    static final String NAME = "/dev/bus/usb/001/002";
    Context ctx = RuntimeEnvironment.getApplication();
    TrackerManager tm = new TrackerManager(ctx);
    Recorder rec = new Recorder();
    List<Object> serial = new CopyOnWriteArrayList<>();
    List<String> errors = new CopyOnWriteArrayList<>();
    /**
     * Records connect outcomes in order: the UsbDevice on success and the Exception on a connect
     * error.
     */
    SerialManagerCallbacks smc = new SerialManagerCallbacks() {
        public void onSerialConnected(UsbDevice device) { serial.add(device); }
        public void onSerialConnectError(Exception e) { serial.add(e); }
    };

    @Before
    public void setUp() {
        tm.setTrackerManagerCallbacks(rec);
        // A dynamic proxy implements Logger: each call to e(...) adds its second argument, the
        // message, to errors, and every other call does nothing and returns null.
        Sdk.getInstance().setLogger((Logger) Proxy.newProxyInstance(Logger.class.getClassLoader(),
                new Class<?>[]{Logger.class}, (p, m, a) -> {
                    if (m.getName().equals("e")) errors.add((String) a[1]);
                    return null;
                }));
    }

    @After
    public void tearDown() {
        // The logger lives on the Sdk singleton, so it is cleared here to keep later tests from
        // writing into this instance's list.
        Sdk.getInstance().setLogger(null);
        tm.usbDisconnect(ctx);
    }

    @Test
    public void connectExchangeFramesAndDisconnect() {
        UsbTracker tracker = new UsbTracker(ctx, NAME);
        tm.usbConnect(ctx, 1002, 0, smc);
        // This is checked without await, so onSerialConnected has already run by the time
        // usbConnect returns.
        assertEquals(Arrays.asList(tracker.device), serial);
        assertTrue(tm.isSerialConnected());

        tracker.sendFrame("$REV,Q=1,E=5,O=77\r");
        tm.sendRequest(new GetTrackerInfo(), null, null);
        // The two calls are the unsolicited REV and the SIF that answers the RIF sent by
        // GetTrackerInfo.
        assertTrue(Tracker.await(() -> rec.calls.size() == 2, 5000));
        assertEquals(Arrays.asList("REV", "SIF"), rec.calls);
        assertEquals("77", ((TelemetryEventRequest) rec.last("REV")).mTm.mOdometer);
        assertEquals("PT40", tm.getTrackerInfo().product);
        assertEquals("$RIF,Q=1\r", tracker.frames.get(0));
        assertEquals(1, tm.getSessionStats().requestTxCnt);

        tm.usbDisconnect(ctx);
        assertFalse(tm.isSerialConnected());
        // A disconnect asked for by the caller adds no entry to serial.
        assertEquals(1, serial.size());
    }

    @Test
    public void failuresBeforeTheSocketAreLoggedOnly() {
        new UsbTracker(ctx, "/dev/bus/usb/001/003", 0x1234, 0x5678, true);
        new UsbTracker(ctx, "/dev/bus/usb/001/004", CustomProber.TRACKER_VENDOR_ID, CustomProber.TRACKER_PRODUCT_ID, false);
        new UsbTracker(ctx, NAME);
        // Device 9999 does not exist, 1003 has unknown ids, 1002 has one port so index 1 is out of
        // range, and 1004 has the known ids but no USB permission. Each logs its error in this
        // order, and none of them calls smc.
        tm.usbConnect(ctx, 9999, 0, smc);
        tm.usbConnect(ctx, 1003, 0, smc);
        tm.usbConnect(ctx, 1002, 1, smc);
        tm.usbConnect(ctx, 1004, 0, smc);
        assertEquals(Arrays.asList("connection failed: device not found", "connection failed: no driver for device",
                "connection failed: not enough ports at device", "connection failed: permission denied"), errors);
        assertTrue(serial.isEmpty());
        assertFalse(tm.isSerialConnected());
    }

    @Test
    public void consoleLineIsOnlyLogged() {
        UsbTracker tracker = new UsbTracker(ctx, NAME);
        tm.usbConnect(ctx, 1002, 0, smc);
        // A line ending in CR LF is only logged: it yields no callback and counts no frame error,
        // and the REV after it is still decoded.
        tracker.sendFrame("$SVI,S=0\r\n");
        tracker.sendFrame("$REV,Q=1,E=5\r");
        assertTrue(Tracker.await(() -> rec.last("REV") != null, 5000));
        assertEquals(Arrays.asList("REV"), rec.calls);
        assertEquals(0, tm.getSessionStats().frameErrCnt);
    }

    @Test
    public void readFailureOrDisconnectIntentReportsAndDisconnects() {
        UsbTracker tracker = new UsbTracker(ctx, NAME);
        tm.usbConnect(ctx, 1002, 0, smc);
        // unplug makes every later IN transfer fail. The test expects this to show up as an
        // Exception in onSerialConnectError and to leave mSMCallbacks null.
        tracker.unplug();
        assertTrue(Tracker.await(() -> serial.size() == 2 && tm.mSMCallbacks == null, 5000));
        assertTrue(serial.get(1) instanceof Exception);
        assertFalse(tm.isSerialConnected());

        UsbTracker second = new UsbTracker(ctx, "/dev/bus/usb/002/001");
        tm.usbConnect(ctx, 2001, 0, smc);
        assertTrue(tm.isSerialConnected());
        // The disconnect intent is delivered only to this package. It closes the second link and
        // adds the fourth entry to serial, while getUsbDevice still returns the second device.
        ctx.sendBroadcast(new Intent(BleuManager.INTENT_ACTION_DISCONNECT).setPackage(ctx.getPackageName()));
        assertTrue(Tracker.await(() -> !tm.isSerialConnected(), 5000));
        assertEquals(4, serial.size());
        assertSame(second.device, tm.getUsbDevice());
    }
}
