/*
 * Queries the firmware web service for files newer than the tracker's firmware and parses the JSON
 * array it returns into Firmware objects. The query is built from the tracker's product, serial
 * number, IMEI and the levels of its main and BLE versions. get reads its base URL from
 * Configuration.WS_URL, while CHFirmwareMgt calls query with its own URL and no address. Every
 * failure is reported the same way, by filling err and returning null, whereas an empty list means
 * the tracker is up to date.
 */
package com.pt.ws;

import android.net.Uri;

import com.pt.sdk.Configuration;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * Asks the firmware web service (setting Configuration.WS_URL) for firmware newer than the
 * tracker's.
 */
public class FirmwareMgt {
    /**
     * @param addr the tracker's BLE address, empty over USB.
     * @return the newer firmware files, empty when up to date, null with err set on failure.
     */
    public static List<Firmware> get(String addr, TrackerInfo ti, PtError err) {
        return query(Configuration.getString(Configuration.WS_URL), addr, ti, err);
    }

    static List<Firmware> query(String baseUrl, String addr, TrackerInfo ti, PtError err) {
        // A base URL that was never configured is reported like any other failure, with code -1,
        // so callers only ever need to check for null.
        if (baseUrl == null) {
            err.set(-1, "Web service URL not set");
            return null;
        }
        Uri.Builder ub = Uri.parse(baseUrl + "/firmware").buildUpon()
                .appendQueryParameter("model", ti.product)
                .appendQueryParameter("sn", ti.SN)
                .appendQueryParameter("imei", ti.imei)
                .appendQueryParameter("mvl", Integer.toString(ti.mvi.level))
                .appendQueryParameter("bvl", Integer.toString(ti.bvi.level));
        // Only null leaves addr out, as the CH query does; the empty address passed over USB is
        // still sent as an empty parameter.
        if (addr != null) {
            ub.appendQueryParameter("addr", addr);
        }
        // AwsClient.request has already set err for a transport error or a status other than 200,
        // so a null body is passed straight up.
        byte[] body = AwsClient.request("GET", ub.build().toString(), null, err);
        if (body == null) {
            return null;
        }
        try {
            // The body must be an array of objects, each with all five keys; a missing key or a
            // wrong type throws JSONException, and the whole list is dropped rather than returned
            // in part.
            JSONArray ja = new JSONArray(new String(body, StandardCharsets.UTF_8));
            List<Firmware> lfw = new ArrayList<>();
            for (int i = 0; i < ja.length(); i++) {
                JSONObject jo = ja.getJSONObject(i);
                Firmware fw = new Firmware();
                fw.model = jo.getString("model");
                fw.versionLabel = jo.getString("versionLabel");
                fw.versionLevel = jo.getInt("versionLevel");
                fw.url = jo.getString("url");
                fw.type = jo.getLong("type");
                lfw.add(fw);
            }
            return lfw;
        } catch (JSONException e) {
            err.set(-1, "Bad firmware list: " + e.getMessage());
            return null;
        }
    }
}
