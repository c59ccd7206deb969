/*
 * Shows a full-screen alarm over the lock screen for one event. From it the owner can open live
 * view, call, silence, mark the alarm safe, copy details or open a map. Static helpers build the
 * launching intent, map event classes to text and assemble the layout model. render turns the
 * current intent into a fresh AlarmScreenLayout and starts loadDetails, whose server callbacks
 * fill in handled state, location, snapshot, address and device name while that same layout is
 * still shown. onNewIntent replaces the intent, so every action reads the newest alarm through
 * getIntent().
 */
package eu.jaldeza.security.owner.alarm;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import eu.jaldeza.security.live.AlarmFeedback;
import eu.jaldeza.security.owner.AndurNamePicker;
import eu.jaldeza.security.owner.LiveActivity;
import eu.jaldeza.security.owner.MainActivity;
import eu.jaldeza.security.owner.net.SensorLocation;
import eu.jaldeza.security.owner.net.ValveApiClient;
import eu.jaldeza.security.owner.push.AlarmNotifier;
import eu.jaldeza.security.owner.push.EmergencyNotifier;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

public final class AlarmScreenActivity extends AppCompatActivity implements AlarmFeedback.FullScreenAlarm {
    public static final String EXTRA_EVENT_ID = "open_event_id";
    public static final String EXTRA_INCIDENT_ID = "open_incident_id";
    public static final String EXTRA_SENSOR_ID = "open_sensor_id";
    public static final String EXTRA_SENSOR_NAME = "alarm_sensor_name";
    public static final String EXTRA_EVENT_CLASS = "alarm_event_class";
    public static final String EXTRA_LABEL = "alarm_label";
    public static final String EXTRA_DETECTED_AT = "alarm_detected_at";
    public static final String EXTRA_EMERGENCY = "alarm_emergency";
    public static final String EXTRA_LOCATION = "alarm_location";
    public static final String EXTRA_ADDRESS = "alarm_address";

