/*
 * Checks that ValveCrashReporter, installed as the default uncaught-exception handler, sends a
 * crash report to the local backend with the stack trace, thread name and installation id. It must
 * then pass the error to the handler that was in place before it. The access token is supplied
 * lazily, so signing in after install must still authorize the report.
 */
package eu.jaldeza.security.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import eu.jaldeza.security.owner.OwnerConfigStore;
import eu.jaldeza.security.owner.TestHost;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.BackendStandIn;

@RunWith(RobolectricTestRunner.class)
public class ValveCrashReporterTest {
    @Test public void crashReachesBackendWithCurrentTokenThenPreviousHandler() throws Exception {
        BackendStandIn backend = TestHost.backend();
        Application app = RuntimeEnvironment.getApplication();
        Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> handedOn = new ArrayList<>();
        // A recording handler becomes the previous handler, so handing the error on can be
        // observed.
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> handedOn.add(error));
        try {
            ValveCrashReporter.install(app, () -> new OwnerConfigStore(app).accessToken(),
                    () -> new OwnerConfigStore(app).installationId());
            // Signed in after install: the report must read the token at crash time.
            TestHost.signIn(app);
            RuntimeException crash = new IllegalStateException("boom");
            // The installed handler is called directly, and the report is counted right after, so
            // sending must finish before the handler returns.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), crash);

            assertEquals(List.of(crash), handedOn);
            assertEquals(1, backend.crashReports().size());
            JSONObject report = backend.crashReports().get(0);
            assertTrue(report.getString("stack_trace").contains("IllegalStateException: boom"));
            assertEquals(Thread.currentThread().getName(), report.getString("thread"));
            assertEquals(new OwnerConfigStore(app).installationId(), report.getString("installation_id"));
        } finally {
            // Restores the JVM-wide handler and stops the server even when an assertion fails, so
            // later tests are unaffected.
            Thread.setDefaultUncaughtExceptionHandler(original);
            backend.close();
        }
    }
}
