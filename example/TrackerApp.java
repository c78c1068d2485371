/*
 * Runs the SDK end to end in one Robolectric test. It registers a firmware image with a
 * FirmwareService, configures the Sdk, and connects a TrackerManager to a BleTracker. It then
 * feeds in a telemetry frame, asks for tracker info, turns on the virtual dashboard, and finally
 * checks for and runs a firmware update. Results come back asynchronously through
 * PrintingCallbacks, which print them. The test thread only polls with Tracker.await for the
 * tracker info, a dashboard value, or the shared updated flag.
 */
import android.content.Context;

import com.pt.sdk.Configuration;
import com.pt.sdk.Logger;
import com.pt.sdk.Sdk;
import com.pt.sdk.TSError;
import com.pt.sdk.TrackerManager;
import com.pt.sdk.TrackerManagerCallbacks;
import com.pt.sdk.VirtualDashboard;
import com.pt.sdk.request.GetTrackerInfo;
import com.pt.sdk.request.inbound.SPNEventRequest;
import com.pt.sdk.request.inbound.StoredTelemetryEventRequest;
import com.pt.sdk.request.inbound.TelemetryEventRequest;
import com.pt.sdk.response.*;
import com.pt.stubs.tracker.BleTracker;
import com.pt.stubs.tracker.Tracker;
import com.pt.stubs.ws.FirmwareService;
import com.pt.ws.TrackerInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/**
 * An app's part, run on Robolectric against the tracker and web-service stand-ins: connect over
 * BLE, print an event, the tracker info and the virtual dashboard, then check for and run a
 * firmware update. It prints what comes back and asserts nothing. Run: mvn -B test -Dtest=TrackerApp
 */
@RunWith(RobolectricTestRunner.class)
public class TrackerApp {
    /**
     * Written by the callbacks when an update ends (failed, done or already up to date) and polled
     * by the test thread at the end of run; volatile so that thread sees the write.
     */
    volatile boolean updated;

    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // The key passed here is the same one given to setApiKey below.
        FirmwareService ws = new FirmwareService(0, "demo-key");
        // Registers version 1.5.0 for product PT40-C as a 2000-byte all-zero image named
        // main-1.5.0.bin.
        ws.add("PT40-C", "1.5.0", 150, false, 1, "main-1.5.0.bin", new byte[2000]);
        BleTracker tracker = new BleTracker("C0:FF:EE:00:00:01", "PT40-1");
        tracker.dashboard = "0192868164a2258025"; // engine RPM, ambient temperature, gear

        Sdk.getInstance().setLogger(new PrintingLogger());
        Sdk.getInstance().setApiKey("demo-key");
        // PushTelemetry reads this key when it runs, so the service address must be set before any
        // telemetry is posted.
        Sdk.getInstance().setProp(Configuration.WS_URL, ws.baseUrl());
        // Called after the logger, key and URL are set, so initialization sees all three.
        Sdk.getInstance().initialize(context);

        TrackerManager tm = new TrackerManager(context);
        // Registered before connecting, so every callback from the connection reaches the printer.
        tm.setTrackerManagerCallbacks(new PrintingCallbacks(tm));
        tracker.connect(tm); // tm.connect(device).enqueue(), answered by the stand-in
        // A REV frame closed by '\r', as ControlFrame requires. TelemetryEvent turns it into event
        // 5, the geolocation text, the D and T values joined by a space, and odometer "123456";
        // onRequest prints them.
        tracker.sendFrame("$REV,Q=1,E=5,G=45.50;-73.56,D=12/12/2026,T=08:00:00,O=123456\r");
        // RIF with no write callbacks; the SIF answer arrives in
        // onResponse(GetTrackerInfoResponse).
        tm.sendRequest(new GetTrackerInfo(), null, null);
        // Polls for up to 5000 ms until the manager holds the tracker info.
        Tracker.await(() -> tm.getTrackerInfo() != null, 5000);
        tm.setVirtualDashboard(true);
        // Waits until the dashboard holds a value for id 0x81.
        Tracker.await(() -> tm.getVirtualDashboard().getStat(0x81) != null, 5000);

