/*
 * Overlay that, while marked, draws white lines at startX and endX with a faint cyan fill between
 * them over the full height. The range starts off-screen, becomes the whole width on the first
 * size change, then follows setRange. Each setter invalidates to trigger a redraw. Every touch
 * returns false, so events pass through to the views below.
 */
package com.velnorel.audioelements.UI;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.velnorel.audioelements.R;

/**
 * Marker view used as an overlay, draws borders and a shaded area around a selected range
 */
public class MarkerView extends View {
    private Paint shadowPaint, borderPaint;
    private Context context;
    boolean initialized = false;

    /**
     * At -100 the lines sit off-screen until the first size change sets the range.
     */
    float startX = -100, endX = -100;
    boolean marked = false;
    public MarkerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public MarkerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public MarkerView(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context)
    {
        this.context = context;
        borderPaint = new Paint();
        borderPaint.setColor(Color.WHITE);
        // The width is read as a raw integer resource, so it is not scaled for screen density.
        borderPaint.setStrokeWidth(getResources().getInteger(R.integer.marker_border));

        shadowPaint = new Paint();
        shadowPaint.setColor(Color.CYAN);
        // An alpha of 30 out of 255 keeps the fill mostly transparent over the content below.
        shadowPaint.setAlpha(30);
    }

    public void setRange(float startX, float endX)
    {
        this.startX = startX;
        this.endX = endX;
        invalidate();
    }

    public void setMarked(boolean state) {
        this.marked = state;
        invalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int h = getHeight();
        if(marked){
            canvas.drawLine(startX, 0, startX, h, borderPaint);
            canvas.drawRect(startX, 0, endX, h, shadowPaint);
            canvas.drawLine(endX, 0, endX, h, borderPaint);
        }
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        // Only the first size change sets the range. A range given to setRange before layout is
        // replaced by the full width here, while later resizes keep the current range.
        if(!initialized){
            startX = 0;
            endX = getWidth();
            initialized = true;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false leaves the touch to views underneath the overlay.
        return false;
    }
}
