/*
 * Robolectric tests for AlarmFeedback. A signal keyed by an event starts one alarm-sound
 * MediaPlayer and the camera torch, and silence stops both. The on-screen stop controls appear
 * over an ordinary activity but not over AlarmScreenActivity. Every MediaPlayer that gets created
 * is captured through a shadow create listener. tearDown silences the feedback so a sounding alarm
 * does not carry into the next test.
 */
package eu.jaldeza.security.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.net.Uri;
import android.view.View;

import eu.jaldeza.security.owner.TestHost;
import eu.jaldeza.security.owner.alarm.AlarmScreenActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import standin.BackendStandIn;

@RunWith(RobolectricTestRunner.class)
public class AlarmFeedbackTest {
    private static final Uri SOUND = Uri.parse("content://settings/system/alarm_alert");
    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    private BackendStandIn backend;
    private Application app;

    @Before public void setUp() {
        backend = TestHost.backend();
        app = RuntimeEnvironment.getApplication();
        // Gives every data source a 1000 ms duration with no preparation delay, so the players can
        // start playing at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Records each MediaPlayer shadow as it is created, so players.size() counts how many
        // players AlarmFeedback built.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
    }

    @After public void tearDown() { AlarmFeedback.silence(); backend.close(); }

    @Test public void repeatedKeyPlaysOnceAndSilenceStopsSoundAndTorch() {
        // The test asserts that the torch is on, so it grants camera permission and registers a
        // camera whose characteristics report a flash unit.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        CameraCharacteristics flash = ShadowCameraCharacteristics.newCameraCharacteristics();
        shadowOf(flash).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        CameraManager cameras = app.getSystemService(CameraManager.class);
        shadowOf(cameras).addCamera("0", flash);

        // Signalling the same key twice must create only one player, and that player must be
        // playing.
        AlarmFeedback.signal("EmergencyNotifier:e1", SOUND);
        AlarmFeedback.signal("EmergencyNotifier:e1", SOUND);
        assertEquals(1, players.size());
        assertTrue(players.get(0).isReallyPlaying());
        assertTrue(shadowOf(cameras).getTorchMode("0"));

        AlarmFeedback.silence();
        // Advances the main looper three seconds so that work silence posted there within that
        // time has run before the asserts.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
        assertFalse(players.get(0).isReallyPlaying());
        assertFalse(shadowOf(cameras).getTorchMode("0"));
        // The same event again after the alarm was stopped does not restart it.
        AlarmFeedback.signal("EmergencyNotifier:e1", SOUND);
        assertEquals(1, players.size());
    }

    @Test public void controlsShowOverPlainActivityButNotOverAlarmScreen() {
        // A panic alarm screen is in the foreground, so this signal must not add the Stop alarm
        // control on top of it.
        ActivityController<AlarmScreenActivity> alarm = Robolectric.buildActivity(AlarmScreenActivity.class,
                AlarmScreenActivity.intent(app, "", "", "", "", "emergency_panic", "", 0, true, null)).setup();
        AlarmFeedback.signal("AlarmNotifier:e2", SOUND);
        assertFalse(shows(alarm.get(), "Stop alarm on this phone"));

        // Once the alarm screen is paused, a newly started plain activity does show the Mute sound
        // control.
        alarm.pause();
        Activity plain = Robolectric.buildActivity(Activity.class).setup().get();
        assertTrue(shows(plain, "Mute sound"));
        // Clicking Stop alarm removes the controls and stops the player created by the earlier
        // signal.
        texts(plain, "Stop alarm on this phone").get(0).performClick();
        assertFalse(shows(plain, "Mute sound"));
        assertFalse(players.get(0).isReallyPlaying());
    }

    private static boolean shows(Activity activity, String text) { return !texts(activity, text).isEmpty(); }

    /**
     * findViewsWithText matches text case-insensitively and by containment, so a label only needs
     * to contain the text.
     */
    private static ArrayList<View> texts(Activity activity, String text) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return found;
    }
}
