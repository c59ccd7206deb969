/*
 * Drives MainActivity end to end against a BackendStandIn seeded from a file. Each test starts a
 * fresh backend, usually signs in, launches the activity and waits with TestHost.idle until
 * network callbacks settle. Assertions search the visible views of the activity or the latest
 * dialog for exact texts, tap them, and then read started intents or the backend's stored state.
 * The helpers find, text and tap do all navigation, and tap idles after every click, so each
 * request a click starts is answered before the next assertion.
 */
package eu.jaldeza.security.owner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import eu.jaldeza.security.owner.alarm.AlarmScreenActivity;
import eu.jaldeza.security.owner.net.ValveApiClient;

import java.util.function.Predicate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import standin.BackendStandIn;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class MainActivityTest {
    /**
     * Reassigned by refusedTokenIsRenewedBySigningInAgain, so tearDown closes whichever backend is
     * current.
     */
    private BackendStandIn backend;
    private Application app;

    @Before public void setUp() {
        backend = TestHost.backend();
        app = RuntimeEnvironment.getApplication();
    }

    @After public void tearDown() { backend.close(); }

    @Test public void firstStartSignsInAndOffersPermissions() {
        Activity main = launch(new Intent());
        // The stored token must have three dot-separated parts; the -1 limit keeps empty trailing
        // parts in the count.
        assertEquals(3, new OwnerConfigStore(app).accessToken().split("\\.", -1).length);
        // Without an earlier sign-in the activity is expected to sign in by itself, start
        // OwnerPermissionsActivity and still load the home list.
        assertNotNull(started(main, OwnerPermissionsActivity.class));
        assertNotNull(text(root(main), "Esik"));
    }

    @Test public void homeShowsSensorsAndOpensLiveAndMatrix() {
        TestHost.signIn(app);
        Activity main = launch(new Intent());
        // The seed data is expected to hold exactly one offline sensor; the online flags checked
        // below show it is andur-garaaz.
        assertNotNull(text(root(main), "Home · 1 sensor offline"));
        assertNotNull(text(root(main), "Offline"));
        tap(text(root(main), "Esik"));
        // started consumes every intent it skips, so the later search for LiveMatrixActivity only
        // sees intents started after this one.
        Intent live = started(main, LiveActivity.class);
        assertEquals("andur-esik", live.getStringExtra("sensor_id"));
        tap(text(root(main), "Camera matrix"));
        Intent matrix = started(main, LiveMatrixActivity.class);
        // Ids and online flags arrive as two arrays of equal length; the false at index 2 lines up
        // with andur-garaaz.
        assertArrayEquals(new String[] {"andur-esik", "andur-elutuba", "andur-garaaz", "andur-veranda"},
                matrix.getStringArrayExtra(LiveMatrixActivity.EXTRA_SENSOR_IDS));
        assertArrayEquals(new boolean[] {true, true, false, true}, matrix.getBooleanArrayExtra(LiveMatrixActivity.EXTRA_SENSOR_ONLINE));
    }

    @Test public void refusedTokenIsRenewedBySigningInAgain() {
        TestHost.signIn(app);
        // This token belongs to the first backend; a new backend started from the same seed is
        // expected to refuse it, so the activity must sign in again and store a different token.
        String refused = new OwnerConfigStore(app).accessToken();
        backend.close();
        backend = TestHost.backend();
        Activity main = launch(new Intent());
        assertNotEquals(refused, new OwnerConfigStore(app).accessToken());
        assertNotNull(text(root(main), "Esik"));
    }

    @Test public void unreachableBackendShowsNoConnectionWithRetry() {
        TestHost.signIn(app);
        // With the backend closed before launch every request fails, which should leave the No
        // connection state with its Retry action.
        backend.close();
        Activity main = launch(new Intent());
        assertNotNull(text(root(main), "No connection"));
        assertNotNull(text(root(main), "Retry"));
    }

    @Test public void eventsListedAndPanicBannerOpensAlarmScreen() {
        TestHost.signIn(app);
        Activity main = launch(new Intent());
        assertNotNull(text(root(main), "Person detected"));
        assertNotNull(text(root(main), "JBL Flip 5 (speaker) · -67 dBm"));
        // The banner text ends with two spaces and a chevron, and text matches whole strings, so
        // both must stay.
        tap(text(root(main), "Review what happened  ›"));
        Intent alarm = started(main, AlarmScreenActivity.class);
        // The panic event e2 is expected to carry sensor andur-esik as its incident id.
        assertEquals("e2", alarm.getStringExtra(AlarmScreenActivity.EXTRA_EVENT_ID));
        assertTrue(alarm.getBooleanExtra(AlarmScreenActivity.EXTRA_EMERGENCY, false));
        assertEquals("andur-esik", alarm.getStringExtra(AlarmScreenActivity.EXTRA_INCIDENT_ID));
    }

    @Test public void panicInSecondHomeRaisesBanner() {
        TestHost.signIn(app);
        // Acknowledging e2 before launch leaves e5 as the panic the banner must open.
        new ValveApiClient(app).acknowledgeAlarm("e2", true, (event, error) -> { });
        TestHost.idle();
        Activity main = launch(new Intent());
        tap(text(root(main), "Review what happened  ›"));
        assertEquals("e5", started(main, AlarmScreenActivity.class).getStringExtra(AlarmScreenActivity.EXTRA_EVENT_ID));
    }

    @Test public void addressHintOfSecondHomeAlarmOpensSettingsOnThatAddress() {
        TestHost.signIn(app);
        // The alarm screen is built directly for e5 on andur-veranda with an empty address
        // argument, so it shows the missing-address hint.
        Activity alarm = Robolectric.buildActivity(AlarmScreenActivity.class, AlarmScreenActivity.intent(app, "e5",
                "andur-veranda", "andur-veranda", "Veranda", "emergency_panic", "", 0, true, null)).setup().get();
        TestHost.idle();
        tap(text(root(alarm), "Koduaadress puudub · Ava seaded"));
        // The intent the hint starts is launched as a new MainActivity, which should show the
        // address editor as the latest dialog.
        launch(started(alarm, MainActivity.class));
        AlertDialog editor = (AlertDialog) ShadowDialog.getLatestDialog();
        View fields = editor.getWindow().getDecorView();
        ((EditText) find(fields, view -> view instanceof EditText)).setText("Rannatee 5");
        ((EditText) find(fields, view -> view instanceof EditText field && "City or municipality".equals(String.valueOf(field.getHint())))).setText("Pärnu");
        tap(editor.getButton(AlertDialog.BUTTON_POSITIVE));
        // The street is read back from property suvila, the home the address editor is expected to
        // save to.
        assertEquals("Rannatee 5", backend.address("suvila").optString("street"));
    }

    @Test public void viewerStepsImagesAndMarksReviewed() {
        TestHost.signIn(app);
        Activity main = launch(new Intent());
        tap(text(root(main), "Person detected"));
        EvidenceViewerLayout viewer = viewer();
        // While the viewer is open the banner must not be found; find returns no view that is not
        // VISIBLE.
        assertNull(text(root(main), "Review what happened  ›"));
        assertNotNull(viewer.image.getDrawable());
        assertEquals("1 / 2  ·  Person detected", viewer.position.getText().toString());
        tap(viewer.next);
        assertEquals("2 / 2  ·  Person detected", viewer.position.getText().toString());
        // A second next on the last image leaves the position at 2 / 2 instead of wrapping to 1.
        tap(viewer.next);
        assertEquals("2 / 2  ·  Person detected", viewer.position.getText().toString());
        tap(viewer.review);
        // The review is stored on the backend, and the Reviewed label must survive closing and
        // reopening the viewer.
        assertTrue(backend.event("e1").optBoolean("reviewed"));
        assertEquals("Reviewed", viewer.review.getText().toString());
        tap(viewer.close);
        assertNotNull(text(root(main), "Review what happened  ›"));
        tap(text(root(main), "Person detected"));
        assertEquals("Reviewed", viewer().review.getText().toString());
    }

    @Test public void readyIncidentVideoOpensInPlayer() {
        TestHost.signIn(app);
        Activity main = launch(new Intent());
        tap(text(root(main), "Person detected"));
        tap(viewer().more);
        View dialog = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertNotNull(text(dialog, "Video evidence is ready."));
        // Clearing earlier intents makes the next started activity the player intent.
        shadowOf(main).clearNextStartedActivities();
        tap(text(dialog, "Play video"));
        Intent play = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, play.getAction());
        // The video is handed out as an ACTION_VIEW intent whose data is the backend URL plus the
        // evidence path.
        assertEquals(backend.url() + "/v2/valve/evidence/inc-e1.mp4", play.getDataString());
    }

    @Test public void settingsScreenLanguageAddressAndUnpaidPurchase() {
        TestHost.signIn(app);
        // The open_screen extra set to settings is expected to open the settings dialog right
        // after launch.
        launch(new Intent().putExtra("open_screen", "settings"));
        View settings = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        assertNotNull(text(settings, "Pikk 12, 4, 10123, Tallinn"));
        tap(text(settings, "Buy"));
        // The test expects Buy to report purchases as unavailable inside the same dialog.
        assertNotNull(text(settings, "Google Play purchases are not available."));
        // Tapping the language entry switches to Estonian, and the open dialog must redraw both
        // its title and the language entry.
        tap(text(settings, "English"));
        assertTrue(ValveLanguage.estonian(app));
        assertNotNull(text(settings, "Seaded"));
        assertNotNull(text(settings, "Eesti"));
    }

    @Test public void openEventIdOpensViewerOnlyForTheFirstClaim() {
        TestHost.signIn(app);
        Intent open = new Intent(app, MainActivity.class).putExtra("open_event_id", "e1");
        // The same open_event_id arrives twice, at launch and through onNewIntent; only the first
        // claim may open the viewer, so the latest dialog must stay the first one.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, open).setup();
        TestHost.idle();
        Dialog first = ShadowDialog.getLatestDialog();
        assertNotNull(text(first.getWindow().getDecorView(), "Person detected"));
        controller.newIntent(new Intent(open));
        TestHost.idle();
        assertSame(first, ShadowDialog.getLatestDialog());
    }

    private MainActivity launch(Intent intent) {
        // setup runs create, start and resume; setClass changes the caller's Intent in place
        // before it is used.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent.setClass(app, MainActivity.class)).setup().get();
        TestHost.idle();
        return main;
    }

    private static EvidenceViewerLayout viewer() {
        return (EvidenceViewerLayout) find(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                view -> view instanceof EvidenceViewerLayout);
    }

    private static Intent started(Activity activity, Class<?> target) {
        // Pops started intents until one targets the class; skipped ones are consumed, and null is
        // returned once the queue is empty.
        for (Intent next; (next = shadowOf(activity).getNextStartedActivity()) != null; ) {
            if (next.getComponent() != null && target.getName().equals(next.getComponent().getClassName())) return next;
        }
        return null;
    }

    private static View root(Activity activity) { return activity.getWindow().getDecorView(); }

    private static View text(View root, String text) {
        // Matches the whole shown text exactly and returns the first visible match in depth-first
        // order.
        return find(root, view -> view instanceof TextView shown && shown.getText().toString().equals(text));
    }

    /** Clicks the view, or the row it sits in, and lets the backend answer. */
    private static void tap(View view) {
        (view.hasOnClickListeners() ? view : (View) view.getParent()).performClick();
        // Idling after each click lets any request the click starts get its answer before the test
        // goes on.
        TestHost.idle();
    }

    private static View find(View view, Predicate<View> match) {
        // A view that is not VISIBLE is never returned, but its children are still searched, so a
        // VISIBLE child inside a GONE parent can still match.
        if (view.getVisibility() == View.VISIBLE && match.test(view)) return view;
        if (view instanceof ViewGroup group) {
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = find(group.getChildAt(i), match);
                if (found != null) return found;
            }
        }
        return null;
    }
}
