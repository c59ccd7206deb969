/*
 * Checks OwnerConfigStore on a SharedPreferences file named owner: reading the role from a token
 * and keeping one recording record per incident. token builds a three-part token whose middle part
 * is unpadded URL-safe Base64 of the given JSON, between fixed h and s parts, which the store
 * reads roles from without rejecting.
 */
package eu.jaldeza.security.owner;

import static org.junit.Assert.*;

import android.app.Application;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class OwnerConfigStoreTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final OwnerConfigStore store = new OwnerConfigStore(app, app.getSharedPreferences("owner", 0));

    private static String token(String payload) {
        return "h." + Base64.getUrlEncoder().withoutPadding().encodeToString(payload.getBytes(StandardCharsets.UTF_8)) + ".s";
    }

    @Test public void roleComesFromTheTokenPayload() {
        store.saveToken(token("{\"role\":\"owner\"}"));
        assertTrue(store.canManage());
        assertTrue(store.canControl());
        // Surrounding spaces are trimmed before saving, as the accessToken check shows; a member
        // may control but not manage.
        store.saveToken(" " + token("{\"role\":\"member\"}") + " ");
        assertFalse(store.canManage());
        assertTrue(store.canControl());
        assertEquals(token("{\"role\":\"member\"}"), store.accessToken());
        // A payload with no role, or text that is not a token at all, grants no control.
        store.saveToken(token("{\"sub\":\"x\"}"));
        assertFalse(store.canControl());
        store.saveToken("not-a-token");
        assertFalse(store.canControl());
        store.saveToken(null);
        // A null token is stored as the empty string.
        assertEquals("", store.accessToken());
    }

    @Test public void recordingStateIsKeptPerIncident() {
        // A blank recording id is refused and nothing is saved.
        assertFalse(store.saveIncidentRecording("i1", " ", "recording"));
        assertTrue(store.saveIncidentRecording("i1", "r1", "recording"));
        assertEquals("", store.incidentRecordingState("i2"));
        assertEquals("", store.incidentRecordingId(" "));
        // Clearing with another recording id keeps r1, while a null id clears whatever is stored.
        store.clearIncidentRecording("i1", "r2");
        assertEquals("r1", store.incidentRecordingId("i1"));
        store.clearIncidentRecording("i1", "r1");
        assertEquals("", store.incidentRecordingState("i1"));
        store.saveIncidentRecording("i1", "r3", "uploaded");
        store.clearIncidentRecording("i1", null);
        assertEquals("", store.incidentRecordingId("i1"));
    }
}
