package com.pt.sdk.response;

import androidx.annotation.NonNull;

import com.pt.sdk.BaseResponse;

/**
 * The tracker's answer about the count of stored events (SEN); its values are read with getValue.
 */
public class GetStoredEventsCountResponse extends BaseResponse {
    public GetStoredEventsCountResponse(@NonNull BaseResponse resp) {
        // Parses nothing itself, the count included; it stays as text for getValue.
        super(resp);
    }
}
