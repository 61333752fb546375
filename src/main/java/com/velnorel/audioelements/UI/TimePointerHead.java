package com.velnorel.audioelements.UI;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.View;

import com.velnorel.audioelements.R;

/**
 *
 * Draw the triangular head of the pointer in the View.
 *
 *
 */
public class TimePointerHead extends View {

    Paint paint;
    // Left edge of the time bar the head sits over, as last given to setPosi.
    private float barX = 0;

    public TimePointerHead(Context context) {
        super(context);
        // Initialize paint
        initPaint(context);
    }

    public TimePointerHead(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Initialize paint
        initPaint(context);
    }

    public TimePointerHead(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Initialize paint
        initPaint(context);
    }


    /**
     * Initialize the paint
     */
    public void initPaint(Context context) {
        // Define the paint here
        paint = new Paint();

        paint.setStyle(Paint.Style.FILL);
        paint.setColor(Color.WHITE);
        paint.setAntiAlias(true);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // Draw the triangle pointer

        int width = getWidth(), height = getHeight();

        // Three corners: top left, the tip at the bottom centre, top right
        Point topLeft = new Point(0, 0),
        tip = new Point(width / 2, height),
        topRight = new Point(width, 0);

        Path path = new Path();
        path.setFillType(Path.FillType.EVEN_ODD);
        path.moveTo(topLeft.x, topLeft.y);
        path.lineTo(tip.x, tip.y);
        path.lineTo(topRight.x, topRight.y);
        path.close();

        // Draw the path along with the paint
        canvas.drawPath(path, paint);

        setPosi(barX);
    }

    /**
     * Center the head over the time bar at the given x position
     *
     * @param x
     */
    public void setPosi(float x) {
        // This centres the head over a bar whose left edge is at x. For example, width 20 and
        // time_bar 4 give x - 8. onDraw centres it again from the same x.
        barX = x;
        setX(x - getWidth()/2 + (getResources().getDimension(R.dimen.time_bar) / 2));
    }
}
