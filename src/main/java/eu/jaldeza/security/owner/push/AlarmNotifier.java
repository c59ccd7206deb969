/*
 * Decides from an event type string whether a sensor event becomes a high-priority alarm, a silent
 * activity entry or nothing, and posts it on one of two channels that it creates on demand.
 * High-priority posts are built inside the callback given to the gate's post method and all share
 * one fixed notification id. Activity posts are first claimed through the gate's claimLow, and
 * then either replace one shared entry or, for nearby events, get one entry each.
 * showActivityPhoto later puts a loaded image on a matching shared activity entry, and
 * acknowledgeOpening clears both channels through the gate. The activity post, the photo swap and
 * the clearing scan all hold one static lock.
 */
package eu.jaldeza.security.owner.push;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import eu.jaldeza.security.live.AlarmFeedback;
import eu.jaldeza.security.owner.AlarmNotificationGate;
import eu.jaldeza.security.owner.OwnerConfigStore;
import eu.jaldeza.security.owner.ValveLanguage;
import eu.jaldeza.security.owner.alarm.AlarmScreenActivity;
import eu.jaldeza.security.owner.net.SensorLocation;
import eu.jaldeza.security.owner.net.ValveApiClient;

import java.util.Set;

/** Posts paired-sensor alarm and activity notifications. */
public final class AlarmNotifier {
    /**
     * Channel ids are the keys under which the system keeps the user's per-channel settings.
     */
    public static final String CHANNEL = "valve_security_alerts";
    public static final String LOW_CHANNEL = "valve_activity";
    /**
     * Every high-priority alarm reuses ALARM_ID, so a newer alarm replaces the older one; ALARM_ID
     * also serves as a request code for its pending intents.
     */
    public static final int ALARM_ID = 0x52000001;
    /**
     * All activity entries share LOW_ID and are told apart only by their tag.
     */
    public static final int LOW_ID = 0x52000003;
    /**
     * Extra key written into each activity notification so that showActivityPhoto can later find
     * the entry for an event.
     */
    private static final String EVENT_ID_EXTRA = "eu.jaldeza.security.owner.notification_event_id";
    /**
     * Static, so every instance in the process serialises activity posts, photo swaps and the
     * clearing scan against one another.
     */
    private static final Object ACTIVITY_NOTIFICATION_LOCK = new Object();
    /**
     * Types counted as alarms. emergency_panic is the only one routed to the full-screen path; the
     * rest post as activity. The lookup is exact and case-sensitive.
     */
    private static final Set<String> ALARM_CLASSES = Set.of("person_detected", "vehicle_detected",
            "animal_detected", "motion_detected", "large_visual_change", "emergency_panic",
            "intrusion", "confirmed_intrusion",
            "unusual_sound", "impact", "repeated_impact", "door_activity", "doorbell",
            "cabinet_activity", "knock", "glass_break", "possible_voice", "possible_vehicle",
            "alarm_sound", "sharp_sound", "glass_like_transient", "unknown_event");
    private final Context context;
    private final AlarmNotificationGate gate;

    /**
     * Reads the gate from the stored owner settings.
     */
    public AlarmNotifier(Context context) {
        this(context, new OwnerConfigStore(context).alarmNotifications());
    }
    public AlarmNotifier(Context context, AlarmNotificationGate gate) {
        // Keeps the application context, so the notifier does not hold on to an activity.
        this.context = context.getApplicationContext(); this.gate = gate;
    }

    public static boolean isFullScreenAlarm(String type) { return "emergency_panic".equals(type); }

    /**
     * The null check is needed because collections built by Set.of throw on contains(null).
     */
    public static boolean isAlarmClass(String type) {
        return type != null && ALARM_CLASSES.contains(type);
    }

    /**
     * True for nearby_bluetooth, power_lost and every alarm class except emergency_panic; for
     * example door_activity gives true and emergency_panic gives false.
     */
    public static boolean postsActivity(String type) {
        return "nearby_bluetooth".equals(type) || "power_lost".equals(type)
                || isAlarmClass(type) && !isFullScreenAlarm(type);
    }

    /**
     * Called on every post. Re-creating a channel with an existing id updates its name and
     * description but does not reset settings the user has changed.
     */
    public static void createChannel(Context context) {
        NotificationChannel visual = new NotificationChannel(CHANNEL,
                ValveLanguage.text(context, "Security alerts"), NotificationManager.IMPORTANCE_HIGH);
        visual.setDescription(ValveLanguage.text(context, "Alarms delivered from paired Andur sensors through Valve"));
        visual.enableVibration(true);
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        manager.createNotificationChannel(visual);
        // The activity channel's name is picked from two fixed strings by the language check,
        // instead of going through ValveLanguage.text.
        String activityName = ValveLanguage.estonian(context)
                ? "Turvaündmused"
                : "Security activity";
        manager.createNotificationChannel(new NotificationChannel(LOW_CHANNEL, activityName,
                NotificationManager.IMPORTANCE_DEFAULT));
    }

