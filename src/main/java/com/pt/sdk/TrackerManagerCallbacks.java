/*
 * Callback interface through which tracker traffic is delivered to the host application, and each
 * method receives a uid string first. onResponse is overloaded once per parsed response type, and
 * onRequest once per inbound request type: telemetry, stored telemetry and SPN events. The
 * remaining methods report virtual dashboard button states and the start, progress, completion or
 * failure of file and firmware updates.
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

public interface TrackerManagerCallbacks {

	//Responses
	void onResponse(String uid, GetTrackerInfoResponse res);
	void onResponse(String uid, GetVehicleInfoResponse res);
	void onResponse(String uid, GetDiagTroubleCodesResponse res);
	void onResponse(String uid, ClearDiagTroubleCodesResponse res);
	void onResponse(String uid, ClearStoredEventsResponse res);
	void onResponse(String uid, GetStoredEventsCountResponse res);
	void onResponse(String uid, RetrieveStoredEventsResponse res);
	void onResponse(String uid, SetSystemVarResponse res);
	void onResponse(String uid, GetSystemVarResponse res);
	void onResponse(String uid, ConfigureSPNEventResponse res);


	/**
	 * These carry requests that arrive from the tracker side, even though the parameter is named
	 * res as in the response callbacks.
	 */
	void onRequest(String uid, TelemetryEventRequest res);
	void onRequest(String uid, StoredTelemetryEventRequest res);
	void onRequest(String uid, SPNEventRequest res);

	void onVirtualDashboardUpdated(String uid, List<Integer> buttonsState);
	/**
	 * The update type arrives as a plain string; a failure is reported as a TSError code, and a
	 * finished firmware update arrives with a TrackerInfo.
	 */
	void onFileUpdateStarted(String uid, String type);
	void onFileUpdateProgress(String uid, int i);
	void onFileUpdateCompleted(String uid);
	void onFileUpdateFailed(String uid, TSError code);
	void onFwUpdated(String uid, TrackerInfo ver);
	void onFwUptodate(String uid);

}
