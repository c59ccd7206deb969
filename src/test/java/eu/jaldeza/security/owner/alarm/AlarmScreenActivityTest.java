/*
 * Runs the emergency flow for panic event e2 against the backend: a notification is posted,
 * AlarmScreenActivity opens for the same event and location, Mark safe is pressed, and the copy
 * action is used. setUp signs in and grants POST_NOTIFICATIONS so the notifier can post.
 */
package eu.jaldeza.security.owner.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.NotificationManager;
import android.content.ClipboardManager;
import android.view.View;
import android.view.ViewGroup;

import eu.jaldeza.security.owner.TestHost;
import eu.jaldeza.security.owner.net.SensorLocation;
import eu.jaldeza.security.owner.push.EmergencyNotifier;

import java.util.ArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.BackendStandIn;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class AlarmScreenActivityTest {
    private BackendStandIn backend;
    private Application app;

    @Before public void setUp() {
        backend = TestHost.backend();
        app = RuntimeEnvironment.getApplication();
        TestHost.signIn(app);
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    @After public void tearDown() { backend.close(); }

    @Test public void emergencyIsMarkedSafeAndCopiedWithItsLocation() throws Exception {
        long now = System.currentTimeMillis();
        // The location comes from the backend's stored event, so the label checked at the end
        // matches the seed data.
        SensorLocation location = SensorLocation.parse(backend.event("e2").getJSONObject("location"));
        // The notification is posted first so the later check can show that marking safe removes
        // it.
        assertTrue(new EmergencyNotifier(app).post("e2", "andur-esik", "Esik", "Esik", "", now, false, location));
        AlarmScreenActivity alarm = Robolectric.buildActivity(AlarmScreenActivity.class, AlarmScreenActivity.intent(app,
                "e2", "andur-esik", "andur-esik", "Esik", "emergency_panic", "", now, true, location)).setup().get();
        TestHost.idle();
        // The first child of the content root is taken as the AlarmScreenLayout to reach its safe
        // button directly.
        AlarmScreenLayout layout = (AlarmScreenLayout) ((ViewGroup) alarm.findViewById(android.R.id.content)).getChildAt(0);
        layout.safe.performClick();
        TestHost.idle();
        // After the click the backend should hold e2 dismissed with emergency_state handled, and
        // no notification may remain.
        assertTrue(backend.event("e2").getBoolean("dismissed"));
        assertEquals("handled", backend.event("e2").getString("emergency_state"));
        assertEquals(0, shadowOf(app.getSystemService(NotificationManager.class)).size());

        ArrayList<View> copy = new ArrayList<>();
        // The copy action is found by its shown text; the clipboard text must end with the
        // location label on its own last line.
        layout.findViewsWithText(copy, "Kopeeri info", View.FIND_VIEWS_WITH_TEXT);
        copy.get(0).performClick();
        String clip = app.getSystemService(ClipboardManager.class).getPrimaryClip().getItemAt(0).getText().toString();
        assertTrue(clip, clip.endsWith("\n" + SensorLocation.label(app, location)));
    }
}
