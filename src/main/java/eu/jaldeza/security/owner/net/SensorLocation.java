package eu.jaldeza.security.owner.net;

import android.content.Context;
import android.net.Uri;

import eu.jaldeza.security.owner.ValveLanguage;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * A sensor's GPS fix. accuracyMeters is 0 and fixAgeMs -1 when unknown; mgrs is "" when the
 * sensor sent none.
 */
public record SensorLocation(double latitude, double longitude, double accuracyMeters, long fixAgeMs,
                             String mgrs) {

    /** Null when the JSON has no usable coordinates (missing, out of range, or exactly 0,0). */
    public static SensorLocation parse(JSONObject json) {
        if (json == null || !json.has("latitude") || !json.has("longitude")) return null;
        double latitude = json.optDouble("latitude", Double.NaN);
        double longitude = json.optDouble("longitude", Double.NaN);
        if (!(Math.abs(latitude) <= 90) || !(Math.abs(longitude) <= 180)
                || (latitude == 0 && longitude == 0)) return null;
        double accuracy = json.optDouble("accuracy_m", 0);
        long age = json.optLong("fix_age_ms", -1);
        String mgrs = json.isNull("mgrs") ? "" : json.optString("mgrs", "").trim();
        return new SensorLocation(latitude, longitude, accuracy > 0 ? accuracy : 0, Math.max(age, -1), mgrs);
    }

    /** E.g. "MGRS 35VLF7318… · ±8 m · GPS fix age 2 min", or "No GPS fix". */
    public static String label(Context context, SensorLocation location) {
        if (location == null) return ValveLanguage.text(context, "No GPS fix");
        List<String> parts = new ArrayList<>();
        parts.add(location.mgrs.isBlank()
                ? String.format(Locale.ROOT, "%.5f, %.5f", location.latitude, location.longitude)
                : "MGRS " + location.mgrs);
        if (location.accuracyMeters > 0) parts.add("±" + Math.round(location.accuracyMeters) + " m");
        if (location.fixAgeMs >= 0) parts.add(ValveLanguage.text(context, "GPS fix age") + " " + age(location.fixAgeMs));
        return String.join(" · ", parts);
    }

    /** A geo: URI with a pin at the fix, for a map app. */
    public Uri mapUri() {
        return Uri.parse(String.format(Locale.ROOT, "geo:%.6f,%.6f?q=%.6f,%.6f",
                latitude, longitude, latitude, longitude));
    }

    private static String age(long ms) {
        long seconds = ms / 1000;
        if (seconds < 60) return seconds + " s";
        if (seconds < 3600) return seconds / 60 + " min";
        return seconds / 3600 + " h";
    }
}
