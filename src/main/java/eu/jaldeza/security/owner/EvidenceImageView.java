/*
 * Displays an event image with an optional movement-region overlay and, when zoom is enabled, adds
 * pinch, double-tap and drag zoom plus horizontal swipe reporting. The pinch listener, the
 * double-tap handler, drag handling and resetZoom all change zoomMatrix and zoom. Each then clamps
 * through constrainZoom, where it applies, and pushes the matrix with setImageMatrix. The overlay
 * region is stored as fractions of the image, and onDraw maps it through the current image matrix,
 * so the box follows the picture as it is zoomed or panned. When no usable region exists and
 * movement is expected, an unavailable marker is drawn instead.
 */
package eu.jaldeza.security.owner;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import androidx.appcompat.widget.AppCompatImageView;

import java.util.Locale;

public final class EvidenceImageView extends AppCompatImageView {
    /**
     * direction is 1 for a fling toward smaller x (leftward) and -1 for a rightward fling; see
     * onFling.
     */
    public interface OnSwipeListener { void onSwipe(int direction); }

    private final Paint stroke = new Paint(Paint.ANTI_ALIAS_FLAG), cornerStroke = new Paint(Paint.ANTI_ALIAS_FLAG), label = new Paint(Paint.ANTI_ALIAS_FLAG),
            labelBackground = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Only takes effect while the scale type is MATRIX, which setZoomEnabled(true) selects; under
     * CENTER_CROP the matrix is ignored.
     */
    private final Matrix zoomMatrix = new Matrix();
    private final ScaleGestureDetector scaleDetector;
    private final GestureDetector gestureDetector;
    /**
     * left, top, right and bottom are fractions of the image in 0..1, and a negative left means no
     * region. zoom is the scale relative to the fitted image, which pinch keeps in 1..6. lastX and
     * lastY hold the previous touch point for drag deltas.
     */
    private float left=-1, top, right, bottom, zoom = 1f, lastX, lastY;
    /**
     * movementExpected decides whether a missing or off-screen region draws the unavailable marker
     * or nothing at all.
     */
    private boolean zoomEnabled, movementExpected, movementOverlayVisible = true;
    private OnSwipeListener swipeListener;

