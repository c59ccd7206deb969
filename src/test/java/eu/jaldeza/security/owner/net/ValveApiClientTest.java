/*
 * Runs ValveApiClient against the local HTTP backend from TestHost. It covers overview, event, an
 * AddressForm save with the address read back, and how HTTP and connection failures reach
 * callbacks. setUp starts the backend and signs in before building the client, so requests carry a
 * valid token. Answers arrive asynchronously, and results are read only after TestHost.idle().
 */
package eu.jaldeza.security.owner.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Looper;

import eu.jaldeza.security.owner.TestHost;
import eu.jaldeza.security.owner.emergency.AddressForm;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import standin.BackendStandIn;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class ValveApiClientTest {
    private final Context context = RuntimeEnvironment.getApplication();
    private BackendStandIn backend;
    private ValveApiClient api;

    @Before public void setUp() {
        backend = TestHost.backend();
        TestHost.signIn(context);
        api = new ValveApiClient(context);
    }

    @After public void tearDown() { backend.close(); }

    @Test public void overviewEventAndAddressSaveRoundTrip() throws Exception {
        // Callbacks append here in call order, so indices 0 to 3 assume each callback fires
        // exactly once before the next request.
        List<Object> got = new ArrayList<>();
        api.overview((overview, error) -> got.add(overview));
        TestHost.idle();
        ValveApiClient.Property home = ((ValveApiClient.Overview) got.get(0)).properties().get(0);
        assertEquals("offline", home.sensors().get(2).status());

        api.event("e1", (event, error) -> got.add(event));
        TestHost.idle();
        ValveApiClient.Event event = (ValveApiClient.Event) got.get(1);
        // The backend fills property_id and sensor_name on each event from the sensor the event
        // names, so they must agree with the overview listing.
        assertEquals(home.id(), event.propertyId());
        assertEquals(home.sensors().get(0).name(), event.sensorName());
        assertEquals(2, event.imageUrls().size());
        assertEquals(0.9, event.detectionArea()[3], 1e-9);

        AddressForm form = new AddressForm(context, api, event.propertyId());
        // The street arrives with outer spaces and a double space, and the apartment is empty. The
        // formatted line read back has neither the extra spaces nor an apartment part.
        form.save(" Narva mnt  5 ", "", "10117", "Tallinn");
        form.saveToServer((saved, error) -> got.add(error));
        TestHost.idle();
        assertNull(got.get(2));
        api.propertyAddress(event.propertyId(), (address, error) -> got.add(address));
        TestHost.idle();
        ValveApiClient.PropertyAddress address = (ValveApiClient.PropertyAddress) got.get(3);
        assertEquals("Narva mnt 5, 10117 Tallinn", address.formatted());
        // confirmed_at_ms comes from the form and the backend stores it as sent, so the form, the
        // client's reply and the backend's record all hold the same value.
        assertEquals(form.confirmedAtMs(), address.confirmedAtMs());
        assertEquals(form.confirmedAtMs(), backend.address("home").getLong("confirmed_at_ms"));
    }

    @Test public void httpErrorReachesCallbackOnMainThread() {
        assertError("HTTP 404", () -> api.event("no-such-event", this::record));
    }

    @Test public void unreachableServerReachesCallbackOnMainThread() {
        // Stopping the server before the call makes the connection fail instead of returning an
        // HTTP status.
        backend.close();
        assertError("Server unreachable", () -> api.overview(this::record));
    }

    private final List<Object> results = new ArrayList<>();

    /**
     * Records three entries per callback: the value, the error, and whether the callback ran on
     * the main thread.
     */
    private void record(Object value, String error) {
        results.add(value);
        results.add(error);
        results.add(Looper.myLooper() == Looper.getMainLooper());
    }

    private void assertError(String expected, Runnable call) {
        call.run();
        TestHost.idle();
        // Exactly three entries means the callback ran once.
        assertEquals(3, results.size());
        assertNull(results.get(0));
        assertEquals(expected, results.get(1));
        assertTrue("callback ran on the main thread", (Boolean) results.get(2));
    }
}
