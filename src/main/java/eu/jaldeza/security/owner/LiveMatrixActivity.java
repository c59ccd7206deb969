/*
 * Shows up to four live camera feeds at once in a grid, each in its own tile that opens and tears
 * down a viewer session. The launching intent supplies parallel id and name arrays plus an
 * optional online flag array. A checkbox selection over those arrays decides which tiles exist,
 * and it survives recreation through the saved instance state. Choosing feeds rebuilds the header
 * and grid, then adds one tile per selected id in order. Tapping a live tile closes its session
 * and hands its sensor to a full-screen activity, and the tile restarts when that activity
 * returns.
 */
package eu.jaldeza.security.owner;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.GridLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.google.android.material.button.MaterialButton;

import eu.jaldeza.security.live.ValveLiveSession;
import eu.jaldeza.security.owner.net.ValveApiClient;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import org.webrtc.SurfaceViewRenderer;

public class LiveMatrixActivity extends AppCompatActivity {
    public static final String EXTRA_SENSOR_IDS = "matrix_sensor_ids";
    public static final String EXTRA_SENSOR_NAMES = "matrix_sensor_names";
    public static final String EXTRA_SENSOR_ONLINE = "sensor_online";
    /**
     * Upper bound on tiles, enforced by the picker, the default selection and addTile.
     */
    private static final int MAX_FEEDS = 4;
    private static final int REQUEST_FULL_VIEW = 41;
    /**
     * A tile that shows no first frame within 30 seconds of starting is switched to the failure
     * state.
     */
    private static final long FIRST_FRAME_TIMEOUT_MS = 30_000;
    private static final int GRAPHITE = Color.rgb(23, 35, 43), CANVAS = Color.rgb(243, 246, 245),
        DIVIDER = Color.rgb(203, 212, 215), CORAL = Color.rgb(230, 91, 54);

    /**
     * Tiles keyed by sensor id in insertion order, so a tile's position in the map matches the
     * grid slot it was given when added.
     */
    private final Map<String, Tile> tiles = new LinkedHashMap<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private LinearLayout root;
    private GridLayout grid;
    private String[] sensorIds, sensorNames;
    private boolean[] online, selection;
    private int selectedFeedCount;
    /**
     * Sensor whose tile was suspended for the full-screen view. It is empty when none is pending,
     * which onActivityResult checks with isBlank.
     */
    private String suspendedSensorId = "";
    /**
     * Set at the start of onDestroy so that timeouts and server callbacks arriving afterwards stop
     * touching tiles.
     */
    private boolean finishing;
    /**
     * True only in debuggable builds when the launcher asked for it. Tiles then show a label and
     * never request a session.
     */
    private boolean previewOnly;
    static final String EXTRA_DEBUG_PREVIEW = "matrix_debug_preview";

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setStatusBarColor(CANVAS);
        getWindow().setNavigationBarColor(Color.BLACK);
        getWindow().getDecorView().setSystemUiVisibility(
            View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(CANVAS);
        // Pads the root by the system bars and display cutout so the dark header is not drawn
        // under the status bar or a notch.
        ViewCompat.setOnApplyWindowInsetsListener(root, (view, windowInsets) -> {
            Insets bars = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars()
                | WindowInsetsCompat.Type.displayCutout());
            view.setPadding(bars.left, bars.top, bars.right, bars.bottom);
            return windowInsets;
        });
        setContentView(root);
        sensorIds = getIntent().getStringArrayExtra(EXTRA_SENSOR_IDS);
        sensorNames = getIntent().getStringArrayExtra(EXTRA_SENSOR_NAMES);
        // Ids and names are read as parallel arrays by index, so a missing, empty or mismatched
        // pair ends the screen before anything is built.
        if (sensorIds == null || sensorNames == null || sensorIds.length == 0
            || sensorIds.length != sensorNames.length) {
            finish();
            return;
        }
        previewOnly = (getApplicationInfo().flags & android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0
            && getIntent().getBooleanExtra(EXTRA_DEBUG_PREVIEW, false);
        // May be null, in which case isOnline treats every sensor as online.
        online = getIntent().getBooleanArrayExtra(EXTRA_SENSOR_ONLINE);
        boolean[] restored = savedInstanceState == null
            ? null : savedInstanceState.getBooleanArray("selected_feeds");
        // A saved selection is reused only when its length still matches the sensor list.
        // Otherwise the first feeds up to the cap are preselected: six sensors give true at
        // indices 0 to 3, and two sensors give both.
        selection = restored != null && restored.length == sensorIds.length
            ? restored : new boolean[sensorIds.length];
        if (restored == null || restored.length != sensorIds.length) {
            Arrays.fill(selection, 0, Math.min(MAX_FEEDS, sensorIds.length), true);
        }
        openSelected(sensorIds, sensorNames, selection);
    }

