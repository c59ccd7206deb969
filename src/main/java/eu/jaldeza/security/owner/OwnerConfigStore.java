/*
 * Keeps the owner app's persistent settings in one SharedPreferences: the access token and the
 * role decoded from it, the push flag, an installation id and secret, and per-incident recording
 * entries. The default constructor opens encrypted preferences; the second accepts any backing
 * store. canControl and canManage read only the stored role, so a new token counts once saveToken
 * has run. Recording entries sit under keys derived from the SHA-256 of the incident id.
 */
package eu.jaldeza.security.owner;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import androidx.security.crypto.EncryptedSharedPreferences;
import androidx.security.crypto.MasterKey;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONObject;

public final class OwnerConfigStore {
    private final SharedPreferences prefs;

    public OwnerConfigStore(Context context) {
        // Preference names are encrypted deterministically with AES-SIV, so a name always maps to
        // the same stored entry; values use AES-GCM. Any setup failure becomes
        // IllegalStateException, so no instance exists without storage.
        try {
            MasterKey key = new MasterKey.Builder(context)
                    .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
                    .build();
            prefs = EncryptedSharedPreferences.create(context, "valve_owner", key,
                    EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
                    EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM);
        } catch (Exception exception) {
            throw new IllegalStateException("Secure owner storage is unavailable", exception);
        }
    }

    /**
     * The context is not used here, and a null store is rejected.
     */
    public OwnerConfigStore(Context context, SharedPreferences backing) {
        if (backing == null) throw new IllegalArgumentException("preferences are required");
        prefs = backing;
    }

    public String backendUrl() { return System.getProperty("valve.backend_url", "https://backend.example"); }

    public AlarmNotificationGate alarmNotifications() {
        return new AlarmNotificationGate(prefs);
    }

    public String accessToken() { return prefs.getString("access_token", ""); }
    public void saveToken(String token) {
        String role = "observer";
        try {
            // The role claim is read from the token payload, which is the second dot-separated part.
            String payload = token.split("\\.", -1)[1];
            role = new JSONObject(new String(Base64.decode(payload,
                    Base64.URL_SAFE | Base64.NO_WRAP), StandardCharsets.UTF_8))
                    .optString("role", "observer");
        } catch (Exception ignored) { /* malformed role claims fall back to observer */ }
        // The trimmed token and the role are saved in one asynchronous edit.
        prefs.edit().putString("access_token", token == null ? "" : token.trim())
                .putString("access_role", role).apply();
    }
    /**
     * Any other role, including the observer default when no token was saved, cannot control.
     */
    public boolean canControl() {
        String role = prefs.getString("access_role", "observer");
        return "owner".equals(role) || "manager".equals(role) || "member".equals(role);
    }
    public boolean canManage() { return "owner".equals(prefs.getString("access_role", "observer")); }
    public boolean pushEnabled() { return prefs.getBoolean("push_enabled", false); }
    public void savePushEnabled(boolean enabled) {
        prefs.edit().putBoolean("push_enabled", enabled)
                .putLong("push_status_at", System.currentTimeMillis()).apply();
    }
    public String installationId() {
        String value = prefs.getString("installation_id", "");
        if (value == null || value.isBlank()) {
            value = "valve-owner-" + UUID.randomUUID();
            prefs.edit().putString("installation_id", value).apply();
        }
        return value;
    }

    public String installationSecret() {
        String value = prefs.getString("installation_secret", "");
        // Two UUIDs make 72 characters, so a new secret passes the 32-character check from then
        // on; a shorter stored value is replaced.
        if (value == null || value.length() < 32) {
            value = UUID.randomUUID().toString() + UUID.randomUUID();
            prefs.edit().putString("installation_secret", value).apply();
        }
        return value;
    }

    public boolean saveIncidentRecording(String incidentId, String recordingId, String state) {
        if (incidentId == null || incidentId.isBlank() || recordingId == null || recordingId.isBlank()
                || state == null || state.isBlank()) return false;
        // commit() writes synchronously and reports success; both keys change in one edit.
        return prefs.edit().putString(recordingStateKey(incidentId), state)
                .putString(recordingIdKey(incidentId), recordingId).commit();
    }

    public String incidentRecordingId(String incidentId) {
        if (incidentId == null || incidentId.isBlank()) return "";
        return prefs.getString(recordingIdKey(incidentId), "");
    }

    public String incidentRecordingState(String incidentId) {
        if (incidentId == null || incidentId.isBlank()) return "";
        return prefs.getString(recordingStateKey(incidentId), "");
    }

    public void clearIncidentRecording(String incidentId, String recordingId) {
        if (incidentId == null || incidentId.isBlank()) return;
        // A non-blank recordingId clears the entry only when it matches the stored id, so an
        // outdated caller cannot remove a newer recording. A null or blank id clears it
        // unconditionally.
        if (recordingId != null && !recordingId.isBlank() && !recordingId.equals(incidentRecordingId(incidentId))) return;
        prefs.edit().remove(recordingIdKey(incidentId)).remove(recordingStateKey(incidentId)).commit();
    }

    private static String recordingIdKey(String incidentId) {
        return "incident_recording_id_" + digest(incidentId);
    }

    private static String recordingStateKey(String incidentId) {
        return "incident_recording_state_" + digest(incidentId);
    }

    /**
     * Returns 64 lowercase hex characters, so key length is fixed whatever the id. item & 255
     * makes a negative byte such as -1 print as ff.
     */
    private static String digest(String incidentId) {
        try {
            byte[] bytes = MessageDigest.getInstance("SHA-256")
                    .digest(incidentId.getBytes(StandardCharsets.UTF_8));
            StringBuilder result = new StringBuilder(bytes.length * 2);
            for (byte item : bytes) result.append(String.format(Locale.ROOT, "%02x", item & 255));
            return result.toString();
        } catch (Exception exception) {
            throw new IllegalStateException("SHA-256 is unavailable", exception);
        }
    }
}
