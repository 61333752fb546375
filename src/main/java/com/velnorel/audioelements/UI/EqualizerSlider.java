/*
 * Turns a stock SeekBar upright by handing the superclass swapped width and height when measuring
 * and sizing, and by rotating the canvas before the superclass draws. Touches are mapped from
 * their vertical position to progress.
 */
package com.velnorel.audioelements.UI;

import android.content.Context;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.widget.SeekBar;

/**
 * Vertical seek bar: the bottom is 0 and the top is max
 */
public class EqualizerSlider extends SeekBar {

    public EqualizerSlider(Context context) {
        super(context);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The superclass gets the size swapped, so it lays out the track along the view's height.
        super.onSizeChanged(h, w, oldh, oldw);
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The superclass measures with the specs swapped, so the parent's height limit governs the
        // bar's length; the measured results are then swapped back.
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        // Rotating by -90 degrees turns the horizontal drawing upward, and the translate by the
        // height moves it back onto the view, so the start of the track sits at the bottom edge.
        canvas.rotate(-90);
        canvas.translate(-getHeight(), 0);
        super.onDraw(canvas);
    }

    @Override
    public synchronized void setProgress(int progress) {
        super.setProgress(progress);
        // Running onSizeChanged again at the current size makes the superclass lay out the thumb
        // again for the new progress.
        onSizeChanged(getWidth(), getHeight(), 0, 0);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // A disabled slider returns false, so it does not take the touch.
        if (!isEnabled()) return false;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                // Y grows downward, so the top gives max: with max 100 and height 200, y 50 gives
                // 100 - 25 = 75.
                setProgress(getMax() - (int) (getMax() * event.getY() / getHeight()));
                break;
        }
        // Every event is consumed, including actions that leave progress unchanged.
        return true;
    }
}
