/*
 * Shows a setup screen that lists each permission item for the current SDK with either a tick or
 * an Allow action, and leads the owner through granting them. Runtime items go through the system
 * multi-permission prompt, whose callback records which permissions were asked, so later taps can
 * spot a permanent denial and show manual instructions instead. The full-screen item is handled by
 * a dialog that opens system settings, and "Allow all" chains that dialog after the runtime prompt
 * through a flag. Every result and every resume rebuilds the view from current grant state.
 */
package eu.jaldeza.security.owner;

import android.app.AlertDialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.android.material.button.MaterialButton;

import java.util.ArrayList;
import java.util.List;

/** Requests only named capabilities and launches FSI settings only after real consent. */
public final class OwnerPermissionsActivity extends AppCompatActivity {

    /**
     * Preferences file holding the onboarding flag and the per-permission asked_ flags written
     * after each runtime prompt.
     */
    public static final String PREF = "owner_permissions";
    public static final String ONBOARDED = "onboarded_0448";
    private ActivityResultLauncher<String[]> runtime;
    private ActivityResultLauncher<Intent> fullScreenPage;
    /**
     * Set only by requestAll and cleared in the runtime callback before use, so a single-item
     * request never chains on to the full-screen dialog.
     */
    private boolean chainFullScreen;

    /**
     * Offers the screen at most once while the flag is stored. The flag is written before the
     * missing check, so a launch where everything is already granted still counts as onboarded and
     * the screen is not shown later.
     */
    public static void showOnceIfNeeded(Context c) {
        SharedPreferences p = c.getSharedPreferences(PREF, MODE_PRIVATE);
        if (p.getBoolean(ONBOARDED, false)) return;
        p.edit().putBoolean(ONBOARDED, true).apply();
        if (missing(c) == 0) return;
        c.startActivity(new Intent(c, OwnerPermissionsActivity.class));
    }

    /**
     * Full-screen access below SDK 34 counts as granted, and a missing NotificationManager counts
     * as not granted. Runtime items need every listed permission, so an empty list counts as
     * granted.
     */
    static boolean granted(Context c, OwnerPermissionPlan.Item item) {
        if (item.kind() == OwnerPermissionPlan.Kind.FULL_SCREEN) {
            if (Build.VERSION.SDK_INT < 34) return true;
            NotificationManager manager = c.getSystemService(NotificationManager.class);
            return manager != null && manager.canUseFullScreenIntent();
        }
        for (String permission : item.permissions()) {
            if (ContextCompat.checkSelfPermission(c, permission)
                != PackageManager.PERMISSION_GRANTED) return false;
        }
        return true;
    }

