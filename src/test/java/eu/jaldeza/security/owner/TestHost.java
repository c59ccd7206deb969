/*
 * Gives tests a running backend and a signed-in store. backend registers the keystore, resets
 * Firebase, starts BackendStandIn from the seed file and publishes its URL through the
 * valve.backend_url system property, so signIn should run after it. idle then waits for callbacks
 * whose HTTP work runs on other threads.
 */
package eu.jaldeza.security.owner;

import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;


import com.google.firebase.FirebaseApp;

import eu.jaldeza.security.owner.net.ValveApiClient;

import java.io.File;

import org.robolectric.RuntimeEnvironment;

import standin.BackendStandIn;
import standin.StandInKeyStore;

/** The host's part for tests: keystore stand-in, Firebase, a fresh backend stand-in, sign-in. */
public final class TestHost {
    private TestHost() { }

    public static BackendStandIn backend() {
        StandInKeyStore.register();
        Context context = RuntimeEnvironment.getApplication();
        // Clearing Firebase instances first lets initializeApp run again in every test without a
        // duplicate-app error.
        FirebaseApp.clearInstancesForTest();
        FirebaseApp.initializeApp(context);
        // The seed path is relative to the directory the tests run in.
        BackendStandIn backend = BackendStandIn.start(new File("stubs/backend/seed.json"));
        System.setProperty("valve.backend_url", backend.url());
        return backend;
    }

    public static void signIn(Context context) {
        OwnerConfigStore store = new OwnerConfigStore(context);
        new ValveApiClient(context).signIn(store.installationId(), store.installationSecret(),
                (token, error) -> { if (token != null) store.saveToken(token); });
        idle();
        assertFalse("signed in", store.accessToken().isEmpty());
    }

    /** Runs the main looper until no callback has arrived for one second (HTTP runs on other threads), at most 10 s. */
    public static void idle() {
        // Example: one callback at 300 ms resets quietSince, so the loop ends near 1300 ms; steady
        // callbacks stop it at the 10 s deadline.
        long quietSince = System.currentTimeMillis(), deadline = quietSince + 10_000;
        while (System.currentTimeMillis() < deadline && System.currentTimeMillis() - quietSince < 1000) {
            if (!shadowOf(Looper.getMainLooper()).isIdle()) {
                shadowOf(Looper.getMainLooper()).idle();
                quietSince = System.currentTimeMillis();
            }
            // Sleeping 20 ms between checks gives other threads time to post; an interrupt
            // restores the flag and stops waiting.
            try { Thread.sleep(20); } catch (InterruptedException stop) { Thread.currentThread().interrupt(); return; }
        }
    }
}
