package com.pt.sdk.response;

import androidx.annotation.NonNull;

import com.pt.sdk.BaseResponse;

/**
 * The tracker's answer about the diagnostic trouble codes (SDG); its values are read with getValue.
 */
public class GetDiagTroubleCodesResponse extends BaseResponse {
    public GetDiagTroubleCodesResponse(@NonNull BaseResponse resp) {
        // Parses nothing itself; its values stay as text for getValue.
        super(resp);
    }
}
