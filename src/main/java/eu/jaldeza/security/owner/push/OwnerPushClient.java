/*
 * Sends the Firebase messaging token and push delivery timings to the backend. Each is a JSON POST
 * on its own daemon thread, with the stored access token as a bearer header. Token registration
 * marks push as enabled in the config store when the server accepts it, while delivery reports
 * only log failures. Both calls return at once without sending when their input or the token's
 * shape is rejected, and failures are logged but not retried.
 */
package eu.jaldeza.security.owner.push;

import android.content.Context;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessaging;

import eu.jaldeza.security.owner.OwnerConfigStore;

import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

/** Registers the current FCM token with the Valve backend and reports push delivery timing. */
public final class OwnerPushClient {
    private static final String TAG = "ValvePush";
    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");
    private final OwnerConfigStore config;
    /**
     * callTimeout limits each whole call, from connecting to reading the body, to 15 seconds.
     */
    private final OkHttpClient http = new OkHttpClient.Builder()
            .callTimeout(15, TimeUnit.SECONDS).build();

    /**
     * This package-private constructor takes a config store directly.
     */
    OwnerPushClient(OwnerConfigStore config) { this.config = config; }
    public OwnerPushClient(Context context) {
        this(new OwnerConfigStore(context.getApplicationContext()));
    }

    /** Fetches the current Firebase token and registers it with the backend. */
    public void registerCurrentToken() {
        // The token arrives asynchronously. Only a non-blank result is registered; any other
        // outcome is logged with the task's exception.
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> {
            if (task.isSuccessful() && task.getResult() != null
                    && !task.getResult().isBlank()) registerToken(task.getResult());
            else Log.w(TAG, "Push token is unavailable", task.getException());
        });
    }

    public void registerToken(String token) {
        String bearer = config.accessToken();
        // The bearer must split into exactly three dot-separated parts. The -1 limit keeps empty
        // trailing parts, so a.b.c and a.b. pass while a.b fails.
        if (token == null || token.isBlank() || bearer.split("\\.", -1).length != 3) return;
        // Token and bearer are captured before the thread starts, so a later token change does not
        // affect this request.
        Thread worker = new Thread(() -> {
            try {
                JSONObject body = new JSONObject().put("fcm_token", token.trim());
                Request request = new Request.Builder()
                        .url(config.backendUrl() + "/v2/valve/owner/push-token")
                        .header("Authorization", "Bearer " + bearer)
                        .header("Accept", "application/json")
                        .post(RequestBody.create(body.toString(), JSON))
                        .build();
                // try-with-resources closes the response on both the success and the error path.
                try (Response response = http.newCall(request).execute()) {
                    if (response.isSuccessful()) {
                        // Push is marked enabled only on a 2xx reply.
                        config.savePushEnabled(true);
                    } else {
                        Log.w(TAG, "Push registration HTTP " + response.code());
                    }
                }
            } catch (Exception error) {
                Log.w(TAG, "Push registration failed", error);
            }
        }, "valve-push-register");
        // A daemon thread does not hold up JVM shutdown while a request is pending.
        worker.setDaemon(true);
        worker.start();
    }

    /** Reports the event ID, delivery stage and device time of a received or displayed push. */
    public void reportDelivery(String eventId, String stage, long clientAtMs) {
        String bearer = config.accessToken();
        // Only the stages received and displayed are sent, and the same three-part bearer check
        // applies.
        if (eventId == null || eventId.isBlank()
                || !(stage.equals("received") || stage.equals("displayed"))
                || bearer.split("\\.", -1).length != 3) return;
        Thread worker = new Thread(() -> {
            try {
                // The event id is trimmed; clientAtMs is sent exactly as given.
                JSONObject body = new JSONObject().put("event_id", eventId.trim())
                        .put("stage", stage).put("client_at_ms", clientAtMs);
                Request request = new Request.Builder()
                        .url(config.backendUrl() + "/v2/valve/diagnostics/push-delivery")
                        .header("Authorization", "Bearer " + bearer)
                        .header("Accept", "application/json")
                        .post(RequestBody.create(body.toString(), JSON))
                        .build();
                try (Response response = http.newCall(request).execute()) {
                    if (!response.isSuccessful()) {
                        Log.w(TAG, "Push delivery HTTP " + response.code());
                    }
                }
            } catch (Exception error) {
                Log.w(TAG, "Push delivery report failed", error);
            }
        }, "valve-push-timing");
        // Daemon for the same reason as in registerToken.
        worker.setDaemon(true);
        worker.start();
    }
}
