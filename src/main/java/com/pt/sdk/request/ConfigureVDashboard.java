package com.pt.sdk.request;

import com.pt.sdk.BaseRequest;

/**
 * Switches the virtual dashboard on or off (RVD, f=1/0); the tracker answers with SVD.
 */
public class ConfigureVDashboard extends BaseRequest {
    public ConfigureVDashboard(boolean enable) {
        super(Type.CONFIG_VDASH, 1);
        // The flag goes out as the text "1" or "0".
        getKV().put(Key.VDASH_ENABLE.value(), enable ? "1" : "0");
    }
}
