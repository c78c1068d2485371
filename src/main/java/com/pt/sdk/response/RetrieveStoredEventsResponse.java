package com.pt.sdk.response;

import androidx.annotation.NonNull;

import com.pt.sdk.BaseResponse;

/**
 * The tracker's answer about the retrieval of the stored events (SER); its values are read with getValue.
 */
public class RetrieveStoredEventsResponse extends BaseResponse {
    /**
     * Wraps an already parsed response and adds no fields of its own.
     */
    public RetrieveStoredEventsResponse(@NonNull BaseResponse resp) {
        super(resp);
    }
}
