package com.pt.sdk;

/**
 * Event ids carried under "E" in telemetry events.
 */
public class EventParam {
    /** The tracker's BLE came up, as after a restart. */
    public static final int EV_BLE_ON = 1;
}
