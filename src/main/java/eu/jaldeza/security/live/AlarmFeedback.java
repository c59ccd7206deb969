package eu.jaldeza.security.live;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.util.HashSet;
import java.util.Set;
import java.util.function.BiFunction;

/**
 * The in-app side of an alarm: the alert sound looping, the flashlight blinking and, over any
 * resumed activity that does not show the alarm itself, small controls to stop them.
 * Everything runs on the main thread.
 */
public final class AlarmFeedback {
    /** Marks an activity that shows the alarm itself, so no in-app controls are laid over it. */
    public interface FullScreenAlarm { }

    private static final long BLINK_MS = 500;
    private static final Runnable BLINK = AlarmFeedback::blink;
    private static final Set<String> keys = new HashSet<>();
    private static Application app;
    private static Handler blinker;
    private static BiFunction<Context, String, String> text;
    private static boolean showControls, vibrate;
    private static Activity resumed;
    private static MediaPlayer player;
    private static String torchCamera;
    private static boolean torchLit;
    private static View controls;

    private AlarmFeedback() { }

    /**
     * showControls lays the stop controls over resumed activities; vibrate adds a repeating
     * vibration to the alarm (needs the VIBRATE permission).
     */
    public static void install(Application application, BiFunction<Context, String, String> text,
                               boolean showControls, boolean vibrate) {
        onMain(() -> {
            silence();
            keys.clear();
            resumed = null;
            app = application;
            blinker = new Handler(Looper.getMainLooper());
            AlarmFeedback.text = text;
            AlarmFeedback.showControls = showControls;
            AlarmFeedback.vibrate = vibrate;
            application.registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
                @Override public void onActivityResumed(Activity activity) {
                    resumed = activity;
                    if (player != null || torchCamera != null) showControls();
                }
                @Override public void onActivityPaused(Activity activity) {
                    if (resumed == activity) { hideControls(); resumed = null; }
                }
                @Override public void onActivityCreated(Activity activity, Bundle saved) { }
                @Override public void onActivityStarted(Activity activity) { }
                @Override public void onActivityStopped(Activity activity) { }
                @Override public void onActivitySaveInstanceState(Activity activity, Bundle state) { }
                @Override public void onActivityDestroyed(Activity activity) { }
            });
        });
    }

    /** Starts the alarm once per key; a key seen before does nothing. */
    public static void signal(String key, Uri sound) {
        onMain(() -> {
            if (app == null || !keys.add(key)) return;
            startSound(sound);
            startTorch();
            if (vibrate) app.getSystemService(Vibrator.class)
                    .vibrate(VibrationEffect.createWaveform(new long[] {0, 700, 500}, 0));
            showControls();
        });
    }

    /** Stops sound, flashlight and controls. */
    public static void silence() {
        onMain(() -> {
            stopSound();
            stopTorch();
            if (vibrate && app != null) app.getSystemService(Vibrator.class).cancel();
            hideControls();
        });
    }

    private static void startSound(Uri sound) {
        if (player != null || sound == null) return;
        MediaPlayer media = new MediaPlayer();
        try {
            media.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
            media.setDataSource(app, sound);
            media.setLooping(true);
            media.prepare();
            media.start();
            player = media;
        } catch (Exception failed) {
            media.release();
        }
    }

    private static void stopSound() {
        if (player == null) return;
        try { player.stop(); } catch (IllegalStateException ignored) { }
        player.release();
        player = null;
    }

    private static void startTorch() {
        if (torchCamera != null
                || app.checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) return;
        CameraManager cameras = app.getSystemService(CameraManager.class);
        try {
            for (String id : cameras.getCameraIdList()) {
                CameraCharacteristics camera = cameras.getCameraCharacteristics(id);
                if (Boolean.TRUE.equals(camera.get(CameraCharacteristics.FLASH_INFO_AVAILABLE))) {
                    torchCamera = id;
                    torchLit = false;
                    blink();
                    return;
                }
            }
        } catch (Exception ignored) { }
    }

    private static void blink() {
        if (torchCamera == null) return;
        torchLit = !torchLit;
        if (setTorch(torchLit)) blinker.postDelayed(BLINK, BLINK_MS);
        else torchCamera = null;
    }

    private static void stopTorch() {
        if (blinker != null) blinker.removeCallbacks(BLINK);
        if (torchCamera != null && torchLit) setTorch(false);
        torchCamera = null;
        torchLit = false;
    }

    private static boolean setTorch(boolean on) {
        try {
            app.getSystemService(CameraManager.class).setTorchMode(torchCamera, on);
            return true;
        } catch (Exception failed) {
            return false;
        }
    }

    private static void showControls() {
        Activity activity = resumed;
        if (!showControls || controls != null || activity == null || activity instanceof FullScreenAlarm
                || (player == null && torchCamera == null)) return;
        ViewGroup content = activity.findViewById(android.R.id.content);
        if (content == null) return;
        LinearLayout bar = new LinearLayout(activity);
        bar.setGravity(Gravity.CENTER);
        bar.setPadding(dp(activity, 8), dp(activity, 6), dp(activity, 8), dp(activity, 6));
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.argb(235, 23, 35, 43));
        background.setCornerRadius(dp(activity, 12));
        bar.setBackground(background);
        bar.setElevation(dp(activity, 8));
        if (player != null) bar.addView(button(activity, "Mute sound", view -> {
            stopSound();
            view.setVisibility(View.GONE);
            if (torchCamera == null) silence();
        }));
        if (torchCamera != null) bar.addView(button(activity, "Mute flashing", view -> {
            stopTorch();
            view.setVisibility(View.GONE);
            if (player == null) silence();
        }));
        bar.addView(button(activity, "Stop alarm on this phone", view -> silence()));
        FrameLayout.LayoutParams params =
                new FrameLayout.LayoutParams(-2, -2, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        params.setMargins(dp(activity, 12), 0, dp(activity, 12), dp(activity, 48));
        content.addView(bar, params);
        controls = bar;
    }

    private static void hideControls() {
        if (controls == null) return;
        if (controls.getParent() instanceof ViewGroup parent) parent.removeView(controls);
        controls = null;
    }

    private static Button button(Activity activity, String key, View.OnClickListener click) {
        Button button = new Button(activity);
        button.setText(text.apply(activity, key));
        button.setAllCaps(false);
        button.setTextColor(Color.WHITE);
        button.setBackgroundColor(Color.TRANSPARENT);
        button.setOnClickListener(click);
        return button;
    }

    private static void onMain(Runnable action) {
        if (Looper.myLooper() == Looper.getMainLooper()) action.run();
        else new Handler(Looper.getMainLooper()).post(action);
    }

    private static int dp(Context context, float value) {
        return (int) (value * context.getResources().getDisplayMetrics().density + .5f);
    }
}
