/*
 * Sends JSON requests to the backend and turns each reply into typed records. Every public method
 * picks an HTTP method, a path, an optional JSON body, whether to send a bearer token, and a
 * parser, then hands them to send. send builds the request from the backend URL in the config
 * store and queues it on the shared OkHttp client. The reply is parsed on OkHttp's thread, and the
 * result or an error text is posted to the main thread. signIn sends no token and gives the new
 * token to its callback; other requests read the token from the store each time one is built.
 */
package eu.jaldeza.security.owner.net;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import eu.jaldeza.security.owner.OwnerConfigStore;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * JSON client for the Valve backend. Requests run on OkHttp's threads; every callback is delivered
 * on the main thread, and failures arrive as an error text, never as an exception.
 */
public final class ValveApiClient {
    /**
     * On failure value is null and error holds a short text; on success error is null, and value
     * may also be null, as with endLive's parser.
     */
    public interface Callback<T> { void done(T value, String error); }

    /**
     * battery is -1 when the server omits it; missing text fields are "" rather than null.
     */
    public record Sensor(String id, String name, String deviceModel, int battery, boolean charging, String status) {}
    public record Property(String id, String name, List<Sensor> sensors) {}
    public record Overview(List<Property> properties) {}
    /** detectionArea is {left, top, right, bottom} as fractions of the image, or null. */
    public record Event(String id, String propertyId, String sensorId, String sensorName, String eventClass,
                        String label, String status, String emergencyState, boolean dismissed, boolean reviewed,
                        long observedAtMs, String incidentId, SensorLocation sensorLocation, String imageUrl,
                        List<String> imageUrls, double[] detectionArea, String bluetoothName,
                        String bluetoothAddress, String bluetoothType, String rssi) {}
    public record PropertyAddress(String street, String apartment, String postalCode, String city, long confirmedAtMs) {
        /** E.g. "Pikk 12, 4, 10123 Tallinn"; blank fields are left out. */
        public String formatted() {
            List<String> parts = new ArrayList<>();
            // Postal code and city are one part joined by a space, so postalCode "" and city
            // "Tallinn" give "Tallinn", with no stray comma or space.
            for (String part : new String[] {street, apartment, (postalCode + " " + city).trim()}) {
                if (part != null && !part.isBlank()) parts.add(part.trim());
            }
            return String.join(", ", parts);
        }
    }
    public record IceServer(List<String> urls, String username, String credential) {}
    public record LiveSession(String sessionId, List<IceServer> iceServers) {}
    /** state is "ready", "processing" or "none"; url is set when ready. */
    public record IncidentVideo(String eventId, String state, String url) {}

    /**
     * Runs on an OkHttp thread; any exception it throws, including a missing required JSON field,
     * becomes the error "Unreadable server reply".
     */
    private interface Parser<T> { T parse(byte[] body) throws Exception; }

    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    /**
     * One client is shared by all instances. The 15-second limit covers the whole call, and a
     * timeout arrives through onFailure as "Server unreachable".
     */
    private static final OkHttpClient HTTP = new OkHttpClient.Builder()
            .callTimeout(15, TimeUnit.SECONDS).build();
    /**
     * Posts every callback to the main looper, whichever thread finished the request.
     */
    private final Handler main = new Handler(Looper.getMainLooper());
    private final OwnerConfigStore config;

    /** Throws IllegalStateException when the secure config store is unavailable. */
    public ValveApiClient(Context context) {
        // Keeps the application context so the store does not hold on to an activity.
        config = new OwnerConfigStore(context.getApplicationContext());
    }

    public void signIn(String installationId, String installationSecret, Callback<String> callback) {
        // Sent without a bearer header, because this call is what obtains the token.
        send("POST", "/v2/valve/owner/installations/token", json("installation_id", installationId,
                "installation_secret", installationSecret), false, body -> {
            String token = object(body).getString("access_token");
            if (token.isBlank()) throw new IllegalStateException("empty token");
            return token;
        }, callback);
    }

    public void overview(Callback<Overview> callback) {
        send("GET", "/v2/valve/owner/overview", null, true, body -> {
            // A missing "properties" array fails the whole reply, while a property without
            // "sensors" just gets an empty list.
            JSONArray items = object(body).getJSONArray("properties");
            List<Property> properties = new ArrayList<>();
            for (int i = 0; i < items.length(); i++) {
                JSONObject property = items.getJSONObject(i);
                JSONArray sensorItems = property.optJSONArray("sensors");
                List<Sensor> sensors = new ArrayList<>();
                for (int j = 0; sensorItems != null && j < sensorItems.length(); j++) {
                    JSONObject sensor = sensorItems.getJSONObject(j);
                    sensors.add(new Sensor(sensor.getString("id"), text(sensor, "name"),
                            text(sensor, "device_model"), sensor.optInt("battery", -1),
                            sensor.optBoolean("charging"), text(sensor, "status")));
                }
                properties.add(new Property(property.getString("id"), text(property, "name"), sensors));
            }
            return new Overview(properties);
        }, callback);
    }

