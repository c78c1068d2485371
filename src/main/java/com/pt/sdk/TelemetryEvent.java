package com.pt.sdk;

import androidx.annotation.NonNull;

/**
 * The fields of a telemetry event (REV or RES) that the SDK keeps and posts.
 */
public class TelemetryEvent {
    public final int mEvent;
    public final String mGeoloc;
    /** Date and time as the tracker sent them, "dd/mm/yyyy HH:MM:SS". */
    public final String mDateTime;
    public final String mOdometer;

    public TelemetryEvent(@NonNull BaseRequest req) {
        // A missing or non-numeric E throws NumberFormatException.
        mEvent = Integer.parseInt(req.getValue(BaseRequest.Key.EVENT));
        mGeoloc = req.getValue(BaseRequest.Key.GEOLOC);
        // A missing D or T shows up as "null" in the joined text.
        mDateTime = req.getValue(BaseRequest.Key.DATE) + " " + req.getValue(BaseRequest.Key.TIME);
        mOdometer = req.getValue(BaseRequest.Key.ODO);
    }
}
