/*
 * Lets each event id open its screen once. Relaunches from recent tasks are refused, and otherwise
 * the id must be newly claimed in a stored list.
 */
package eu.jaldeza.security.owner;

import android.content.Intent;
import android.content.SharedPreferences;

public final class EventIntentLedger {
    public static final String PREFS = "valve_event_intents";
    private static final String KEY = "opened_event_ids";
    private static final Object LOCK = new Object();

    private EventIntentLedger() {}

    public static boolean claim(SharedPreferences prefs, String eventId, int flags) {
        if ((flags & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != 0) return false;
        synchronized (LOCK) {
            RecentEventIds ids = new RecentEventIds(prefs.getString(KEY, ""));
            // A failed commit also returns false.
            return ids.claim(eventId) && prefs.edit().putString(KEY, ids.serialize()).commit();
        }
    }
}
