package eu.jaldeza.security.update;

import android.app.Application;

import eu.jaldeza.security.owner.OwnerConfigStore;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.concurrent.TimeUnit;
import java.util.function.Supplier;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * Sends an uncaught crash to the backend, then hands it to the handler that was installed before.
 */
public final class ValveCrashReporter {
    private static final long WAIT_MS = 3000;

    private ValveCrashReporter() { }

    /** The suppliers are read when a crash is reported, not at install. */
    public static void install(Application app, Supplier<String> accessToken, Supplier<String> installationId) {
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> {
            // Sent from its own thread (the crash may be on the main thread, where network is
            // refused) and waited for at most WAIT_MS.
            Thread sender = new Thread(() -> report(app, accessToken, installationId, thread, error), "crash-report");
            sender.setDaemon(true);
            sender.start();
            try {
                sender.join(WAIT_MS);
            } catch (InterruptedException ignored) {
                Thread.currentThread().interrupt();
            }
            if (previous != null) previous.uncaughtException(thread, error);
        });
    }

    private static void report(Application app, Supplier<String> accessToken, Supplier<String> installationId,
                               Thread thread, Throwable error) {
        try {
            StringWriter trace = new StringWriter();
            error.printStackTrace(new PrintWriter(trace));
            String version = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName;
            JSONObject body = new JSONObject()
                    .put("stack_trace", trace.toString())
                    .put("thread", thread.getName())
                    .put("app_version", version == null ? "" : version)
                    .put("installation_id", installationId.get());
            OkHttpClient http = new OkHttpClient.Builder().callTimeout(WAIT_MS, TimeUnit.MILLISECONDS).build();
            Request request = new Request.Builder()
                    .url(new OwnerConfigStore(app).backendUrl() + "/v2/valve/diagnostics/crash")
                    .header("Authorization", "Bearer " + accessToken.get())
                    .post(RequestBody.create(body.toString(), MediaType.get("application/json; charset=utf-8")))
                    .build();
            try (Response ignored = http.newCall(request).execute()) { }
        } catch (Exception ignored) {
            // Reporting is best effort; the crash still goes on to the previous handler.
        }
    }
}