        System.out.println("Update available: " + tm.isUpdateAvailable(context));
        tm.update(context);
        // Only onFwUpdated, onFwUptodate and onFileUpdateFailed set the flag;
        // onFileUpdateCompleted does not, so the wait goes on past it for up to 20000 ms.
        Tracker.await(() -> updated, 20000);
        ws.close();
    }

    /**
     * An inner, non-static class, so its methods write the enclosing test's updated flag.
     */
    class PrintingCallbacks implements TrackerManagerCallbacks {
        final TrackerManager tm;
        /**
         * Starts at -1 so that the first progress value, which gives bucket 0 or more, always
         * prints.
         */
        int quarter = -1;

        PrintingCallbacks(TrackerManager tm) {
            this.tm = tm;
        }

        public void onResponse(String uid, GetTrackerInfoResponse res) {
            TrackerInfo ti = res.mTi;
            System.out.println(uid + " tracker info: " + ti.product + ", SN " + ti.SN + ", main " + ti.mvi.text + ", BLE " + ti.bvi.text + ", IMEI " + ti.imei);
        }
        public void onResponse(String uid, GetVehicleInfoResponse res) { System.out.println(uid + " " + res); }
        public void onResponse(String uid, GetDiagTroubleCodesResponse res) { System.out.println(uid + " " + res); }
        public void onResponse(String uid, ClearDiagTroubleCodesResponse res) { System.out.println(uid + " " + res); }
        public void onResponse(String uid, ClearStoredEventsResponse res) { System.out.println(uid + " " + res); }
        public void onResponse(String uid, GetStoredEventsCountResponse res) { System.out.println(uid + " " + res); }
        public void onResponse(String uid, RetrieveStoredEventsResponse res) { System.out.println(uid + " " + res); }
        public void onResponse(String uid, SetSystemVarResponse res) { System.out.println(uid + " " + res); }
        public void onResponse(String uid, GetSystemVarResponse res) { System.out.println(uid + " " + res); }
        public void onResponse(String uid, ConfigureSPNEventResponse res) { System.out.println(uid + " " + res); }
        public void onRequest(String uid, TelemetryEventRequest req) {
            System.out.println(uid + " telemetry event " + req.mTm.mEvent + " at " + req.mTm.mGeoloc + ", " + req.mTm.mDateTime + ", odometer " + req.mTm.mOdometer);
        }
        public void onRequest(String uid, StoredTelemetryEventRequest req) { System.out.println(uid + " stored event " + req.mTm.mEvent); }
        public void onRequest(String uid, SPNEventRequest req) { System.out.println(uid + " " + req); }
        public void onVirtualDashboardUpdated(String uid, List<Integer> ids) {
            // Prints the manager's current snapshot, not just the ids that changed.
            VirtualDashboard.Snapshot s = tm.getVirtualDashboard().get();
            System.out.println(uid + " dashboard ids " + ids + ": RPM " + s.engineRPM + ", ambient " + s.ambientTemperature + " C, gear " + s.gear);
        }
        public void onFileUpdateStarted(String uid, String type) { System.out.println(uid + " update started: " + type); }
        public void onFileUpdateProgress(String uid, int i) {
            // Prints only when the 25 % bucket changes. For example, 3 gives bucket 0 (was -1) and
            // prints, 10 is still 0 and is skipped, and 26 gives 1 and prints; rising values print
            // at most five lines.
            if (i / 25 != quarter) System.out.println(uid + " update progress: " + i + " %");
            quarter = i / 25;
        }
        public void onFileUpdateCompleted(String uid) { System.out.println(uid + " update completed"); }
        public void onFileUpdateFailed(String uid, TSError code) {
            System.out.println(uid + " update failed: " + code);
            updated = true;
        }
        public void onFwUpdated(String uid, TrackerInfo ver) {
            System.out.println(uid + " firmware updated, tracker reports main " + ver.mvi.text);
            updated = true;
        }
        public void onFwUptodate(String uid) {
            System.out.println(uid + " firmware up to date");
            updated = true;
        }
    }

    /**
     * Prints error, warning and info lines with an "E/", "W/" or "I/" prefix and drops debug and
     * verbose ones.
     */
    static class PrintingLogger implements Logger {
        public void e(String tag, String msg) { System.out.println("E/" + tag + ": " + msg); }
        public void e(String tag, String msg, Throwable tr) { System.out.println("E/" + tag + ": " + msg + " " + tr); }
        public void w(String tag, String msg) { System.out.println("W/" + tag + ": " + msg); }
        public void w(String tag, String msg, Throwable tr) { System.out.println("W/" + tag + ": " + msg + " " + tr); }
        public void i(String tag, String msg) { System.out.println("I/" + tag + ": " + msg); }
        public void i(String tag, String msg, Throwable tr) { System.out.println("I/" + tag + ": " + msg + " " + tr); }
        public void d(String tag, String msg) { }
        public void d(String tag, String msg, Throwable tr) { }
        public void v(String tag, String msg) { }
        public void v(String tag, String msg, Throwable tr) { }
    }
}
