/*
 * Builds an EvidenceViewerLayout in the app theme and checks its position label, arrows and review
 * button through the views it exposes.
 */
package eu.jaldeza.security.owner;

import static org.junit.Assert.*;

import android.view.ContextThemeWrapper;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class EvidenceViewerLayoutTest {
    private final EvidenceViewerLayout viewer = new EvidenceViewerLayout(
            new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.Theme_ValveOwner),
            "Hall", "Person", "", "", true, false);

    @Test public void positionIsOneBasedAndArrowsOnlyForSeveralImages() {
        // Index 0 of 3 shows as "1 / 3" followed by the label. Previous is disabled on the first
        // image and next on the last.
        viewer.setPosition(0, 3, "Photo");
        assertEquals("1 / 3  ·  Photo", viewer.position.getText().toString());
        assertEquals(View.VISIBLE, viewer.next.getVisibility());
        assertFalse(viewer.previous.isEnabled());
        assertTrue(viewer.next.isEnabled());
        viewer.setPosition(2, 3, "Photo");
        assertTrue(viewer.previous.isEnabled());
        assertFalse(viewer.next.isEnabled());
        // With a single image the counter shows only the label and the arrows are hidden.
        viewer.setPosition(0, 1, "Photo");
        assertEquals("Photo", viewer.position.getText().toString());
        assertEquals(View.GONE, viewer.previous.getVisibility());
    }

    @Test public void reviewButtonIsDisabledWhilePendingOrOnceReviewed() {
        assertTrue(viewer.review.isEnabled());
        // Pending shows "Working…" and disables the button. Reviewed shows "Reviewed" and also
        // leaves the button disabled.
        viewer.setReviewPending(true);
        assertEquals("Working…", viewer.review.getText().toString());
        assertFalse(viewer.review.isEnabled());
        viewer.setReviewed(true);
        assertEquals("Reviewed", viewer.review.getText().toString());
        assertFalse(viewer.review.isEnabled());
        // Setting pending after reviewed still changes the label back to "Working…".
        viewer.setReviewPending(true);
        assertEquals("Working…", viewer.review.getText().toString());
    }
}
