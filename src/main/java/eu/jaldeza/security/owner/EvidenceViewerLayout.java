/*
 * Builds the full-screen viewer for one event entirely in code. It has a header with close,
 * hide-controls and more buttons. An image pane holds an EvidenceImageView with previous/next
 * navigation, and a details panel holds heading, metadata, optional state text, an overlay
 * checkbox and a review button. The package-visible fields let owning code attach listeners and
 * read state; this class itself wires only the hide-controls button, image clicks and the
 * checkbox. onMeasure places the image pane and details side by side on wide landscape sizes and
 * stacks them otherwise. The review button's text and enabled state follow reviewed and
 * reviewPending.
 */
package eu.jaldeza.security.owner;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.material.button.MaterialButton;

import java.util.Locale;

public final class EvidenceViewerLayout extends LinearLayout {
    private static final int PAPER=Color.rgb(243,246,245), INK=Color.rgb(23,35,43), MUTED=Color.rgb(91,107,115), ACCENT=Color.rgb(230,91,54);
    /**
     * imagePaneParams and detailsParams are kept so onMeasure can rewrite them on every pass.
     */
    final LinearLayout header, imagePane, navigation, details; private final LinearLayout.LayoutParams imagePaneParams, detailsParams;
    private final LinearLayout composition; final EvidenceImageView image; final MaterialButton close, expand, more, previous, next, review; final TextView position;
    final CheckBox marker; final ScrollView reading; private boolean controlsHidden, reviewed, reviewPending;

