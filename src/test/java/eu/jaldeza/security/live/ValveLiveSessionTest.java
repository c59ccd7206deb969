/*
 * Checks that a viewer ValveLiveSession started under Robolectric ends through its listener with a
 * reason containing "WebRTC unavailable". The end callback must arrive on the main thread, no
 * connected or frame callback may come before it, and a later closeWithoutSignal must add no
 * second callback.
 */
package eu.jaldeza.security.live;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import eu.jaldeza.security.owner.TestHost;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.webrtc.SurfaceViewRenderer;

import standin.BackendStandIn;

@RunWith(RobolectricTestRunner.class)
public class ValveLiveSessionTest {
    @Test public void startWithoutWebRtcEndsWithReasonOnMainThread() {
        BackendStandIn backend = TestHost.backend();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<String> calls = new ArrayList<>();
        ValveLiveSession session = new ValveLiveSession(activity, backend.url(), "token", "s1",
                ValveLiveSession.Role.VIEWER, List.of(), new SurfaceViewRenderer(activity),
                new ValveLiveSession.Listener() {
                    @Override public void onConnected() { calls.add("connected"); }
                    @Override public void onFirstFrame() { calls.add("frame"); }
                    @Override public void onState(String state) { }
                    @Override public void onEnded(String reason) {
                        // Fails the test if the end callback is delivered off the main thread.
                        assertTrue(Looper.getMainLooper().isCurrentThread());
                        calls.add(reason);
                    }
                }, false);

        session.start();
        // Runs the main looper so callbacks that start posted there are delivered before the calls
        // are counted.
        shadowOf(Looper.getMainLooper()).idle();
        // Exactly one entry is expected: the end reason, with no connected or frame callback
        // before it.
        assertEquals(1, calls.size());
        assertTrue(calls.get(0), calls.get(0).contains("WebRTC unavailable"));
        // Closing after the session has already ended must not report a second end, so the count
        // stays at one.
        session.closeWithoutSignal();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, calls.size());
        backend.close();
    }
}
