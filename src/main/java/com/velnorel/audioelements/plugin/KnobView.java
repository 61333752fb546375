/*
 * A round knob drawn on a 270-degree arc, from angle 45 at the lower left to 315 at the lower
 * right, which maps linearly onto progress from 0 to maxValue. A drag sets angle from the touch
 * point, converts it to progress, and tells the KnobChangeListener when progress changes.
 * setProgress works the other way: it clamps progress and derives angle from it. onSizeChanged
 * builds the gradients and arc bounds, and onDraw paints everything from angle alone.
 */
package com.velnorel.audioelements.plugin;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.MotionEvent;
import android.view.View;

import com.velnorel.audioelements.R;

public class KnobView extends View {

    public interface KnobChangeListener {
        void onProgressChanged(int progress);
    }

    private Paint arcPaint;
    private Paint labelPaint;
    private Paint pointerPaint;
    private Paint outerPaint;
    private Paint innerPaint;
    private Paint ringPaint;
    private RectF arcBounds;
    RectF pointerRect;
    private boolean shadersReady = false;

    /**
     * The progress value at the start of the arc; the only constructor sets it to 0.
     */
    private final int origin;
    private int maxValue = 100;
    int reservedB, reservedC, reservedD, reservedE;
    private int progress;
    /**
     * Knob position in degrees, measured clockwise from straight down and kept between 45 and 315.
     */
    int angle = 45;
    int reservedIndex;
    boolean unusedFlag;
    boolean dragging = false;
    private Context context;
    KnobChangeListener changeListener;

    public KnobView(Context context) {
        super(context);

        origin = 0;
        this.context = context;
        initPaints();
    }

    // Converts the knob angle (in degrees) to a progress value
    private int angleToProgress(int fromAngle) {
        // The inverse of setProgress, and it also stores the result in progress. With maxValue
        // 100, angle 180 gives 100/270 * 135 = 50.
        progress = (int) (origin + (maxValue / 270f) * (fromAngle - 45));
        return progress;
    }

    private void initPaints() {
        labelPaint = new Paint();
        labelPaint.setColor(context.getResources().getColor(R.color.knob_title));
        labelPaint.setTextSize(50);

        ringPaint = new Paint();
        ringPaint.setColor(Color.GRAY);
        ringPaint.setAntiAlias(true);

        innerPaint = new Paint();
        innerPaint.setColor(context.getResources().getColor(R.color.knob_circle_inner));
        innerPaint.setAntiAlias(true);
        innerPaint.setStrokeWidth(2f);

        outerPaint = new Paint();
        outerPaint.setColor(context.getResources().getColor(R.color.knob_circle_outer));
        outerPaint.setAntiAlias(true);

        arcPaint = new Paint();
        arcPaint.setColor(context.getResources().getColor(R.color.knob_circle));
        arcPaint.setAntiAlias(true);

        pointerPaint = new Paint();
        pointerPaint.setStyle(Paint.Style.STROKE);
        pointerPaint.setStrokeWidth(15);
        pointerPaint.setColor(context.getResources().getColor(R.color.knob_pointer));
        pointerPaint.setAntiAlias(true);
    }

    public int getProgress() {
        return progress;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        double cos, sin;
        int h = getHeight();
        int w = getWidth();
        // Radius of the face; a view 280 pixels wide gives 100 - 5 = 95.
        int radius = (int) ((getWidth() / 2.8f) - 5);

        // Android arcs start at 3 o'clock and run clockwise, so 135 is the lower left. The full
        // sweep is drawn first, then the filled sweep of angle - 45 degrees over it.
        canvas.drawArc(arcBounds, 135f, 270f, true, outerPaint);
        canvas.drawArc(arcBounds, 135f, angle - 45, true, arcPaint);
        // These circles cover the middle of the arc, so only its outer edge stays visible as a
        // ring.
        canvas.drawCircle(w / 2, h / 2, (getWidth() / 2.8f) + 1, innerPaint);
        canvas.drawCircle(w / 2, h / 2, (getWidth() / 2.8f), ringPaint);
        canvas.drawCircle(w / 2, h / 2 + 2, radius, innerPaint);

        // Adding 90 turns the knob angle into canvas degrees: 45 becomes 135, which points at the
        // start of the arc.
        cos = Math.cos(Math.toRadians(angle + 90));
        sin = Math.sin(Math.toRadians(angle + 90));

        // The pointer runs from radius - 50 to radius - 10 out from the centre.
        canvas.drawLine((float) (cos * (radius - 50)) + w / 2, (float) (sin * (radius - 50)) + h / 2,
                (float) (cos * (radius - 10)) + w / 2, (float) (sin * (radius - 10)) + h / 2,
                pointerPaint);
    }


