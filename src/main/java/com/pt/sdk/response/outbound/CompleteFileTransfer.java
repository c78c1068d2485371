package com.pt.sdk.response.outbound;

import com.pt.sdk.BaseResponse;

/**
 * Answers the tracker's file transfer result (SFE).
 */
public class CompleteFileTransfer extends BaseResponse {
    public CompleteFileTransfer(Integer status) {
        // Only the status and version go out; this frame carries no sequence.
        super(Type.FT_END, status, 1);
    }
}
