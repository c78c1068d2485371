package com.pt.sdk.response;

import androidx.annotation.NonNull;

import com.pt.sdk.BaseResponse;

/**
 * The tracker's answer about the clearing of the stored events (SEC); its values are read with getValue.
 */
public class ClearStoredEventsResponse extends BaseResponse {
    public ClearStoredEventsResponse(@NonNull BaseResponse resp) {
        // Parses nothing itself; its values stay as text for getValue.
        super(resp);
    }
}
