/*
 * Draws a horizontal track with a highlighted segment between two circular thumbs and maps touches
 * to tick indexes. Ticks are spread evenly between two insets of one thumb radius, so thumbs at
 * the ends stay inside the view. tickX turns an index into an x position, and nearestTick rounds
 * an x back to an index. Touch-down picks the nearer thumb; later moves and the lift reposition
 * it, and the listener hears only real changes.
 */
package com.lanletec.watermark.view.rangebar;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.content.ContextCompat;

import com.lanletec.watermark.R;

/**
 * A bar of tickCount ticks (0 to tickCount - 1) with two thumbs. Dragging a thumb moves it to the
 * nearest tick, never past the other thumb, and reports the start and end ticks to the listener.
 */
public class RangeBar extends View {

    public interface OnRangeBarChangeListener {
        void onRangeChanged(RangeBar rangeBar, int start, int end);
    }

    private final Paint barPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint rangePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Sets the thumb size, the inset at both ends and the line widths: the track is a third of
     * this radius and the selected segment half of it.
     */
    private final float thumbRadius;
    /**
     * tickCount stays at least 2, so tickCount - 1 is never zero in the divisions below, and
     * startTick <= endTick holds after every change.
     */
    private int tickCount = 2;
    private int startTick = 0;
    private int endTick = 1;
    /**
     * Set on ACTION_DOWN; true while the gesture drags the start thumb, false for the end thumb.
     */
    private boolean draggingStart;
    private OnRangeBarChangeListener listener;

    public RangeBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        thumbRadius = getResources().getDimension(R.dimen.dp_10);
        barPaint.setColor(ContextCompat.getColor(context, R.color.c_8E94AC));
        barPaint.setStrokeWidth(thumbRadius / 3);
        rangePaint.setColor(ContextCompat.getColor(context, R.color.main_color));
        rangePaint.setStrokeWidth(thumbRadius / 2);
        thumbPaint.setColor(ContextCompat.getColor(context, R.color.white));
    }

    public int getTickCount() {
        return tickCount;
    }

    /** Sets the number of ticks (at least 2) and selects them all. */
    public void setTickCount(int tickCount) {
        this.tickCount = Math.max(2, tickCount);
        startTick = 0;
        endTick = this.tickCount - 1;
        // Only redraws; the listener is not told about the reset selection.
        invalidate();
    }

    public void setOnRangeBarChangeListener(OnRangeBarChangeListener listener) {
        this.listener = listener;
    }

    private float tickX(int tick) {
        // Example: with a 300 px wide view, radius 10 and 5 ticks, the usable width is 280, so
        // tick 2 sits at 10 + 280 * 2 / 4 = 150.
        float width = getWidth() - 2 * thumbRadius;
        return thumbRadius + width * tick / (tickCount - 1);
    }

    private int nearestTick(float x) {
        float width = getWidth() - 2 * thumbRadius;
        // The inverse of tickX, rounded and clamped. With the same 300 px view and 5 ticks, x = 95
        // gives 85 / 280 * 4 = 1.21, which is tick 1, and x = -40 gives -0.71, which rounds to -1
        // and clamps to 0.
        int tick = Math.round((x - thumbRadius) / width * (tickCount - 1));
        return Math.max(0, Math.min(tickCount - 1, tick));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Asks for three thumb radii of height (30 px for a 10 px radius) unless the parent fixes
        // the height; the width takes what the parent offers.
        int height = resolveSize((int) (thumbRadius * 3), heightMeasureSpec);
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), height);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float y = getHeight() / 2f;
        // Painted back to front: the full track, then the selected segment over it, then both
        // thumbs on top.
        canvas.drawLine(tickX(0), y, tickX(tickCount - 1), y, barPaint);
        canvas.drawLine(tickX(startTick), y, tickX(endTick), y, rangePaint);
        canvas.drawCircle(tickX(startTick), y, thumbRadius, thumbPaint);
        canvas.drawCircle(tickX(endTick), y, thumbRadius, thumbPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Ties go to the start thumb, so when both thumbs share a tick the drag moves the
                // start one, which can then only go left. Returning true claims the gesture so
                // that the later events arrive.
                draggingStart = Math.abs(x - tickX(startTick)) <= Math.abs(x - tickX(endTick));
                return true;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                int tick = nearestTick(x);
                // Example: with start 1 and end 3, dragging the start thumb to tick 4 gives start
                // = min(4, 3) = 3, so it stops on the end thumb.
                int start = draggingStart ? Math.min(tick, endTick) : startTick;
                int end = draggingStart ? endTick : Math.max(tick, startTick);
                // Moves that stay on the same tick change nothing and call nothing.
                if (start != startTick || end != endTick) {
                    startTick = start;
                    endTick = end;
                    invalidate();
                    if (listener != null) {
                        listener.onRangeChanged(this, startTick, endTick);
                    }
                }
                return true;
            default:
                // ACTION_CANCEL and other actions go to View, and the selection stays where the
                // last move put it.
                return super.onTouchEvent(event);
        }
    }
}
