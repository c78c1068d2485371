package com.pt.sdk.response;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pt.sdk.BaseResponse;
import com.pt.sdk.VirtualDashboardParam;

/**
 * The tracker's answer to ConfigureVDashboard (SVD), with the engine data under "g" if it has any.
 */
public class ConfigureVDashboardResponse extends BaseResponse {
    @Nullable
    public final VirtualDashboardParam vParam;

    public ConfigureVDashboardResponse(@NonNull BaseResponse resp) {
        super(resp);
        // vParam is null when the answer has no "g", so callers must check for that before use.
        vParam = containsKey(Key.ENGINE_DATA) ? new VirtualDashboardParam(resp) : null;
    }
}
