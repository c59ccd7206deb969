/*
 * Robolectric tests that run LiveActivity against the test backend from TestHost after a test
 * sign-in. The first follows the live button on the alarm screen into LiveActivity. It checks that
 * exactly one live session starts and that destroying the finished activity ends that same
 * session. The second shows that an intent without a sensor id makes the activity finish without
 * starting a session.
 */
package eu.jaldeza.security.owner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.ViewGroup;

import eu.jaldeza.security.owner.alarm.AlarmScreenActivity;
import eu.jaldeza.security.owner.alarm.AlarmScreenLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import standin.BackendStandIn;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class LiveActivityTest {
    private BackendStandIn backend;
    private Application app;

    @Before public void setUp() {
        backend = TestHost.backend();
        app = RuntimeEnvironment.getApplication();
        TestHost.signIn(app);
    }

    @After public void tearDown() { backend.close(); }

    @Test public void alarmLiveOpensSessionAndFinishingEndsItOnce() {
        Intent alarmIntent = new Intent(app, AlarmScreenActivity.class)
            .putExtra(AlarmScreenActivity.EXTRA_EVENT_ID, "e2")
            .putExtra(AlarmScreenActivity.EXTRA_INCIDENT_ID, "inc-e2")
            .putExtra(AlarmScreenActivity.EXTRA_SENSOR_ID, "andur-esik");
        AlarmScreenActivity alarm = Robolectric.buildActivity(AlarmScreenActivity.class, alarmIntent).setup().get();
        TestHost.idle();
        // The first child of the alarm screen's content is an AlarmScreenLayout. Clicking its live
        // button records an intent, which the shadow returns and which is then used to build
        // LiveActivity.
        ViewGroup content = alarm.findViewById(android.R.id.content);
        ((AlarmScreenLayout) content.getChildAt(0)).live.performClick();
        Intent liveIntent = shadowOf(alarm).getNextStartedActivity();

        ActivityController<LiveActivity> live = Robolectric.buildActivity(LiveActivity.class, liveIntent).setup();
        TestHost.idle();
        // While LiveActivity is alive, exactly one session has started and none has ended.
        assertEquals(1, backend.startedLiveSessions().size());
        assertTrue(backend.endedLiveSessions().isEmpty());

        // finish is called before the teardown sequence so the activity is finishing when
        // destroyed. The ended list must then equal the started list.
        live.get().finish();
        live.pause().stop().destroy();
        TestHost.idle();
        assertEquals(backend.startedLiveSessions(), backend.endedLiveSessions());
    }

    @Test public void missingSensorIdFinishesAtOnce() {
        LiveActivity activity = Robolectric.buildActivity(LiveActivity.class,
            new Intent(app, LiveActivity.class).putExtra("autostart", true)).setup().get();
        TestHost.idle();
        // The activity finishes, and the backend saw no session start.
        assertTrue(activity.isFinishing());
        assertTrue(backend.startedLiveSessions().isEmpty());
    }
}
