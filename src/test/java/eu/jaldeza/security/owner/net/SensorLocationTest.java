/*
 * Tests SensorLocation.parse, the label text it builds and its geo: map URI, with fixes that have
 * an MGRS reference, fixes without one, and inputs parse must reject.
 */
package eu.jaldeza.security.owner.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;

import eu.jaldeza.security.owner.ValveLanguage;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class SensorLocationTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Test public void fullFix() throws Exception {
        // Accuracy 8.4 m shows as ±8 m and a fix age of 125,000 ms as 2 min, both in whole units.
        // Because mgrs is present, the label uses it instead of coordinates.
        SensorLocation location = SensorLocation.parse(new JSONObject().put("latitude", 59.43696)
                .put("longitude", 24.74535).put("accuracy_m", 8.4).put("fix_age_ms", 125_000)
                .put("mgrs", "35VLF7212690876"));
        assertEquals("MGRS 35VLF7212690876 · ±8 m · GPS fix age 2 min",
                SensorLocation.label(context, location));
        // The map URI is built from latitude and longitude at six decimals, never from the MGRS
        // string.
        assertEquals("geo:59.436960,24.745350?q=59.436960,24.745350", location.mapUri().toString());
    }

    @Test public void partialFixShowsCoordinates() throws Exception {
        SensorLocation location = SensorLocation.parse(new JSONObject()
                .put("latitude", -33.8688).put("longitude", 151.2093));
        // Without mgrs, the label is the coordinates at five decimals, with no accuracy or age.
        assertEquals("-33.86880, 151.20930", SensorLocation.label(context, location));
        assertEquals("geo:-33.868800,151.209300?q=-33.868800,151.209300", location.mapUri().toString());
    }

    @Test public void noUsableFix() throws Exception {
        // parse returns null when latitude or longitude is missing, when both are exactly 0, and
        // when latitude lies outside ±90.
        assertNull(SensorLocation.parse(new JSONObject().put("mgrs", "35VLF7212690876")));
        assertNull(SensorLocation.parse(new JSONObject().put("latitude", 0).put("longitude", 0)));
        assertNull(SensorLocation.parse(new JSONObject().put("latitude", 91).put("longitude", 24.7)));
        // The label for a null location is read after toggling the app language, so the expected
        // text is the toggled language's no-location label.
        ValveLanguage.toggle(context);
        assertEquals("GPS-asukoht puudub", SensorLocation.label(context, null));
    }
}
