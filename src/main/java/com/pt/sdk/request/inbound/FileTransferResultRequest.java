package com.pt.sdk.request.inbound;

import androidx.annotation.NonNull;

import com.pt.sdk.BaseRequest;

/**
 * The tracker's result for a pushed file (RFE); "u" is 0 when the file was taken.
 */
public class FileTransferResultRequest extends BaseRequest {
    public enum FUP_STATUS {
        FILE_OK,
        FILE_FAILED
    }

    public FileTransferResultRequest(@NonNull BaseRequest req) {
        super(req);
    }

    public FUP_STATUS getUpdateStatus() {
        // Only the exact text "0" means FILE_OK. A missing value, or any other text including
        // "00", is FILE_FAILED.
        return "0".equals(getValue(Key.fus)) ? FUP_STATUS.FILE_OK : FUP_STATUS.FILE_FAILED;
    }
}
