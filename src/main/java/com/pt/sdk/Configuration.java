package com.pt.sdk;

import java.util.HashMap;
import java.util.Map;

/**
 * Settings set through Sdk.setProp, one map for each value type.
 */
public class Configuration {
    /** Base URL of the firmware web service, as "http://host:port". */
    public static final String WS_URL = "ws.url";
    /** Base URL of the firmware web service for trackers named HOS... */
    public static final String WS_CH_URL = "ws.ch.url";

    /**
     * These maps are static, so one set of values serves the whole process. getString reads only
     * mStringProps and returns null for a key never set.
     */
    static final Map<String, String> mStringProps = new HashMap<>();
    static final Map<String, Integer> mIntProps = new HashMap<>();
    static final Map<String, Boolean> mBoolProps = new HashMap<>();

    public static String getString(String key) {
        return mStringProps.get(key);
    }
}
