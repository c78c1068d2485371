/*
 * Holds one CTRL frame as a type string plus an ordered map of one-letter keys to values, and
 * converts between that and the wire text. Parsing strips the '$' and '\r', splits on commas,
 * takes the first field as the type and each later field as key, '=' and value. Because the map
 * keeps insertion order, toString writes the parameters back in the order they were parsed or put.
 * For example, "$RIF,Q=1\r" gives type RIF with {Q=1} and prints back as the same text.
 */
package com.pt.sdk;

import androidx.annotation.NonNull;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A CTRL frame: '$', the type code, zero or more ",KEY=VALUE" pairs and a closing '\r', in ASCII,
 * as in "$RIF,Q=1\r".
 */
public class ControlFrame {
    public final String mType;
    protected final LinkedHashMap<String, String> mParams = new LinkedHashMap<>();

    protected ControlFrame(@NonNull String type) {
        mType = type;
    }

    /**
     * Copies the entries into this frame's own map, so later puts on either frame do not show in
     * the other.
     */
    protected ControlFrame(@NonNull ControlFrame cf) {
        mType = cf.mType;
        mParams.putAll(cf.mParams);
    }

    /**
     * Parses one whole frame as cut by the Framer.
     * @throws IllegalArgumentException if the frame is malformed.
     */
    public ControlFrame(@NonNull StringBuffer sb) {
        int len = sb.length();
        if (len < 3 || sb.charAt(0) != '$' || sb.charAt(len - 1) != '\r') {
            throw new IllegalArgumentException("Malformed frame: " + sb);
        }
        // The -1 limit keeps trailing empty fields, so "$RIF,\r" yields ["RIF", ""] and the empty
        // field fails the parameter check instead of being dropped.
        String[] fields = sb.substring(1, len - 1).split(",", -1);
        if (fields[0].isEmpty()) {
            throw new IllegalArgumentException("Frame type missing: " + sb);
        }
        mType = fields[0];
        for (int i = 1; i < fields.length; i++) {
            // A key is exactly one character. "Q=1" passes, "QQ=1" fails because the second
            // character is not '=', and "Q=" passes with an empty value.
            if (fields[i].length() < 2 || fields[i].charAt(1) != '=') {
                throw new IllegalArgumentException("Malformed parameter: " + fields[i]);
            }
            // A repeated key replaces the earlier value but keeps its first position in the order.
            mParams.put(fields[i].substring(0, 1), fields[i].substring(2));
        }
    }

    /**
     * Returns the live map, so callers such as request subclasses add parameters through it.
     */
    public Map<String, String> getKV() {
        return mParams;
    }

    public byte[] toBytes() {
        // Characters outside ASCII are written as '?' by getBytes.
        return toString().getBytes(StandardCharsets.US_ASCII);
    }

    @NonNull
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("$").append(mType);
        for (Map.Entry<String, String> kv : mParams.entrySet()) {
            sb.append(',').append(kv.getKey()).append('=').append(kv.getValue());
        }
        return sb.append('\r').toString();
    }
}