    /**
     * Placeholder construction: a fixed title, no metadata or state, and the review button hidden.
     */
    public EvidenceViewerLayout(Context context) { this(context,"Andur",ValveLanguage.text(context,"Security event"),"","",false,false); }
    public EvidenceViewerLayout(Context context,String eventTitle,String heading,String meta,String state,boolean showReview,boolean isReviewed) {
        super(context); setOrientation(VERTICAL); setBackgroundColor(PAPER);
        header=new LinearLayout(context); header.setGravity(Gravity.CENTER_VERTICAL); header.setPadding(dp(8),dp(4),dp(8),dp(4));
        close=iconButton("\u00d7","Close"); close.setTextSize(27); header.addView(close,new LayoutParams(dp(48),dp(48)));
        TextView title=label(eventTitle,16,true); title.setMaxLines(2); title.setPadding(dp(8),0,dp(8),0); header.addView(title,new LayoutParams(0,LayoutParams.WRAP_CONTENT,1));
        expand=iconButton("\u26f6","Hide controls"); expand.setTextSize(25); more=iconButton("\u22ee","More options"); more.setTextSize(24);
        header.addView(expand,new LayoutParams(dp(48),dp(48))); header.addView(more,new LayoutParams(dp(48),dp(48))); addView(header,new LayoutParams(-1,-2));
        // composition fills all height below the header (height 0, weight 1); its orientation is
        // decided in onMeasure.
        composition=new LinearLayout(context); addView(composition,new LayoutParams(-1,0,1f));
        imagePane=new LinearLayout(context); imagePane.setOrientation(VERTICAL); image=new EvidenceImageView(context); image.setBackgroundColor(Color.rgb(228,234,235));
        image.setContentDescription(tr("Full-screen event image. Pinch or double-tap to zoom.")); imagePane.addView(image,new LayoutParams(-1,0,1f));
        navigation=new LinearLayout(context); navigation.setGravity(Gravity.CENTER_VERTICAL); navigation.setPadding(dp(8),dp(2),dp(8),dp(2));
        previous=iconButton("\u2039","Previous image"); previous.setTextSize(27); next=iconButton("\u203a","Next image"); next.setTextSize(27);
        position=label("",12,false); position.setGravity(Gravity.CENTER); position.setPadding(dp(6),dp(6),dp(6),dp(6)); position.setAccessibilityLiveRegion(ACCESSIBILITY_LIVE_REGION_POLITE);
        navigation.addView(previous,new LayoutParams(dp(48),dp(48))); navigation.addView(position,new LayoutParams(0,LayoutParams.WRAP_CONTENT,1));
        // imagePaneParams starts in the stacked form (height 0, weight 1) and is captured for
        // onMeasure.
        navigation.addView(next,new LayoutParams(dp(48),dp(48))); imagePane.addView(navigation,new LayoutParams(-1,-2)); composition.addView(imagePane,imagePaneParams=new LayoutParams(-1,0,1f));
        details=new LinearLayout(context); details.setOrientation(VERTICAL); details.setBackgroundColor(Color.WHITE);
        reading=new ScrollView(context); reading.setFillViewport(false); reading.setVerticalFadingEdgeEnabled(true); reading.setFadingEdgeLength(dp(16));
        LinearLayout readingText=new LinearLayout(context); readingText.setOrientation(VERTICAL); readingText.setPadding(dp(16),dp(12),dp(16),dp(8));
        readingText.addView(label(heading,20,true)); TextView subtitle=label(meta,12,false); subtitle.setTextColor(MUTED); subtitle.setPadding(0,dp(4),0,dp(8));
        // State text is added only when it is non-null and not blank.
        readingText.addView(subtitle); if(state!=null&&!state.isBlank()) readingText.addView(label(state,14,false));
        marker=new CheckBox(context); marker.setText(tr("Show detection area")); marker.setTextColor(INK); marker.setTextSize(13); marker.setMinHeight(dp(48));
        // Starts checked, matching the image's default of showing the overlay; toggling it shows
        // or hides the movement box.
        marker.setButtonTintList(ColorStateList.valueOf(ACCENT)); marker.setChecked(true); marker.setOnCheckedChangeListener((button,checked)->image.setMovementOverlayVisible(checked));
        readingText.addView(marker,new LayoutParams(-1,-2)); TextView hint=label(tr("Pinch to zoom \u00b7 tap image to hide controls"),12,false); hint.setTextColor(MUTED); readingText.addView(hint);
        reading.addView(readingText,new FrameLayout.LayoutParams(-1,-2)); details.addView(reading,new LayoutParams(-1,0,1f));
        review=actionButton("Mark as reviewed"); review.setVisibility(showReview ? VISIBLE : GONE); LayoutParams reviewParams=new LayoutParams(-1,-2); reviewParams.setMargins(dp(16),dp(6),dp(16),dp(12));
        // detailsParams gets its real size in onMeasure. setReviewed comes after the review button
        // exists because it writes to that button.
        details.addView(review,reviewParams); composition.addView(details,detailsParams=new LayoutParams(-1,0)); setReviewed(isReviewed);
        // With zoom on, image clicks arrive through performClick from the single-tap handler;
        // otherwise they are ordinary view clicks.
        expand.setOnClickListener(view->toggleControls()); image.setOnClickListener(view->toggleControls());
    }
    @Override protected void onMeasure(int widthSpec,int heightSpec) {
        int availableW=MeasureSpec.getSize(widthSpec)-getPaddingLeft()-getPaddingRight(); int availableH=MeasureSpec.getSize(heightSpec)-getPaddingTop()-getPaddingBottom();
        // Side by side only when at least 600 dp wide and wider than tall. For example, 900x500 dp
        // is wide, while 700x900 dp stays stacked.
        boolean wide=availableW>=dp(600)&&availableW>availableH; composition.setOrientation(wide?HORIZONTAL:VERTICAL);
        imagePaneParams.width=wide?0:LayoutParams.MATCH_PARENT; imagePaneParams.height=wide?LayoutParams.MATCH_PARENT:0;
        // When wide, details take 42% of the width up to 340 dp; at density 1, 900 px gives 340
        // and 700 px gives 294. When stacked, details take 39% of the height up to 310 dp, and the
        // image pane's weight takes the rest.
        detailsParams.width=wide?Math.min(dp(340),availableW*42/100):LayoutParams.MATCH_PARENT; detailsParams.height=wide?LayoutParams.MATCH_PARENT:Math.min(dp(310),availableH*39/100);
        // The params are changed before super.onMeasure so this same pass uses them.
        super.onMeasure(widthSpec,heightSpec);
    }
    /**
     * current is zero-based. With more than one image the text reads like "3 / 5 · label" for
     * current 2 of 5; otherwise it is just the label and the arrows are hidden. The arrows disable
     * at the first and last positions.
     */
    public void setPosition(int current,int total,String label){ position.setText(total>1?String.format(Locale.getDefault(),"%d / %d  \u00b7  %s",current+1,total,label):label); previous.setVisibility(total>1?VISIBLE:GONE); next.setVisibility(total>1?VISIBLE:GONE); previous.setEnabled(current>0); next.setEnabled(current+1<total); }
    /**
     * Always clears pending, so a finished review request leaves the button in its settled state.
     */
    public void setReviewed(boolean isReviewed) { reviewed=isReviewed; setReviewPending(false); }
    /**
     * The pending text takes priority over reviewed. The button is enabled only when the event is
     * neither reviewed nor pending.
     */
    public void setReviewPending(boolean pending) { reviewPending=pending; review.setText(tr(pending?"Working\u2026":reviewed?"Reviewed":"Mark as reviewed")); review.setEnabled(!reviewed&&!reviewPending); review.setBackgroundTintList(ColorStateList.valueOf(reviewed?PAPER:ACCENT)); review.setTextColor(reviewed?MUTED:Color.WHITE); }
    /**
     * Hides or shows the header, navigation and details together. The image's content description
     * changes so spoken feedback explains how to bring the controls back.
     */
    public void toggleControls() { controlsHidden=!controlsHidden; header.setVisibility(controlsHidden?GONE:VISIBLE); navigation.setVisibility(controlsHidden?GONE:VISIBLE); details.setVisibility(controlsHidden?GONE:VISIBLE); image.setContentDescription(tr(controlsHidden?"Tap image to show controls":"Full-screen event image. Pinch or double-tap to zoom.")); }
    public boolean areControlsHidden() { return controlsHidden; }
    private TextView label(String text,int sp,boolean bold){ TextView view=new TextView(getContext()); view.setText(text); view.setTextSize(sp); view.setTextColor(INK); view.setTypeface(Typeface.DEFAULT,bold?Typeface.BOLD:Typeface.NORMAL); return view; }
    private MaterialButton iconButton(String symbol,String description){ MaterialButton button=actionButton(symbol); button.setContentDescription(tr(description)); button.setPadding(0,0,0,0); button.setTextColor(INK); button.setBackgroundTintList(ColorStateList.valueOf(PAPER)); return button; }
    private MaterialButton actionButton(String text){
        MaterialButton button=new MaterialButton(getContext()); button.setText(tr(text)); button.setAllCaps(false); button.setTextSize(14); button.setTypeface(Typeface.DEFAULT,Typeface.BOLD); button.setTextColor(Color.WHITE);
        button.setMinWidth(0); button.setMinimumWidth(0); button.setMinHeight(dp(48)); button.setMinimumHeight(dp(48)); button.setInsetTop(0); button.setInsetBottom(0);
        button.setCornerRadius(dp(4)); button.setElevation(0); button.setStateListAnimator(null); button.setPadding(dp(12),dp(8),dp(12),dp(8)); button.setBackgroundTintList(ColorStateList.valueOf(ACCENT)); return button;
    }
    private String tr(String source){ return ValveLanguage.text(getContext(),source); }
    /**
     * Rounds to whole pixels, unlike the image view's float dp.
     */
    private int dp(int value){ return Math.round(value*getResources().getDisplayMetrics().density); }
}
