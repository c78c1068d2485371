package com.pt.ws;

import com.pt.sdk.Sdk;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * HTTP client of the firmware web service and its file store.
 */
public class AwsClient {
    public static final String API_KEY_HEADER = "x-api-key";

    /**
     * Downloads a file.
     * @param url "host/path", without the scheme.
     * @return the content, null with err set on failure.
     */
    public byte[] getFile(String url, PtError err) {
        return request("GET", "http://" + url, null, err);
    }

    /**
     * Sends one request with the SDK's API key, and a JSON body if one is given.
     * @return the response body, null with err set on failure or on a status other than 200.
     */
    public static byte[] request(String method, String url, byte[] body, PtError err) {
        try {
            HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
            c.setRequestMethod(method);
            // A stall past 10 s connecting or 30 s reading ends as an IOException, reported with
            // code -1.
            c.setConnectTimeout(10000);
            c.setReadTimeout(30000);
            // Every call carries the SDK's key; a rejected key comes back as its HTTP status, such
            // as 401.
            c.setRequestProperty(API_KEY_HEADER, Sdk.getInstance().getApiKey());
            if (body != null) {
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/json");
                try (OutputStream os = c.getOutputStream()) {
                    os.write(body);
                }
            }
            int status = c.getResponseCode();
            // Any status but 200, including other 2xx codes, counts as a failure, with the status
            // as the error code.
            if (status != HttpURLConnection.HTTP_OK) {
                err.set(status, method + " " + url + ": " + c.getResponseMessage());
                c.disconnect();
                return null;
            }
            try (InputStream is = c.getInputStream()) {
                return readAll(is);
            }
        } catch (IOException e) {
            // -1 marks a failure with no HTTP status.
            err.set(-1, method + " " + url + ": " + e);
            return null;
        }
    }

    static byte[] readAll(InputStream is) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        // Stops at end of stream (-1); read with a non-empty buffer blocks rather than return 0.
        for (int n; (n = is.read(buf)) > 0; ) {
            bos.write(buf, 0, n);
        }
        return bos.toByteArray();
    }
}
