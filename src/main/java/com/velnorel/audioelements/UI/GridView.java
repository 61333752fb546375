/*
 * Draws vertical grid lines whose spacing follows a zoom scale and whose position follows a
 * horizontal scroll offset. The setters store their value and invalidate. onDraw picks a base
 * spacing from the scale band, multiplies it by the scale and scans the width one column at a
 * time. setOffset divides by whatever scale is current, so the scale must be set before the
 * offset.
 */
package com.velnorel.audioelements.UI;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.velnorel.audioelements.R;

/**
 * Grid view which draws grid lines based on scale and offset provided
 */
public class GridView extends View {
    private float scale = 1.0f;
    private float xOffset = 0f;
    private Paint gridPaint;
    private float offset = 0f;

    public GridView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public GridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public GridView(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context)
    {
        gridPaint = new Paint();
        gridPaint.setStrokeWidth(getResources().getDimension(R.dimen.grid_line));
        gridPaint.setColor(getResources().getColor(R.color.grid_color));
    }

    float originX = 0;
    float originY = 0;
    final float defaultSpacing = 30;
    final int stride = 1;
    float spacing = defaultSpacing / 2;
    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int height = getHeight();

        //adjust spacing of grid lines purely on scales
        if(scale < 0.05){
            spacing = defaultSpacing * 16;
        }
        else if(scale < 0.1){
            spacing = defaultSpacing * 8;
        }
        else if(scale < 0.25){
            spacing = defaultSpacing * 4;
        }
        else if(scale < 0.5){
            spacing = defaultSpacing * 2;
        }
        else if(scale <= 1){
            spacing = defaultSpacing;
        }
        else if(scale <= 2){
            spacing = defaultSpacing / 2;
        }
        else if(scale <= 4){
            spacing = defaultSpacing / 3;
        }
        else {
            spacing = defaultSpacing / 4;
        }

        float scaledSpacing = spacing * scale;
        // The offset is truncated before and after scaling: an xOffset of 10.7 at scale 1.5
        // becomes 10, then 15.
        float scaledOffsetX = (int)((int) xOffset * scale);
        float x = scaledOffsetX;
        // Walks one pixel per column, drawing where x mod scaledSpacing truncates to 0: lines stick
        // to content coordinates as the offset scrolls.
        for (int i = 0; i < getWidth(); i++) {
            x += 1;
            // The truncated remainder is 0 when x is within one pixel above a multiple of the
            // spacing. With spacing 22.5, x equal to 23 hits, because its remainder of 0.5
            // truncates to 0.
            if((int)(x % scaledSpacing) == 0){
                // Subtracting the scaled offset turns content x back into a screen column, from 1
                // to the width.
                float lineX = x - scaledOffsetX;
                canvas.drawLine(lineX, 0, lineX, height, gridPaint);
            }
        }
    }

    public void setOffset(float offset)
    {
        // Stored in unscaled units. An offset of 90 at scale 1.5 is stored as 60, which onDraw
        // multiplies back to 90.
        xOffset = offset / scale;
        this.offset = offset;
        invalidate();
    }

    public void setScale(float scale)
    {
        this.scale = scale;
        invalidate();
    }

    /**
     * Unlike setOffset, the value is taken as already unscaled.
     */
    public void setXOffset(float offset) {
        this.xOffset = offset;
        invalidate();
    }
}