    /**
     * Builds the launch intent. Null strings become empty extras, so readers never see null, and
     * the location travels as a JSON string that render parses back with SensorLocation.parse.
     */
    public static Intent intent(
            Context context,
            String eventId,
            String incidentId,
            String sensorId,
            String sensorName,
            String eventClass,
            String label,
            long detectedAtMillis,
            boolean emergency,
            SensorLocation location
    ) {
        // Putting the encoded event id into the data URI makes intents for different events
        // unequal under Intent.filterEquals, which ignores extras.
        Uri data = Uri.parse("valve://alarm/" + Uri.encode(eventId == null ? "" : eventId));
        // NEW_TASK allows launching from a non-activity context. CLEAR_TOP with SINGLE_TOP
        // delivers the intent to an existing instance on top through onNewIntent instead of
        // stacking a second alarm screen.
        Intent intent = new Intent(context, AlarmScreenActivity.class)
                .setData(data)
                .putExtra(EXTRA_EVENT_ID, eventId == null ? "" : eventId)
                .putExtra(EXTRA_INCIDENT_ID, incidentId == null ? "" : incidentId)
                .putExtra(EXTRA_SENSOR_ID, sensorId == null ? "" : sensorId)
                .putExtra(EXTRA_SENSOR_NAME, sensorName == null ? "" : sensorName)
                .putExtra(EXTRA_EVENT_CLASS, eventClass == null ? "" : eventClass)
                .putExtra(EXTRA_LABEL, label == null ? "" : label)
                .putExtra(EXTRA_DETECTED_AT, detectedAtMillis)
                .putExtra(EXTRA_EMERGENCY, emergency)
                .addFlags(
                        Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_CLEAR_TOP
                                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        if (location != null) {
            // JSONObject.put rejects NaN or infinite doubles. In that case the location extra is
            // left out, and the screen shows no location until the server supplies one.
            try {
                intent.putExtra(EXTRA_LOCATION, new JSONObject()
                        .put("latitude", location.latitude())
                        .put("longitude", location.longitude())
                        .put("accuracy_m", location.accuracyMeters())
                        .put("fix_age_ms", location.fixAgeMs())
                        .put("mgrs", location.mgrs())
                        .toString());
            } catch (Exception ignored) {
            }
        }
        return intent;
    }

    /**
     * Starts the screen only while the app has at least one resumed activity, as counted by
     * ValveOwnerApplication. A failed start is swallowed.
     */
    public static void showIfVisible(Context context, Intent intent) {
        if (visibleActivities <= 0) return;
        try {
            context.startActivity(intent);
        } catch (RuntimeException ignored) {
        }
    }

    /**
     * A null class falls to the default branch. Several server classes share one label; for
     * example "glass_break" and "sharp_sound" both give the glass-break text.
     */
    public static String describe(String eventClass, boolean estonian) {
        return switch (eventClass == null ? "" : eventClass) {
            case "impact", "repeated_impact" -> estonian ? "Löögi heli" : "Impact sound";
            case "confirmed_intrusion" -> estonian ? "Kaamera tuvastas sissetungi" : "Camera detected an intrusion";
            case "person_detected" -> estonian ? "Inimene tuvastatud" : "Person detected";
            case "animal_detected" -> estonian ? "Loom tuvastatud" : "Animal detected";
            case "vehicle_detected" -> estonian ? "Sõiduk tuvastatud" : "Vehicle detected";
            case "large_visual_change", "motion_detected" -> estonian ? "Liikumine tuvastatud" : "Movement detected";
            case "power_lost" -> estonian ? "Toide katkes" : "Power disconnected";
            case "alarm_sound" -> estonian ? "Häireheli tuvastatud" : "Alarm sound detected";
            case "glass_break", "glass_like_transient", "sharp_sound" ->
                    estonian ? "Klaasi purunemise heli" : "Glass-break or sharp sound";
            case "possible_voice" -> estonian ? "Hääl tuvastatud" : "Voice detected";
            case "emergency_panic" ->
                    estonian ? "Keegi vajutas hädaabinuppu" : "Someone pressed the emergency button";
            case "knock" -> estonian ? "Koputamine" : "Knocking";
            case "doorbell" -> estonian ? "Uksekell" : "Doorbell";
            case "door_activity" -> estonian ? "Uks avati või suleti" : "Door opened or closed";
            case "sensor_offline", "monitoring_stopped" -> estonian ? "Jälgimine katkes" : "Monitoring lost";
            default -> estonian ? "Ebatavaline tegevus" : "Unusual activity";
        };
    }

    /**
     * Turns raw alarm fields into the layout model. The headline switches between emergency and
     * alarm wording, and null strings are replaced so the layout always gets text.
     */
    public static AlarmScreenLayout.Model model(
            boolean estonian,
            boolean emergency,
            String eventClass,
            String eventLabel,
            String sensorName,
            String detail,
            long detectedAtMillis,
            SensorLocation location,
            String address,
            String evidenceDetail
    ) {
        // The server label is used only for an English, non-emergency alarm whose label is not
        // blank. For example, estonian=false, emergency=false and label "Dog at door" keep that
        // label, while estonian=true with class "person_detected" gives "Inimene tuvastatud".
        String kind = estonian || emergency || eventLabel == null || eventLabel.isBlank()
                ? describe(eventClass, estonian)
                : eventLabel;
        return new AlarmScreenLayout.Model(
                emergency,
                emergency ? (estonian ? "HÄDAABI" : "EMERGENCY") : (estonian ? "HÄIRE" : "ALARM"),
                kind,
                sensorName == null || sensorName.isBlank() ? "Andur" : sensorName,
                detail == null ? "" : detail,
                detectedAtMillis,
                location,
                address == null ? "" : address,
                evidenceDetail == null ? "" : evidenceDetail);
    }

    /**
     * Main-thread handler that runs the ticker.
     */
    private final Handler ui = new Handler(Looper.getMainLooper());
    private AlarmScreenLayout layout;
    private ValveApiClient api;
    /**
     * Filled in from the event callback and passed to settings by the address action; it stays
     * empty until the event loads.
     */
    private String propertyId = "";
    private SensorLocation location;
    /**
     * True while an acknowledge request is in flight, so repeated taps on the safe button send one
     * request; render resets it for each new alarm.
     */
    private boolean actionPending;
    /**
     * Count of resumed activities across the app. ValveOwnerApplication's lifecycle callbacks
     * maintain it and showIfVisible reads it; volatile makes the latest write visible to other
     * threads.
     */
    public static volatile int visibleActivities;

    /**
     * Refreshes the layout's time display every 15 seconds by reposting itself. render removes it
     * before posting so only one chain runs, and onDestroy stops it.
     */
    private final Runnable ticker = new Runnable() {
        @Override
        public void run() {
            if (layout != null) layout.tick(System.currentTimeMillis());
            ui.postDelayed(this, 15_000);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // API 27 added activity methods for showing over the keyguard and waking the screen; older
        // releases need the equivalent window flags.
        if (Build.VERSION.SDK_INT >= 27) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
        } else {
            getWindow().addFlags(
                    WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                            | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON);
        }
        // Keeps the screen on for as long as the alarm window is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        // If the client cannot be built, api stays null, and loadDetails and markSafe skip every
        // server call.
        try { api = new ValveApiClient(this); } catch (RuntimeException error) { api = null; }
        render(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // setIntent keeps getIntent() pointing at the newest alarm, which openLive, markSafe and
        // intentSensorName read later.
        setIntent(intent);
        render(intent);
    }

    private void render(Intent intent) {
        boolean emergency = intent.getBooleanExtra(EXTRA_EMERGENCY, false);
        // Resets per-alarm state so values from a previous intent do not carry into the new
        // screen.
        location = null;
        propertyId = "";
        actionPending = false;
        try {
            // A malformed location string is ignored and location stays null, leaving loadDetails
            // free to fill it from the server.
            String raw = intent.getStringExtra(EXTRA_LOCATION);
            if (raw != null) location = SensorLocation.parse(new JSONObject(raw));
        } catch (Exception ignored) {
        }
        // Detail and evidence text start empty. The sensor name shown first is chosen by
        // AndurNamePicker from the id and name extras.
        AlarmScreenLayout.Model model = model(
                et(),
                emergency,
                intent.getStringExtra(EXTRA_EVENT_CLASS),
                intent.getStringExtra(EXTRA_LABEL),
                AndurNamePicker.displayName(
                        intent.getStringExtra(EXTRA_SENSOR_ID),
                        intent.getStringExtra(EXTRA_SENSOR_NAME),
                        ""),
                "",
                intent.getLongExtra(EXTRA_DETECTED_AT, 0L),
                location,
                intent.getStringExtra(EXTRA_ADDRESS),
                "");
        // A new layout is built on every render. loadDetails callbacks compare against this
        // instance to drop results meant for an older alarm.
        layout = new AlarmScreenLayout(this, et(), model, new AlarmScreenLayout.Actions() {
            @Override public void live() { openLive(); }
            @Override public void call() { chooseCall(); }
            @Override public void silence() { silenceAlarm(); }
            @Override public void markSafe() { AlarmScreenActivity.this.markSafe(); }
            @Override public void copy() { copyAlarm(); }
            @Override public void addressSettings() {
                startActivity(new Intent(AlarmScreenActivity.this, MainActivity.class)
                        .putExtra("open_screen", "settings").putExtra("property_id", propertyId));
            }
            @Override public void openMap() { openMapApp(); }
        });
        // The root pads itself by the system bar insets so content stays clear of the status and
        // navigation bars.
        ViewCompat.setOnApplyWindowInsetsListener(layout, (view, windowInsets) -> {
            Insets bars = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
            view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            return windowInsets;
        });
        getWindow().setStatusBarColor(AlarmScreenLayout.EMERGENCY_RED);
        setContentView(layout);
        ui.removeCallbacks(ticker);
        ui.post(ticker);
        loadDetails(
                intent.getStringExtra(EXTRA_EVENT_ID),
                intent.getStringExtra(EXTRA_SENSOR_ID));
    }

    /**
     * Starts up to four asynchronous requests. The event request runs only with a non-blank id,
     * and the image and address requests are chained from it because they need its URL and
     * property id. The overview request for the device name runs even without an event id.
     */
    private void loadDetails(String eventId, String sensorId) {
        if (api == null) return;
        // Captured so each callback can tell whether render has replaced the layout since the
        // request started.
        AlarmScreenLayout targetLayout = layout;
        if (eventId != null && !eventId.isBlank()) {
            api.event(eventId, (event, error) -> {
                if (event == null || isFinishing() || layout != targetLayout) return;
                propertyId = event.propertyId();
                // A dismissed event, or an emergency panic whose state is no longer "open", is
                // shown as already handled and its sound is stopped.
                if (event.dismissed()
                        || ("emergency_panic".equals(event.eventClass())
                        && !"open".equals(event.emergencyState()))) {
                    AlarmFeedback.silence();
                    layout.showHandled();
                }
                // The server location fills in only when the intent carried none, so the location
                // sent with the alarm takes precedence.
                if (location == null && event.sensorLocation() != null) {
                    location = event.sensorLocation();
                    layout.setLocation(location);
                }
                if (event.imageUrl() != null && !event.imageUrl().isBlank()) {
                    api.loadEvidenceImage(event.imageUrl(), (bitmap, imageError) -> {
                        if (isFinishing() || layout != targetLayout) return;
                        layout.setSnapshot(bitmap);
                    });
                }
                // propertyId was just set from the event, so the address lookup runs only for
                // events tied to a property.
                if (!propertyId.isBlank()) {
                    api.propertyAddress(propertyId, (address, addressError) -> {
                        if (address == null || isFinishing() || layout != targetLayout) return;
                        layout.setAddress(address.formatted());
                    });
                }
            });
        }
        api.overview((overview, error) -> {
            if (overview == null || isFinishing() || layout != targetLayout) return;
            for (ValveApiClient.Property property : overview.properties()) {
                for (ValveApiClient.Sensor sensor : property.sensors()) {
                    // A null sensorId matches no sensor, so the name from the intent stays in
                    // place.
                    if (!sensor.id().equals(sensorId)) continue;
                    String name = AndurNamePicker.displayName(
                            sensor.id(), sensor.name(), sensor.deviceModel());
                    // Writes the resolved name back into the current intent so that openLive
                    // passes it on to LiveActivity.
                    intentSensorName(name);
                    layout.setDeviceName(name);
                }
            }
        });
    }

    private void intentSensorName(String name) {
        getIntent().putExtra(EXTRA_SENSOR_NAME, name);
    }

    private void copyAlarm() {
        ClipboardManager manager = getSystemService(ClipboardManager.class);
        if (manager == null) return;
        // Joins kind, time, address and location with newlines. strip trims only the ends, so an
        // empty middle field still leaves a blank line.
        String text = (layout.kind.getText() + "\n" + layout.time.getText() + "\n"
                + layout.address.getText() + "\n" + layout.location.getText()).strip();
        manager.setPrimaryClip(ClipData.newPlainText("Valve", text));
        Toast.makeText(this, "Info kopeeritud", Toast.LENGTH_SHORT).show();
    }

    /**
     * Example: battery 76, charging, status "online", English, gives "Battery 76% · charging ·
     * Connected". A negative battery drops the first part, and any status other than "online"
     * reads as offline.
     */
    public static String senderLine(ValveApiClient.Sensor sensor, boolean estonian) {
        List<String> parts = new ArrayList<>();
        if (sensor.battery() >= 0) parts.add((estonian ? "Aku " : "Battery ")
                + sensor.battery() + "%" + (sensor.charging()
                ? (estonian ? " · laeb" : " · charging") : ""));
        parts.add("online".equals(sensor.status())
                ? (estonian ? "Ühendatud" : "Connected")
                : (estonian ? "Ühendus puudub" : "Offline"));
        return String.join(" · ", parts);
    }

    private void openLive() {
        // The sound stops before the sensor check, so tapping live silences the alarm even when no
        // sensor is known.
        AlarmFeedback.silence();
        String sensorId = getIntent().getStringExtra(EXTRA_SENSOR_ID);
        if (sensorId == null || sensorId.isBlank()) {
            Toast.makeText(this, et() ? "Andur pole teada" : "Unknown Andur", Toast.LENGTH_LONG).show();
            return;
        }
        startActivity(new Intent(this, LiveActivity.class)
                .putExtra("sensor_id", sensorId)
                .putExtra("sensor_name", getIntent().getStringExtra(EXTRA_SENSOR_NAME))
                .putExtra("event_id", getIntent().getStringExtra(EXTRA_EVENT_ID))
                .putExtra("incident_id", getIntent().getStringExtra(EXTRA_INCIDENT_ID))
                .putExtra("autostart", true));
    }

    private SharedPreferences contactPrefs() {
        return getSharedPreferences("alarm_contact", MODE_PRIVATE);
    }

    /**
     * labels and actions are parallel lists, so the tapped index picks the matching runnable. 112
     * always comes first, the saved contact appears only when its number is not blank, and the
     * last entry adds or changes the contact.
     */
    private void chooseCall() {
        boolean estonian = et();
        String saved = contactPrefs().getString("name", "");
        String number = contactPrefs().getString("number", "");
        List<String> labels = new ArrayList<>();
        List<Runnable> actions = new ArrayList<>();
        labels.add(estonian ? "112 · Hädaabi" : "112 · Emergency");
        actions.add(() -> dial("112"));
        if (!number.isBlank()) {
            labels.add(saved.isBlank() ? number : saved + " · " + number);
            actions.add(() -> dial(number));
        }
        labels.add(number.isBlank()
                ? (estonian ? "Lisa kontakt…" : "Add a contact…")
                : (estonian ? "Muuda kontakti…" : "Change contact…"));
        actions.add(this::editContact);
        new AlertDialog.Builder(this)
                .setTitle(estonian ? "Kellele helistada?" : "Who to call?")
                .setItems(labels.toArray(new String[0]),
                        (dialog, which) -> actions.get(which).run())
                .setNegativeButton(estonian ? "Tühista" : "Cancel", null)
                .show();
    }

    private void dial(String number) {
        try {
            // ACTION_VIEW with a tel: URI opens the dialer with the number filled in rather than
            // placing the call. If no app handles it, the number is shown in a toast instead.
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("tel:" + Uri.encode(number))));
        } catch (RuntimeException error) {
            Toast.makeText(this, number, Toast.LENGTH_LONG).show();
        }
    }

