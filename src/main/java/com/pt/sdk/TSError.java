package com.pt.sdk;

import androidx.annotation.NonNull;

/**
 * Why a file update failed: a code and its cause.
 */
public class TSError {
    public final Integer code;
    public final String cause;

    public TSError(Integer code, String cause) {
        this.code = code;
        this.cause = cause;
    }

    @NonNull
    @Override
    public String toString() {
        // A null code or cause prints as "null".
        return code + ":" + cause;
    }
}
