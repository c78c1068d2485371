package com.pt.sdk.request.inbound;

import androidx.annotation.NonNull;

import com.pt.sdk.BaseRequest;

/**
 * An SPN event from the tracker (RSD); its values are read with getValue.
 */
public class SPNEventRequest extends BaseRequest {
    public SPNEventRequest(@NonNull BaseRequest req) {
        // Parses nothing itself; its values stay as text read with getValue.
        super(req);
    }
}
