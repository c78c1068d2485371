package com.pt.sdk.response;

import androidx.annotation.NonNull;

import com.pt.sdk.BaseResponse;
import com.pt.ws.TrackerInfo;

/**
 * The tracker's info (SIF): product, serial number, main and BLE firmware version, IMEI.
 */
public class GetTrackerInfoResponse extends BaseResponse {
    public final TrackerInfo mTi;

    public GetTrackerInfoResponse(@NonNull BaseResponse resp) {
        super(resp);
        // Each version must read "label/level"; with no '/' or a non-numeric level, the
        // TrackerInfo.VersionInfo constructor throws.
        mTi = new TrackerInfo(
                getValue(Key.PRODUCT),
                getValue(Key.SERIAL),
                new TrackerInfo.VersionInfo(getValue(Key.MAIN_VI)),
                new TrackerInfo.VersionInfo(getValue(Key.BLE_VI)),
                getValue(Key.IMEI));
    }
}
