/*
 * Builds AlarmScreenLayout directly under the app theme with a knock model and no-op actions, then
 * checks the relative time line and the handled state.
 */
package eu.jaldeza.security.owner.alarm;

import static org.junit.Assert.*;

import android.view.ContextThemeWrapper;
import android.view.View;

import eu.jaldeza.security.owner.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class AlarmScreenLayoutTest {
    /**
     * A fixed epoch in milliseconds keeps the time line checks independent of the clock.
     */
    private static final long T = 1_700_000_000_000L;

    private static AlarmScreenLayout layout(long detectedAt) {
        return new AlarmScreenLayout(new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.Theme_ValveOwner), true,
                AlarmScreenActivity.model(true, false, "knock", "", "Hall", "", detectedAt, null, "", ""),
                new AlarmScreenLayout.Actions() {
                    public void call() { }
                    public void live() { }
                    public void markSafe() { }
                    public void silence() { }
                    public void openMap() { }
                });
    }

    @Test public void timeLineRoundsDownPerUnitAndIsEmptyWithoutTime() {
        AlarmScreenLayout layout = layout(T);
        // 59,999 ms is under a minute and gives the just-now text; 125,000 ms is 2 min 5 s and
        // rounds down to 2 min; 7,200,000 ms is exactly 2 hours.
        assertEquals("just praegu", layout.timeLine(T + 59_999));
        assertEquals("2 min tagasi", layout.timeLine(T + 125_000));
        assertEquals("2 t tagasi", layout.timeLine(T + 7_200_000));
        // A detected time of 0 counts as unknown and gives an empty line.
        layout.setDetectedAt(0);
        assertEquals("", layout.timeLine(T));
    }

    @Test public void showHandledRecoloursHeaderAndHidesActions() {
        AlarmScreenLayout layout = layout(T);
        int white = layout.time.getCurrentTextColor();
        // showHandled swaps the header text, gives time the same colour as kind, and hides the row
        // that holds live as well as the silence button.
        layout.showHandled();
        assertEquals("Häire kinnitatud", layout.what.getText().toString());
        assertNotEquals(white, layout.time.getCurrentTextColor());
        assertEquals(layout.kind.getCurrentTextColor(), layout.time.getCurrentTextColor());
        assertEquals(View.GONE, ((View) layout.live.getParent()).getVisibility());
        assertEquals(View.GONE, layout.silence.getVisibility());
    }
}
