/*
 * Wraps an RVE request. vParam is built only when engine data is present and is null otherwise. A
 * missing or empty sequence gives mSen 0, "12" gives 12, and non-numeric text throws
 * NumberFormatException.
 */
package com.pt.sdk.request.inbound;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.pt.sdk.BaseRequest;
import com.pt.sdk.VirtualDashboardParam;

/**
 * A virtual dashboard event (RVE): engine data under "g", its sequence under "N".
 */
public class VDashboardEventRequest extends BaseRequest {
    @Nullable
    public final VirtualDashboardParam vParam;
    public final Integer mSen;

    public VDashboardEventRequest(@NonNull BaseRequest req) {
        super(req);
        vParam = containsKey(Key.ENGINE_DATA) ? new VirtualDashboardParam(req) : null;
        String seq = getValue(Key.SEQ);
        mSen = TextUtils.isEmpty(seq) ? 0 : Integer.valueOf(seq);
    }
}
