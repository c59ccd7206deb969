package eu.jaldeza.security.owner;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.button.MaterialButton;

import eu.jaldeza.security.owner.alarm.AlarmScreenActivity;
import eu.jaldeza.security.owner.emergency.AddressEditorDialog;
import eu.jaldeza.security.owner.emergency.AddressForm;
import eu.jaldeza.security.owner.net.ValveApiClient;
import eu.jaldeza.security.owner.push.EmergencyNotifier;
import eu.jaldeza.security.owner.push.OwnerPushClient;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

/**
 * Launcher: signs the installation in, shows the home (sensors, recent events, alarm banner) and
 * opens the evidence viewer, the incident video dialog and the settings.
 */
public class MainActivity extends AppCompatActivity {
    private ValveApiClient api;
    private OwnerConfigStore config;
    private LinearLayout page, banner, sensors, eventRows;
    private final List<ValveApiClient.Sensor> allSensors = new ArrayList<>();
    /** Null until loaded and after a failed load. */
    private List<ValveApiClient.Event> events;
    private String propertyId = "";
    private final List<String> propertyIds = new ArrayList<>();
    /** Set while a sign-in renews a refused token, until the home has loaded again. */
    private boolean renewing;
    private Dialog viewer;
    /** The intent to handle once the first overview answered (settings need the property id). */
    private Intent pending;

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        api = new ValveApiClient(this);
        config = new OwnerConfigStore(this);
        OwnerPermissionsActivity.showOnceIfNeeded(this);
        page = column(); page.setPadding(dp(16), dp(8), dp(16), dp(24));
        LinearLayout top = new LinearLayout(this); top.setGravity(Gravity.CENTER_VERTICAL);
        top.addView(text(HomePresentation.TITLE, 26, true, R.color.valve_text_primary), new LinearLayout.LayoutParams(0, -2, 1));
        top.addView(icon(R.drawable.ic_camera_grid_24, "Camera matrix", view -> openMatrix()));
        top.addView(icon(R.drawable.ic_settings_24, "Settings", view -> showSettings(propertyId)));
        page.addView(top); page.addView(banner = column()); page.addView(sensors = column());
        TextView recent = text(tr("Recent events"), 18, true, R.color.valve_text_primary); recent.setPadding(0, dp(20), 0, 0);
        page.addView(recent); page.addView(eventRows = column());
        ScrollView scroll = new ScrollView(this); scroll.setBackgroundColor(getColor(R.color.valve_background)); scroll.addView(page);
        setContentView(scroll);
        pending = getIntent();
        start();
    }

    @Override protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        if (pending != null) pending = intent; else handle(intent);
    }

    /** Signs in first when no access token is stored; the home waits for it. */
    private void start() {
        if (!config.accessToken().isBlank()) { ready(); return; }
        signIn();
    }

    private void signIn() {
        api.signIn(config.installationId(), config.installationSecret(), (token, error) -> {
            if (token == null) { sensors.removeAllViews(); failed(sensors, error, this::signIn); return; }
            config.saveToken(token);
            ready();
        });
    }

    /** A refused token ("HTTP 401") is renewed by one new sign-in; a second refusal shows the error. */
    private boolean renew(String error) {
        if (!"HTTP 401".equals(error) || renewing) return false;
        renewing = true;
        signIn();
        return true;
    }

    private void ready() {
        new OwnerPushClient(this).registerCurrentToken();
        loadHome();
    }

    /** An event id is opened only when this intent is the first to claim it. */
    private void handle(Intent intent) {
        String eventId = intent.getStringExtra("open_event_id");
        if (eventId != null && !eventId.isBlank() && EventIntentLedger.claim(
                getSharedPreferences(EventIntentLedger.PREFS, MODE_PRIVATE), eventId, intent.getFlags())) {
            api.event(eventId, (event, error) -> {
                if (isFinishing()) return;
                if (event != null) openViewer(event);
                else Toast.makeText(this, tr("Event is no longer available"), Toast.LENGTH_LONG).show();
            });
        }
        String property = intent.getStringExtra("property_id");
        if ("settings".equals(intent.getStringExtra("open_screen"))) showSettings(property == null || property.isBlank() ? propertyId : property);
    }

    private void loadHome() {
        api.overview((overview, error) -> {
            if (overview == null && renew(error)) return;
            sensors.removeAllViews(); allSensors.clear(); propertyIds.clear();
            if (overview == null) failed(sensors, error, this::loadHome);
            else showOverview(overview);
            if (pending != null) { Intent intent = pending; pending = null; handle(intent); }
        });
    }

    private void showOverview(ValveApiClient.Overview overview) {
        for (ValveApiClient.Property property : overview.properties()) {
            if (propertyId.isEmpty()) propertyId = property.id();
            propertyIds.add(property.id());
            long offline = property.sensors().stream().filter(s -> status(s) == R.string.status_offline).count();
            TextView heading = text(property.name() + (offline > 0 ? " · " + ValveLanguage.offlineCount(this, offline) : ""),
                    14, false, R.color.valve_text_secondary);
            heading.setPadding(0, dp(12), 0, 0); sensors.addView(heading);
            for (ValveApiClient.Sensor sensor : property.sensors()) { allSensors.add(sensor); sensors.addView(sensorRow(sensor)); }
        }
        if (allSensors.isEmpty()) state(sensors, R.string.empty_state_no_sensors_title, R.string.empty_state_no_sensors_message, this::loadHome);
        loadEvents();
    }

    private View sensorRow(ValveApiClient.Sensor sensor) {
        String name = AndurNamePicker.displayName(sensor.id(), sensor.name(), sensor.deviceModel());
        LinearLayout row = card(R.color.valve_surface); row.setOrientation(LinearLayout.HORIZONTAL);
        row.addView(text(name, 16, true, R.color.valve_text_primary), new LinearLayout.LayoutParams(0, -2, 1));
        row.addView(text(tr(getString(status(sensor))), 14, false, R.color.valve_text_secondary));
        row.setOnClickListener(view -> startActivity(new Intent(this, LiveActivity.class)
                .putExtra("sensor_id", sensor.id()).putExtra("sensor_name", name)));
        return row;
    }

    /** Unknown statuses read as offline, as elsewhere in the app. */
    private static int status(ValveApiClient.Sensor sensor) {
        return switch (sensor.status() == null ? "" : sensor.status()) {
            case "online", "protected" -> R.string.status_protected;
            case "learning" -> R.string.status_learning;
            case "needs_attention" -> R.string.status_needs_attention;
            case "connecting" -> R.string.status_connecting;
            case "paused" -> R.string.status_paused;
            default -> R.string.status_offline;
        };
    }

    private void openMatrix() {
        int count = allSensors.size();
        if (count == 0) return;
        String[] ids = new String[count], names = new String[count]; boolean[] online = new boolean[count];
        for (int i = 0; i < count; i++) {
            ValveApiClient.Sensor sensor = allSensors.get(i);
            ids[i] = sensor.id(); names[i] = AndurNamePicker.displayName(sensor.id(), sensor.name(), sensor.deviceModel());
            online[i] = status(sensor) != R.string.status_offline;
        }
        startActivity(new Intent(this, LiveMatrixActivity.class).putExtra(LiveMatrixActivity.EXTRA_SENSOR_IDS, ids)
                .putExtra(LiveMatrixActivity.EXTRA_SENSOR_NAMES, names).putExtra(LiveMatrixActivity.EXTRA_SENSOR_ONLINE, online));
    }

    /** The events of every property in one list, newest first; one failed property fails the list. */
    private void loadEvents() {
        List<ValveApiClient.Event> all = new ArrayList<>();
        String[] failure = {null};
        int[] waiting = {propertyIds.size()};
        Runnable done = () -> {
            events = failure[0] == null ? all : null;
            if (events != null) {
                renewing = false;
                all.sort(Comparator.comparingLong(ValveApiClient.Event::observedAtMs).reversed());
                renderEvents();
            } else if (!renew(failure[0])) {
                banner.removeAllViews(); eventRows.removeAllViews(); failed(eventRows, failure[0], this::loadEvents);
            }
        };
        if (propertyIds.isEmpty()) done.run();
        for (String id : List.copyOf(propertyIds)) {
            api.events(id, (list, error) -> {
                if (list != null) all.addAll(list); else failure[0] = error;
                if (--waiting[0] == 0) done.run();
            });
        }
    }

    /** Rebuilt when events load and when the viewer opens or closes, since the banner hides behind it. */
    private void renderEvents() {
        if (events == null) return;
        banner.removeAllViews(); eventRows.removeAllViews();
        boolean overlays = EmergencyNotifier.canUseFullScreenIntent(this);
        long now = System.currentTimeMillis();
        for (ValveApiClient.Event event : events) {
            if (!HomePresentation.showsBanner(event.eventClass(), event.status(), event.dismissed(), viewer != null,
                    overlays, event.observedAtMs(), now)) continue;
            String sensorName = AndurNamePicker.displayName(event.sensorId(), event.sensorName(), "");
            LinearLayout alert = card(R.color.valve_alert_surface);
            alert.addView(text(title(event) + " · " + sensorName, 16, true, R.color.valve_destructive));
            alert.addView(text(tr("Review what happened  ›"), 14, false, R.color.valve_text_primary));
            boolean emergency = "emergency_panic".equals(event.eventClass());
            // An emergency's incident slot names its notification as EmergencyNotifier fills it: the sensor id.
            alert.setOnClickListener(view -> startActivity(AlarmScreenActivity.intent(this, event.id(),
                    emergency ? event.sensorId() : event.incidentId(), event.sensorId(), sensorName, event.eventClass(),
                    event.label(), event.observedAtMs(), emergency, event.sensorLocation())));
            banner.addView(alert);
            break;
        }
        if (events.isEmpty()) state(eventRows, R.string.empty_state_no_events_title, R.string.empty_state_no_events_message, null);
        for (ValveApiClient.Event event : events) {
            LinearLayout row = card(R.color.valve_surface);
            row.addView(text(title(event), 16, true, R.color.valve_text_primary));
            row.addView(text(meta(event), 13, false, R.color.valve_text_secondary));
            row.setOnClickListener(view -> openViewer(event));
            eventRows.addView(row);
        }
    }

    private String title(ValveApiClient.Event event) {
        return "nearby_bluetooth".equals(event.eventClass())
                ? BluetoothText.detail(this, event.bluetoothName(), event.bluetoothAddress(), event.bluetoothType(), event.rssi())
                : AlarmScreenActivity.describe(event.eventClass(), ValveLanguage.estonian(this));
    }

    private String meta(ValveApiClient.Event event) {
        return AndurNamePicker.displayName(event.sensorId(), event.sensorName(), "") + " · "
                + DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(new Date(event.observedAtMs()));
    }

    private void openViewer(ValveApiClient.Event event) {
        EvidenceViewerLayout layout = new EvidenceViewerLayout(this, AndurNamePicker.displayName(event.sensorId(),
                event.sensorName(), ""), title(event), meta(event), "", true, event.reviewed());
        Dialog dialog = new Dialog(this, android.R.style.Theme_Material_Light_NoActionBar);
        dialog.setContentView(layout);
        List<String> images = !event.imageUrls().isEmpty() ? event.imageUrls()
                : event.imageUrl().isBlank() ? List.of() : List.of(event.imageUrl());
        double[] area = event.detectionArea();
        if (area != null) layout.image.setMovementRegion(area[0], area[1], area[2], area[3]);
        // index: image asked for; generation: newest load, older ones are dropped; shown: image on
        // screen (-1 none). After a load lands the zoom is refitted to the new picture.
        int[] index = {0}, generation = {0}, shown = {-1};
        Runnable refit = () -> { if (shown[0] >= 0) layout.image.setZoomEnabled(true); };
        MainActivityIntConsumer step = new MainActivityIntConsumer(this, images, index, generation, layout, dialog,
                shown, refit, layout.image, event);
        layout.previous.setOnClickListener(view -> step.accept(-1));
        layout.next.setOnClickListener(view -> step.accept(1));
        layout.image.setOnSwipeListener(step::accept);
        layout.close.setOnClickListener(view -> dialog.dismiss());
        layout.more.setOnClickListener(view -> showVideo(event.id()));
        layout.review.setOnClickListener(view -> {
            layout.setReviewPending(true);
            api.markReviewed(event.id(), (marked, error) -> {
                if (marked != null) {
                    layout.setReviewed(true);
                    if (events != null) events.replaceAll(listed -> listed.id().equals(marked.id()) ? marked : listed);
                    return;
                }
                layout.setReviewPending(false);
                Toast.makeText(this, tr("Could not update event"), Toast.LENGTH_LONG).show();
            });
        });
        dialog.setOnDismissListener(closed -> { if (viewer == dialog) viewer = null; renderEvents(); });
        viewer = dialog;
        dialog.show();
        renderEvents();
        step.accept(0);
    }

    static void showImage(MainActivity activity, List<String> images, int[] index, int[] generation,
            EvidenceViewerLayout layout, Dialog dialog, int[] shown, Runnable after, EvidenceImageView image,
            ValveApiClient.Event event, int step) {
        int next = index[0] + step, total = images.size();
        if (next < 0 || next >= Math.max(1, total)) return;
        index[0] = next; shown[0] = -1;
        int load = ++generation[0];
        image.setImageDrawable(null);
        if (total == 0) { layout.setPosition(0, 0, activity.tr("Image unavailable")); return; }
        layout.setPosition(next, total, activity.tr("Loading image…"));
        activity.api.loadEvidenceImage(images.get(next), (bitmap, error) -> {
            if (load != generation[0] || !dialog.isShowing()) return;
            shown[0] = bitmap == null ? -1 : next;
            image.setImageBitmap(bitmap);
            layout.setPosition(next, total, bitmap == null ? activity.tr("Image unavailable") : activity.title(event));
            after.run();
        });
    }

    private void showVideo(String eventId) {
        Dialog dialog = new Dialog(this);
        LinearLayout box = column(); box.setPadding(dp(24), dp(20), dp(24), dp(16));
        box.addView(text(tr("Incident video"), 18, true, R.color.valve_text_primary));
        TextView status = text("", 14, false, R.color.valve_text_secondary); status.setPadding(0, dp(8), 0, dp(12));
        MaterialButton button = button(tr("Retry"));
        box.addView(status); box.addView(button);
        dialog.setContentView(box);
        dialog.show();
        // A video that is not ready makes the click fetch its state; this first click loads it.
        new MainActivityClickListener(this, button, status, new ValveApiClient.IncidentVideo(eventId, "", ""), dialog).onClick(button);
    }

    static void openVideo(MainActivity activity, MaterialButton button, TextView status,
            ValveApiClient.IncidentVideo video, Dialog dialog, View view) {
        if ("ready".equals(video.state()) && !video.url().isBlank()) {
            try { activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(video.url()))); }
            catch (ActivityNotFoundException none) { status.setText(activity.tr("Video playback failed.")); }
            return;
        }
        status.setText(activity.tr("Loading video evidence…")); button.setEnabled(false);
        activity.api.incidentVideo(video.eventId(), (fresh, error) -> {
            if (!dialog.isShowing()) return;
            String state = fresh == null ? "" : fresh.state();
            status.setText(activity.tr(fresh == null ? "Could not load video evidence." : "ready".equals(state)
                    ? "Video evidence is ready." : "processing".equals(state) ? "Preparing video…"
                    : "No video evidence is available for this event."));
            button.setText(activity.tr("ready".equals(state) ? "Play video" : "Retry")); button.setEnabled(true);
            button.setOnClickListener(new MainActivityClickListener(activity, button, status, fresh == null ? video : fresh, dialog));
        });
    }

    /** Settings with the given property's address. */
    private void showSettings(String propertyId) {
        Dialog dialog = new Dialog(this, android.R.style.Theme_Material_Light_NoActionBar);
        LinearLayout box = column(); box.setPadding(dp(16), dp(8), dp(16), dp(24));
        LinearLayout top = new LinearLayout(this); top.setGravity(Gravity.CENTER_VERTICAL);
        top.addView(text(tr("Settings"), 24, true, R.color.valve_text_primary), new LinearLayout.LayoutParams(0, -2, 1));
        MaterialButton close = button("×"); close.setContentDescription(tr("Close")); close.setOnClickListener(view -> dialog.dismiss());
        top.addView(close); box.addView(top);

        box.addView(section("Language"));
        MaterialButton language = button(ValveLanguage.estonian(this) ? "Eesti" : "English");
        language.setOnClickListener(view -> {
            ValveLanguage.toggle(this);
            ValveLanguage.translate(box, this); ValveLanguage.translate(page, this);
            language.setText(ValveLanguage.estonian(this) ? "Eesti" : "English");
            loadHome(); // the home's composed texts are built again in the new language
        });
        box.addView(language);

        box.addView(section("Home address"));
        LinearLayout addressCard = card(R.color.valve_surface);
        TextView address = text(tr("Loading address…"), 15, false, R.color.valve_text_primary);
        addressCard.addView(address); box.addView(addressCard);
        AddressForm form = new AddressForm(this, api, propertyId);
        Runnable shownAddress = () -> address.setText(form.storedAddress().isEmpty() ? tr("Add a home address") : form.storedAddress());
        form.setReconfirmPrompt(() -> new AlertDialog.Builder(this).setTitle(tr("Address confirmation is due"))
                .setMessage(tr("It has been 180 days since this address was confirmed. Check that it is still correct."))
                .setPositiveButton(tr("Review address"), (shown, which) -> AddressEditorDialog.show(this, form, propertyId, this::tr, shownAddress))
                .setNegativeButton(tr("Cancel"), null).show());
        api.propertyAddress(propertyId, (value, error) -> {
            if (value == null) { address.setText(tr("Address could not be loaded")); return; }
            form.load(value);
            shownAddress.run();
            addressCard.setOnClickListener(view -> AddressEditorDialog.show(this, form, propertyId, this::tr, shownAddress));
            SharedPreferences home = getSharedPreferences("valve_home", MODE_PRIVATE);
            if (!form.storedAddress().isEmpty()) {
                if (form.needsReconfirm(form.confirmedAtMs())) form.promptReconfirm();
            } else if (!home.getBoolean("address_onboarded_" + propertyId, false)) {
                home.edit().putBoolean("address_onboarded_" + propertyId, true).apply();
                AddressEditorDialog.showForOnboarding(this, form, this::tr, shownAddress, () -> { });
            }
        });

        LinearLayout permissions = card(R.color.valve_surface);
        permissions.addView(text(tr("Permissions"), 15, true, R.color.valve_text_primary));
        permissions.setOnClickListener(view -> startActivity(new Intent(this, OwnerPermissionsActivity.class)));
        box.addView(permissions);

        box.addView(section("Andur activation"));
        TextView message = text(tr("€1 once · secure checkout · no subscription"), 14, false, R.color.valve_text_secondary);
        AndurPurchaseManager purchases = new AndurPurchaseManager(this, text -> runOnUiThread(() -> message.setText(tr(text))));
        MaterialButton buy = button(tr("Buy")), restore = button(tr("Restore"));
        buy.setOnClickListener(view -> purchases.buy(this));
        restore.setOnClickListener(view -> purchases.restore());
        box.addView(message); box.addView(buy); box.addView(restore);

        ScrollView scroll = new ScrollView(this); scroll.setBackgroundColor(getColor(R.color.valve_background)); scroll.addView(box);
        dialog.setContentView(scroll);
        dialog.show();
    }

    /** "Server unreachable" is the client's text for a request that never got an answer. */
    private void failed(LinearLayout into, String error, Runnable retry) {
        boolean offline = "Server unreachable".equals(error);
        state(into, offline ? R.string.empty_state_no_connection_title : R.string.error_state_load_failed_title,
                offline ? R.string.empty_state_no_connection_message : R.string.error_state_load_failed_message, retry);
    }

    private void state(LinearLayout into, int title, int message, Runnable retry) {
        LinearLayout box = card(R.color.valve_surface);
        box.addView(text(tr(getString(title)), 17, true, R.color.valve_text_primary));
        box.addView(text(tr(getString(message)), 14, false, R.color.valve_text_secondary));
        if (retry != null) { MaterialButton again = button(tr("Retry")); again.setOnClickListener(view -> retry.run()); box.addView(again); }
        into.addView(box);
    }

    private String tr(String source) { return ValveLanguage.text(this, source); }
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
    private LinearLayout column() { LinearLayout column = new LinearLayout(this); column.setOrientation(LinearLayout.VERTICAL); return column; }

    private TextView text(String value, int sp, boolean bold, int color) {
        TextView view = new TextView(this); view.setText(value); view.setTextSize(sp); view.setTextColor(getColor(color));
        view.setTypeface(Typeface.DEFAULT, bold ? Typeface.BOLD : Typeface.NORMAL); return view;
    }

    private TextView section(String title) {
        TextView view = text(tr(title), 14, true, R.color.valve_text_secondary); view.setPadding(0, dp(20), 0, dp(4)); return view;
    }

    private LinearLayout card(int color) {
        LinearLayout card = column(); card.setGravity(Gravity.CENTER_VERTICAL);
        card.setPadding(dp(14), dp(12), dp(14), dp(12)); card.setMinimumHeight(dp(56));
        GradientDrawable background = new GradientDrawable(); background.setColor(getColor(color));
        background.setCornerRadius(dp(14)); background.setStroke(dp(1), getColor(R.color.valve_border));
        card.setBackground(background);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2); params.topMargin = dp(8);
        card.setLayoutParams(params); return card;
    }

    private MaterialButton icon(int drawable, String label, View.OnClickListener click) {
        MaterialButton button = button(tr(label)); button.setIconResource(drawable);
        button.setOnClickListener(click); return button;
    }

    private MaterialButton button(String label) {
        MaterialButton button = new MaterialButton(this); button.setText(label); button.setAllCaps(false);
        button.setBackgroundTintList(ColorStateList.valueOf(getColor(R.color.valve_accent))); button.setTextColor(getColor(R.color.valve_surface));
        return button;
    }
}
