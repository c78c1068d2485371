package com.pt.ws;

import com.pt.sdk.Configuration;

import java.util.List;

/**
 * Asks the firmware web service for trackers named HOS... (setting Configuration.WS_CH_URL).
 */
public class CHFirmwareMgt {
    /**
     * @return the newer firmware files, empty when up to date, null with err set on failure.
     */
    public static List<Firmware> get(TrackerInfo ti, PtError err) {
        // No address is passed, so the request has no addr parameter; an unset WS_CH_URL fails in
        // query.
        return FirmwareMgt.query(Configuration.getString(Configuration.WS_CH_URL), null, ti, err);
    }
}
