/*
 * Builds a FrameLayout that fills with a video view and lays a status label over it as a small
 * rounded pill pinned at the top centre. The label is restyled in place: single line, ellipsized
 * at the end, white text on a translucent dark fill with 14dp corners. All sizes are scaled from
 * dp by the screen density.
 */
package eu.jaldeza.security.owner;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

public final class StatusOverlay {
    private StatusOverlay() {
    }

    /**
     * Both views must be free of a parent, since addView throws IllegalStateException for a child
     * that is already attached elsewhere.
     */
    public static FrameLayout wrap(Context context, View video, TextView status) {
        float density = context.getResources().getDisplayMetrics().density;
        FrameLayout frame = new FrameLayout(context);
        frame.addView(video, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT));
        status.setSingleLine(true);
        status.setEllipsize(TextUtils.TruncateAt.END);
        status.setGravity(Gravity.CENTER);
        status.setTextColor(Color.WHITE);
        status.setPadding(Math.round(14f * density), 0, Math.round(14f * density), 0);
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.argb(225, 23, 35, 43));
        background.setCornerRadius(14f * density);
        status.setBackground(background);
        status.setElevation(4f * density);
        // The height is fixed at 28dp and the width wraps. The 16dp side margins keep a long label
        // off the edges, where ellipsizing takes over.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                Math.round(28f * density),
                Gravity.CENTER_HORIZONTAL | Gravity.TOP);
        params.topMargin = Math.round(4f * density);
        params.leftMargin = Math.round(16f * density);
        params.rightMargin = Math.round(16f * density);
        frame.addView(status, params);
        return frame;
    }
}