    /** The property's events, newest first. */
    public void events(String propertyId, Callback<List<Event>> callback) {
        // Uri.encode keeps a slash or other reserved character in the id from changing the path.
        send("GET", "/v2/valve/properties/" + Uri.encode(propertyId) + "/events", null, true, body -> {
            JSONArray items = object(body).getJSONArray("events");
            List<Event> events = new ArrayList<>();
            for (int i = 0; i < items.length(); i++) events.add(event(items.getJSONObject(i)));
            // Sorts by observation time, descending. List.sort is stable, so events with equal
            // times keep the server's order.
            events.sort(Comparator.comparingLong(Event::observedAtMs).reversed());
            return events;
        }, callback);
    }

    public void event(String eventId, Callback<Event> callback) {
        send("GET", eventPath(eventId), null, true, body -> event(object(body)), callback);
    }

    public void markReviewed(String eventId, Callback<Event> callback) {
        // OkHttp rejects a POST with no body, so an empty JSON object is sent instead.
        send("POST", eventPath(eventId) + "/review", new JSONObject(), true,
                body -> event(object(body)), callback);
    }

    public void acknowledgeAlarm(String eventId, boolean emergency, Callback<Event> callback) {
        send("POST", eventPath(eventId) + "/acknowledge", json("emergency", emergency), true,
                body -> event(object(body)), callback);
    }

    public void incidentVideo(String eventId, Callback<IncidentVideo> callback) {
        send("GET", eventPath(eventId) + "/video", null, true, body -> {
            JSONObject video = object(body);
            String state = text(video, "state");
            // A blank or missing state is reported as "none".
            return new IncidentVideo(eventId, state.isBlank() ? "none" : state, text(video, "url"));
        }, callback);
    }

    /** path is the server path an event names, e.g. /v2/valve/evidence/e1-1.png. */
    public void loadEvidenceImage(String path, Callback<Bitmap> callback) {
        // Adds a leading slash when one is missing, so the path joins the backend URL after a
        // slash.
        send("GET", path != null && path.startsWith("/") ? path : "/" + path, null, true, body -> {
            // decodeByteArray returns null for bytes it cannot decode, which is turned into a
            // parse failure here.
            Bitmap bitmap = BitmapFactory.decodeByteArray(body, 0, body.length);
            if (bitmap == null) throw new IllegalStateException("not an image");
            return bitmap;
        }, callback);
    }

    /** A property without an address answers blank fields and confirmedAtMs 0. */
    public void propertyAddress(String propertyId, Callback<PropertyAddress> callback) {
        send("GET", addressPath(propertyId), null, true, body -> address(object(body)), callback);
    }

    public void putPropertyAddress(String propertyId, String street, String apartment, String postalCode,
                                   String city, long confirmedAtMs, Callback<PropertyAddress> callback) {
        send("PUT", addressPath(propertyId), json("street", street, "apartment", apartment,
                "postal_code", postalCode, "city", city, "confirmed_at_ms", confirmedAtMs), true,
                body -> address(object(body)), callback);
    }

    public void startLive(String sensorId, Callback<LiveSession> callback) {
        // "ice_servers" may be absent, but each server listed must carry a "urls" array or the
        // reply is rejected.
        send("POST", "/v2/valve/live/sessions", json("sensor_id", sensorId), true, body -> {
            JSONObject live = object(body);
            JSONArray items = live.optJSONArray("ice_servers");
            List<IceServer> servers = new ArrayList<>();
            for (int i = 0; items != null && i < items.length(); i++) {
                JSONObject server = items.getJSONObject(i);
                JSONArray urlItems = server.getJSONArray("urls");
                List<String> urls = new ArrayList<>();
                for (int j = 0; j < urlItems.length(); j++) urls.add(urlItems.getString(j));
                servers.add(new IceServer(urls, text(server, "username"), text(server, "credential")));
            }
            String sessionId = live.getString("session_id");
            if (sessionId.isBlank()) throw new IllegalStateException("no session id");
            return new LiveSession(sessionId, servers);
        }, callback);
    }

    /** Fire and forget; a failure is ignored. */
    public void endLive(String sessionId) {
        // Nothing is sent for a null or blank id.
        if (sessionId == null || sessionId.isBlank()) return;
        send("DELETE", "/v2/valve/live/sessions/" + Uri.encode(sessionId), null, true,
                body -> null, (value, error) -> { });
    }