    private void editContact() {
        boolean estonian = et();
        LinearLayout form = new LinearLayout(this);
        form.setOrientation(LinearLayout.VERTICAL);
        int pad = Math.round(20 * getResources().getDisplayMetrics().density);
        form.setPadding(pad, pad / 2, pad, 0);
        EditText name = new EditText(this);
        name.setHint(estonian ? "Nimi" : "Name");
        name.setText(contactPrefs().getString("name", ""));
        EditText number = new EditText(this);
        number.setHint(estonian ? "Telefoninumber" : "Phone number");
        number.setInputType(android.text.InputType.TYPE_CLASS_PHONE);
        number.setText(contactPrefs().getString("number", ""));
        form.addView(name);
        form.addView(number);
        // Both fields are trimmed and saved as typed, empty values included; apply writes them
        // asynchronously.
        new AlertDialog.Builder(this)
                .setTitle(estonian ? "Häirekontakt" : "Alarm contact")
                .setView(form)
                .setNegativeButton(estonian ? "Tühista" : "Cancel", null)
                .setPositiveButton(estonian ? "Salvesta" : "Save", (dialog, which) ->
                        contactPrefs().edit()
                                .putString("name", name.getText().toString().trim())
                                .putString("number", number.getText().toString().trim())
                                .apply())
                .show();
    }

