/*
 * Checks that ResponsiveActionLayout lays its actions side by side only when all visible ones fit
 * with 8 dp gaps, and stacks them otherwise, switching margins and widths to match.
 */
package eu.jaldeza.security.owner;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class ResponsiveActionLayoutTest {
    private final ResponsiveActionLayout row = new ResponsiveActionLayout(RuntimeEnvironment.getApplication());
    /**
     * Converts 8 dp to pixels, so expected widths hold at any screen density.
     */
    private final int gap = Math.round(row.getResources().getDisplayMetrics().density * 8f);

    private TextView action() {
        TextView view = new TextView(row.getContext());
        // Each action needs at least 200 px.
        view.setMinimumWidth(200);
        row.addAction(view);
        return view;
    }

    private int measure(int width) {
        row.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        return row.getOrientation();
    }

    @Test public void sideBySideOnlyWhenEveryActionFitsElseStacked() {
        action();
        // A lone action stays vertical even with room to spare.
        assertEquals("single action", LinearLayout.VERTICAL, measure(1000));
        TextView second = action();
        // The GONE third action is left out: two visible actions need 200 + gap + 200, so 400 +
        // gap fits and one pixel less stacks.
        action().setVisibility(View.GONE);
        assertEquals(LinearLayout.HORIZONTAL, measure(400 + gap));
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) second.getLayoutParams();
        assertEquals(gap, params.getMarginStart());
        // Side by side the second action gets a start margin of gap and width 0; stacked it gets a
        // top margin and full width.
        assertEquals(0, params.width);
        assertEquals(LinearLayout.VERTICAL, measure(399 + gap));
        params = (LinearLayout.LayoutParams) second.getLayoutParams();
        assertEquals(gap, params.topMargin);
        assertEquals(LinearLayout.LayoutParams.MATCH_PARENT, params.width);
    }
}
