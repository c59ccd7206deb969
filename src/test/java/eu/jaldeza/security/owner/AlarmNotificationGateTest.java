/*
 * Unit tests for AlarmNotificationGate backed by a Robolectric SharedPreferences file. JUnit
 * builds a new gate for each test, and the default sender counts its calls and reports success.
 * Together the tests pin down the five-minute freshness window, the last-app-open cutoff, one post
 * per event while a notification is pending, and the rollback when the sender fails.
 */
package eu.jaldeza.security.owner;

import static org.junit.Assert.*;

import android.content.SharedPreferences;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class AlarmNotificationGateTest {
    private final SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("gate", 0);
    private final AlarmNotificationGate gate = new AlarmNotificationGate(prefs);
    private final AtomicInteger sent = new AtomicInteger();
    private static final long NOW = 1_000_000_000L;

    private boolean post(String id, long changedAt) {
        // The counter is incremented before the comparison, so the sender always returns true and
        // sent counts how often it ran.
        return gate.post(id, changedAt, NOW, () -> sent.incrementAndGet() > 0);
    }

    @Test public void skipsEventsThatAreUnsetOrOlderThanFiveMinutes() {
        // A changedAt of 0 is treated as unset. The window is inclusive: exactly 300 000 ms old
        // still posts, but 300 001 ms does not.
        assertFalse(post("e1", 0));
        assertFalse(post("e1", NOW - 300_001));
        assertEquals(0, sent.get());
        assertTrue(post("e1", NOW - 300_000));
    }

    @Test public void skipsEventsNotNewerThanTheLastAppOpen() {
        AtomicInteger cleared = new AtomicInteger();
        // appOpened runs its clear callback once. Afterwards an event stamped at the open time is
        // skipped, and one a millisecond later posts.
        gate.appOpened(NOW - 1000, cleared::incrementAndGet);
        assertEquals(1, cleared.get());
        assertFalse(post("e1", NOW - 1000));
        assertTrue(post("e1", NOW - 999));
    }

    @Test public void postsEachEventOnceAndOnlyRecordsEventsWhilePending() {
        assertTrue(post("e1", NOW));
        // While e1's notification is pending, e2 is recorded but not sent, so the sender ran only
        // once.
        assertFalse(post("e2", NOW));
        assertEquals(1, sent.get());
        // An app open clears the pending state. e1 and e2 stay refused, and the unseen e3 posts.
        gate.appOpened(NOW - 1, () -> { });
        assertFalse("e1 repeats", post("e1", NOW));
        assertFalse("e2 was seen while pending", post("e2", NOW));
        assertTrue(post("e3", NOW));
        // claimLow grants e1 once even though e1 was posted above, and refuses a second claim for
        // it.
        assertTrue(gate.claimLow("e1", NOW, NOW));
        assertFalse(gate.claimLow("e1", NOW, NOW));
    }

    @Test public void failedSenderRestoresStateSoTheEventCanRetry() {
        // A sender that returns false, or one that throws, leaves e1 neither pending nor claimed,
        // so the next post succeeds.
        assertFalse(gate.post("e1", NOW, NOW, () -> false));
        try {
            gate.post("e1", NOW, NOW, () -> { throw new IllegalStateException("boom"); });
            fail();
        } catch (IllegalStateException expected) { }
        assertTrue("not pending, not claimed", post("e1", NOW));
    }
}
