package com.pt.stubs.ws;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the firmware web service (a server that can't be had), on the JDK's HttpServer at
 * 127.0.0.1: it refuses a wrong API key, answers the firmware query from the catalogue it is
 * given by comparing the levels the tracker reports, serves the files, and records the telemetry
 * posted to it.
 */
public class FirmwareService implements AutoCloseable {
    /** One firmware file of the catalogue; a BLE file is compared with the BLE level. */
    private static class Entry {
        final String model;
        final String label;
        final int level;
        final boolean ble;
        final long type;
        final String url;

        Entry(String model, String label, int level, boolean ble, long type, String url) {
            this.model = model;
            this.label = label;
            this.level = level;
            this.ble = ble;
            this.type = type;
            this.url = url;
        }
    }

    public final List<String> telemetry = new CopyOnWriteArrayList<>();
    private final List<Entry> mCatalogue = new CopyOnWriteArrayList<>();
    private final Map<String, byte[]> mFiles = new HashMap<>();
    private final HttpServer mServer;
    private final String mApiKey;

    /** Starts the service on the given port (0: any free one), accepting one API key. */
    public FirmwareService(int port, String apiKey) throws IOException {
        mApiKey = apiKey;
        mServer = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        mServer.createContext("/firmware", this::firmware);
        mServer.createContext("/telemetry", this::telemetry);
        mServer.createContext("/files/", this::file);
        mServer.start();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    /** Adds a file served here; its url is scheme-less, as the service gives it. */
    public void add(String model, String label, int level, boolean ble, long type, String name, byte[] content) {
        mFiles.put("/files/" + name, content);
        mCatalogue.add(new Entry(model, label, level, ble, type, baseUrl().substring(7) + "/files/" + name));
    }

    /** Adds a file served elsewhere, by its full URL (ftp://...). */
    public void add(String model, String label, int level, boolean ble, long type, String url) {
        mCatalogue.add(new Entry(model, label, level, ble, type, url));
    }

    @Override
    public void close() {
        mServer.stop(0);
    }

    private boolean refused(HttpExchange ex) throws IOException {
        if (mApiKey.equals(ex.getRequestHeaders().getFirst("x-api-key"))) return false;
        reply(ex, 401, new byte[0]);
        return true;
    }

    private void firmware(HttpExchange ex) throws IOException {
        if (refused(ex)) return;
        Map<String, String> q = new HashMap<>();
        for (String kv : ex.getRequestURI().getRawQuery().split("&")) {
            String[] p = kv.split("=", 2);
            q.put(p[0], URLDecoder.decode(p.length > 1 ? p[1] : "", StandardCharsets.UTF_8));
        }
        JSONArray newer = new JSONArray();
        try {
            for (Entry e : mCatalogue) {
                int has = Integer.parseInt(q.get(e.ble ? "bvl" : "mvl"));
                if (e.model.equals(q.get("model")) && e.level > has) {
                    newer.put(new JSONObject().put("model", e.model).put("versionLabel", e.label)
                            .put("versionLevel", e.level).put("url", e.url).put("type", e.type));
                }
            }
        } catch (JSONException e) {
            throw new IOException(e);
        }
        reply(ex, 200, newer.toString().getBytes(StandardCharsets.UTF_8));
    }

    private void telemetry(HttpExchange ex) throws IOException {
        if (refused(ex)) return;
        telemetry.add(new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        reply(ex, 200, new byte[0]);
    }

    private void file(HttpExchange ex) throws IOException {
        byte[] content = mFiles.get(ex.getRequestURI().getPath());
        if (content == null) reply(ex, 404, new byte[0]);
        else reply(ex, 200, content);
    }

    private static void reply(HttpExchange ex, int status, byte[] body) throws IOException {
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(body);
        }
    }
}
