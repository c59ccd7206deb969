/*
 * Checks EventIntentLedger.claim on its own SharedPreferences file. An intent relaunched from
 * recent history never claims, and a refused history launch does not use up the later claim. An id
 * containing a space is refused, and a valid id is claimed on the first call only.
 */
package eu.jaldeza.security.owner;

import static org.junit.Assert.*;

import android.content.Intent;
import android.content.SharedPreferences;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class EventIntentLedgerTest {
    @Test public void claimsEachEventOnceButNeverFromHistory() {
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences(EventIntentLedger.PREFS, 0);
        assertFalse(EventIntentLedger.claim(prefs, "e1", Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY));
        assertFalse(EventIntentLedger.claim(prefs, "bad id", 0));
        assertTrue(EventIntentLedger.claim(prefs, "e1", Intent.FLAG_ACTIVITY_NEW_TASK));
        assertFalse(EventIntentLedger.claim(prefs, "e1", 0));
    }
}
