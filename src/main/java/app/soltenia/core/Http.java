/*
 * REST helper over OkHttp: every call goes to baseUrl + path, sends the cookie jar as one Cookie
 * header and takes each Set-Cookie of the answer into it. Redirects are not followed; any answer,
 * whatever its status, comes back as a Resp, and IOException means no answer came.
 */
package app.soltenia.core;

import java.io.IOException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public final class Http {
    /**
     * Ws in this package shares this client. With redirects off, a 3xx answer comes back as a
     * Resp, and its Set-Cookie headers still reach the jar.
     */
    static final OkHttpClient CLIENT = new OkHttpClient.Builder().followRedirects(false).followSslRedirects(false).build();
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");

    public static final class Resp {
        public final int code;
        public final String body;
        Resp(int code, String body) { this.code = code; this.body = body; }
        public boolean ok() { return code >= 200 && code < 300; }
    }

    private final String baseUrl;
    /**
     * The jar keeps insertion order, which is the order of the Cookie header. A repeated name
     * overwrites the value but keeps its place. It is public, so callers may read or seed it.
     */
    public final Map<String, String> cookies = Collections.synchronizedMap(new LinkedHashMap<String, String>());

    public Http(String baseUrl) { this.baseUrl = baseUrl; }

    public String cookieHeader() {
        StringBuilder sb = new StringBuilder();
        // Iterating a synchronizedMap needs the map's own lock, or a concurrent put from call()
        // can break the loop.
        synchronized (cookies) {
            for (Map.Entry<String, String> e : cookies.entrySet()) {
                if (sb.length() > 0) sb.append("; ");
                sb.append(e.getKey()).append('=').append(e.getValue());
            }
        }
        return sb.toString();
    }

    public Resp get(String path) throws IOException { return call("GET", path, null); }
    public Resp postJson(String path, String json) throws IOException { return call("POST", path, json); }
    public Resp patchJson(String path, String json) throws IOException { return call("PATCH", path, json); }
    public Resp delete(String path) throws IOException { return call("DELETE", path, null); }

    private Resp call(String method, String path, String json) throws IOException {
        Request.Builder b;
        try {
            // A malformed baseUrl + path makes the builder throw IllegalArgumentException; it is
            // turned into an IOException so callers handle one failure type.
            b = new Request.Builder().url(baseUrl + path);
        } catch (IllegalArgumentException e) {
            throw new IOException("地址无效: " + baseUrl, e);
        }
        b.method(method, json == null ? null : RequestBody.create(json, JSON));
        // No Cookie header is sent at all while the jar is empty.
        if (!cookies.isEmpty()) b.header("Cookie", cookieHeader());
        try (Response r = CLIENT.newCall(b.build()).execute()) {
            for (String c : r.headers("Set-Cookie")) {
                // Keeps only the name=value before the first ';', so "sid=abc; Path=/; HttpOnly"
                // stores sid → abc. Attributes such as expiry are ignored, and eq > 0 skips
                // entries with no '=' or an empty name.
                String pair = c.split(";", 2)[0];
                int eq = pair.indexOf('=');
                if (eq > 0) cookies.put(pair.substring(0, eq).trim(), pair.substring(eq + 1).trim());
            }
            // The body is read here, before try-with-resources closes the response.
            return new Resp(r.code(), r.body() == null ? "" : r.body().string());
        }
    }
}
