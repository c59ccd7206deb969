/*
 * Stands in for the app's backend server (the host behind OwnerConfigStore.backendUrl()), which
 * can't run here. A small HTTP server on 127.0.0.1 that keeps its state in memory, seeded from a
 * JSON file (stubs/backend/seed.json; evidence images in evidence/ beside it). It signs owner
 * installations in, issues and checks JWT-shaped access tokens, and serves the owner endpoints
 * the app calls. Live sessions are opened and ended, but no sensor can join here, so there is no
 * signalling or media relay.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class BackendStandIn {
    private static final Pattern PROPERTY = Pattern.compile("/v2/valve/properties/([^/]+)/(events|address)");
    private static final Pattern EVENT = Pattern.compile("/v2/valve/events/([^/]+)(/review|/acknowledge|/video)?");
    private static final Pattern EVIDENCE = Pattern.compile("/v2/valve/evidence/([A-Za-z0-9_-][A-Za-z0-9._-]*)");
    private static final Pattern LIVE = Pattern.compile("/v2/valve/live/sessions/([^/]+)");
    private static final long TOKEN_SECONDS = 12 * 3600;

    private record Reply(int status, byte[] body, String type) {}

    private final long startedAtMs = System.currentTimeMillis();
    private final byte[] key = new byte[32];
    private final File evidence;
    private final HttpServer server;
    private final Map<String, String> installations = new HashMap<>();
    private final Map<String, JSONObject> properties = new LinkedHashMap<>();
    private final Map<String, JSONObject> sensors = new HashMap<>();
    private final Map<String, String> sensorProperty = new HashMap<>();
    private final Map<String, JSONObject> events = new LinkedHashMap<>();
    private final Map<String, JSONObject> addresses = new HashMap<>();
    private final Map<String, JSONObject> videos = new HashMap<>();
    private final Set<String> openSessions = new HashSet<>();
    private final List<JSONObject> pushTokens = new ArrayList<>();
    private final List<JSONObject> pushDeliveries = new ArrayList<>();
    private final List<JSONObject> crashReports = new ArrayList<>();
    private final List<String> startedLive = new ArrayList<>();
    private final List<String> endedLive = new ArrayList<>();
    private int sessionCount;

    private BackendStandIn(File seedJson) throws IOException, JSONException {
        new SecureRandom().nextBytes(key);
        evidence = new File(seedJson.getAbsoluteFile().getParentFile(), "evidence");
        seed(new JSONObject(Files.readString(seedJson.toPath())));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Binds 127.0.0.1 on a free port with fresh state from the seed. */
    public static BackendStandIn start(File seedJson) {
        try {
            return new BackendStandIn(seedJson);
        } catch (IOException | JSONException error) {
            throw new IllegalStateException("Backend stand-in could not start from " + seedJson, error);
        }
    }

    public String url() { return "http://127.0.0.1:" + server.getAddress().getPort(); }

    public void close() { server.stop(0); }

    public synchronized List<JSONObject> pushTokens() { return List.copyOf(pushTokens); }
    public synchronized List<JSONObject> pushDeliveries() { return List.copyOf(pushDeliveries); }
    public synchronized List<JSONObject> crashReports() { return List.copyOf(crashReports); }
    /** Session ids ("live-N-sensorId") of every start, in order. */
    public synchronized List<String> startedLiveSessions() { return List.copyOf(startedLive); }
    /** The session id of every end call, in order, including repeated or unknown ones. */
    public synchronized List<String> endedLiveSessions() { return List.copyOf(endedLive); }
    public synchronized JSONObject event(String id) { return copy(events.get(id)); }
    public synchronized JSONObject address(String propertyId) { return copy(addresses.get(propertyId)); }

    /** Seed times are relative ("…_ago_ms") and become absolute from this server's start. */
    private void seed(JSONObject seed) throws JSONException {
        JSONArray propertyItems = seed.getJSONArray("properties");
        for (int i = 0; i < propertyItems.length(); i++) {
            JSONObject item = propertyItems.getJSONObject(i);
            String id = item.getString("id");
            JSONArray sensorItems = item.getJSONArray("sensors");
            for (int j = 0; j < sensorItems.length(); j++) {
                JSONObject sensor = sensorItems.getJSONObject(j);
                sensors.put(sensor.getString("id"), sensor);
                sensorProperty.put(sensor.getString("id"), id);
            }
            properties.put(id, new JSONObject().put("id", id).put("name", item.getString("name"))
                    .put("sensors", sensorItems));
            JSONObject address = item.optJSONObject("address");
            if (address != null) {
                addresses.put(id, address(address, startedAtMs - address.getLong("confirmed_ago_ms")));
            }
        }
        JSONArray eventItems = seed.getJSONArray("events");
        for (int i = 0; i < eventItems.length(); i++) {
            JSONObject event = copy(eventItems.getJSONObject(i));
            String sensorId = event.getString("sensor_id");
            JSONObject sensor = sensors.get(sensorId);
            if (sensor == null) throw new JSONException("event " + event.getString("id") + " names unknown sensor " + sensorId);
            JSONArray images = event.optJSONArray("image_urls");
            if (images == null) images = new JSONArray();
            event.put("property_id", sensorProperty.get(sensorId)).put("sensor_name", sensor.getString("name"))
                    .put("observed_at_ms", startedAtMs - event.getLong("observed_ago_ms"))
                    .put("image_urls", images).put("image_url", images.length() > 0 ? images.getString(0) : "");
            event.remove("observed_ago_ms");
            events.put(event.getString("id"), event);
        }
        JSONObject videoItems = seed.optJSONObject("videos");
        for (Iterator<String> ids = videoItems == null ? List.<String>of().iterator() : videoItems.keys(); ids.hasNext(); ) {
            String id = ids.next();
            videos.put(id, videoItems.getJSONObject(id));
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        Reply reply;
        try {
            byte[] body = exchange.getRequestBody().readAllBytes();
            synchronized (this) {
                reply = route(exchange.getRequestMethod(), exchange.getRequestURI().getPath(),
                        exchange.getRequestHeaders().getFirst("Authorization"), body);
            }
        } catch (JSONException error) {
            reply = error(400, "bad JSON: " + error.getMessage());
        } catch (RuntimeException error) {
            reply = error(500, String.valueOf(error));
        }
        if (reply.body == null) {
            exchange.sendResponseHeaders(reply.status, -1);
        } else {
            exchange.getResponseHeaders().set("Content-Type", reply.type);
            exchange.sendResponseHeaders(reply.status, reply.body.length);
            try (OutputStream out = exchange.getResponseBody()) { out.write(reply.body); }
        }
        exchange.close();
    }

    private Reply route(String method, String path, String authorization, byte[] raw) throws JSONException {
        JSONObject in = raw.length == 0 ? new JSONObject() : new JSONObject(new String(raw, StandardCharsets.UTF_8));
        if (path.equals("/v2/valve/owner/installations/token")) return "POST".equals(method) ? signIn(in) : notAllowed();
        String installation = installation(authorization);
        if (installation == null) return error(401, "missing or invalid access token");
        long now = System.currentTimeMillis();
        Matcher match;
        if (path.equals("/v2/valve/owner/overview")) {
            if (!"GET".equals(method)) return notAllowed();
            return json(200, new JSONObject().put("properties", new JSONArray(properties.values())));
        }
        if ((match = PROPERTY.matcher(path)).matches()) {
            String id = match.group(1);
            if (!properties.containsKey(id)) return error(404, "no property " + id);
            if (match.group(2).equals("events")) {
                if (!"GET".equals(method)) return notAllowed();
                List<JSONObject> list = new ArrayList<>();
                for (JSONObject event : events.values()) if (id.equals(event.getString("property_id"))) list.add(event);
                list.sort((a, b) -> Long.compare(b.optLong("observed_at_ms"), a.optLong("observed_at_ms")));
                return json(200, new JSONObject().put("events", new JSONArray(list)));
            }
            if ("PUT".equals(method)) {
                String street = in.optString("street", "").trim(), city = in.optString("city", "").trim();
                if (street.isEmpty() || city.isEmpty()) return error(400, "street and city are required");
                addresses.put(id, address(in, in.optLong("confirmed_at_ms")));
            } else if (!"GET".equals(method)) {
                return notAllowed();
            }
            JSONObject address = addresses.get(id);
            return json(200, address != null ? address : address(new JSONObject(), 0));
        }
        if ((match = EVENT.matcher(path)).matches()) {
            JSONObject event = events.get(match.group(1));
            if (event == null) return error(404, "no event " + match.group(1));
            String action = match.group(2) == null ? "" : match.group(2);
            if (!method.equals(action.isEmpty() || action.equals("/video") ? "GET" : "POST")) return notAllowed();
            switch (action) {
                case "/review" -> event.put("reviewed", true);
                case "/acknowledge" -> {
                    event.put("dismissed", true).put("status", "closed");
                    if ("emergency_panic".equals(event.optString("event_class"))) event.put("emergency_state", "handled");
                }
                case "/video" -> {
                    JSONObject video = videos.get(event.getString("id"));
                    String url = video == null ? "" : video.optString("url", "");
                    return json(200, new JSONObject().put("state", video == null ? "none" : video.getString("state"))
                            .put("url", url.startsWith("/") ? url() + url : url));
                }
                default -> { }
            }
            return json(200, event);
        }
        if ((match = EVIDENCE.matcher(path)).matches()) {
            if (!"GET".equals(method)) return notAllowed();
            File file = new File(evidence, match.group(1));
            if (!file.isFile()) return error(404, "no evidence " + match.group(1));
            try {
                return new Reply(200, Files.readAllBytes(file.toPath()), "image/png");
            } catch (IOException error) {
                return error(500, "evidence unreadable");
            }
        }
        if (path.equals("/v2/valve/live/sessions")) {
            if (!"POST".equals(method)) return notAllowed();
            String sensorId = in.optString("sensor_id", "");
            JSONObject sensor = sensors.get(sensorId);
            if (sensor == null) return error(404, "no sensor " + sensorId);
            if (!"online".equals(sensor.optString("status"))) return error(409, "sensor is offline");
            String sessionId = "live-" + ++sessionCount + "-" + sensorId;
            openSessions.add(sessionId);
            startedLive.add(sessionId);
            return json(201, new JSONObject().put("session_id", sessionId).put("ice_servers", new JSONArray()
                    .put(new JSONObject().put("urls", new JSONArray().put("stun:127.0.0.1:3478")))));
        }
        if ((match = LIVE.matcher(path)).matches()) {
            if (!"DELETE".equals(method)) return notAllowed();
            endedLive.add(match.group(1));
            return openSessions.remove(match.group(1)) ? new Reply(204, null, null) : error(404, "no open session");
        }
        if (!"POST".equals(method)) return error(404, "no endpoint " + path);
        switch (path) {
            case "/v2/valve/owner/push-token" -> {
                String token = in.optString("fcm_token", "").trim();
                if (token.isEmpty()) return error(400, "fcm_token is required");
                pushTokens.add(new JSONObject().put("installation_id", installation).put("fcm_token", token)
                        .put("received_at_ms", now));
            }
            case "/v2/valve/diagnostics/push-delivery" -> {
                String stage = in.optString("stage", "");
                if (in.optString("event_id", "").isBlank() || !(stage.equals("received") || stage.equals("displayed"))) {
                    return error(400, "event_id and a stage of received or displayed are required");
                }
                pushDeliveries.add(copy(in).put("installation_id", installation).put("received_at_ms", now));
            }
            case "/v2/valve/diagnostics/crash" -> {
                if (in.optString("stack_trace", "").isBlank()) return error(400, "stack_trace is required");
                crashReports.add(copy(in).put("received_at_ms", now));
            }
            default -> { return error(404, "no endpoint " + path); }
        }
        return new Reply(204, null, null);
    }

    /** Registers an unknown installation with its secret; a known one must bring the same secret. */
    private Reply signIn(JSONObject in) throws JSONException {
        String id = in.optString("installation_id", "").trim();
        String secret = in.optString("installation_secret", "");
        if (id.isEmpty() || secret.isBlank()) return error(400, "installation_id and installation_secret are required");
        String known = installations.putIfAbsent(id, secret);
        if (known != null && !MessageDigest.isEqual(known.getBytes(StandardCharsets.UTF_8),
                secret.getBytes(StandardCharsets.UTF_8))) return error(401, "installation secret does not match");
        long now = System.currentTimeMillis() / 1000;
        String unsigned = base64(new JSONObject().put("alg", "HS256").put("typ", "JWT").toString().getBytes(StandardCharsets.UTF_8))
                + "." + base64(new JSONObject().put("sub", id).put("role", "owner").put("iat", now)
                .put("exp", now + TOKEN_SECONDS).toString().getBytes(StandardCharsets.UTF_8));
        return json(200, new JSONObject().put("access_token", unsigned + "." + base64(sign(unsigned)))
                .put("token_type", "Bearer").put("expires_in", TOKEN_SECONDS));
    }

    /** The installation a valid, unexpired bearer token was issued to, or null. */
    private String installation(String authorization) {
        if (authorization == null || !authorization.startsWith("Bearer ")) return null;
        String[] parts = authorization.substring(7).trim().split("\\.", -1);
        if (parts.length != 3) return null;
        try {
            byte[] signature = Base64.getUrlDecoder().decode(parts[2]);
            if (!MessageDigest.isEqual(sign(parts[0] + "." + parts[1]), signature)) return null;
            JSONObject claims = new JSONObject(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8));
            String id = claims.optString("sub", "");
            if (claims.optLong("exp") * 1000 < System.currentTimeMillis() || !installations.containsKey(id)) return null;
            return id;
        } catch (IllegalArgumentException | JSONException error) {
            return null;
        }
    }

    private byte[] sign(String data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            return mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
        } catch (Exception error) {
            throw new IllegalStateException("HMAC-SHA256 is unavailable", error);
        }
    }

    private static JSONObject address(JSONObject in, long confirmedAtMs) throws JSONException {
        return new JSONObject().put("street", in.optString("street", "").trim())
                .put("apartment", in.optString("apartment", "").trim())
                .put("postal_code", in.optString("postal_code", "").trim())
                .put("city", in.optString("city", "").trim()).put("confirmed_at_ms", confirmedAtMs);
    }

    private static String base64(byte[] bytes) { return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes); }

    private static JSONObject copy(JSONObject json) {
        try {
            return json == null ? null : new JSONObject(json.toString());
        } catch (JSONException error) {
            throw new IllegalStateException(error);
        }
    }

    private static Reply json(int status, JSONObject body) {
        return new Reply(status, body.toString().getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8");
    }

    private static Reply error(int status, String message) {
        try {
            return json(status, new JSONObject().put("error", message));
        } catch (JSONException impossible) {
            throw new IllegalStateException(impossible);
        }
    }

    private static Reply notAllowed() { return error(405, "method not allowed"); }
}
