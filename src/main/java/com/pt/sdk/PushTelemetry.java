/*
 * Posts the tracker's address, last event fields and info as one JSON object to the service's
 * "/telemetry" path. All values are captured at construction; the base URL is read only when run
 * executes. If the URL is unset, or the JSON or the request fails, it logs a warning and returns
 * without throwing.
 */
package com.pt.sdk;

import com.pt.TLog;
import com.pt.ws.AwsClient;
import com.pt.ws.PtError;
import com.pt.ws.TrackerInfo;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;

/**
 * Posts the tracker's last telemetry event and info to the web service (setting
 * Configuration.WS_URL); failures are only logged.
 */
public class PushTelemetry implements Runnable {
    private final String mAddr;
    private final String mGeoloc;
    private final String mDateTime;
    private final String mOdometer;
    private final TrackerInfo mTi;

    public PushTelemetry(String addr, String geoloc, String dateTime, String odometer, TrackerInfo ti) {
        mAddr = addr;
        mGeoloc = geoloc;
        mDateTime = dateTime;
        mOdometer = odometer;
        mTi = ti;
    }

    @Override
    public void run() {
        String baseUrl = Configuration.getString(Configuration.WS_URL);
        if (baseUrl == null) {
            TLog.w(TrackerModel.TAG, "Telemetry not posted: web service URL not set");
            return;
        }
        // AwsClient fills this in when the request fails, which it signals by returning null.
        PtError err = new PtError();
        try {
            // mTi and its mvi and bvi must be non-null here. A null value passed to put removes
            // the key, so a missing geoloc or odometer is left out of the body.
            JSONObject jo = new JSONObject()
                    .put("addr", mAddr)
                    .put("geoloc", mGeoloc)
                    .put("datetime", mDateTime)
                    .put("odometer", mOdometer)
                    .put("product", mTi.product)
                    .put("sn", mTi.SN)
                    .put("imei", mTi.imei)
                    .put("mvi", mTi.mvi.text)
                    .put("bvi", mTi.bvi.text);
            byte[] body = jo.toString().getBytes(StandardCharsets.UTF_8);
            if (AwsClient.request("POST", baseUrl + "/telemetry", body, err) == null) {
                TLog.w(TrackerModel.TAG, "Telemetry not posted: " + err);
            }
        } catch (JSONException e) {
            TLog.w(TrackerModel.TAG, "Telemetry not posted", e);
        }
    }
}
