/*
 * Arranges action buttons either side by side in equal-width slots or stacked at full width, and
 * chooses again on every measure pass. onMeasure first finds the widest visible child through
 * desiredActionWidth. It then checks whether that width, times the visible count plus the gaps,
 * fits the available width. Next it rewrites the orientation and every visible child's layout
 * params, and only then lets LinearLayout measure. Children marked GONE are left out of both the
 * count and the width check.
 */
package eu.jaldeza.security.owner;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.button.MaterialButton;

public final class ResponsiveActionLayout extends LinearLayout {
    /**
     * Spacing of 8dp converted to pixels. It is a start margin in a row or a top margin in a
     * column, and it never goes before the first visible child.
     */
    private final int gap = Math.round(getResources().getDisplayMetrics().density * 8f);

    public ResponsiveActionLayout(Context context) {
        this(context, null);
    }

    public ResponsiveActionLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
    }

    public void addAction(View action) {
        // Every action is at least 60dp tall and starts as an equal-weight slot; onMeasure may
        // replace these params later.
        action.setMinimumHeight(Math.round(getResources().getDisplayMetrics().density * 60f));
        addView(action, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        int visible = visibleChildCount();
        int widestAction = 0;
        for (int index = 0; index < getChildCount(); index++) {
            View child = getChildAt(index);
            if (child.getVisibility() != GONE) {
                widestAction = Math.max(widestAction, desiredActionWidth(child));
            }
        }
        // Worked example at density 2: width 360 with three visible actions, widest 100, gives 300
        // + 2*16 = 332 <= 360, so they form a row; widest 120 gives 392, so they stack. A single
        // visible action or an UNSPECIFIED width spec always stacks vertically.
        boolean horizontal = MeasureSpec.getMode(widthMeasureSpec) != MeasureSpec.UNSPECIFIED
                && visible > 1
                && widestAction * visible + Math.max(0, visible - 1) * gap <= width;

        setOrientation(horizontal ? HORIZONTAL : VERTICAL);
        int position = 0;
        for (int index = 0; index < getChildCount(); index++) {
            View action = getChildAt(index);
            if (action.getVisibility() == GONE) {
                continue;
            }
            // Params are rebuilt on each pass so that switching between row and column does not
            // keep stale weights or margins from the other mode.
            LayoutParams params = new LayoutParams(horizontal ? 0 : LayoutParams.MATCH_PARENT,
                    LayoutParams.WRAP_CONTENT,
                    horizontal ? 1 : 0);
            if (position++ > 0) {
                if (horizontal) params.setMarginStart(gap);
                else params.topMargin = gap;
            }
            action.setLayoutParams(params);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    private int visibleChildCount() {
        int count = 0;
        for (int index = 0; index < getChildCount(); index++) {
            if (getChildAt(index).getVisibility() != GONE) count++;
        }
        return count;
    }

    /**
     * Estimates the unsqueezed width a child needs: horizontal padding plus the measured text. A
     * MaterialButton with an icon also adds the icon size and icon padding. The result is never
     * below the view's minimum width, and views that are not a TextView count only padding and
     * minimum width.
     */
    private int desiredActionWidth(View action) {
        int width = action.getPaddingLeft() + action.getPaddingRight();
        if (action instanceof TextView) {
            TextView text = (TextView) action;
            width += (int) Math.ceil(text.getPaint().measureText(text.getText().toString()));
            if (action instanceof MaterialButton) {
                MaterialButton button = (MaterialButton) action;
                if (button.getIcon() != null) {
                    // An icon size of zero or less falls back to the drawable's intrinsic width,
                    // which is clamped at zero when the drawable reports -1.
                    int icon = button.getIconSize() > 0
                            ? button.getIconSize()
                            : button.getIcon().getIntrinsicWidth();
                    width += Math.max(0, icon) + button.getIconPadding();
                }
            }
        }
        return Math.max(action.getMinimumWidth(), width);
    }
}