    private void silenceAlarm() {
        AlarmFeedback.silence();
        layout.setSilenced();
    }

    private void markSafe() {
        // Ignores taps while a request is in flight; the early exit and the server reply both
        // clear the flag again.
        if (actionPending) return;
        actionPending = true;
        Intent originalIntent = getIntent();
        String eventId = originalIntent.getStringExtra(EXTRA_EVENT_ID);
        boolean emergency = originalIntent.getBooleanExtra(EXTRA_EMERGENCY, false);
        AlarmFeedback.silence();
        // Without an event id or a client there is nothing to acknowledge, though the sound has
        // already been stopped.
        if (eventId == null || eventId.isBlank() || api == null) {
            actionPending = false;
            Toast.makeText(this, "Häiret ei saanud kinnitada", Toast.LENGTH_LONG).show();
            return;
        }
        // The button stays disabled until the reply arrives and is re-enabled only on failure.
        layout.safe.setEnabled(false);
        api.acknowledgeAlarm(eventId, emergency, (event, error) -> {
            // If onNewIntent has replaced the intent, the reply belongs to an older alarm and is
            // dropped; render has already reset actionPending.
            if (getIntent() != originalIntent || isFinishing()) return;
            actionPending = false;
            if (error != null || event == null) {
                layout.safe.setEnabled(true);
                Toast.makeText(this, "Häiret ei saanud kinnitada. Proovi uuesti.",
                        Toast.LENGTH_LONG).show();
                return;
            }
            NotificationManager manager = getSystemService(NotificationManager.class);
            if (manager != null) {
                // non-emergency alarms share one notification id
                manager.cancel(emergency
                        ? EmergencyNotifier.notificationId(originalIntent.getStringExtra(EXTRA_INCIDENT_ID))
                        : AlarmNotifier.ALARM_ID);
            }
            // Non-emergency acknowledgements also call AlarmNotifier.appOpened, just as an app
            // opening does.
            if (!emergency) AlarmNotifier.appOpened(this);
            layout.showHandled();
            Toast.makeText(this, "Häire kinnitatud", Toast.LENGTH_SHORT).show();
        });
    }

    private void openMapApp() {
        // Without a known location the map action does nothing.
        if (location == null) return;
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, location.mapUri()));
        } catch (RuntimeException error) {
            Toast.makeText(this, "Navigeerimisrakendust ei leitud.", Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onDestroy() {
        // Stops the ticker so it does not keep reposting after the activity is gone.
        ui.removeCallbacks(ticker);
        super.onDestroy();
    }

    private boolean et() {
        return true;
    }
}
