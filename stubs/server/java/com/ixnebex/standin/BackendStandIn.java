/*
 * Stand-in for the app's backend (api.app.example and main_url's host h5.app.example):
 * POST /open/active records the form it is sent; POST /api/common/getApkVersion records the JSON it is
 * sent and answers {code, message, data:{versionCode, versionName, content, url}} from the version it
 * was given; any other GET serves the file it was given for that path (the update APK, the site's
 * images and sounds), else 404.
 */
package com.ixnebex.standin;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

public class BackendStandIn extends StandInServer {

    /** Form parameters of each POST /open/active. */
    public final List<Map<String, String>> activeReports = new CopyOnWriteArrayList<>();
    /** Each JSON body sent to getApkVersion. */
    public final List<JSONObject> versionRequests = new CopyOnWriteArrayList<>();
    private final Map<String, byte[]> files = new ConcurrentHashMap<>();
    private volatile JSONObject version;
    private volatile int versionStatus = 200;
    private volatile int versionCode = 200;

    public BackendStandIn() throws IOException {
        super("api.app.example", "h5.app.example");
    }

    /** The version that getApkVersion answers with; null answers no data. */
    public void offerVersion(Integer code, String name, String content, String url) {
        try {
            version = code == null ? null : new JSONObject().put("versionCode", code)
                    .put("versionName", name).put("content", content).put("url", url);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** HTTP status and business code of the getApkVersion answer (200 and 200 unless set). */
    public void answerVersionWith(int httpStatus, int businessCode) {
        versionStatus = httpStatus;
        versionCode = businessCode;
    }

    public void serve(String path, byte[] body) {
        files.put(path, body);
    }

    @Override
    protected void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        if ("POST".equals(exchange.getRequestMethod()) && path.equals("/open/active")) {
            activeReports.add(params(body(exchange)));
            sendJson(exchange, "{\"code\":200,\"message\":\"ok\"}");
        } else if ("POST".equals(exchange.getRequestMethod()) && path.equals("/api/common/getApkVersion")) {
            try {
                versionRequests.add(new JSONObject(body(exchange)));
                if (versionStatus != 200) {
                    send(exchange, versionStatus, "text/plain", new byte[0]);
                    return;
                }
                JSONObject answer = new JSONObject().put("code", versionCode)
                        .put("message", versionCode == 200 ? "ok" : "error")
                        .put("data", version == null ? JSONObject.NULL : version);
                sendJson(exchange, answer.toString());
            } catch (JSONException e) {
                send(exchange, 400, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
            }
        } else if (files.containsKey(path)) {
            send(exchange, 200, "application/octet-stream", files.get(path));
        } else {
            send(exchange, 404, "text/plain", new byte[0]);
        }
    }
}
