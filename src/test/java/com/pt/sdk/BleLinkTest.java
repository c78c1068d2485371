/*
 * Drives a TrackerManager against a stub BLE tracker under Robolectric and checks what reaches the
 * app through Recorder. It checks decoded events, the tracker info, virtual dashboard reports and
 * their acknowledgements, the routing of each response type, frame errors and the session
 * counters. Each test starts from a new connection, writes raw frames as the tracker would, and
 * waits with Tracker.await because delivery is asynchronous and an immediate assert would race it.
 */
package com.pt.sdk;

import static org.junit.Assert.*;

import org.robolectric.RuntimeEnvironment;

import com.pt.sdk.request.GetTrackerInfo;
import com.pt.sdk.request.inbound.SPNEventRequest;
import com.pt.sdk.request.inbound.StoredTelemetryEventRequest;
import com.pt.sdk.request.inbound.TelemetryEventRequest;
import com.pt.stubs.tracker.BleTracker;
import com.pt.stubs.tracker.Tracker;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class BleLinkTest {
    TrackerManager tm;
    Recorder rec = new Recorder();
    BleTracker tracker;

    /**
     * Runs before each test, so every test gets a new manager with the recorder installed and a
     * connected stub; tracker.frames.get(0) is then the first frame the manager writes.
     */
    @Before
    public void connect() {
        tm = new TrackerManager(RuntimeEnvironment.getApplication());
        tm.setTrackerManagerCallbacks(rec);
        tracker = new BleTracker("00:11:22:33:44:55", "PT40-1");
        assertTrue(tracker.connect(tm));
    }

    @Test
    public void eventAndTrackerInfoReachTheApp() {
        tracker.sendFrame("$REV,Q=1,E=5,G=45.50;-73.56,D=01/02/2026,T=10:11:12,O=1234\r");
        tm.sendRequest(new GetTrackerInfo(), null, null);
        // Only the SIF is waited for; the test relies on the REV, which was written first, having
        // been delivered by then.
        assertTrue(Tracker.await(() -> rec.last("SIF") != null, 5000));
        TelemetryEventRequest ev = rec.last("REV");
        assertEquals(5, ev.mTm.mEvent);
        assertEquals("45.50;-73.56", ev.mTm.mGeoloc);
        // The D and T fields are joined with a single space into one date-time string.
        assertEquals("01/02/2026 10:11:12", ev.mTm.mDateTime);
        assertEquals("1234", ev.mTm.mOdometer);
        assertEquals("PT40", tm.getTrackerInfo().product);
        // 142 is the number after the '/' in the main version the stub reports, split off by
        // TrackerInfo.VersionInfo.
        assertEquals(142, tm.getTrackerInfo().mvi.level);
        assertEquals("$RIF,Q=1\r", tracker.frames.get(0));
    }

    @Test
    public void virtualDashboardOnThenEventsDecodedAndAcknowledged() {
        tracker.dashboard = XModem.toHexString(VDbParserTest.report(0x81, 0x64, 0xa2, 0x25, 0x80, 0x25));
        tm.setVirtualDashboard(true);
        assertTrue(Tracker.await(() -> rec.last("vdb") != null, 5000));
        assertEquals("$RVD,Q=1,f=1\r", tracker.frames.get(0));
        assertEquals(Arrays.asList(0x81, 0xa2, 1), rec.last("vdb"));
        assertEquals(Integer.valueOf(3200), tm.getVirtualDashboard().get().engineRPM);
        assertEquals(Integer.valueOf(5), tm.getVirtualDashboard().get().gear);

        // An RVE with a g payload is decoded and acknowledged with S=0 and its own N. An RVE
        // without one gets S=1 and N=0 and raises no dashboard callback, which is why only two
        // calls are recorded in all.
        tracker.sendFrame("$RVE,Q=1,N=7,g=" + XModem.toHexString(VDbParserTest.report(0x81, 0x32)) + "\r");
        tracker.sendFrame("$RVE,Q=1,N=8\r");
        assertTrue(Tracker.await(() -> tracker.framesOf("SVE").size() == 2, 5000));
        assertEquals(Arrays.asList("$SVE,S=0,Q=1,N=7\r", "$SVE,S=1,Q=1,N=0\r"), tracker.framesOf("SVE"));
        assertEquals(Arrays.asList(0x81), rec.last("vdb"));
        assertEquals(2, rec.calls.size());
        assertEquals(Integer.valueOf(1600), tm.getVirtualDashboard().get().engineRPM);
        // Update counts are kept per id: 0x81 came in both reports, 0xa2 only in the first.
        assertEquals(Integer.valueOf(2), tm.getVirtualDashboard().getStat(0x81).getUpdateCount());
        assertEquals(Integer.valueOf(1), tm.getVirtualDashboard().getStat(0xa2).getUpdateCount());
    }

    @Test
    public void storedAndSpnEventsReachTheirOnRequest() {
        // Stored events and SPN data are requests from the tracker, so each reaches its own
        // onRequest overload and counts in requestRxCnt.
        tracker.sendFrame("$RES,Q=1,E=7,G=1;2,D=02/02/2026,T=01:02:03,O=99\r");
        tracker.sendFrame("$RSD,Q=1,n=3,d=A1B2\r");
        assertTrue(Tracker.await(() -> rec.calls.size() == 2, 5000));
        StoredTelemetryEventRequest res = rec.last("RES");
        assertEquals(7, res.mTm.mEvent);
        assertEquals("99", res.mTm.mOdometer);
        SPNEventRequest rsd = rec.last("RSD");
        assertEquals("A1B2", rsd.getValue(BaseRequest.Key.SPN_EVENT_DATA));
        assertEquals(2, tm.getSessionStats().requestRxCnt);
    }

    @Test
    public void eachResponseReachesItsOwnOverload() {
        // One frame per response type, all written before the wait; the recorded calls must match
        // this list in order, which shows that no frame reached another type's overload.
        List<String> codes = Arrays.asList("SVI", "SDG", "SDC", "SEC", "SEN", "SER", "SSV", "SGV", "SSS");
        for (String c : codes) tracker.sendFrame("$" + c + ",S=0,Q=1\r");
        assertTrue(Tracker.await(() -> rec.calls.size() == codes.size(), 5000));
        assertEquals(codes, rec.calls);
        assertEquals(codes.size(), tm.getSessionStats().responseRxCnt);
    }

    @Test
    public void badFramesAreCountedAndTheNextGoodOneStillArrives() {
        // The first frame has no S status and the second has a field with no '=', so both count as
        // frame errors and reach no callback; the third still parses, and its SV_VAL is 34.
        tracker.sendFrame("$SVI,Q=1\r");
        tracker.sendFrame("$RIF,?\r");
        tracker.sendFrame("$SGV,S=0,X=12,Y=34\r");
        assertTrue(Tracker.await(() -> rec.last("SGV") != null, 5000));
        assertEquals(2, tm.getSessionStats().frameErrCnt);
        assertEquals(Arrays.asList("SGV"), rec.calls);
        assertEquals("34", ((BaseResponse) rec.last("SGV")).getValue(BaseResponse.Key.SV_VAL));
    }

    @Test
    public void countersAndDisconnectClearingTheTrackerInfo() {
        // One request written, one request and one response received, and no bad frames; each
        // counter keeps its own tally.
        tm.sendRequest(new GetTrackerInfo(), null, null);
        tracker.sendFrame("$REV,Q=1,E=5\r");
        assertTrue(Tracker.await(() -> rec.last("SIF") != null && rec.last("REV") != null, 5000));
        TrackerManager.SessionStats st = tm.getSessionStats();
        assertEquals(1, st.requestTxCnt);
        assertEquals(1, st.requestRxCnt);
        assertEquals(1, st.responseRxCnt);
        assertEquals(0, st.frameErrCnt);
        assertNotNull(tm.getTrackerInfo());
        // disconnect only runs once its request is enqueued, and the tracker info is cleared only
        // after the link is down.
        tm.disconnect().enqueue();
        assertTrue(Tracker.await(() -> !tm.isConnected(), 5000));
        assertNull(tm.getTrackerInfo());
    }
}
