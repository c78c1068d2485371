package com.pt.sdk.response;

import androidx.annotation.NonNull;

import com.pt.sdk.BaseResponse;

/**
 * The tracker's answer about the vehicle info (SVI); its values are read with getValue.
 */
public class GetVehicleInfoResponse extends BaseResponse {
    /**
     * Wraps an already parsed response and adds no fields of its own.
     */
    public GetVehicleInfoResponse(@NonNull BaseResponse resp) {
        super(resp);
    }
}
