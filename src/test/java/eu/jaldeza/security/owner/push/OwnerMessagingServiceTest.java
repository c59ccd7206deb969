/*
 * Feeds FCM data messages to OwnerMessagingService.onMessageReceived. It then checks both the
 * notifications posted, seen through Robolectric's shadow NotificationManager, and the
 * push-delivery reports the service sends to the local backend from background threads. setUp
 * starts the backend, grants notification permission and signs in before creating the service, so
 * reports and token registration reach the backend authorized. Messages come from push(), which
 * stamps the current time unless a pair overrides it. Reports are read by polling because they
 * arrive asynchronously.
 */
package eu.jaldeza.security.owner.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;

import eu.jaldeza.security.owner.TestHost;
import eu.jaldeza.security.owner.alarm.AlarmScreenActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.BackendStandIn;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class OwnerMessagingServiceTest {
    private BackendStandIn backend;
    private Application app;
    private OwnerMessagingService service;

    @Before public void setUp() {
        backend = TestHost.backend();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        TestHost.signIn(app);
        service = Robolectric.buildService(OwnerMessagingService.class).create().get();
    }

    @After public void tearDown() { backend.close(); }

    @Test public void emergencyOpensAlarmScreenForItsSensorAndReportsDelivery() throws Exception {
        service.onMessageReceived(push("kind", EmergencyNotifier.KIND, "event_id", "e9",
                "sensor_id", "s1", "sensor_name", "Hall phone", "room", "Hall"));

        // The emergency notification's id is derived from its sensor id, not its event id.
        Notification posted = notification(EmergencyNotifier.notificationId("s1"));
        assertEquals(EmergencyNotifier.CHANNEL, posted.getChannelId());
        Intent open = shadowOf(posted.contentIntent).getSavedIntent();
        assertEquals(AlarmScreenActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("s1", open.getStringExtra(AlarmScreenActivity.EXTRA_SENSOR_ID));
        assertEquals("Hall phone", open.getStringExtra(AlarmScreenActivity.EXTRA_SENSOR_NAME));
        // A shown emergency reports two stages for its event. deliveries sorts them, so arrival
        // order does not matter.
        assertEquals(List.of("e9:displayed", "e9:received"), deliveries(2));
    }

    @Test public void testAlertAlarmAndActivityPostOnTheirChannels() throws Exception {
        service.onMessageReceived(push("kind", EmergencyTestNotifier.KIND, "event_id", "t-1",
                "room", "Hall"));
        service.onMessageReceived(push("kind", "alarm", "event_id", "e2",
                "event_class", "sensor_offline", "room", "Hall", "message", "Offline"));
        service.onMessageReceived(push("kind", "alarm", "event_id", "e3",
                "event_class", "person_detected", "room", "Yard", "message", "Person",
                "image_path", "/v2/valve/evidence/e1-1.png"));
        // The backend accepts only the received and displayed stages, so six reports means both
        // stages for all three messages. Waiting for them, then calling TestHost.idle(), lets
        // posting finish before notifications are read.
        deliveries(6);
        TestHost.idle();

        // The test alert's id is its event id's hash masked non-negative, "t-1".hashCode() &
        // 0x7fffffff.
        assertEquals(EmergencyTestNotifier.CHANNEL,
                notification("t-1".hashCode() & 0x7fffffff).getChannelId());
        assertEquals(AlarmNotifier.CHANNEL, notification(AlarmNotifier.ALARM_ID).getChannelId());
        Notification activity = notification(AlarmNotifier.LOW_ID);
        assertEquals(AlarmNotifier.LOW_CHANNEL, activity.getChannelId());
        // The image_path points at the backend's evidence route, and the fetched picture is
        // expected in the notification's big-picture extra.
        assertNotNull(activity.extras.get(Notification.EXTRA_PICTURE));
    }

    @Test public void quietOrTooOldEventPostsNothing() throws Exception {
        // A quiet emergency and an alarm stamped 31 minutes old are each reported as received,
        // never displayed, and neither posts a notification.
        service.onMessageReceived(push("kind", EmergencyNotifier.KIND, "event_id", "e4",
                "sensor_id", "s1", "quiet", "true"));
        service.onMessageReceived(push("kind", "alarm", "event_id", "e5",
                "event_class", "sensor_offline", "room", "Hall", "message", "Offline",
                "event_time_ms", String.valueOf(System.currentTimeMillis() - 31 * 60_000L)));

        assertEquals(List.of("e4:received", "e5:received"), deliveries(2));
        assertTrue(shadowOf(app.getSystemService(NotificationManager.class))
                .getAllNotifications().isEmpty());
    }

    @Test public void newTokenIsRegistered() throws Exception {
        service.onNewToken("fcm-1");
        // onNewToken registers the token off the test thread, so this polls up to 100 × 50 ms,
        // about five seconds.
        for (int i = 0; i < 100 && backend.pushTokens().isEmpty(); i++) Thread.sleep(50);
        assertEquals("fcm-1", backend.pushTokens().get(0).getString("fcm_token"));
    }

    private static RemoteMessage push(String... pairs) {
        Map<String, String> data = new HashMap<>();
        data.put("event_time_ms", String.valueOf(System.currentTimeMillis()));
        // Pairs go in after the default time, so an event_time_ms pair replaces it; an odd number
        // of arguments throws.
        for (int i = 0; i < pairs.length; i += 2) data.put(pairs[i], pairs[i + 1]);
        return new RemoteMessage.Builder("x@fcm.googleapis.com").setData(data).build();
    }

    private Notification notification(int id) {
        Notification posted = shadowOf(app.getSystemService(NotificationManager.class))
                .getNotification(id);
        assertNotNull("notification " + id, posted);
        return posted;
    }

    /** Waits for the reports sent on background threads; returns "event:stage" sorted. */
    private List<String> deliveries(int count) throws Exception {
        // Polls for at most about five seconds, then returns whatever arrived, so a shortfall
        // shows up as a failed comparison, not a hang.
        for (int i = 0; i < 100 && backend.pushDeliveries().size() < count; i++) Thread.sleep(50);
        List<String> stages = new ArrayList<>();
        for (JSONObject report : backend.pushDeliveries()) {
            stages.add(report.getString("event_id") + ":" + report.getString("stage"));
        }
        // Natural order sorts "displayed" before "received" for the same event.
        stages.sort(null);
        return stages;
    }
}