    /**
     * Counts ungranted items; a count of 0 makes showOnceIfNeeded skip the launch and disables the
     * Allow all button in render.
     */
    public static int missing(Context c) {
        int missing = 0;
        for (OwnerPermissionPlan.Item item : OwnerPermissionPlan.items(Build.VERSION.SDK_INT)) {
            if (!granted(c, item)) missing++;
        }
        return missing;
    }

    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        runtime = registerForActivityResult(
            new ActivityResultContracts.RequestMultiplePermissions(), result -> {
                // The result map is keyed by the requested permissions, so each one is flagged as
                // asked whether it was granted or denied; permanentlyDenied depends on this flag.
                SharedPreferences.Editor editor = getSharedPreferences(PREF, MODE_PRIVATE).edit();
                for (String permission : result.keySet()) {
                    editor.putBoolean("asked_" + permission, true);
                }
                editor.apply();
                // The flag is cleared before the call so a later result cannot trigger the chain
                // again; when the full-screen dialog is shown, render is skipped here because the
                // dialog sits over the current view.
                if (chainFullScreen) {
                    chainFullScreen = false;
                    if (openFullScreenPageIfMissing()) return;
                }
                render();
            });
        fullScreenPage = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), result -> render());
        render();
    }

    /**
     * Re-renders so that grants changed in system settings or in the permission prompt show up
     * when the owner returns.
     */
    @Override protected void onResume() {
        super.onResume();
        render();
    }

    private boolean isEstonian() {
        return ValveLanguage.estonian(this);
    }

    /**
     * Builds a fresh view hierarchy and replaces the content view each time, reading grant state
     * directly, so any result callback can call it to refresh the screen.
     */
    private void render() {
        boolean et = isEstonian();
        float d = getResources().getDisplayMetrics().density;
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        // Sizes are scaled by density; e.g. at density 2.0 the 20dp padding is 40 px and a row's
        // minimum height is 128 px.
        int pad = Math.round(d * 20);
        root.setPadding(pad, pad, pad, pad);
        root.setBackgroundColor(getColor(R.color.valve_background));
        // Adds the system bar insets to the base padding so content stays clear of the status and
        // navigation bars; the original pad is captured, so repeated inset passes do not add up.
        ViewCompat.setOnApplyWindowInsetsListener(root, (view, insets) -> {
            Insets systemBars = insets.getInsets(WindowInsetsCompat.Type.systemBars());
            view.setPadding(pad + systemBars.left, pad + systemBars.top,
                pad + systemBars.right, pad + systemBars.bottom);
            return insets;
        });

        TextView title = new TextView(this);
        title.setText(et ? "Luba Valvele vajalik" : "Allow what Valve needs");
        title.setTextSize(26f);
        title.setTypeface(android.graphics.Typeface.DEFAULT, android.graphics.Typeface.BOLD);
        title.setTextColor(getColor(R.color.valve_text_primary));
        root.addView(title);
        TextView subtitle = new TextView(this);
        subtitle.setText(et ? "Valve vajab neid lube k\u00f5nede ja h\u00e4irete jaoks."
            : "Allow the permissions Valve needs for calls and alarms.");
        subtitle.setTextSize(15f);
        subtitle.setTextColor(getColor(R.color.valve_text_secondary));
        subtitle.setPadding(0, Math.round(6 * d), 0, Math.round(12 * d));
        root.addView(subtitle);

        for (OwnerPermissionPlan.Item item : OwnerPermissionPlan.items(Build.VERSION.SDK_INT)) {
            boolean ok = granted(this, item);
            LinearLayout row = new LinearLayout(this);
            row.setGravity(android.view.Gravity.CENTER_VERTICAL);
            int padding = Math.round(14 * d);
            row.setPadding(padding, padding, padding, padding);
            row.setMinimumHeight(Math.round(64 * d));
            GradientDrawable cardBackground = new GradientDrawable();
            cardBackground.setColor(getColor(R.color.valve_surface));
            cardBackground.setCornerRadius(14 * d);
            cardBackground.setStroke(Math.round(d), getColor(R.color.valve_border));
            row.setBackground(cardBackground);

            LinearLayout text = new LinearLayout(this);
            text.setOrientation(LinearLayout.VERTICAL);
            TextView name = new TextView(this);
            name.setText(et ? item.titleEt() : item.titleEn());
            name.setTextSize(16f);
            name.setTypeface(android.graphics.Typeface.DEFAULT, android.graphics.Typeface.BOLD);
            name.setTextColor(getColor(R.color.valve_text_primary));
            TextView reason = new TextView(this);
            reason.setText(et ? item.reasonEt() : item.reasonEn());
            reason.setTextSize(13f);
            reason.setTextColor(getColor(R.color.valve_text_secondary));
            text.addView(name);
            text.addView(reason);
            // Zero width with weight 1 lets the text column take the remaining width, which pushes
            // the action label to the right edge.
            row.addView(text, new LinearLayout.LayoutParams(0,
                LinearLayout.LayoutParams.WRAP_CONTENT, 1f));

            TextView action = new TextView(this);
            action.setText(ok ? "\u2713" : et ? "Luba" : "Allow");
            action.setTextSize(ok ? 20f : 15f);
            action.setTypeface(android.graphics.Typeface.DEFAULT, android.graphics.Typeface.BOLD);
            action.setTextColor(getColor(R.color.valve_accent_text));
            row.addView(action);
            if (!ok) row.setOnClickListener(view -> requestItem(item));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.topMargin = Math.round(8 * d);
            root.addView(row, params);
        }

        int missing = missing(this);
        MaterialButton all = new MaterialButton(this);
        all.setText(missing == 0 ? (et ? "K\u00f5ik lubatud" : "All allowed")
            : (et ? "Luba k\u00f5ik" : "Allow all"));
        all.setEnabled(missing > 0);
        all.setAllCaps(false);
        all.setOnClickListener(view -> requestAll());
        LinearLayout.LayoutParams mainAction = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, Math.round(56 * d));
        mainAction.topMargin = Math.round(16 * d);
        root.addView(all, mainAction);

        MaterialButton done = new MaterialButton(this, null,
            com.google.android.material.R.attr.borderlessButtonStyle);
        done.setText(et ? "Valmis" : "Done");
        done.setAllCaps(false);
        done.setOnClickListener(view -> finish());
        root.addView(done, new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, Math.round(52 * d)));
        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        scroll.addView(root);
        setContentView(scroll);
    }

    /**
     * True only when a permission is still denied, was asked before according to its asked_ flag,
     * and the system no longer offers a rationale. The asked_ flag is needed because the rationale
     * check also returns false before the first request.
     */
    private boolean permanentlyDenied(OwnerPermissionPlan.Item item) {
        SharedPreferences preferences = getSharedPreferences(PREF, MODE_PRIVATE);
        for (String permission : item.permissions()) {
            if (ContextCompat.checkSelfPermission(this, permission)
                    != PackageManager.PERMISSION_GRANTED
                && preferences.getBoolean("asked_" + permission, false)
                && !shouldShowRequestPermissionRationale(permission)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Collects ungranted permissions from runtime items that are not permanently denied, so items
     * denied for good are skipped without showing their instruction dialogs.
     */
    private void requestAll() {
        List<String> batch = new ArrayList<>();
        for (OwnerPermissionPlan.Item item : OwnerPermissionPlan.items(Build.VERSION.SDK_INT)) {
            if (item.kind() != OwnerPermissionPlan.Kind.RUNTIME
                    || granted(this, item) || permanentlyDenied(item)) continue;
            for (String permission : item.permissions()) {
                if (ContextCompat.checkSelfPermission(this, permission)
                        != PackageManager.PERMISSION_GRANTED) {
                    batch.add(permission);
                }
            }
        }
        // With a non-empty batch, the full-screen dialog waits for the runtime callback through
        // chainFullScreen; with nothing to ask, it is offered at once.
        if (!batch.isEmpty()) {
            chainFullScreen = true;
            runtime.launch(batch.toArray(new String[0]));
            return;
        }
        openFullScreenPageIfMissing();
    }

    /**
     * Full-screen items open the settings dialog. Runtime items are requested directly unless
     * permanently denied, in which case a dialog tells the owner which settings path to follow.
     */
    private void requestItem(OwnerPermissionPlan.Item item) {
        if (item.kind() == OwnerPermissionPlan.Kind.FULL_SCREEN) {
            openFullScreenPageIfMissing();
            return;
        }
        if (!permanentlyDenied(item)) {
            runtime.launch(item.permissions());
            return;
        }
        boolean et = isEstonian();
        new AlertDialog.Builder(this)
            .setTitle(et ? item.titleEt() : item.titleEn())
            .setMessage((et ? "Android seda luba enam ei k\u00fcsi. Loa saad anda siit:\n"
                : "Android has stopped asking for this permission. To allow it, use:\n")
                + (et ? item.instructionEt() : item.instructionEn()))
            .setPositiveButton("OK", null)
            .show();
    }

    /**
     * Shows the dialog for the first ungranted full-screen item and returns true, or returns false
     * when none is missing; the runtime callback uses this result to decide whether to render.
     */
    private boolean openFullScreenPageIfMissing() {
        for (OwnerPermissionPlan.Item item : OwnerPermissionPlan.items(Build.VERSION.SDK_INT)) {
            if (item.kind() != OwnerPermissionPlan.Kind.FULL_SCREEN
                    || granted(this, item)) continue;
            boolean et = isEstonian();
            new AlertDialog.Builder(this)
                .setTitle(et ? item.titleEt() : item.titleEn())
                .setMessage(et ? item.instructionEt() : item.instructionEn())
                .setNegativeButton(et ? "Hiljem" : "Later", null)
                .setPositiveButton(et ? "Ava" : "Open", (dialog, which) -> {
                    try {
                        // The package URI points at this app's own entry, and the result callback
                        // re-renders once the owner comes back from settings.
                        fullScreenPage.launch(new Intent(OwnerPermissionPlan.ACTION_FULL_SCREEN,
                            Uri.fromParts("package", getPackageName(), null)));
                    } catch (RuntimeException unavailable) {
                        render();
                    }
                })
                .show();
            return true;
        }
        return false;
    }
}