    /**
     * Passes a null location and an empty display string, so the detail line gets no suffix.
     */
    public boolean post(String eventId, String sensorId, String room, String type,
                        String message, long eventTime, boolean quiet) {
        return post(eventId, sensorId, room, type, message, eventTime, quiet, null, "");
    }

    public boolean post(String eventId, String sensorId, String room, String type,
                        String message, long eventTime, boolean quiet,
                        SensorLocation location, String locationDisplay) {
        // monitoring_stopped and sensor_offline are system alarms: they take the high channel
        // without full screen.
        boolean systemAlarm = "monitoring_stopped".equals(type) || "sensor_offline".equals(type);
        boolean lowPriority = postsActivity(type);
        // Drops quiet calls and any type that is not activity, a system alarm or emergency_panic.
        // For example, glass_break goes on to postLow, emergency_panic to the full-screen path,
        // and an unknown type such as foo returns false.
        if (quiet || (!lowPriority && !systemAlarm && !isFullScreenAlarm(type))) return false;
        createChannel(context);
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        // Channels are created before this check, so they exist even when notifications are turned
        // off for the app.
        if (!NotificationManagerCompat.from(context).areNotificationsEnabled()) return false;
        if (lowPriority) return postLow(eventId, room, type, message, eventTime, location, locationDisplay);
        NotificationChannel channel = manager.getNotificationChannel(CHANNEL);
        // If the user turned the alert channel off, nothing is posted and the gate is never
        // consulted.
        if (channel.getImportance() == NotificationManager.IMPORTANCE_NONE) return false;
        // The post time is taken once here and handed to the gate together with the event time.
        long posted = System.currentTimeMillis();
        try {
            // The gate's result is what the caller gets; a SecurityException that reaches this try
            // yields false.
            return gate.post(eventId, eventTime, posted, () -> {
                Intent intent = AlarmScreenActivity.intent(context, eventId, "", sensorId, room, type,
                        message, eventTime, false, location);
                // With a fixed request code and FLAG_UPDATE_CURRENT, each new alarm overwrites the
                // extras of the one pending tap intent.
                PendingIntent open = PendingIntent.getActivity(context, ALARM_ID, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
                // Detail is the message, then ": " and the display text when one is given, then
                // the location label on a new line.
                String detail = message + (locationDisplay == null || locationDisplay.isEmpty() ? "" : ": " + locationDisplay) + "\n"
                        + SensorLocation.label(context, location);
                // The whole room-plus-suffix string is passed to ValveLanguage.text, not just the
                // suffix.
                NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL)
                    .setSmallIcon(android.R.drawable.ic_dialog_alert).setWhen(eventTime).setShowWhen(true)
                    .setContentTitle(tr(room + " alarm"))
                    .setContentText(detail)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(detail))
                    .setPriority(NotificationCompat.PRIORITY_HIGH).setCategory(NotificationCompat.CATEGORY_ALARM)
                    .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
                    .setOnlyAlertOnce(true).setAutoCancel(true).setContentIntent(open);
                boolean fullScreen = isFullScreenAlarm(type);
                if (fullScreen && EmergencyNotifier.canUseFullScreenIntent(context)) {
                    // Request code ALARM_ID + 1 keeps this intent from being merged with the tap
                    // intent, which wraps the same Intent.
                    builder.setFullScreenIntent(PendingIntent.getActivity(context,
                                    ALARM_ID + 1, intent,
                                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE),
                            true);
                }
                // For emergency_panic the alarm screen is also opened directly while the app is
                // visible; system alarms only post the notification.
                manager.notify(ALARM_ID, builder.build()); if (fullScreen) AlarmScreenActivity.showIfVisible(context, intent);
                // The feedback signal is keyed by this class and the event id, and uses the alert
                // channel's configured sound.
                if (fullScreen) AlarmFeedback.signal("AlarmNotifier:" + eventId,
                        manager.getNotificationChannel(CHANNEL).getSound()); return true;
            });
        } catch (SecurityException ignored) { return false; }
    }

    /**
     * Returns false when the activity channel is missing or off, or when claimLow refuses the
     * event.
     */
    private boolean postLow(String eventId, String room, String type,
                            String message, long eventTime, SensorLocation location,
                            String locationDisplay) {
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        NotificationChannel channel = manager.getNotificationChannel(LOW_CHANNEL);
        if (channel == null || channel.getImportance() == NotificationManager.IMPORTANCE_NONE) return false;
        // The claim comes after the channel check, so an event dropped because the channel is
        // disabled is never claimed.
        if (!gate.claimLow(eventId, eventTime, System.currentTimeMillis())) return false;
        try {
            Intent intent = context.getPackageManager()
                    .getLaunchIntentForPackage(context.getPackageName());
            // Falls back to an empty intent when the package has no launch activity.
            if (intent == null) intent = new Intent();
            boolean nearby = "nearby_bluetooth".equals(type);
            // Give each nearby event its own intent so a tap opens that event.
            if (nearby) intent.addCategory("eu.jaldeza.security.owner.event." + eventId);
            // NEW_TASK is needed when starting from a non-activity context; CLEAR_TOP brings an
            // existing launcher activity forward with the event id.
            intent.putExtra("open_event_id", eventId).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            String detail = message + (locationDisplay == null || locationDisplay.isEmpty() ? "" : ": " + locationDisplay)
                    + "\n" + SensorLocation.label(context, location);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(context, LOW_CHANNEL)
                    .setSmallIcon(android.R.drawable.ic_dialog_info).setWhen(eventTime).setShowWhen(true)
                    .setContentTitle(room + " · " + message)
                    .setContentText(detail)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(detail))
                    .setPriority(NotificationCompat.PRIORITY_DEFAULT)
                    .setCategory(NotificationCompat.CATEGORY_EVENT)
                    .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
                    .setSilent(true).setOnlyAlertOnce(true).setAutoCancel(true)
                    .setContentIntent(PendingIntent.getActivity(context, LOW_ID, intent,
                            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
            // showActivityPhoto matches entries on this stored event id.
            Bundle extras = new Bundle();
            extras.putString(EVENT_ID_EXTRA, eventId);
            builder.addExtras(extras);
            // Held so that a photo swap cannot rebuild the shared entry while this post is
            // replacing it.
            synchronized (ACTIVITY_NOTIFICATION_LOCK) {
                // Nearby events get their own tag; other activity replaces one shared entry.
                manager.notify(nearby ? eventId : null, LOW_ID, builder.build());
            }
            return true;
        } catch (SecurityException ignored) { return false; }
    }

    /**
     * The same test as the alarm part of postsActivity: any alarm class except emergency_panic.
     */
    public static boolean canShowActivityPhoto(String type) {
        return isAlarmClass(type) && !isFullScreenAlarm(type);
    }

    /**
     * A blank path, a failed load, or a shared entry that now belongs to a different event all end
     * without any change.
     */
    public void showActivityPhoto(ValveApiClient api, String eventId, String imagePath) {
        if (imagePath == null || imagePath.isBlank()) return;
        api.loadEvidenceImage(imagePath, (image, error) -> {
            if (image == null) return;
            NotificationManager manager = context.getSystemService(NotificationManager.class);
            synchronized (ACTIVITY_NOTIFICATION_LOCK) {
                for (StatusBarNotification active : manager.getActiveNotifications()) {
                    // Tagged entries are nearby events, so only the shared untagged LOW_ID entry
                    // can receive a photo.
                    if (active.getId() != LOW_ID || active.getTag() != null) continue;
                    // Compares against the stored extra, so a photo that arrives after a newer
                    // event replaced the entry is dropped.
                    if (!eventId.equals(active.getNotification().extras.getString(EVENT_ID_EXTRA))) continue;
                    // Rebuild the existing activity entry with the photo, keeping its text as summary.
                    Notification updated = Notification.Builder.recoverBuilder(context,
                            active.getNotification())
                            .setStyle(new Notification.BigPictureStyle().bigPicture(image)
                                    .setSummaryText(active.getNotification().extras
                                            .getCharSequence(Notification.EXTRA_TEXT)))
                            .build();
                    // Re-posting under LOW_ID with no tag replaces the same entry; the return
                    // stops the scan after the first match.
                    try { manager.notify(LOW_ID, updated); } catch (SecurityException ignored) { }
                    return;
                }
            }
        });
    }

    /** Acknowledges that the app was opened and clears alarm and activity notifications. */
    public static void appOpened(Context context) {
        // Builds a fresh notifier with the stored gate on every call.
        new AlarmNotifier(context).acknowledgeOpening();
    }

    public void acknowledgeOpening() {
        // The gate receives the current time and decides whether the clearing callback runs.
        gate.appOpened(System.currentTimeMillis(),
                () -> {
                    NotificationManager manager = context.getSystemService(NotificationManager.class);
                    synchronized (ACTIVITY_NOTIFICATION_LOCK) {
                        for (StatusBarNotification active : manager.getActiveNotifications()) {
                            String channel = active.getNotification().getChannelId();
                            if (CHANNEL.equals(channel) || LOW_CHANNEL.equals(channel)) {
                                // Cancelling by tag and id also removes tagged nearby entries;
                                // notifications on other channels are left alone.
                                manager.cancel(active.getTag(), active.getId());
                            }
                        }
                    }
                });
    }
    /**
     * Translates a whole phrase through the app's language helper.
     */
    private String tr(String text) { return ValveLanguage.text(context, text); }
}
