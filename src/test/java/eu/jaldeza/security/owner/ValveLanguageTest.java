/*
 * Checks ValveLanguage.text in its default English mode and, after toggle, in Estonian mode, where
 * exact entries are tried before patterns, plus the offline counter.
 */
package eu.jaldeza.security.owner;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class ValveLanguageTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * et gives Estonian only after toggle has switched the mode.
     */
    private String et(String english) { return ValveLanguage.text(app, english); }

    @Test public void englishModeMapsEstonianBackToTheFirstKey() {
        // null maps to the empty string; in English mode an Estonian text maps back to its English
        // key, and unknown text passes unchanged.
        assertEquals("", ValveLanguage.text(app, (String) null));
        assertEquals("Retry", ValveLanguage.text(app, "Proovi uuesti"));
        assertEquals("Porch alarm", ValveLanguage.text(app, "Porch alarm"));
    }

    @Test public void estonianModeUsesExactEntriesBeforePatterns() {
        ValveLanguage.toggle(app);
        assertEquals("Seaded", et("Settings"));
        assertEquals("Seadme seaded", et("Device settings"));
        // Porch settings has no exact entry, so a pattern translates the settings part and keeps
        // Porch as given.
        assertEquals("Porch seaded", et("Porch settings"));
        // Patterns carry numbers and free text through: 3, 5 min and timeout appear unchanged in
        // the results.
        assertEquals("3 häiret vajavad ülevaatamist", et("3 alarms need review"));
        assertEquals("Viimati nähtud 5 min tagasi", et("Last seen 5 min ago"));
        assertEquals("Otsevaade ebaõnnestus · timeout", et("Live view failed · timeout"));
        assertEquals("Helianalüüs: liigitamata ebatavaline heli", et("Sound analysis: unclassified unusual sound"));
        // offlineCount picks a different noun form for 1 than for 0.
        assertEquals("1 andur pole võrgus", ValveLanguage.offlineCount(app, 1));
        assertEquals("0 andurit pole võrgus", ValveLanguage.offlineCount(app, 0));
    }
}
