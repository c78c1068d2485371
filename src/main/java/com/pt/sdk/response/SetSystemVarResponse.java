package com.pt.sdk.response;

import androidx.annotation.NonNull;

import com.pt.sdk.BaseResponse;

/**
 * The tracker's answer about the setting of a system variable (SSV); its values are read with getValue.
 */
public class SetSystemVarResponse extends BaseResponse {
    /**
     * Wraps an already parsed response and adds no fields of its own.
     */
    public SetSystemVarResponse(@NonNull BaseResponse resp) {
        super(resp);
    }
}
