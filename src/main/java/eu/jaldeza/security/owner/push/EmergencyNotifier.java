/*
 * Posts one high-importance notification per sensor for an emergency button press, after rejecting
 * quiet calls and events with no time or older than thirty minutes. The notification carries a
 * per-sensor id derived from the sensor id, a tap intent to the alarm screen, a full-screen intent
 * when the platform allows one, and a generic public version for the lock screen. After posting,
 * it also opens the alarm screen if the app is visible and signals AlarmFeedback with the
 * channel's sound. AlarmNotifier reuses the full-screen permission check defined here.
 */
package eu.jaldeza.security.owner.push;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import eu.jaldeza.security.live.AlarmFeedback;
import eu.jaldeza.security.owner.ValveLanguage;
import eu.jaldeza.security.owner.alarm.AlarmScreenActivity;
import eu.jaldeza.security.owner.net.SensorLocation;

/** Posts emergency button notifications. */
public final class EmergencyNotifier {
    public static final String CHANNEL = "valve_emergency";
    /**
     * The kind string equals the channel id, so isEmergencyKind matches that same text.
     */
    public static final String KIND = CHANNEL;
    /** Maximum age of an emergency event that is still shown. */
    public static final long MAX_AGE_MS = 30L * 60L * 1000L;
    private final Context context;

    public EmergencyNotifier(Context context) {
        this.context = context.getApplicationContext();
    }

    public static boolean isEmergencyKind(String kind) {
        return KIND.equals(kind);
    }

    public static boolean canUseFullScreenIntent(Context context) {
        // Before Android 14 full-screen intents are always allowed.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) return true;
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        // From Android 14 this permission can be withheld, so the manager is asked; a missing
        // manager counts as not allowed.
        return manager != null && manager.canUseFullScreenIntent();
    }

    /** Keeps sensor notification ids apart from the security-alert notification id. */
    public static int notificationId(String sensorId) {
        // The mask clears the sign bit, so the id is never negative. The same sensor always maps
        // to the same id, so a newer press replaces the older one.
        int id = (sensorId == null ? "" : sensorId).hashCode() & 0x7fffffff;
        // A result equal to ALARM_ID moves up by one, so 0x52000001 becomes 0x52000002 and the two
        // never collide.
        return id == AlarmNotifier.ALARM_ID ? id + 1 & 0x7fffffff : id;
    }

    /**
     * Called on every post; re-creating the channel does not reset changes the user has made.
     */
    public static void createChannel(Context context) {
        NotificationChannel channel = new NotificationChannel(CHANNEL,
                ValveLanguage.text(context, "Emergency alerts"), NotificationManager.IMPORTANCE_HIGH);
        channel.setDescription(ValveLanguage.text(context, "Emergency button presses from paired Andur sensors"));
        channel.enableVibration(true);
        context.getSystemService(NotificationManager.class).createNotificationChannel(channel);
    }

    public boolean post(String eventId, String sensorId, String roomName, String receivedAt,
                        long eventTimeMs, boolean quiet) {
        // The shorter overloads pass an empty sensor name and a null location.
        return post(eventId, sensorId, "", roomName, receivedAt, eventTimeMs, quiet);
    }

    public boolean post(String eventId, String sensorId, String sensorName, String roomName,
                        String receivedAt, long eventTimeMs, boolean quiet) {
        return post(eventId, sensorId, sensorName, roomName, receivedAt, eventTimeMs,
                quiet, null);
    }

    public boolean post(String eventId, String sensorId, String sensorName, String roomName,
                        String receivedAt, long eventTimeMs, boolean quiet,
                        SensorLocation location) {
        long posted = System.currentTimeMillis();
        // The age check uses the device clock. An event time of zero or below, or one older than
        // MAX_AGE_MS, posts nothing.
        if (quiet || eventTimeMs <= 0L || posted - eventTimeMs > MAX_AGE_MS) return false;
        createChannel(context);
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        if (!NotificationManagerCompat.from(context).areNotificationsEnabled()) return false;
        if (manager.getNotificationChannel(CHANNEL).getImportance() == NotificationManager.IMPORTANCE_NONE) return false;
        try {
            int id = notificationId(sensorId);
            // A null or blank room falls back to a fixed default name, and the room also stands in
            // for a blank sensor name.
            String room = roomName == null || roomName.isBlank() ? "Andur" : roomName;
            Intent open = AlarmScreenActivity.intent(context, eventId, sensorId, sensorId,
                    sensorName == null || sensorName.isBlank() ? room : sensorName,
                    "emergency_panic", receivedAt, eventTimeMs, true, location);
            // Using the per-sensor id as request code keeps each sensor's tap intent separate.
            PendingIntent full = PendingIntent.getActivity(context, id, open,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            // The placeholder is replaced after translation, so translated texts must keep {room}
            // intact.
            String title = ValveLanguage.text(context, "Emergency · {room}").replace("{room}", room);
            String body = ValveLanguage.text(context, "Someone pressed the emergency button.")
                    + "\n" + SensorLocation.label(context, location);
            String lockTitle = ValveLanguage.text(context, "Emergency");
            // Alert-once is off, so a repeat press from the same sensor, which reuses the same id,
            // alerts again.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL)
                    .setSmallIcon(android.R.drawable.ic_dialog_alert).setContentTitle(title)
                    .setContentText(body)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                    .setPriority(NotificationCompat.PRIORITY_MAX)
                    .setCategory(NotificationCompat.CATEGORY_ALARM)
                    .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
                    .setOnlyAlertOnce(false).setAutoCancel(true).setContentIntent(full)
                    // The lock screen shows only a generic title.
                    .setPublicVersion(new NotificationCompat.Builder(context, CHANNEL)
                            .setSmallIcon(android.R.drawable.ic_dialog_alert)
                            .setContentTitle(lockTitle)
                            .setPriority(NotificationCompat.PRIORITY_MAX)
                            .setCategory(NotificationCompat.CATEGORY_ALARM)
                            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
                            .build());
            if (canUseFullScreenIntent(context)) {
                // XOR with 0x2000 gives the full-screen intent a request code distinct from the
                // tap intent; for example id 5 becomes 8197.
                builder.setFullScreenIntent(PendingIntent.getActivity(context,
                        id ^ 0x2000, open, PendingIntent.FLAG_UPDATE_CURRENT
                                | PendingIntent.FLAG_IMMUTABLE), true);
            }
            manager.notify(id, builder.build());
            // Also bring up the alarm screen directly while the app is visible.
            AlarmScreenActivity.showIfVisible(context, open);
            // The feedback signal is keyed by this class and the event id.
            AlarmFeedback.signal("EmergencyNotifier:" + eventId,
                    manager.getNotificationChannel(CHANNEL).getSound());
            return true;
        } catch (SecurityException ignored) { return false; }
    }
}
