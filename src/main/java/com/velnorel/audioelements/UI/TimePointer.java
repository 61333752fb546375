/*
 * Draws a vertical pointer as a white rectangle that fills the whole view, so the pointer's
 * visible width is the view's own width. While a finger is down it keeps the parent from taking
 * the touch, and each position set through setX is passed on to the TimePointerListener. The
 * listener is given through setTimePointerListener and gets the new x after the view has moved.
 */
package com.velnorel.audioelements.UI;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.velnorel.audioelements.R;

/**
 *
 * Draw the updatable pointer in the View.
 *
 *
 */
public class TimePointer extends View {

    private TimePointerListener listener;
    Paint paint;

    // The position of point
    int positionX = 0;
    // Define the initial width and height
    int initialWidth = getWidth(), markerWidth = 10,
    initialHeight = getHeight(), markerHeight = 10;


    public TimePointer(Context context) {
        super(context);
        // Initialize paint
        initPaint(context);
    }

    public TimePointer(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Initialize paint
        initPaint(context);
    }

    public TimePointer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Initialize paint
        initPaint(context);
    }

    public interface TimePointerListener {
        public void onPositionChanged(float position);
    }

    /**
     * Initialize the paint
     */
    private void initPaint(Context context) {
        // Define the paint here
        paint = new Paint();
        // The stroke width is a dimension resource truncated to whole pixels, and it also sets the
        // corner radius of the path effect below.
        int strokeWidth = (int) getResources().getDimension(R.dimen.yellow_line_stroke_width);

        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(strokeWidth);
        paint.setPathEffect(new CornerPathEffect(strokeWidth));
        paint.setAntiAlias(true);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Call the backing canvas to draw the line from top to bottom
        canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Stops the parent from intercepting the rest of this gesture, so the move and up
                // events keep coming to this view until the up event releases it.
                getParent().requestDisallowInterceptTouchEvent(true);
                break;
            case MotionEvent.ACTION_MOVE:
                break;
            case MotionEvent.ACTION_UP:
                getParent().requestDisallowInterceptTouchEvent(false);
                break;
            default:
                break;
        }

        // Returning true consumes every event, including the down, which is what makes the later
        // events of the gesture arrive here.
        return true;
    }

    public void setTimePointerListener(TimePointerListener listener) {
        this.listener = listener;
    }

    @Override
    public void setX(float x) {
        // The view moves first, so the listener sees the new position already applied.
        super.setX(x);
        // Notify the listener
        listener.onPositionChanged(x);
    }
}
