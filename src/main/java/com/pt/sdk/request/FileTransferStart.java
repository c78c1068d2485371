package com.pt.sdk.request;

import com.pt.sdk.BaseRequest;

/**
 * Announces a file (RFS): its type, name and size; the tracker answers with SFS when ready.
 */
public class FileTransferStart extends BaseRequest {
    public FileTransferStart(String type, String fileName, int size) {
        super(Type.FT_START, 1);
        getKV().put(Key.FID.value(), type);
        getKV().put(Key.FN.value(), fileName);
        // The size goes out as decimal text: 2000 is sent as "2000".
        getKV().put(Key.SIZE.value(), Integer.toString(size));
    }
}
