package com.altero.pugpigbolt;

import android.net.Uri;
import android.util.Base64;

import com.mixpanel.android.mpmetrics.MixpanelAPI;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/** A loopback server that records what the app's Mixpanel posts: each record, with "path" added. */
public class MixpanelServer implements AutoCloseable {
    public final List<JSONObject> received = new CopyOnWriteArrayList<>();
    public final String url;
    /** The Mixpanel instance that the app's config token gives. */
    public final MixpanelAPI api = MixpanelAPI.getInstance(App.getContext(), App.getConfig().mixpanel.token, true, null, null, false);
    private final HttpServer server;

    public MixpanelServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String form = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            String data = Uri.parse("?" + form).getQueryParameter("data");
            try {
                JSONArray records = new JSONArray(new String(Base64.decode(data, Base64.DEFAULT), StandardCharsets.UTF_8));
                List<JSONObject> batch = new ArrayList<>();
                for (int i = 0; i < records.length(); i++) {
                    batch.add(records.getJSONObject(i).put("path", exchange.getRequestURI().getPath()));
                }
                received.addAll(batch);
            } catch (Exception e) {
                throw new IOException(e);
            }
            exchange.sendResponseHeaders(200, 1);
            exchange.getResponseBody().write('1');
            exchange.close();
        });
        server.start();
        url = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Sends what the app's Mixpanel has queued to this server. */
    public void flush() {
        api.setServerURL(url);
        api.flush();
    }

    /** Waits until a record on the path holds the text. */
    public JSONObject await(String path, String text) throws InterruptedException {
        for (int i = 0; i < 200; i++) {
            for (JSONObject record : received) {
                if (record.optString("path").startsWith(path) && record.toString().contains(text)) {
                    return record;
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("nothing on " + path + " with " + text + " in " + received);
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
