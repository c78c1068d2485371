package com.pt.sdk.request.inbound;

import androidx.annotation.NonNull;

import com.pt.sdk.BaseRequest;
import com.pt.sdk.TelemetryEvent;

/**
 * A telemetry event the tracker stored while no app was connected (RES).
 */
public class StoredTelemetryEventRequest extends BaseRequest {
    public final TelemetryEvent mTm;

    public StoredTelemetryEventRequest(@NonNull BaseRequest req) {
        super(req);
        // Like TelemetryEventRequest, this throws at construction when E is missing or not an
        // integer.
        mTm = new TelemetryEvent(req);
    }
}
