/*
 * Wraps an inbound REV request and parses its event, location, date-time and odometer into a
 * TelemetryEvent when constructed.
 */
package com.pt.sdk.request.inbound;

import androidx.annotation.NonNull;

import com.pt.sdk.BaseRequest;
import com.pt.sdk.TelemetryEvent;

/**
 * A telemetry event from the tracker (REV).
 */
public class TelemetryEventRequest extends BaseRequest {
    public final TelemetryEvent mTm;

    public TelemetryEventRequest(@NonNull BaseRequest req) {
        super(req);
        mTm = new TelemetryEvent(req);
    }
}
