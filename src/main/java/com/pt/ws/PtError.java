package com.pt.ws;

import androidx.annotation.NonNull;

/**
 * What went wrong in a web service call: the HTTP status (-1 when there was none) and a message.
 */
public class PtError {
    /**
     * Stays 0 with an empty message until set, which only classes of com.pt.ws can call.
     */
    public int code = 0;
    public String message = "";

    void set(int code, String message) {
        this.code = code;
        this.message = message;
    }

    @NonNull
    @Override
    public String toString() {
        return code + ":" + message;
    }
}
