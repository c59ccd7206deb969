/*
 * Checks which event classes AlarmNotifier treats as activity or as alarms. It also checks that
 * post() lets each event id through once via AlarmNotificationGate, and that it puts activity and
 * system alarms on separate channels under different notification ids.
 */
package eu.jaldeza.security.owner.push;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.service.notification.StatusBarNotification;

import eu.jaldeza.security.owner.AlarmNotificationGate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class AlarmNotifierRulesTest {
    @Test public void activityTypesExcludePanicAndSystemAlarms() {
        assertTrue(AlarmNotifier.postsActivity("nearby_bluetooth"));
        assertTrue(AlarmNotifier.postsActivity("power_lost"));
        assertTrue(AlarmNotifier.postsActivity("person_detected"));
        // Panic and monitoring_stopped are not activity, yet panic is an alarm class; a null class
        // is not.
        assertFalse(AlarmNotifier.postsActivity("emergency_panic"));
        assertFalse(AlarmNotifier.postsActivity("monitoring_stopped"));
        assertTrue(AlarmNotifier.isAlarmClass("emergency_panic"));
        assertFalse(AlarmNotifier.isAlarmClass(null));
    }

    @Test public void activityGoesToTheQuietChannelAndSystemAlarmsToTheAlertChannel() {
        Application app = RuntimeEnvironment.getApplication();
        // POST_NOTIFICATIONS is a runtime permission from API 33, so it must be granted for SDK 35
        // before anything can post.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        AlarmNotifier notifier = new AlarmNotifier(app, new AlarmNotificationGate(app.getSharedPreferences("n", 0)));
        long now = System.currentTimeMillis();
        // post() returns false when its last argument is true, and also for an unknown event
        // class.
        assertFalse(notifier.post("e0", "s1", "Hall", "person_detected", "Person", now, true));
        assertFalse(notifier.post("e0", "s1", "Hall", "unknown_type", "?", now, false));
        assertTrue(notifier.post("e1", "s1", "Hall", "person_detected", "Person", now, false));
        // The second post of e1 is refused, since the gate lets each event id through once.
        assertFalse("claimed once", notifier.post("e1", "s1", "Hall", "person_detected", "Person", now, false));
        assertTrue(notifier.post("e2", "s1", "Hall", "monitoring_stopped", "Stopped", now, false));
        NotificationManager manager = app.getSystemService(NotificationManager.class);
        StatusBarNotification[] active = manager.getActiveNotifications();
        // Only e1 and e2 are showing. The one with LOW_ID must be on LOW_CHANNEL, the other on
        // CHANNEL, and their ids must differ.
        assertEquals(2, active.length);
        for (StatusBarNotification n : active) {
            assertEquals(n.getId() == AlarmNotifier.LOW_ID ? AlarmNotifier.LOW_CHANNEL : AlarmNotifier.CHANNEL,
                    n.getNotification().getChannelId());
        }
        assertNotEquals(active[0].getId(), active[1].getId());
    }
}
