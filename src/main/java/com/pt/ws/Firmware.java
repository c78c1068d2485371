package com.pt.ws;

/**
 * A firmware file the web service offers; url is "host/path" for http, or an ftp:// URL.
 */
public class Firmware {
    public String model;
    public String versionLabel;
    public int versionLevel;
    public String url;
    /**
     * Boxed, but FirmwareMgt always fills it from getLong.
     */
    public Long type;
}
