package com.pt.ws;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Downloads firmware files the web service names by ftp:// URL.
 */
public class FtpClient {
    /**
     * @return the content, null with err set on failure.
     */
    public byte[] getFile(String url, PtError err) {
        try (InputStream is = new URL(url).openStream()) {
            return AwsClient.readAll(is);
        } catch (IOException e) {
            // -1 because there is no HTTP status.
            err.set(-1, "FTP " + url + ": " + e);
            return null;
        }
    }
}
