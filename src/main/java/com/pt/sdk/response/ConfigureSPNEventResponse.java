package com.pt.sdk.response;

import androidx.annotation.NonNull;

import com.pt.sdk.BaseResponse;

/**
 * The tracker's answer about the SPN event configuration (SSS); its values are read with getValue.
 */
public class ConfigureSPNEventResponse extends BaseResponse {
    public ConfigureSPNEventResponse(@NonNull BaseResponse resp) {
        // Parses nothing itself; its values stay as text for getValue.
        super(resp);
    }
}
