/*
 * Builds the alarm page in code: a coloured header with the title, a description, a relative-time
 * line and an optional clock-time row, then a body with a map preview, location text, the address
 * or a settings hint, the three main action buttons, silence and copy buttons, a notice line and a
 * hidden snapshot image. The map, the hint and each button pass their clicks to the matching
 * Actions callback, and the class holds no other logic. After construction the host updates the
 * page through the setters. tick and setDetectedAt refresh the relative time, setLocation,
 * setAddress and setSnapshot fill in data that arrives later, and showHandled and setSilenced
 * switch to the acknowledged states. All sizes pass through dp, which scales by screen density.
 */
package eu.jaldeza.security.owner.alarm;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.ColorInt;

import com.google.android.material.R;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.color.MaterialColors;

import eu.jaldeza.security.owner.LocationPreview;
import eu.jaldeza.security.owner.ResponsiveActionLayout;
import eu.jaldeza.security.owner.net.SensorLocation;

import java.util.Date;

/**
 * Programmatic UI for the high-urgency alarm page.
 */
public final class AlarmScreenLayout extends LinearLayout {
    /**
     * Used as the header background and as the fallback when the theme has no primary colour.
     */
    public static final int EMERGENCY_RED = Color.rgb(176, 30, 30);
    public static final int ALARM_ORANGE = Color.rgb(194, 65, 12);

    /**
     * Read only in the constructor. emergency picks the title prefix, detectedAtMs of zero or less
     * means the time is unknown, a null location leaves the map hidden, and a null or blank
     * address shows the settings hint.
     */
    public record Model(boolean emergency, String kind, String what, String device, String place,
                        long detectedAtMs, SensorLocation location, String address, String sender) {}

    /**
     * Each method is called from a click listener on the UI thread. copy and addressSettings
     * default to no-ops, so a host may leave them out.
     */
    public interface Actions {
        void call();
        void live();
        void markSafe();
        void silence();
        /** Opens the location map. */
        void openMap();
        default void copy() {}
        default void addressSettings() {}
    }

    /**
     * Fixed at construction so that setDeviceName can rebuild the title later with the same
     * prefix.
     */
    private final String titlePrefix;
    /**
     * The theme surface and on-surface colours are kept so that showHandled can repaint the red
     * header in the normal page colours.
     */
    @ColorInt private final int surface;
    @ColorInt private final int foreground;
    private final LinearLayout header;
    public final TextView kind;
    public final TextView what;
    public final TextView time;
    public final TextView device;
    public final TextView sender;
    public final TextView location;
    public final TextView address;
    private final TextView addressHint;
    public final LocationPreview map;
    public final MaterialButton live;
    public final MaterialButton call;
    public final MaterialButton safe;
    public final MaterialButton silence;
    public final ImageView snapshot;
    private final ResponsiveActionLayout actionsRow;
    /**
     * The reference time for timeLine, which setDetectedAt can replace; zero or less means
     * unknown.
     */
    private long detectedAtMs;

