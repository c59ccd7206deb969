/*
 * Shows that only a start after every started activity has stopped with false counts as an app
 * opening. A stop passed true, as in rotation, keeps the next start from counting.
 */
package eu.jaldeza.security.owner;

import static org.junit.Assert.*;

import org.junit.Test;

public class AppOpenTrackerTest {
    @Test public void onlyAFirstStartAfterLeavingCountsAsOpening() {
        AppOpenTracker tracker = new AppOpenTracker();
        assertTrue(tracker.activityStarted());
        assertFalse("second activity", tracker.activityStarted());
        tracker.activityStopped(false);
        tracker.activityStopped(true);
        assertFalse("rotation", tracker.activityStarted());
        tracker.activityStopped(false);
        tracker.activityStopped(false);
        assertTrue("left and came back", tracker.activityStarted());
    }
}
