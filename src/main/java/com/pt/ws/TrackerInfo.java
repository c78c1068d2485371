package com.pt.ws;

import androidx.annotation.NonNull;

/**
 * What the tracker says of itself, as the firmware web service is asked about it.
 */
public class TrackerInfo {
    /**
     * A firmware version as the tracker reports it, "label/level", as in "1.4.2/142".
     */
    public static class VersionInfo {
        public final String text;
        public final int level;

        public VersionInfo(@NonNull String vi) {
            // Splits at the last '/', so a label may itself hold '/'. "1.4.2/142" gives text
            // "1.4.2" and level 142; no '/' throws.
            int sep = vi.lastIndexOf('/');
            text = vi.substring(0, sep);
            level = Integer.parseInt(vi.substring(sep + 1));
        }
    }

    public final String product;
    public final String SN;
    public final VersionInfo mvi;
    public final VersionInfo bvi;
    public final String imei;

    public TrackerInfo(String product, String SN, VersionInfo mvi, VersionInfo bvi, String imei) {
        this.product = product;
        this.SN = SN;
        this.mvi = mvi;
        this.bvi = bvi;
        this.imei = imei;
    }
}