    public AlarmScreenLayout(Context context, boolean fullscreen, Model model, Actions actions) {
        super(context);
        titlePrefix = model.emergency() ? "SOS" : "Häire";
        // Falls back to white when the theme defines no surface colour; the foreground falls back
        // to black.
        @ColorInt final int theme = MaterialColors.getColor(context, R.attr.colorSurface, 0xFFFFFFFF);
        surface = theme;
        foreground = MaterialColors.getColor(context, R.attr.colorOnSurface, 0xFF000000);
        setOrientation(VERTICAL);
        setBackgroundColor(theme);
        ScrollView scroll = new ScrollView(context);
        // Stretches the content to at least the viewport height, so a short page still fills the
        // screen.
        scroll.setFillViewport(true);
        LinearLayout content = new LinearLayout(context);
        content.setOrientation(VERTICAL);
        scroll.addView(content);
        addView(scroll, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        header = new LinearLayout(context);
        header.setOrientation(VERTICAL);
        header.setPadding(dp(24), dp(24), dp(24), dp(24));
        header.setBackgroundColor(EMERGENCY_RED);
        // kind must exist before setDeviceName runs, because setDeviceName writes straight into
        // it.
        kind = text("", 30, true, 0xFFFFFFFF);
        setDeviceName(model.device());
        header.addView(kind);
        what = text(model.what(), 16, false, 0xFFFFFFFF);
        header.addView(what, params(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 8));
        detectedAtMs = model.detectedAtMs();
        // detectedAtMs is assigned before this line so that the first time line uses the model's
        // value and is not empty.
        time = text(timeLine(System.currentTimeMillis()), 14, false, 0xFFFFFFFF);
        header.addView(time, params(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 8));
        // When the time is known, this row becomes header child 3, after kind, what and time.
        // showHandled recolours children by index, so it depends on this order.
        if (detectedAtMs > 0L) {
            TextView detection = text(DateFormat.getTimeFormat(context).format(new Date(detectedAtMs)), 12, false, 0xFFFFFFFF);
            header.addView(detection);
        }
        content.addView(header);

        LinearLayout body = new LinearLayout(context);
        body.setOrientation(VERTICAL);
        body.setPadding(dp(16), dp(16), dp(16), dp(24));
        content.addView(body);

        // This placeholder stays visible only while no location has been set.
        location = text("Asukoht pole teada", 13, false, foreground);
        map = new LocationPreview(context, true);
        map.setOnClickListener(v -> actions.openMap());
        // The map stays hidden until setLocation supplies a location.
        map.setVisibility(GONE);
        body.addView(map, params(ViewGroup.LayoutParams.MATCH_PARENT, dp(136), 0));
        body.addView(location, params(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 8));
        if (model.location() != null) {
            setLocation(model.location());
        }
        address = text("", 15, false, foreground);
        body.addView(address, params(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 8));
        addressHint = text("Koduaadress puudub · Ava seaded", 13, true, foreground);
        addressHint.setMinHeight(dp(48));
        addressHint.setGravity(Gravity.CENTER_VERTICAL);
        addressHint.setOnClickListener(v -> actions.addressSettings());
        body.addView(addressHint);
        // Must run after both address and addressHint exist, since it toggles the visibility of
        // both.
        setAddress(model.address());

        actionsRow = new ResponsiveActionLayout(context);
        // The primary action uses the theme's primary colours and falls back to EMERGENCY_RED on
        // white.
        live = button("Vaata otse", MaterialColors.getColor(context, R.attr.colorPrimary, EMERGENCY_RED),
                MaterialColors.getColor(context, R.attr.colorOnPrimary, 0xFFFFFFFF), true);
        live.setOnClickListener(v -> actions.live());
        @ColorInt final int neutral = MaterialColors.getColor(context, R.attr.colorSurfaceVariant, theme);
        call = button("Helista", neutral, foreground, true);
        call.setOnClickListener(v -> actions.call());
        safe = button("Kinnita", neutral, foreground, true);
        safe.setOnClickListener(v -> actions.markSafe());
        actionsRow.addAction(live);
        actionsRow.addAction(call);
        actionsRow.addAction(safe);
        body.addView(actionsRow, params(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 8));

        silence = button("Vaigista", theme, foreground, true);
        silence.setOnClickListener(v -> actions.silence());
        body.addView(silence, params(ViewGroup.LayoutParams.WRAP_CONTENT, dp(48), 8));
        MaterialButton copy = button("Kopeeri info", theme, foreground, true);
        copy.setOnClickListener(v -> actions.copy());
        body.addView(copy, params(ViewGroup.LayoutParams.WRAP_CONTENT, dp(48), 0));
        body.addView(text("Valvur ei teavita 112-te", 12, false, foreground),
                params(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, 8));

        device = text(model.device(), 14, false, foreground);
        sender = text(model.sender(), 14, false, foreground);

        snapshot = new ImageView(context);
        snapshot.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // The rounded background combined with clipToOutline crops the bitmap to 12 dp corners.
        snapshot.setBackground(round(theme, 12));
        snapshot.setClipToOutline(true);
        snapshot.setContentDescription("Hetktõmmis");
        snapshot.setVisibility(GONE);
        body.addView(snapshot, params(ViewGroup.LayoutParams.MATCH_PARENT, dp(192), 16));
    }

    public void setDeviceName(String deviceName) {
        // For example, an emergency alarm on device "Garage" reads "⚠  SOS – Garage". A null name
        // is joined as the text "null".
        kind.setText("⚠  " + titlePrefix + " – " + deviceName);
    }

    /**
     * The map stays shown afterwards; the hidden text holds the location's line for copying.
     */
    public void setLocation(SensorLocation nextLocation) {
        map.setLocation(nextLocation);
        location.setText(SensorLocation.label(getContext(), nextLocation));
        location.setVisibility(GONE);
        map.setVisibility(VISIBLE);
    }

    /**
     * Turns the header from red to the surface colours, hides the action row and the silence
     * button, and replaces the description. The copy button, the map and the address stay as they
     * were.
     */
    public void showHandled() {
        header.setBackgroundColor(surface);
        kind.setTextColor(foreground);
        time.setTextColor(foreground);
        // Recolour the remaining header lines for the handled state.
        for (int i = 2; i < header.getChildCount(); i++) {
            ((TextView) header.getChildAt(i)).setTextColor(foreground);
        }
        actionsRow.setVisibility(GONE);
        silence.setVisibility(GONE);
        what.setTextColor(foreground);
        what.setText("Häire kinnitatud");
    }

    /** Refreshes only the elapsed-time phrase. */
    public void tick(long currentTimeMs) {
        // No timer runs in this class, so the text changes only when this method or setDetectedAt
        // is called.
        time.setText(timeLine(currentTimeMs));
    }

    public void setDetectedAt(long nextDetectedAtMs) {
        detectedAtMs = nextDetectedAtMs;
        // Recomputes at once from the wall clock, so the new reference time shows without waiting
        // for the next tick.
        tick(System.currentTimeMillis());
    }

    public String timeLine(long currentTimeMs) {
        // An unknown detection time leaves the header line blank.
        if (detectedAtMs <= 0L) {
            return "";
        }
        // Integer division rounds down, and Math.max turns a detection time in the future into 0
        // seconds. For example, 185 s gives "3 min tagasi" and 7,300 s gives "2 t tagasi". There
        // is no larger unit, so 50 hours gives "50 t tagasi".
        final long elapsedSeconds = Math.max(0L, (currentTimeMs - detectedAtMs) / 1000L);
        if (elapsedSeconds < 60L) {
            return "just praegu";
        }
        if (elapsedSeconds < 3600L) {
            return elapsedSeconds / 60L + " min tagasi";
        }
        return elapsedSeconds / 3600L + " t tagasi";
    }

    public void setSnapshot(Bitmap bitmap) {
        // A null bitmap is ignored, so an image already shown stays visible.
        if (bitmap == null) {
            return;
        }
        snapshot.setImageBitmap(bitmap);
        snapshot.setVisibility(VISIBLE);
    }

    public void setAddress(String nextAddress) {
        // A string of only whitespace counts as missing. Exactly one of the address text and the
        // hint is visible afterwards.
        final boolean hasAddress = nextAddress != null && !nextAddress.isBlank();
        address.setText(hasAddress ? nextAddress : "");
        address.setVisibility(hasAddress ? VISIBLE : GONE);
        addressHint.setVisibility(hasAddress ? GONE : VISIBLE);
    }

    public void setSilenced() {
        // Disabling the button stops repeated taps, and nothing here enables it again.
        silence.setText("Vaigistatud");
        silence.setEnabled(false);
    }

    /** Builds one text-labelled command button. */
    private MaterialButton button(String label, @ColorInt int background, @ColorInt int textColor, boolean equalWeight) {
        MaterialButton result = new MaterialButton(getContext());
        result.setText(label);
        result.setAllCaps(false);
        result.setTextSize(14);
        result.setLetterSpacing(0f);
        // Removing the minimum width and keeping the padding small lets the buttons shrink to
        // share one row.
        result.setMinWidth(0);
        result.setPadding(dp(8), 0, dp(8), 0);
        result.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        result.setTextColor(textColor);
        result.setCornerRadius(dp(16));
        result.setBackgroundTintList(ColorStateList.valueOf(background));
        // Setting the vertical insets to zero makes the drawn background fill the whole height
        // that was set, for example 48 dp for silence and copy.
        result.setInsetTop(0);
        result.setInsetBottom(0);
        if (!equalWeight) {
            result.setStrokeColor(ColorStateList.valueOf(0xFFFFFFFF));
            result.setStrokeWidth(dp(2));
        }
        // Screen readers announce the same text the button shows.
        result.setContentDescription(label);
        return result;
    }

    private TextView text(String value, int sizeSp, boolean bold, @ColorInt int color) {
        TextView result = new TextView(getContext());
        // A null value becomes empty text, so null Model fields are allowed.
        result.setText(value == null ? "" : value);
        result.setTextSize(sizeSp);
        result.setTextColor(color);
        if (bold) {
            result.setTypeface(Typeface.DEFAULT, Typeface.BOLD);
        }
        return result;
    }

    private GradientDrawable round(@ColorInt int color, int radiusDp) {
        GradientDrawable result = new GradientDrawable();
        result.setColor(color);
        result.setCornerRadius(dp(radiusDp));
        return result;
    }

    private LayoutParams params(int width, int height, int topDp) {
        LayoutParams result = new LayoutParams(width, height);
        // topDp is converted to pixels; 0 means no gap above the view.
        result.topMargin = dp(topDp);
        return result;
    }

    private int dp(int value) {
        // Rounds to the nearest pixel. For example, 24 dp at density 2.0 is 48 px and 8 dp at
        // density 1.5 is 12 px.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
