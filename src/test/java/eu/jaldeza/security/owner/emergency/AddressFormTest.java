/*
 * Checks AddressForm saving, its reconfirm rule and a server failure path, plus the back key on
 * the onboarding editor. The shared form has no client and property p1; every rejected save must
 * throw IllegalArgumentException and leave the first saved address in place.
 */
package eu.jaldeza.security.owner.emergency;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;

import eu.jaldeza.security.owner.net.ValveApiClient;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import standin.StandInKeyStore;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class AddressFormTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final AddressForm form = new AddressForm(app, null, "p1");

    private void rejects(String street, String apartment, String postal, String city) {
        assertThrows(IllegalArgumentException.class, () -> form.save(street, apartment, postal, city));
        assertEquals("Pikk 12, Tallinn", form.storedAddress());
    }

    @Test public void saveCleansWhitespaceAndRejectsWithoutChangingTheForm() {
        // Runs of whitespace collapse to one space and blank optional parts drop out, so Pikk \t
        // 12 with a blank postal code gives Pikk 12, Tallinn.
        form.save("  Pikk \t 12 ", null, " ", "Tallinn");
        assertEquals("Pikk 12, Tallinn", form.storedAddress());
        assertTrue(form.confirmedAtMs() > 0);
        // Street and city are required; limits of 160, 48, 24 and 96 characters are each checked
        // one past the limit, and a NUL character is refused.
        rejects(" ", "", "", "Tartu");
        rejects("Uus 1", "", "", "\n");
        rejects("x".repeat(161), "", "", "Tartu");
        rejects("Uus 1", "x".repeat(49), "", "Tartu");
        rejects("Uus 1", "", "x".repeat(25), "Tartu");
        rejects("Uus 1", "", "", "x".repeat(97));
        rejects("Uus\0 1", "", "", "Tartu");
        // Values exactly at each limit save without an exception.
        form.save("x".repeat(160), "x".repeat(48), "x".repeat(24), "x".repeat(96));
    }

    @Test public void reconfirmNeededWhenMissingFutureOrOlderThan180Days() {
        long now = System.currentTimeMillis();
        // A confirm time of 0 means never confirmed.
        assertTrue(form.needsReconfirm(0));
        assertTrue(form.needsReconfirm(now + 10 * 60_000));
        // A time one minute ahead is tolerated as clock skew, while ten minutes ahead needs
        // reconfirming.
        assertFalse("clock skew", form.needsReconfirm(now + 60_000));
        // The limit is inclusive: exactly RECONFIRM_INTERVAL_MS ago needs reconfirming, one minute
        // less does not.
        assertTrue(form.needsReconfirm(now - AddressForm.RECONFIRM_INTERVAL_MS));
        assertFalse(form.needsReconfirm(now - AddressForm.RECONFIRM_INTERVAL_MS + 60_000));
    }

    @Test public void saveToServerWithoutPropertyFailsThroughTheCallback() {
        // The keystore is registered before a ValveApiClient is made, as TestHost.backend also
        // does.
        StandInKeyStore.register();
        List<String> errors = new ArrayList<>();
        // A blank property id makes saveToServer report a null result with an error through the
        // callback instead of throwing.
        new AddressForm(app, new ValveApiClient(app), "  ").saveToServer((saved, error) -> errors.add(saved + " " + error));
        assertEquals(List.of("null Property address service is unavailable"), errors);
    }

    @Test public void backKeyOnOnboardingEditorSkips() {
        List<String> steps = new ArrayList<>();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // text -> text leaves texts unchanged, and the two runnables record which outcome ran.
        AddressEditorDialog.showForOnboarding(activity, form, text -> text, () -> steps.add("saved"), () -> steps.add("skipped"));
        // Back on the onboarding editor must run only the skip callback, once the main looper has
        // run its queued work.
        ShadowDialog.getLatestDialog().onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("skipped"), steps);
    }
}
