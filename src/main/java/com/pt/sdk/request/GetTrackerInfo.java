package com.pt.sdk.request;

import com.pt.sdk.BaseRequest;

/**
 * Asks the tracker for its info (RIF); it answers with SIF.
 */
public class GetTrackerInfo extends BaseRequest {
    public GetTrackerInfo() {
        // No parameters are put here. The reply arrives later as SIF, not from this call.
        super(Type.GET_DEV_INFO, 1);
    }
}
