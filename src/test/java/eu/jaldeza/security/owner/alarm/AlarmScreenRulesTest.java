/*
 * Checks the static text rules of AlarmScreenActivity: describe, the Model that model builds, and
 * senderLine.
 */
package eu.jaldeza.security.owner.alarm;

import static org.junit.Assert.assertEquals;

import eu.jaldeza.security.owner.net.ValveApiClient.Sensor;

import org.junit.Test;

public class AlarmScreenRulesTest {
    /**
     * Always uses kind repeated_impact and detected time 5, with null for the remaining strings.
     */
    private static AlarmScreenLayout.Model model(boolean et, boolean emergency, String label, String sensor) {
        return AlarmScreenActivity.model(et, emergency, "repeated_impact", label, sensor, null, 5, null, null, null);
    }

    @Test public void describeSharesTextsAndFallsBackToGeneric() {
        // repeated_impact and impact share the impact text, and null falls back to the generic
        // text.
        assertEquals("Impact sound", AlarmScreenActivity.describe("repeated_impact", false));
        assertEquals("Löögi heli", AlarmScreenActivity.describe("impact", true));
        assertEquals("Unusual activity", AlarmScreenActivity.describe(null, false));
    }

    @Test public void serverLabelOnlyForEnglishNonEmergencyAlarms() {
        // A server label is used only for English non-emergency alarms; a blank label falls back
        // to describe, a blank sensor name gives the generic device text, and no address gives the
        // empty string.
        AlarmScreenLayout.Model english = model(false, false, "Bang", " ");
        assertEquals("ALARM", english.kind());
        assertEquals("Bang", english.what());
        assertEquals("Andur", english.device());
        assertEquals("", english.address());
        assertEquals("Impact sound", model(false, false, " ", "Hall").what());
        assertEquals("Löögi heli", model(true, false, "Bang", "Hall").what());
        AlarmScreenLayout.Model sos = model(false, true, "Bang", "Hall");
        assertEquals("EMERGENCY", sos.kind());
        assertEquals("Impact sound", sos.what());
        assertEquals("Hall", sos.device());
    }

    @Test public void senderLineShowsKnownBatteryAndConnection() {
        // Battery shows only for a level of 0 or more, charging only with a known level; sleeping
        // and null status both read as offline.
        assertEquals("Aku 80% · laeb · Ühendatud",
                AlarmScreenActivity.senderLine(new Sensor("s1", "", "", 80, true, "online"), true));
        assertEquals("Battery 0% · Offline",
                AlarmScreenActivity.senderLine(new Sensor("s1", "", "", 0, false, "sleeping"), false));
        assertEquals("Offline", AlarmScreenActivity.senderLine(new Sensor("s1", "", "", -1, true, null), false));
    }
}
