/*
 * Posts a silent, low-importance confirmation that a test alert arrived, with a tap that opens the
 * main screen on that event. Input is checked first: the event id must match a short character
 * pattern, and the event must be no older than the emergency age limit. Each event id gets its own
 * notification id and its own tap intent, so separate tests show as separate entries.
 */
package eu.jaldeza.security.owner.push;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import eu.jaldeza.security.owner.MainActivity;
import eu.jaldeza.security.owner.ValveLanguage;
import eu.jaldeza.security.owner.net.SensorLocation;

/** Posts quiet confirmations for emergency test alerts. */
public final class EmergencyTestNotifier {
    public static final String CHANNEL = "valve_test";
    public static final String KIND = "valve_emergency_status";
    /**
     * Shares the 30-minute limit with EmergencyNotifier.
     */
    public static final long MAX_AGE_MS = EmergencyNotifier.MAX_AGE_MS;
    private final Context context;
    public EmergencyTestNotifier(Context context) { this.context = context.getApplicationContext(); }

    public static void createChannel(Context context) {
        NotificationChannel channel = new NotificationChannel(CHANNEL,
                ValveLanguage.text(context, "Test alerts"), NotificationManager.IMPORTANCE_LOW);
        channel.setDescription(ValveLanguage.text(context, "Quiet confirmations from notification tests"));
        // Low importance with no sound and no vibration keeps test confirmations from alerting.
        channel.setSound(null, null); channel.enableVibration(false);
        context.getSystemService(NotificationManager.class).createNotificationChannel(channel);
    }

    public boolean post(String eventId, String roomName, long eventTimeMs) {
        return post(eventId, roomName, eventTimeMs, null);
    }

    public boolean post(String eventId, String roomName, long eventTimeMs,
                        SensorLocation location) {
        long now = System.currentTimeMillis();
        // The event id must be 1 to 128 characters from letters, digits, dot, underscore, colon
        // and hyphen. For example, evt-42 passes, while an id with a space or one of 129
        // characters fails.
        if (eventId == null || !eventId.matches("[A-Za-z0-9._:-]{1,128}")
                || eventTimeMs <= 0L || now - eventTimeMs > MAX_AGE_MS) return false;
        createChannel(context);
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        // Unlike the other notifiers, this also guards against a missing manager or channel before
        // reading the importance.
        if (!NotificationManagerCompat.from(context).areNotificationsEnabled() || manager == null
                || manager.getNotificationChannel(CHANNEL) == null
                || manager.getNotificationChannel(CHANNEL).getImportance()
                        == NotificationManager.IMPORTANCE_NONE) return false;
        try {
            // The data URI carries the encoded event id, so intents for different events differ
            // and their pending intents are not merged. CLEAR_TOP with SINGLE_TOP reuses a running
            // main activity.
            Intent open = new Intent(context, MainActivity.class)
                    .setData(Uri.parse("valve://event/" + Uri.encode(eventId)))
                    .putExtra("open_event_id", eventId).putExtra("open_sensor_id", "")
                    .putExtra("open_screen", "device")
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // The masked hash serves as both notification id and request code, so posting the same
            // event id again replaces its earlier confirmation.
            int id = eventId.hashCode() & 0x7fffffff;
            PendingIntent tap = PendingIntent.getActivity(context, id, open,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            String room = roomName == null || roomName.isBlank() ? "Andur" : roomName;
            String title = ValveLanguage.text(context, "Test alert · {room}").replace("{room}", room);
            String body = ValveLanguage.text(context,
                    "Valve received the test alert. Tap to review.") + "\n"
                    + SensorLocation.label(context, location);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL)
                    .setSmallIcon(android.R.drawable.ic_dialog_info).setContentTitle(title)
                    .setContentText(body)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(body))
                    .setPriority(NotificationCompat.PRIORITY_LOW).setCategory(NotificationCompat.CATEGORY_STATUS)
                    .setVisibility(NotificationCompat.VISIBILITY_PRIVATE).setOnlyAlertOnce(true)
                    .setAutoCancel(true).setContentIntent(tap);
            manager.notify(id, builder.build());
            return true;
        } catch (SecurityException ignored) { return false; }
    }
}
