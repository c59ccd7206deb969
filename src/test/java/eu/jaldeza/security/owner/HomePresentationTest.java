/*
 * Tests the home screen rules. The panic banner shows only for an open, undismissed
 * emergency_panic event from the last thirty minutes while the viewer is closed. isRecent accepts
 * only times strictly inside that window and rejects 0 and future times.
 */
package eu.jaldeza.security.owner;

import static org.junit.Assert.*;

import org.junit.Test;

public class HomePresentationTest {
    /**
     * WINDOW is 30 × 60 × 1000 = 1 800 000 ms.
     */
    private static final long NOW = 10_000_000L, WINDOW = 30 * 60 * 1000L;

    private static boolean banner(String type, String status, boolean dismissed, boolean viewer, boolean overlay) {
        return HomePresentation.showsBanner(type, status, dismissed, viewer, overlay, NOW - 1000, NOW);
    }

    @Test public void bannerOnlyForOpenUndismissedPanicWhileViewerClosed() {
        assertTrue(banner("emergency_panic", "open", false, false, false));
        assertFalse(banner("emergency_panic", "closed", false, false, true));
        assertFalse(banner("emergency_panic", "open", true, false, true));
        assertFalse(banner("emergency_panic", "open", false, true, true));
        assertFalse(banner("person_detected", "open", false, false, true));
        // An event exactly WINDOW old is no longer recent, so no banner shows.
        assertFalse(HomePresentation.showsBanner("emergency_panic", "open", false, false, true, NOW - WINDOW, NOW));
    }

    @Test public void recentIsWithinThirtyMinutesAndNeverZeroOrFuture() {
        // NOW − WINDOW + 1 is inside the window but NOW − WINDOW is not, so the window excludes
        // its older edge.
        assertTrue(HomePresentation.isRecent(NOW - WINDOW + 1, NOW));
        assertFalse(HomePresentation.isRecent(NOW - WINDOW, NOW));
        assertFalse(HomePresentation.isRecent(0, NOW));
        assertFalse(HomePresentation.isRecent(NOW + 1, NOW));
    }
}
