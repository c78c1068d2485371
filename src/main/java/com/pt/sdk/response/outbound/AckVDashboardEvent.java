package com.pt.sdk.response.outbound;

import com.pt.sdk.BaseResponse;

/**
 * Acknowledges a virtual dashboard event (SVE) with a status and the event's sequence.
 */
public class AckVDashboardEvent extends BaseResponse {
    public AckVDashboardEvent(Integer status, Integer seq) {
        super(Type.EVENT_VDASH, status, 1);
        // Sent as N, as in "$SVE,S=0,Q=1,N=7"; a null seq throws here.
        getKV().put(Key.SEQ.value(), seq.toString());
    }
}