    public EvidenceImageView(Context context) { this(context, null); }
    public EvidenceImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.CENTER_CROP);
        stroke.setColor(Color.rgb(230,91,54)); stroke.setStyle(Paint.Style.STROKE); stroke.setStrokeWidth(dp(1.15f));
        cornerStroke.setColor(Color.rgb(230,91,54)); cornerStroke.setStyle(Paint.Style.STROKE); cornerStroke.setStrokeWidth(dp(2.15f)); cornerStroke.setStrokeCap(Paint.Cap.SQUARE);
        label.setColor(Color.WHITE); label.setTextSize(dp(9)); label.setFakeBoldText(true);
        labelBackground.setColor(Color.argb(218,23,35,43));
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override public boolean onScale(ScaleGestureDetector detector) {
                // Clamps the running zoom to 1..6, then post-scales only by the ratio actually
                // applied. For example, zoom 5 with a scale factor of 1.5 gives next 6 and factor
                // 1.2, so the matrix never passes the cap.
                float next = Math.max(1f, Math.min(6f, zoom * detector.getScaleFactor()));
                float factor = next / zoom; zoom = next;
                zoomMatrix.postScale(factor, factor, detector.getFocusX(), detector.getFocusY()); constrainZoom();
                setImageMatrix(zoomMatrix); invalidate(); return true;
            }
            // Returning true lets the detector go on delivering onScale calls for this gesture.
            @Override public boolean onScaleBegin(ScaleGestureDetector d) { return true; }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override public boolean onDown(MotionEvent event) { return true; }
            // Fires only after the double-tap timeout, so a double tap zooms without also
            // triggering the click listener.
            @Override public boolean onSingleTapConfirmed(MotionEvent event) { performClick(); return true; }
            @Override public boolean onDoubleTap(MotionEvent event) {
                // Above 1.05 counts as zoomed and returns to the fitted view. Otherwise it zooms
                // to 2.5 around the tap: from 1 the factor is 2.5, and from 1.04 it is about 2.4.
                if (zoom > 1.05f) resetZoom();
                else { float factor = 2.5f / zoom; zoom = 2.5f; zoomMatrix.postScale(factor, factor, event.getX(), event.getY()); constrainZoom(); setImageMatrix(zoomMatrix); invalidate(); }
                return true;
            }
            @Override public boolean onFling(MotionEvent start, MotionEvent end, float velocityX, float velocityY) {
                // Swipes are reported only at fitted zoom (1.05 or below), so a fling while zoomed
                // is left to panning.
                if (swipeListener == null || zoom > 1.05f || start == null || end == null) return false;
                float dx = end.getX() - start.getX(), dy = end.getY() - start.getY();
                // Needs at least 56 dp of horizontal travel and more horizontal than vertical
                // movement. For example, dx of -80 dp with dy of 30 dp reports direction 1.
                if (Math.abs(dx) < dp(56) || Math.abs(dx) <= Math.abs(dy)) return false;
                swipeListener.onSwipe(dx < 0 ? 1 : -1); return true;
            }
        });
    }

    public void setZoomEnabled(boolean enabled) {
        // Enabling defers resetZoom with post because it needs a laid-out, nonzero size. Disabling
        // returns to CENTER_CROP and resets zoom to 1, leaving zoomMatrix unused until zoom is
        // enabled again.
        zoomEnabled = enabled; if(enabled){ setScaleType(ScaleType.MATRIX); post(this::resetZoom); } else { zoom=1f; setScaleType(ScaleType.CENTER_CROP); }
    }
    public void setMovementExpected(boolean expected) { movementExpected = expected; invalidate(); }
    public void setMovementOverlayVisible(boolean visible) { movementOverlayVisible = visible; invalidate(); }
    /**
     * Each edge is clamped to 0..1 on its own; inverted or empty ranges are stored as given and
     * rejected in onDraw.
     */
    public void setMovementRegion(double l,double t,double r,double b){ left=(float)Math.max(0,Math.min(1,l)); top=(float)Math.max(0,Math.min(1,t)); right=(float)Math.max(0,Math.min(1,r)); bottom=(float)Math.max(0,Math.min(1,b)); invalidate(); }
    /**
     * A negative left is the no-region marker that onDraw checks.
     */
    public void clearMovementRegion() { left=-1; top=right=bottom=0; invalidate(); }
    public void setOnSwipeListener(OnSwipeListener listener) { this.swipeListener = listener; }

    /**
     * Refits the image to the new size whenever zoom is on, discarding any current zoom or pan.
     */
    @Override protected void onSizeChanged(int width,int height,int oldWidth,int oldHeight) { super.onSizeChanged(width,height,oldWidth,oldHeight); if(zoomEnabled && width>0 && height>0) resetZoom(); }
    @Override public boolean onTouchEvent(MotionEvent event) {
        if(!zoomEnabled) return super.onTouchEvent(event);
        // Keeps parent containers from intercepting, so drags and flings reach this view instead
        // of scrolling the parent.
        if(getParent()!=null) getParent().requestDisallowInterceptTouchEvent(true);
        gestureDetector.onTouchEvent(event); scaleDetector.onTouchEvent(event);
        switch(event.getActionMasked()){
            case MotionEvent.ACTION_DOWN: lastX=event.getX(); lastY=event.getY(); break;
            case MotionEvent.ACTION_MOVE:
                // Pans only when zoomed and no pinch is in progress, so a pinch does not also
                // translate the image. lastX and lastY update on every move, so each delta is
                // measured from the previous event.
                if(!scaleDetector.isInProgress() && zoom>1f){
                    float dx=event.getX()-lastX, dy=event.getY()-lastY; zoomMatrix.postTranslate(dx,dy); constrainZoom(); setImageMatrix(zoomMatrix); invalidate();
                }
                lastX=event.getX(); lastY=event.getY(); break;
        }
        // Consumes every event while zoom is on; clicks then happen only through performClick from
        // the single-tap callback.
        return true;
    }
    /**
     * Reports the click as handled whether or not a listener ran.
     */
    @Override public boolean performClick() { super.performClick(); return true; }

    /**
     * Fits the whole drawable inside the padded area, centred, and resets zoom to 1. For example,
     * a 2000x1000 image in a 1000x1000 area scales by 0.5 and is moved down 250 px to centre its
     * 500 px height.
     */
    private void resetZoom() {
        Drawable drawable=getDrawable(); if(!zoomEnabled || drawable==null || getWidth()<=0 || getHeight()<=0) return;
        float sourceW=drawable.getIntrinsicWidth(), sourceH=drawable.getIntrinsicHeight();
        if(sourceW<=0||sourceH<=0) return;
        float viewW=getWidth()-getPaddingLeft()-getPaddingRight(), viewH=getHeight()-getPaddingTop()-getPaddingBottom();
        float scale=Math.min(viewW/sourceW, viewH/sourceH); zoomMatrix.reset(); zoomMatrix.setScale(scale,scale);
        zoomMatrix.postTranslate((viewW-sourceW*scale)/2f,(viewH-sourceH*scale)/2f); zoom=1f; setImageMatrix(zoomMatrix); invalidate();
    }

    /**
     * On each axis, recentres the mapped image when it is no larger than the view; otherwise it
     * closes any gap at an edge. For example, a width of 800 spanning 50..850 in a 1000 view gets
     * dx = (1000-50-850)/2 = 50, which moves it to 100..900.
     */
    private void constrainZoom() {
        Drawable drawable=getDrawable(); if(drawable==null) return;
        RectF bounds=new RectF(0,0,drawable.getIntrinsicWidth(),drawable.getIntrinsicHeight()); zoomMatrix.mapRect(bounds);
        float viewW=getWidth()-getPaddingLeft()-getPaddingRight(), viewH=getHeight()-getPaddingTop()-getPaddingBottom(), dx=0, dy=0;
        if(bounds.width()<=viewW) dx=(viewW - bounds.left - bounds.right)/2f;
        else if(bounds.left>0) dx=-bounds.left; else if(bounds.right<viewW) dx=viewW-bounds.right;
        if(bounds.height()<=viewH) dy=(viewH - bounds.top - bounds.bottom)/2f;
        else if(bounds.top>0) dy=-bounds.top; else if(bounds.bottom<viewH) dy=viewH-bounds.bottom;
        zoomMatrix.postTranslate(dx,dy);
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas); Drawable drawable=getDrawable(); if(drawable==null) return;
        if(!movementOverlayVisible) return;
        // A negative left means no region, and a zero-area or inverted box is handled the same
        // way.
        if(left<0||right<=left||bottom<=top){ if(movementExpected) drawUnavailable(canvas); return; }
        float sourceW=drawable.getIntrinsicWidth(), sourceH=drawable.getIntrinsicHeight(); if(sourceW<=0||sourceH<=0) return;
        // Maps the image rectangle through the current matrix, whether zoomed or cropped, and adds
        // padding to get its on-screen bounds.
        RectF image=new RectF(0,0,sourceW,sourceH); getImageMatrix().mapRect(image); image.offset(getPaddingLeft(),getPaddingTop());
        // Fractions scale against the displayed image, e.g. left 0.25 on an image shown 400 px
        // wide from x 100 lands at x 200.
        RectF box=new RectF(image.left+left*image.width(), image.top+top*image.height(), image.left+right*image.width(), image.top+bottom*image.height());
        // Clips the box to the view; a region wholly outside it, such as after panning away,
        // counts as unavailable.
        if(!box.intersect(0,0,getWidth(),getHeight())) { if(movementExpected) drawUnavailable(canvas); return; }
        float inset=dp(6); canvas.drawRoundRect(box,inset,inset,stroke); drawCornerBrackets(canvas,box);
        // The label sits above the box, so it is skipped when there is less than 25 dp above it or
        // the box is too small to carry it.
        if(box.top<dp(25) || box.width()<=dp(58) || box.height()<=dp(24)) return;
        String text=ValveLanguage.text(getContext(),"Movement").toUpperCase(Locale.getDefault()); float textWidth=label.measureText(text);
        // Starts 6 dp inside the box edge, but stays at least 5 dp from the view's left and is
        // pulled in so the text ends 10 dp before the right edge.
        float textX=Math.max(dp(5),Math.min(box.left+dp(6),getWidth()-textWidth-dp(10))), baseline=box.top-dp(7);
        RectF pill=new RectF(textX-dp(5), baseline-dp(12), textX+textWidth+dp(5), baseline+dp(4)); canvas.drawRoundRect(pill,dp(8),dp(8),labelBackground);
        canvas.drawText(text,textX,baseline,label);
    }

    private void drawCornerBrackets(Canvas canvas, RectF r) {
        // Bracket length is 24% of the shorter side, capped at 13 dp. Boxes that would get under 4
        // dp get no brackets. For example, a 40 dp-tall box gives 9.6 dp.
        float corner=Math.min(dp(13), Math.min(r.width(),r.height())*.24f); if(corner<dp(4)) return;
        // Each corner is a separate L-shaped subpath, started with its own moveTo.
        Path path=new Path(); path.moveTo(r.left,r.top+corner); path.lineTo(r.left,r.top); path.lineTo(r.left+corner,r.top);
        path.moveTo(r.right-corner,r.top); path.lineTo(r.right,r.top); path.lineTo(r.right,r.top+corner);
        path.moveTo(r.right,r.bottom-corner); path.lineTo(r.right,r.bottom); path.lineTo(r.right-corner,r.bottom);
        path.moveTo(r.left+corner,r.bottom); path.lineTo(r.left,r.bottom); path.lineTo(r.left,r.bottom-corner);
        canvas.drawPath(path, cornerStroke);
    }

    private void drawUnavailable(Canvas canvas) {
        Paint fill=new Paint(Paint.ANTI_ALIAS_FLAG); fill.setColor(Color.argb(224,23,35,43));
        // Views narrower than 180 dp get a 22 dp square with "?" in the top-right corner. Wider
        // views get a text bar along the bottom-left.
        if(getWidth() < dp(180)) {
            float size=dp(22), margin=dp(5), right=getWidth()-margin, top=margin;
            canvas.drawRect(right-size,top,right,top+size,fill); label.setTextSize(dp(13));
            // Both branches set the shared label paint back to 9 dp, the size onDraw's movement
            // label expects.
            canvas.drawText("?",right-size/2-label.measureText("?")/2,top+dp(16),label); label.setTextSize(dp(9)); return;
        }
        String text=ValveLanguage.text(getContext(),"Movement area unavailable"); label.setTextSize(dp(10));
        float height=dp(27), width=Math.min(getWidth(),label.measureText(text)+dp(16));
        canvas.drawRect(0,getHeight()-height,width,getHeight(),fill); canvas.drawText(text,dp(8),getHeight()-dp(8),label); label.setTextSize(dp(9));
    }
    /**
     * Returns unrounded pixels, so sub-pixel stroke widths such as 1.15 dp are kept.
     */
    private float dp(float value){ return value*getResources().getDisplayMetrics().density; }
}
