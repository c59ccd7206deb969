/*
 * Holds the home screen title and the rule for when an event shows a banner.
 */
package eu.jaldeza.security.owner;

import eu.jaldeza.security.owner.push.AlarmNotifier;

final class HomePresentation {
    static final String TITLE = "Valve";
    private static final long ACTIVE_WINDOW_MS = 30 * 60 * 1000L;
    private HomePresentation() {}

    /**
     * Requires an open, recent, undismissed event with no viewer open; panic always qualifies,
     * while other types also need overlayAllowed and isFullScreenAlarm.
     */
    static boolean showsBanner(String type, String status, boolean dismissed, boolean viewerOpen,
            boolean overlayAllowed, long observedAt, long now) {
        return !dismissed && !viewerOpen && isRecent(observedAt, now) && "open".equals(status)
                && ("emergency_panic".equals(type)
                || (overlayAllowed && AlarmNotifier.isFullScreenAlarm(type)));
    }

    /**
     * Within 30 minutes; zero or future timestamps never count.
     */
    static boolean isRecent(long observedAt, long now) {
        return observedAt > 0 && observedAt <= now && now - observedAt < ACTIVE_WINDOW_MS;
    }
}