    @Override protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBooleanArray("selected_feeds", selection);
    }

    protected ValveApiClient createApiClient() { return new ValveApiClient(this); }

    /**
     * Looks up the online flag by the id's position in sensorIds. A missing flag array, an unknown
     * id or a flag array shorter than the id list all count as online, so only an explicit false
     * marks a sensor offline.
     */
    private boolean isOnline(String id) {
        int index = Arrays.asList(sensorIds).indexOf(id);
        return online == null || index < 0 || index >= online.length || online[index];
    }

    private void showPicker(String[] ids, String[] names) {
        // Works on a copy so that Cancel leaves the current selection untouched. The copy becomes
        // the selection only when Open matrix passes it to openSelected.
        boolean[] checked = selection.clone();
        String[] labels = new String[ids.length];
        for (int i = 0; i < names.length; i++) labels[i] = names[i] + (isOnline(ids[i]) ? "" : " · " + tr("Offline"));
        AlertDialog picker = new AlertDialog.Builder(this).setTitle(tr("Choose camera feeds · max 4"))
            .setMultiChoiceItems(labels, checked, (dialog, which, isChecked) -> {
                checked[which] = isChecked;
                // A fifth check is reverted both in the array and in the list view, because the
                // dialog has already drawn the box as checked.
                if (isChecked && count(checked) > MAX_FEEDS) {
                    checked[which] = false;
                    ((AlertDialog) dialog).getListView().setItemChecked(which, false);
                    Toast.makeText(this, tr("Choose no more than four feeds."), Toast.LENGTH_SHORT).show();
                }
            }).setNegativeButton(tr("Cancel"), null)
            .setPositiveButton(tr("Open matrix"), (dialog, which) -> openSelected(ids, names, checked)).create();
        picker.show();
        picker.getButton(AlertDialog.BUTTON_POSITIVE).setTextColor(CORAL);
        // Checks are reapplied after show, once the dialog's list view exists.
        for (int i = 0; i < checked.length; i++) picker.getListView().setItemChecked(i, checked[i]);
    }

    /**
     * Collects the checked ids and names by index. It then closes every existing tile and rebuilds
     * the grid for the new count. An empty choice keeps the old tiles and reopens the picker
     * instead.
     */
    private void openSelected(String[] ids, String[] names, boolean[] checked) {
        ArrayList<String> selected = new ArrayList<>();
        ArrayList<String> selectedNames = new ArrayList<>();
        for (int i = 0; i < checked.length; i++) if (checked[i]) {
            selected.add(ids[i]);
            selectedNames.add(names[i]);
        }
        if (selected.isEmpty()) {
            Toast.makeText(this, tr("Choose at least one feed."), Toast.LENGTH_SHORT).show();
            showPicker(ids, names);
            return;
        }
        selection = checked.clone();
        for (Tile tile : tiles.values()) tile.close();
        tiles.clear();
        // Must be set before buildMatrix and addTile, which size the grid and each tile's column
        // span from it.
        selectedFeedCount = selected.size();
        buildMatrix();
        for (int i = 0; i < selected.size(); i++) addTile(selected.get(i), selectedNames.get(i));
    }

    private void buildMatrix() {
        // The header and grid are recreated on every selection change, so grid always refers to
        // the layout just added.
        root.removeAllViews();
        LinearLayout top = new LinearLayout(this);
        top.setGravity(Gravity.CENTER_VERTICAL);
        top.setPadding(dp(12), dp(8), dp(12), dp(8));
        top.setBackgroundColor(GRAPHITE);
        MaterialButton back = action("‹", false);
        back.setContentDescription(tr("Back"));
        back.setMinWidth(dp(48));
        back.setOnClickListener(view -> finish());
        top.addView(back, new LinearLayout.LayoutParams(dp(52), dp(48)));
        TextView title = label(tr("Camera matrix"), 19, true);
        title.setTextColor(Color.WHITE);
        title.setPadding(dp(14), 0, 0, 0);
        top.addView(title, new LinearLayout.LayoutParams(0, -2, 1));
        // Only offered when there are more sensors than fit, since otherwise all of them are
        // already shown.
        if (sensorIds.length > MAX_FEEDS) {
            MaterialButton change = action(tr("Change cameras"), false);
            change.setOnClickListener(view -> showPicker(sensorIds, sensorNames));
            top.addView(change);
        }
        root.addView(top, new LinearLayout.LayoutParams(-1, -2));
        grid = new GridLayout(this);
        grid.setColumnCount(MatrixGridRules.columnCount(selectedFeedCount));
        grid.setRowCount(MatrixGridRules.rowCount(selectedFeedCount));
        // Zero height with weight 1 lets the grid take all the space below the header.
        root.addView(grid, new LinearLayout.LayoutParams(-1, 0, 1));
    }

    private void addTile(String id, String name) {
        // Ignores duplicates and anything past the cap, so a repeated id in the selection yields
        // one tile.
        if (tiles.size() >= MAX_FEEDS || tiles.containsKey(id)) return;
        // The tile count before insertion becomes this tile's index, which picks both its column
        // span and its row.
        int index = tiles.size();
        Tile tile = new Tile(id, name);
        tiles.put(id, tile);
        tile.build();
        GridLayout.LayoutParams params = new GridLayout.LayoutParams();
        int columns = MatrixGridRules.columnCount(selectedFeedCount);
        int span = MatrixGridRules.columnSpan(index, selectedFeedCount);
        params.columnSpec = GridLayout.spec(GridLayout.UNDEFINED, span, span);
        // Tiles whose index is below the column count go in row 0 and the rest in row 1, so tiles
        // placed here use at most two rows.
        params.rowSpec = GridLayout.spec(index < columns ? 0 : 1, 1, 1);
        params.setGravity(Gravity.FILL);
        // Zero size with FILL gravity and a weight equal to the span shares the grid space between
        // tiles rather than sizing them from their content.
        params.width = 0;
        params.height = 0;
        params.setMargins(dp(2), dp(2), dp(2), dp(2));
        grid.addView(tile.frame, params);
        // Started only after the frame is in the grid, so the renderer is attached when the
        // session begins.
        tile.start();
    }

    private void removeTile(Tile tile) {
        tile.close();
        tiles.remove(tile.sensorId);
        grid.removeView(tile.frame);
        // Closing the last feed leaves the screen.
        if (tiles.isEmpty()) finish();
    }

    /**
     * Closes the tile's session before launching, so the stream is not shown in both this tile and
     * the full-screen view. The tile stays in the map so it can be restarted.
     */
    private void startFullView(Tile tile) {
        suspendedSensorId = tile.sensorId;
        tile.closeSession();
        startActivityForResult(new Intent(this, LiveActivity.class)
            .putExtra("sensor_id", tile.sensorId)
            .putExtra("sensor_name", tile.name), REQUEST_FULL_VIEW);
    }

    @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Restarts the suspended tile whatever result code the full-screen view returned. A tile
        // that was closed in the meantime is no longer in the map and is skipped.
        if (requestCode == REQUEST_FULL_VIEW && !suspendedSensorId.isBlank() && !finishing) {
            Tile tile = tiles.get(suspendedSensorId);
            suspendedSensorId = "";
            if (tile != null) tile.start();
        }
    }

    @Override protected void onDestroy() {
        finishing = true;
        // Iterates over a copy of the tiles while closing each one.
        for (Tile tile : new ArrayList<>(tiles.values())) tile.close();
        tiles.clear();
        super.onDestroy();
    }

    private int count(boolean[] values) { int total = 0; for (boolean value : values) if (value) total++; return total; }
    /**
     * Converts density-independent units to pixels, rounded to nearest. For example, 5 at density
     * 2.75 gives 13.75 + 0.5, truncated to 14.
     */
    private int dp(float value) { return (int) (value * getResources().getDisplayMetrics().density + .5f); }
    private String tr(String key) { return ValveLanguage.text(this, key); }
    private TextView label(String value, int sp, boolean bold) {
        TextView view = new TextView(this); view.setText(tr(value)); view.setTextSize(sp); view.setTypeface(Typeface.DEFAULT, bold ? Typeface.BOLD : Typeface.NORMAL); return view;
    }
    private MaterialButton action(String text, boolean primary) {
        MaterialButton button = new MaterialButton(this); button.setText(text); button.setAllCaps(false);
        button.setTextSize(15); button.setTypeface(Typeface.DEFAULT, Typeface.BOLD); button.setMinHeight(dp(44));
        button.setInsetTop(0); button.setInsetBottom(0); button.setCornerRadius(dp(5)); button.setElevation(0);
        button.setStateListAnimator(null); button.setBackgroundTintList(ColorStateList.valueOf(primary ? CORAL : GRAPHITE));
        button.setTextColor(Color.WHITE); return button;
    }

    /**
     * One feed: its views, renderer, server session id and live session, plus the flags that tie
     * asynchronous callbacks to the attempt that made them.
     */
    private final class Tile {
        final String sensorId, name; FrameLayout frame; SurfaceViewRenderer renderer;
        ProgressBar spinner; TextView state; MaterialButton retry;
        /**
         * sessionGeneration is incremented on every start and every closeSession. Callbacks
         * compare it with the value they captured to tell whether their attempt is still current.
         */
        ValveLiveSession session; String activeSessionId = ""; long sessionGeneration;
        boolean requestInFlight; boolean videoFrameReceived;
        /**
         * Posted when a start begins. It fails the tile if no frame has arrived and the activity
         * is still alive.
         */
        final Runnable firstFrameTimeout = () -> {
            if (!videoFrameReceived && !finishing && !isFinishing()) showFailure();
        };
        final MatrixTileSessionGuard sessionGuard = new MatrixTileSessionGuard();
        Tile(String id, String name) { sensorId = id; this.name = name; }

        void build() {
            frame = new FrameLayout(LiveMatrixActivity.this);
            GradientDrawable border = new GradientDrawable();
            border.setColor(Color.BLACK);
            border.setStroke(dp(1), DIVIDER);
            frame.setBackground(border);
            frame.setClipToOutline(true);
            // Offline tiles get no renderer and a flat grey background, and start refuses them, so
            // they only show their label.
            if (isOnline(sensorId)) {
                ensureRenderer();
            } else {
                frame.setBackgroundColor(0xFF47545A);
                frame.setEnabled(false);
            }
            LinearLayout header = new LinearLayout(LiveMatrixActivity.this);
            header.setGravity(Gravity.CENTER_VERTICAL);
            header.setPadding(dp(8), dp(4), dp(4), dp(4));
            header.setBackgroundColor(0xCC17232B);
            TextView title = label(name, 14, true); title.setTextColor(Color.WHITE);
            header.addView(title, new LinearLayout.LayoutParams(0, -2, 1));
            MaterialButton close = action("×", false);
            close.setContentDescription(tr("Close feed"));
            close.setMinWidth(dp(40));
            close.setOnClickListener(view -> removeTile(this));
            header.addView(close, new LinearLayout.LayoutParams(dp(40), dp(40)));
            frame.addView(header, new FrameLayout.LayoutParams(-1, -2, Gravity.TOP));
            state = label(tr(isOnline(sensorId)
                ? "Waiting to connect…" : "Offline"), 12, true); state.setTextColor(Color.WHITE);
            state.setPadding(dp(8), dp(5), dp(8), dp(5));
            state.setBackgroundColor(0xCC17232B);
            frame.addView(state, new FrameLayout.LayoutParams(-2, -2, Gravity.BOTTOM | Gravity.START));
            spinner = new ProgressBar(LiveMatrixActivity.this); spinner.setVisibility(View.GONE);
            frame.addView(spinner, new FrameLayout.LayoutParams(dp(32), dp(32), Gravity.CENTER));
            retry = action(tr("Try again"), false); retry.setVisibility(View.GONE);
            retry.setOnClickListener(view -> start());
            frame.addView(retry, new FrameLayout.LayoutParams(-2, -2, Gravity.CENTER));
            // A tap is ignored while a request is pending. It starts a session when none exists,
            // and opens the full view only once video has actually arrived.
            frame.setOnClickListener(view -> {
                if (requestInFlight) return;
                if (session == null) start();
                else if (videoFrameReceived) startFullView(this);
            });
        }

        /**
         * Refuses offline sensors, a pending request, an existing session, a guard that rejects
         * responses and an ending activity, so repeated taps or retries cannot open parallel
         * sessions. It then posts the first-frame timeout and asks the API client for a live
         * session. The reply builds a viewer session that renders into this tile.
         */
        void start() {
            if (!isOnline(sensorId) || requestInFlight || session != null
                || !sessionGuard.acceptsResponse() || finishing || isFinishing()) return;
            if (previewOnly) {
                state.setText(tr("Preview only · no live session"));
                return;
            }
            // The renderer is recreated here because closeSession discards it.
            ensureRenderer();
            mainHandler.removeCallbacks(firstFrameTimeout);
            videoFrameReceived = false;
            // The captured generation identifies this attempt for every later callback.
            long generation = ++sessionGeneration;
            requestInFlight = true;
            state.setText(tr("Connecting to camera…"));
            spinner.setVisibility(View.VISIBLE); retry.setVisibility(View.GONE);
            // The timeout runs from the request rather than from the session start, so a slow
            // server reply also counts toward the 30 seconds.
            mainHandler.postDelayed(firstFrameTimeout, FIRST_FRAME_TIMEOUT_MS);
            ValveApiClient client = createApiClient();
            client.startLive(sensorId, (live, error) -> {
                // A response for an outdated or rejected attempt only ends the session it opened.
                if (generation != sessionGeneration || !sessionGuard.acceptResponse(
                    finishing || isFinishing(), () -> { if (live != null) client.endLive(live.sessionId()); })) {
                    if (generation != sessionGeneration && live != null) client.endLive(live.sessionId());
                    return;
                }
                // From here on the reply is current, so the pending flag is cleared before either
                // outcome.
                requestInFlight = false;
                if (error != null || live == null) {
                    showFailure();
                    return;
                }
                // Kept so that closeSession can end the server session even if video never
                // arrives.
                activeSessionId = live.sessionId();
                // The backend URL and access token are read from the owner configuration each time
                // a reply arrives.
                OwnerConfigStore config = new OwnerConfigStore(LiveMatrixActivity.this);
                session = new ValveLiveSession(LiveMatrixActivity.this, config.backendUrl(),
                    config.accessToken(), live.sessionId(), ValveLiveSession.Role.VIEWER,
                    live.iceServers(), renderer, new ValveLiveSession.Listener() {
                        @Override public void onConnected() {}
                        @Override public void onFirstFrame() {
                            // First frames from a session that has since been closed or replaced
                            // are ignored.
                            if (generation != sessionGeneration) return;
                            videoFrameReceived = true;
                            spinner.setVisibility(View.GONE);
                            mainHandler.removeCallbacks(firstFrameTimeout);
                            if (state != null) state.setText(tr("Live · tap for full view"));
                        }
                        @Override public void onState(String value) {}
                        // An end after video was flowing shows the failure. An end before the
                        // first frame is left to the timeout.
                        @Override public void onEnded(String reason) {
                            if (generation == sessionGeneration && videoFrameReceived
                                && !finishing && !isFinishing()) showFailure();
                        }
                    }, true);
                session.start();
            });
        }

        /**
         * Tears down the session and renderer and leaves a retry button, which calls start again.
         */
        void showFailure() {
            closeSession();
            spinner.setVisibility(View.GONE); retry.setVisibility(View.VISIBLE);
            state.setText(tr("Live connection failed"));
        }

        /**
         * Final teardown. It also closes the session guard, which start consults before any new
         * attempt; closeSession alone leaves the tile restartable.
         */
        void close() {
            sessionGuard.close();
            closeSession();
            if (renderer != null) { try { renderer.release(); } catch (Exception ignored) {} renderer = null; }
        }

        /**
         * Incrementing the generation makes any reply still in flight stale, so its callback ends
         * its own session instead of reviving this tile. Clearing requestInFlight lets a later tap
         * or start proceed.
         */
        void closeSession() {
            mainHandler.removeCallbacks(firstFrameTimeout);
            sessionGeneration++;
            requestInFlight = false;
            // An empty id means no server session was recorded, so nothing is ended.
            if (!activeSessionId.isBlank()) {
                createApiClient().endLive(activeSessionId);
                activeSessionId = "";
            }
            if (session != null) { session.closeWithoutSignal(); session = null; }
            discardRenderer();
        }

        /**
         * Needs build to have created the frame first. The renderer goes at child index 0 so the
         * header, label, spinner and retry button stay drawn above the video.
         */
        void ensureRenderer() {
            if (renderer != null || frame == null) return;
            renderer = new SurfaceViewRenderer(LiveMatrixActivity.this);
            frame.addView(renderer, 0, new FrameLayout.LayoutParams(-1, -1));
        }

        /**
         * Release failures are ignored so that teardown still detaches the view and clears the
         * field.
         */
        void discardRenderer() {
            if (renderer == null) return;
            try { renderer.release(); } catch (Exception ignored) {}
            if (frame != null) frame.removeView(renderer);
            renderer = null;
        }
    }
}