    @Override
    public void onSizeChanged(int w, int h, int ow, int oh) {
        // Bounds and gradients are built only on the first size change, and later resizes keep
        // them. onDraw relies on arcBounds being set here.
        if (!shadersReady) {
            ringPaint.setShader(new LinearGradient(0, 0, 0, getHeight(),
                    Color.GRAY, context.getResources().getColor(R.color.knob_circle_inner),
                    Shader.TileMode.MIRROR));
           innerPaint.setShader(new LinearGradient(0, 0, 0, getHeight(),
                   context.getResources().getColor(R.color.knob_circle_inner_top),
                   Color.BLACK, Shader.TileMode.MIRROR));
            arcBounds = new RectF(0, 0, getWidth(), getHeight());
            pointerRect = new RectF(0, 0, 5f, 20f);
            shadersReady = true;
        }
    }


    @Override
    public boolean onTouchEvent(MotionEvent event) {
        super.onTouchEvent(event);

        switch (event.getAction()) {
            case MotionEvent.ACTION_MOVE:
                float x = event.getX();
                float y = event.getY();
                // Angle of the touch around the centre, measured clockwise from straight down:
                // below gives 0, left 90, above 180 and right 270.
                float touchAngle = (int) Math.toDegrees(-Math.atan2(x - (getWidth() / 2), y - (getHeight() / 2)));
                if (touchAngle < 0) {
                    touchAngle += 360;
                }
                // Touches in the bottom gap, below 45 or above 315, pin the knob to the nearer
                // end, except within 5 degrees of straight down.
                if (touchAngle < 45) {
                    angle = 45;
                    if (touchAngle <= 5) {
                        touchAngle = (int) touchAngle;
                        float percentage = (5f - touchAngle) / 5f;
                        angle = (int) (45 + percentage * (180 - 45));
                    }
                } else if (touchAngle > 315) {
                    angle = 315;
                    if (touchAngle >= 355) {
                        touchAngle = (int) touchAngle;
                        float percentage = (touchAngle - 360f) / (360f - 355f);
                        angle = (int) (180 + percentage * (90 - 180));
                    }
                } else {
                    angle = (int) touchAngle;
                }

                // progress is read before angleToProgress overwrites it, so the listener fires
                // only when the value really changes.
                int previous = progress;
                int current = angleToProgress(angle);

                if (changeListener != null && previous != current) {
                    changeListener.onProgressChanged(current);
                }
                invalidate();
                break;
            case MotionEvent.ACTION_UP:
                dragging = false;
                break;
        }
        // Returning true consumes ACTION_DOWN, which the view needs to keep receiving the
        // ACTION_MOVE events of the drag.
        return true;
    }

    public void setMax(int maxValue) {
        // Changes neither progress nor angle; call setProgress afterwards to place the knob within
        // the new range.
        this.maxValue = maxValue;
    }


    public void setOnChangeListener(KnobChangeListener listener) {
        changeListener = listener;
    }

    public void setProgress (int inputVal)
    {
        progress = inputVal;
        if (progress < 0) progress = 0;
        if (progress > maxValue) progress = maxValue;
        // With maxValue 100, progress 50 gives 45 + 2.7 * 50 = 180.
        angle = (int) (45 + (270f / (maxValue - origin)) * progress);
        if (angle > 315) angle = 315;
        if (angle < 45) angle = 45;
        // Unlike a drag, this notifies the listener on every call, even when progress is
        // unchanged, and it does not call invalidate.
        if (changeListener != null)
            changeListener.onProgressChanged(progress);
    }
}
