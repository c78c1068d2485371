package com.pt.sdk.response;

import androidx.annotation.NonNull;

import com.pt.sdk.BaseResponse;

/**
 * The tracker's answer about the clearing of the diagnostic trouble codes (SDC); its values are read with getValue.
 */
public class ClearDiagTroubleCodesResponse extends BaseResponse {
    public ClearDiagTroubleCodesResponse(@NonNull BaseResponse resp) {
        // Parses nothing itself; its values are read later as text with getValue.
        super(resp);
    }
}
