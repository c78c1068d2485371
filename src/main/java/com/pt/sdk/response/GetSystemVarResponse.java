package com.pt.sdk.response;

import androidx.annotation.NonNull;

import com.pt.sdk.BaseResponse;

/**
 * The tracker's answer about the system variable asked for (SGV); its values are read with getValue.
 */
public class GetSystemVarResponse extends BaseResponse {
    public GetSystemVarResponse(@NonNull BaseResponse resp) {
        // Parses nothing itself; its values stay as text for getValue.
        super(resp);
    }
}