    private void send(String method, String path, JSONObject body, boolean auth, Parser<?> parser,
                      Callback<?> callback) {
        // The cast is unchecked. It holds because each caller pairs a parser with a callback of
        // the same value type.
        @SuppressWarnings("unchecked") Callback<Object> target = (Callback<Object>) callback;
        try {
            // Anything thrown while building the request, such as a malformed backend URL or a
            // store failure, is caught below as "Request failed".
            Request.Builder request = new Request.Builder()
                    .url(config.backendUrl() + path)
                    .header("Accept", "application/json")
                    .method(method, body == null ? null : RequestBody.create(body.toString(), JSON));
            if (auth) request.header("Authorization", "Bearer " + config.accessToken());
            HTTP.newCall(request.build()).enqueue(new okhttp3.Callback() {
                // Covers connection errors, timeouts and cancellation; the IOException detail is
                // not passed on.
                @Override public void onFailure(Call call, IOException error) {
                    deliver(target, null, "Server unreachable");
                }

                @Override public void onResponse(Call call, Response response) {
                    // try-with-resources closes the response on every path, including the early
                    // returns.
                    try (response) {
                        if (!response.isSuccessful()) {
                            // Any status outside 200–299 gives, for example, "HTTP 404", and the
                            // body is not read.
                            deliver(target, null, "HTTP " + response.code());
                            return;
                        }
                        Object value;
                        try {
                            // Reading the bytes is inside this try, so a failed body read is also
                            // reported as "Unreadable server reply".
                            value = parser.parse(response.body().bytes());
                        } catch (Exception error) {
                            deliver(target, null, "Unreadable server reply");
                            return;
                        }
                        deliver(target, value, null);
                    }
                }
            });
        } catch (RuntimeException error) {
            // Even this synchronous failure goes through deliver, so the callback never runs
            // inside the caller's own call.
            deliver(target, null, "Request failed");
        }
    }

    private void deliver(Callback<Object> callback, Object value, String error) {
        // Only the main thread touches the callback, so callers may update views directly.
        main.post(() -> callback.done(value, error));
    }

    /**
     * Only "id" is required. detection_area must have all four edges if present, and a missing
     * location gives a null SensorLocation.
     */
    private static Event event(JSONObject json) throws Exception {
        JSONArray images = json.optJSONArray("image_urls");
        List<String> imageUrls = new ArrayList<>();
        for (int i = 0; images != null && i < images.length(); i++) imageUrls.add(images.getString(i));
        JSONObject area = json.optJSONObject("detection_area");
        double[] detectionArea = area == null ? null : new double[] {area.getDouble("left"),
                area.getDouble("top"), area.getDouble("right"), area.getDouble("bottom")};
        JSONObject bluetooth = json.optJSONObject("bluetooth");
        // An empty object stands in for a missing "bluetooth" block, so the four Bluetooth fields
        // become "" instead of throwing.
        if (bluetooth == null) bluetooth = new JSONObject();
        return new Event(json.getString("id"), text(json, "property_id"), text(json, "sensor_id"),
                text(json, "sensor_name"), text(json, "event_class"), text(json, "label"),
                text(json, "status"), text(json, "emergency_state"), json.optBoolean("dismissed"),
                json.optBoolean("reviewed"), json.optLong("observed_at_ms"), text(json, "incident_id"),
                SensorLocation.parse(json.optJSONObject("location")), text(json, "image_url"),
                imageUrls, detectionArea, text(bluetooth, "name"), text(bluetooth, "address"),
                text(bluetooth, "type"), text(bluetooth, "rssi"));
    }

    private static PropertyAddress address(JSONObject json) {
        return new PropertyAddress(text(json, "street"), text(json, "apartment"),
                text(json, "postal_code"), text(json, "city"), json.optLong("confirmed_at_ms"));
    }

    private static String eventPath(String eventId) { return "/v2/valve/events/" + Uri.encode(eventId); }

    private static String addressPath(String propertyId) {
        return "/v2/valve/properties/" + Uri.encode(propertyId) + "/address";
    }

    private static JSONObject object(byte[] body) throws Exception {
        // Decodes the body as UTF-8. Text that is not a JSON object throws, and send turns that
        // into a parse failure.
        return new JSONObject(new String(body, java.nio.charset.StandardCharsets.UTF_8));
    }

    /** "" for a missing or null field (optString alone would give "null"). */
    private static String text(JSONObject json, String key) {
        // Non-string values come back as text, so a numeric rssi of -60 becomes "-60".
        return json.isNull(key) ? "" : json.optString(key, "");
    }

    /**
     * Arguments alternate key and value, as in json("emergency", true). With org.json, a null
     * value leaves its key out, and an odd trailing key is dropped when the missing value throws
     * and is swallowed.
     */
    private static JSONObject json(Object... pairs) {
        JSONObject json = new JSONObject();
        try {
            for (int i = 0; i < pairs.length; i += 2) json.put((String) pairs[i], pairs[i + 1]);
        } catch (Exception ignored) { /* keys are constants; values are strings, numbers or booleans */ }
        return json;
    }
}
