/*
 * View that outlines its full bounds with a cyan stroke while highlighted. setHighlighted stores
 * the flag and invalidates, so onDraw redraws with the new state.
 */
package com.velnorel.audioelements.UI;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

import com.velnorel.audioelements.R;

public class Border extends View {
    private Paint paint;
    private boolean highlighted = false;

    public Border(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public Border(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public Border(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context) {
        paint = new Paint();
        // getDimension returns pixels, already scaled for screen density.
        paint.setStrokeWidth(getResources().getDimension(R.dimen.border));
        paint.setColor(Color.CYAN);
        paint.setStyle(Paint.Style.STROKE);
    }

    public void setHighlighted(boolean state)
    {
        highlighted = state;
        invalidate();
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // When not highlighted, both corners sit at the origin, so the rectangle has zero size.
        // The stroke is centred on the edges, so half its width falls outside the view.
        canvas.drawRect(0, 0, highlighted ? getWidth() : 0, highlighted ? getHeight() : 0, paint);
    }
}
