/*
 * Opens LiveMatrixActivity for three sensors, one of them offline. It checks that live sessions
 * start only for the online sensors and that destroying the finished activity ends each started
 * session exactly once.
 */
package eu.jaldeza.security.owner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import standin.BackendStandIn;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class LiveMatrixActivityTest {
    private BackendStandIn backend;

    @Before public void setUp() {
        backend = TestHost.backend();
        TestHost.signIn(RuntimeEnvironment.getApplication());
    }

    @After public void tearDown() { backend.close(); }

    @Test public void onlineTilesOpenSessionsAndDestroyEndsEachOnce() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LiveMatrixActivity.class)
            .putExtra(LiveMatrixActivity.EXTRA_SENSOR_IDS, new String[] {"andur-esik", "andur-elutuba", "andur-garaaz"})
            .putExtra(LiveMatrixActivity.EXTRA_SENSOR_NAMES, new String[] {"Esik", "Elutuba", "Garaaž"})
            .putExtra(LiveMatrixActivity.EXTRA_SENSOR_ONLINE, new boolean[] {true, true, false});
        ActivityController<LiveMatrixActivity> matrix =
            Robolectric.buildActivity(LiveMatrixActivity.class, intent).setup();
        TestHost.idle();
        // The session ids are sorted before comparing because the tiles may start in any order.
        List<String> started = backend.startedLiveSessions().stream().sorted().toList();
        // Stripping a "live-<digits>-" prefix maps each session back to its sensor. For example,
        // "live-12-andur-esik" becomes "andur-esik", and the offline sensor is absent.
        assertEquals(List.of("andur-elutuba", "andur-esik"),
            started.stream().map(id -> id.replaceFirst("^live-\\d+-", "")).sorted().toList());
        assertTrue(backend.endedLiveSessions().isEmpty());

        matrix.get().finish();
        matrix.pause().stop().destroy();
        TestHost.idle();
        // The sorted ended ids must equal the started ids, so no session is left open or ended
        // twice.
        assertEquals(started, backend.endedLiveSessions().stream().sorted().toList());
    }
}
