package eu.jaldeza.security.owner;

/**
 * Counts started activities so that only the first start from zero counts as opening the app.
 */
public final class AppOpenTracker {
    private int started;
    private boolean recreating;

    // A start that follows a stop for a configuration change does not count as an app open.
    public boolean activityStarted() {
        boolean opened = started == 0 && !recreating;
        started++;
        recreating = false;
        return opened;
    }

    public void activityStopped(boolean changingConfiguration) {
        // Clamped at zero so an unmatched stop cannot push the count negative.
        started = Math.max(0, started - 1);
        // Recorded only when the last activity stops. The next start clears it.
        if (started == 0) recreating = changingConfiguration;
    }
}
