/*
 * Decides whether an alarm notification may be shown, keeping all its state in SharedPreferences
 * and running every operation under one lock. An event passes only if it is fresh, has not been
 * claimed before, and no earlier alarm notification is still pending. post marks the notification
 * pending before calling the sender, and puts the earlier state back if the sender fails.
 * appOpened clears the pending flag and moves the freshness cutoff forward. claimLow applies the
 * same freshness and duplicate checks to its own id list, with no pending state.
 */
package eu.jaldeza.security.owner;

import android.content.SharedPreferences;

import java.util.function.BooleanSupplier;

public final class AlarmNotificationGate {
    /**
     * The lock is static, so every instance waits on it, even instances built over different
     * preferences.
     */
    private static final Object LOCK = new Object();
    private final SharedPreferences prefs;

    public AlarmNotificationGate(SharedPreferences preferences) {
        this.prefs = preferences;
    }

    public boolean post(String eventId, long changedAt, long now, BooleanSupplier sender) {
        synchronized (LOCK) {
            if (!isFresh(changedAt, now)) return false;
            String previousRecent = prefs.getString("recent_alert_event_ids", "");
            String previousLatest = prefs.getString("last_alert_event_id", "");
            RecentEventIds ids = new RecentEventIds(previousRecent);
            // The stored last alert id is claimed too, so it is part of ids before eventId is
            // checked. Its own result is ignored.
            ids.claim(previousLatest);
            if (!ids.claim(eventId)) return false;
            // While a notification is pending, the event is only recorded as seen, and false is
            // returned whether or not the commit succeeds.
            if (prefs.getBoolean("alarm_notification_pending", false)) {
                prefs.edit()
                        .putString("recent_alert_event_ids", ids.serialize())
                        .putString("last_alert_event_id", eventId)
                        .commit();
                return false;
            }
            // The pending flag and the claimed ids are committed before the sender runs. If this
            // commit fails, nothing is shown and post returns false.
            if (!prefs.edit().putBoolean("alarm_notification_pending", true)
                    .putLong("alarm_notification_started_at", now)
                    .putString("recent_alert_event_ids", ids.serialize())
                    .putString("last_alert_event_id", eventId)
                    .commit()) return false;
            boolean shown = false;
            try {
                shown = sender.getAsBoolean();
            } finally {
                // This runs when the sender returns false and also when it throws. It restores the
                // saved id strings, so the event is unclaimed again and a later post with the same
                // id can retry.
                if (!shown) prefs.edit().putBoolean("alarm_notification_pending", false)
                        .remove("alarm_notification_started_at")
                        .putString("recent_alert_event_ids", previousRecent)
                        .putString("last_alert_event_id", previousLatest).commit();
            }
            return shown;
        }
    }

    public boolean claimLow(String eventId, long changedAt, long now) {
        synchronized (LOCK) {
            if (!isFresh(changedAt, now)) return false;
            RecentEventIds ids = new RecentEventIds(prefs.getString("recent_low_event_ids", ""));
            if (!ids.claim(eventId)) return false;
            return prefs.edit().putString("recent_low_event_ids", ids.serialize()).commit();
        }
    }

    /**
     * The callback runs before the commit, while the lock is held.
     */
    public void appOpened(long openedAt, Runnable clearPostedNotification) {
        synchronized (LOCK) {
            clearPostedNotification.run();
            prefs.edit().putBoolean("alarm_notification_pending", false)
                    .remove("alarm_notification_started_at")
                    .putLong("alarm_notification_opened_at", openedAt).commit();
        }
    }

    private boolean isFresh(long changedAt, long now) {
        // For example, with changedAt 1000000 and now 1300000 the event is still fresh, because a
        // difference of exactly 300000 passes. With now 1300001 it is stale. changedAt must also
        // be positive and strictly later than the stored open time, which defaults to 0.
        return changedAt > 0 && now - changedAt <= 300000L
                && changedAt > prefs.getLong("alarm_notification_opened_at", 0);
    }
}
