/*
 * Receives Firebase messaging callbacks. A refreshed token goes to OwnerPushClient for
 * registration. Each data message is unpacked into strings, sent to one of three notifiers
 * according to its kind, and reported to the backend as received and, when a notifier posted it,
 * as displayed. Keys missing from the data become empty strings through text, so the notifiers
 * never get null for them.
 */
package eu.jaldeza.security.owner.push;

import androidx.annotation.NonNull;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import eu.jaldeza.security.owner.net.SensorLocation;
import eu.jaldeza.security.owner.net.ValveApiClient;

import java.util.Map;

import org.json.JSONObject;

/** Hands Valve pushes to their notifier and reports their delivery to the backend. */
public final class OwnerMessagingService extends FirebaseMessagingService {
    @Override public void onNewToken(@NonNull String token) {
        new OwnerPushClient(this).registerToken(token);
    }

    @Override public void onMessageReceived(@NonNull RemoteMessage message) {
        Map<String, String> data = message.getData();
        OwnerPushClient client = new OwnerPushClient(this);
        String eventId = text(data, "event_id"), kind = text(data, "kind");
        // The received report is sent before any parsing, so it goes out even if posting later
        // fails.
        client.reportDelivery(eventId, "received", System.currentTimeMillis());
        String sensorId = text(data, "sensor_id"), room = text(data, "room");
        String type = text(data, "event_class"), imagePath = text(data, "image_path");
        long eventTime;
        // A missing or non-numeric event_time_ms falls back to 0. For example, an absent key gives
        // "", and parseLong throws on it.
        try { eventTime = Long.parseLong(text(data, "event_time_ms")); }
        catch (NumberFormatException ignored) { eventTime = 0L; }
        // parseBoolean returns false for null and for anything other than a case-insensitive
        // "true".
        boolean quiet = Boolean.parseBoolean(data.get("quiet"));
        SensorLocation location = null;
        // An absent or malformed location leaves location null. An empty string makes the
        // JSONObject constructor throw, and that exception is swallowed here.
        try { location = SensorLocation.parse(new JSONObject(text(data, "location"))); }
        catch (Exception ignored) { }
        boolean posted;
        // Emergency kinds are checked first, then the test kind. Any other kind, including an
        // empty one, goes to AlarmNotifier.
        if (EmergencyNotifier.isEmergencyKind(kind)) {
            posted = new EmergencyNotifier(this).post(eventId, sensorId, text(data, "sensor_name"),
                    room, text(data, "received_at"), eventTime, quiet, location);
        } else if (EmergencyTestNotifier.KIND.equals(kind)) {
            posted = new EmergencyTestNotifier(this).post(eventId, room, eventTime, location);
        } else {
            AlarmNotifier alarms = new AlarmNotifier(this);
            posted = alarms.post(eventId, sensorId, room, type, text(data, "message"), eventTime,
                    quiet, location, text(data, "location_display"));
            // The photo is fetched only after the alarm was posted, only for event classes
            // AlarmNotifier accepts, and only when an image path was sent.
            if (posted && AlarmNotifier.canShowActivityPhoto(type) && !imagePath.isBlank()) {
                alarms.showActivityPhoto(new ValveApiClient(this), eventId, imagePath);
            }
        }
        // The displayed report is sent only when the chosen notifier returned true.
        if (posted) client.reportDelivery(eventId, "displayed", System.currentTimeMillis());
    }

    private static String text(Map<String, String> data, String key) {
        String value = data.get(key);
        return value == null ? "" : value;
    }
}
