/*
 * Implements the TrackerManagerCallbacks methods the tests use by appending a short tag and the
 * argument to two parallel lists. A test can then check the order of the calls and fetch the
 * latest argument of one kind. Responses and inbound requests are tagged with their frame code,
 * and dashboard and file update callbacks with a word. CopyOnWriteArrayList lets callbacks append
 * while the test thread reads the lists through Tracker.await.
 */
package com.pt.sdk;

import com.pt.sdk.request.inbound.SPNEventRequest;
import com.pt.sdk.request.inbound.StoredTelemetryEventRequest;
import com.pt.sdk.request.inbound.TelemetryEventRequest;
import com.pt.sdk.response.ClearDiagTroubleCodesResponse;
import com.pt.sdk.response.ClearStoredEventsResponse;
import com.pt.sdk.response.ConfigureSPNEventResponse;
import com.pt.sdk.response.GetDiagTroubleCodesResponse;
import com.pt.sdk.response.GetStoredEventsCountResponse;
import com.pt.sdk.response.GetSystemVarResponse;
import com.pt.sdk.response.GetTrackerInfoResponse;
import com.pt.sdk.response.GetVehicleInfoResponse;
import com.pt.sdk.response.RetrieveStoredEventsResponse;
import com.pt.sdk.response.SetSystemVarResponse;
import com.pt.ws.TrackerInfo;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Test callbacks: records each call as "method:class" (or a value) with its argument. */
class Recorder implements TrackerManagerCallbacks {
    /**
     * calls and args grow together, so index i of one always matches index i of the other.
     */
    final List<String> calls = new CopyOnWriteArrayList<>();
    final List<Object> args = new CopyOnWriteArrayList<>();

    private void rec(String call, Object arg) {
        calls.add(call);
        args.add(arg);
    }

    /** The argument of the last call named so, null if none. */
    <T> T last(String call) {
        // Scans from the end so that the latest call wins. The cast is unchecked, so a wrong
        // target type fails only where the caller uses the result.
        for (int i = calls.size() - 1; i >= 0; i--) {
            if (calls.get(i).equals(call)) return (T) args.get(i);
        }
        return null;
    }

    /**
     * The tag is the frame code, which BleLinkTest compares with its list of codes.
     */
    public void onResponse(String uid, GetTrackerInfoResponse res) { rec("SIF", res); }
    public void onResponse(String uid, GetVehicleInfoResponse res) { rec("SVI", res); }
    public void onResponse(String uid, GetDiagTroubleCodesResponse res) { rec("SDG", res); }
    public void onResponse(String uid, ClearDiagTroubleCodesResponse res) { rec("SDC", res); }
    public void onResponse(String uid, ClearStoredEventsResponse res) { rec("SEC", res); }
    public void onResponse(String uid, GetStoredEventsCountResponse res) { rec("SEN", res); }
    public void onResponse(String uid, RetrieveStoredEventsResponse res) { rec("SER", res); }
    public void onResponse(String uid, SetSystemVarResponse res) { rec("SSV", res); }
    public void onResponse(String uid, GetSystemVarResponse res) { rec("SGV", res); }
    public void onResponse(String uid, ConfigureSPNEventResponse res) { rec("SSS", res); }
    public void onRequest(String uid, TelemetryEventRequest res) { rec("REV", res); }
    public void onRequest(String uid, StoredTelemetryEventRequest res) { rec("RES", res); }
    public void onRequest(String uid, SPNEventRequest res) { rec("RSD", res); }
    public void onVirtualDashboardUpdated(String uid, List<Integer> ids) { rec("vdb", ids); }
    public void onFileUpdateStarted(String uid, String type) { rec("started", type); }
    /**
     * The percentage is stored as an Integer, which is what tests read back with last("progress").
     */
    public void onFileUpdateProgress(String uid, int i) { rec("progress", i); }
    public void onFileUpdateCompleted(String uid) { rec("completed", uid); }
    public void onFileUpdateFailed(String uid, TSError code) { rec("failed", code); }
    public void onFwUpdated(String uid, TrackerInfo ver) { rec("fwUpdated", ver); }
    public void onFwUptodate(String uid) { rec("uptodate", uid); }
}
