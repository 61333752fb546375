package com.velnorel.audioelements.UI;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.velnorel.audioelements.R;

/**
 * Time ruler drawn over the full width of the view, with tick marks, time labels
 * and two markers that bound the selected range.
 */
public class TimeLine extends View implements GestureDetector.OnGestureListener{

    /**
     * Listener for taps and range updates. It may stay null; both callers check it.
     */
    private TimeLineListener listener;
    GestureDetector gestureDetector;

    Paint backgroundPaint, linePaint, textPaint, markerPaint;
    float baseHeight = 0, // height of the timeline
            majorTickHeight = 0, // height of major ticks
            minorTickHeight = 0; // height of minor ticks

    int textSize = 0; // textsize for the numbers in the timeline

    public int markerHeadWidth = 0;

    // Default scale
    private float scale = 1.0f;
    // Start point of the visible area
    private float startPoint = 0f,
            // The position that current clone starts, needed due to the scale.
            cloneOffset = 0f;

    // Range needs to initialized to (0, view width)
    boolean rangeInitialized = false;

    // Starting point of the selected range
    public int rangeStart = -100;
    // Ending point of the selected range
    public int rangeEnd = -100;

    // tick intervals
    float tickInterval = 15f;

    final float defaultTick = 15f;
    final int minStep = 1;

    private int downPosition;
    // Both marker origin and tip are drawn from the edge of timeline.
    Point leftMarkerOrigin = new Point(0, 0),
    leftMarkerHead = new Point(0, 0),
    leftMarkerTip = new Point(0, 0);

    Point rightMarkerOrigin = new Point(0, 0),
    rightMarkerHead = new Point(0, 0),
    rightMarkerTip = new Point(0, 0);

    Path leftPath = new Path();
    Path rightPath = new Path();

    float pendingScroll = 0f,
    lastOffset = 0f,
    lastScale = 0f;

    public TimeLine(Context context) {
        super(context);
        initPaints(context);
    }

    public TimeLine(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints(context);
    }

    public TimeLine(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initPaints(context);
    }

    public interface TimeLineListener {
        public void onTap(float x, float targetOffset);
        public void onRangeChanged(float rangeStart, float rangeEnd);
    }

    boolean touchMoved = false, dragging = false, draggingStart = false;


    /**
     * The tick heights set here use getHeight() before layout, when it is still 0. onSizeChanged
     * replaces them once the view has a size.
     */
    private void initPaints(Context cont) {

        backgroundPaint = new Paint();
        linePaint = new Paint();

        backgroundPaint.setColor(Color.BLACK);
        linePaint.setColor(getContext().getResources().getColor(R.color.white_dim));

        textPaint = new Paint();
        textPaint.setColor(getContext().getResources().getColor(R.color.white_dim));

        textSize = (int) getResources().getDimension(R.dimen.timeline_textsize);
        textPaint.setTextSize(textSize);
        linePaint.setStrokeWidth(getResources().getDimension(R.dimen.timeline_stroke));

        // ticks start from the textsize
        baseHeight = getHeight() - textSize;

        majorTickHeight = baseHeight / 2f;
        minorTickHeight = majorTickHeight / 2f;

        markerHeadWidth = (int) getResources().getDimension(R.dimen.marker_head_width);
        // Define the painter initialization
        markerPaint = new Paint();
        markerPaint.setColor(Color.WHITE);
        markerPaint.setAntiAlias(true);

        // The actual shape will be initialized in the onDraw handler, due to that it needs the size information of the canvas
        leftPath.setFillType(Path.FillType.EVEN_ODD);
        rightPath.setFillType(Path.FillType.EVEN_ODD);

        gestureDetector = new GestureDetector(cont, this);
    }

    private void drawMarkers(Canvas canvas) {
        int canvasHeight = getHeight();
        // Create the point and shape objects
        leftMarkerOrigin.x = (int) ((rangeStart - startPoint) * scale);
        leftMarkerOrigin.y = 0;

        leftMarkerHead.x = (int) ((rangeStart - startPoint) * scale + markerHeadWidth);
        leftMarkerHead.y = 0;

        leftMarkerTip.x = (int) ((rangeStart - startPoint) * scale );
        // The tip sits straight below the origin, so the marker's vertical edge lies exactly on
        // the range boundary and the head points into the range.
        leftMarkerTip.y = canvasHeight;

        // Create the triangle
        leftPath.reset();
        leftPath.moveTo(leftMarkerOrigin.x, leftMarkerOrigin.y);
        leftPath.lineTo(leftMarkerHead.x, leftMarkerHead.y);
        leftPath.lineTo(leftMarkerTip.x, leftMarkerTip.y);
        leftPath.close();

        canvas.drawPath(leftPath, markerPaint);

        // Draw the one on the right hand side
        rightMarkerOrigin.x = (int) ((rangeEnd - startPoint) * scale - markerHeadWidth);
        rightMarkerOrigin.y = 0;

        rightMarkerHead.x = (int) ((rangeEnd - startPoint) * scale);
        rightMarkerHead.y = 0;

        rightMarkerTip.x = (int) ((rangeEnd - startPoint) * scale );
        rightMarkerTip.y = canvasHeight;

        rightPath.reset();
        rightPath.moveTo(rightMarkerOrigin.x, rightMarkerOrigin.y);
        rightPath.lineTo(rightMarkerHead.x, rightMarkerHead.y);
        rightPath.lineTo(rightMarkerTip.x, rightMarkerTip.y);
        rightPath.close();

        canvas.drawPath(rightPath, markerPaint);

        // Notify the listener of the borders
        if (listener != null) {
            // The listener gets screen pixels, not content units, and is called on every redraw
            // even when the range has not changed.
            listener.onRangeChanged((rangeStart - startPoint) * scale, (rangeEnd - startPoint) * scale);
        }
    }

    public float getStartPoint() {
        return startPoint;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        // This reverses the mapping in drawMarkers. The touch x is truncated before it is divided
        // by scale.
        int clickedPoint = (int) ((int)e.getX()/scale + startPoint);

        // The grab zone reaches 40 content units beyond each marker. Inside it, the midpoint of
        // the range decides which marker moves. A touch exactly on the midpoint keeps the previous
        // draggingStart. A touch outside the zone records the anchor for a new range instead.
        if (clickedPoint > rangeStart - minStep * 40 && clickedPoint < rangeEnd + minStep * 40) {
            dragging = true;
            if (clickedPoint > rangeStart - minStep * 40 && clickedPoint < (rangeStart + rangeEnd) / 2) {
                // User is trying to drag the range start marker
                draggingStart = true;
            } else if (clickedPoint < rangeEnd + minStep * 40 && clickedPoint > (rangeStart + rangeEnd) / 2) {
                draggingStart = false;
            }
        } else {
            downPosition = clickedPoint;
        }
        // The return value does not stop the detector, because onTouchEvent always returns true
        // and keeps feeding it events.
        return false;
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // draw lines in intervals
        // startPoint determine the offset, length of each line segment is determined by scale

        // Define the constants first
        if (scale < .05f) {
            // tickInterval is always 15 * tickMultiplier, so tickSpacing / tickMultiplier * 10
            // reduces to 150 * scale.
            tickInterval = defaultTick * 16;
        } else if (scale < 0.10f) {
            tickInterval = defaultTick * 8;
        } else if (scale < .25f) {
            tickInterval = defaultTick * 4;
        } else if (scale < .5f) {
            tickInterval = defaultTick * 2;
        } else {
            tickInterval = defaultTick;
        }

        // Using ticks only give it a very easy to deal with intervals, e.g 15s/30s/60s.
        float tickMultiplier = 1;

        if (scale < .05f) {
            tickMultiplier = 16f;
        } else if (scale < 0.10f) {
            tickMultiplier = 8f;
        } else if (scale < .25f) {
            tickMultiplier = 4f;
        } else if (scale < .5f) {
            tickMultiplier = 2f;
        } else {
            tickMultiplier = 1f;
        }

        float tickSpacing = (tickInterval * scale);
        // offset due to start point
        float xOffset = (int) ((int)startPoint * scale);

        // One step per screen column. x - xOffset runs from 1 to the view width.
        float x = xOffset;
        for (int i = 0; i < getWidth(); i++) {
            x++;

            // overall interval
            if ((int) (x % tickSpacing) == 0) {
                canvas.drawLine(x - xOffset, 0f, x - xOffset, minorTickHeight, linePaint);
            }

            if ((int) (x % (tickSpacing * 10f)) == 0) {
                // Draw an interval text
                // Normalized x value
                float seconds = x / (tickSpacing/tickMultiplier * 10);

                canvas.drawLine(x - xOffset, 0f, x - xOffset, majorTickHeight, linePaint);

                // Draw the time in text
                // divide by 3600
                int hoursValue = (int)(seconds/3600);
                int minutesValue = (int)((seconds % 3600) / 60);
                // Mod value for seconds
                int secondsValue = (int)(seconds % 60);

                if (hoursValue > 0) {
                    // The text sits on the bottom edge and is shifted 20 px left so it roughly
                    // centres under its tick.
                    canvas.drawText(String.format("%02d:%02d:%02d", hoursValue, minutesValue, secondsValue), x - xOffset - 20, getHeight(), textPaint);
                } else {
                    canvas.drawText(String.format("%02d:%02d", minutesValue, secondsValue), x - xOffset - 20, getHeight(), textPaint);
                }
            }
        }

        pendingScroll = 0f;

        // Draw the range markers
        drawMarkers(canvas);
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {

    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
        // Ignore positions left of the view
        int x = (int) e2.getX();
        if (x < 0) {
            return false;
        }

        // If a move would cross the other marker, it is dropped, so rangeStart stays below
        // rangeEnd while a marker is dragged.
        int newPosition = (int)(x/scale + startPoint);
        // Define the range here
        if (dragging) {
            if (draggingStart) {
                if (newPosition >= rangeEnd) {
                    return false;
                }

                rangeStart = newPosition;
                return false;
            } else {
                if (newPosition <= rangeStart) {
                    return false;
                }
            }
        } else {
            // A new range is ordered whichever way the finger moves from downPosition, so start
            // never exceeds end.
            if (newPosition < downPosition) {
                rangeStart = newPosition;
                rangeEnd = downPosition;
                return false;
            } else {
                rangeStart = downPosition;
            }
        }

        rangeEnd = newPosition;

        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        if (e.getX() > 0 && listener != null) {
            listener.onTap(e.getX(), startPoint);
        }
        return false;
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        // For example, a height of 90 gives base 60, major 40 and minor about 26.7.
        baseHeight = getHeight() / 1.5f;

        majorTickHeight = baseHeight / 1.5f;
        minorTickHeight = majorTickHeight / 1.5f;

        // The range is set to the full width only on the first size change. Later resizes keep the
        // user's selection.
        if (!rangeInitialized) {
            rangeStart = 0;
            rangeEnd = getWidth() - 1;

            rangeInitialized = true;
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        final int action = event.getAction();

        // The detector runs before invalidate so that range changes from onDown and onScroll
        // appear in this frame. The callbacks themselves never redraw.
        gestureDetector.onTouchEvent(event);


        switch (action) {
            case MotionEvent.ACTION_DOWN:
                touchMoved = false;

                break;
            case MotionEvent.ACTION_MOVE:

                if (!touchMoved) {
                    // First time moving
                    touchMoved = true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                touchMoved = false;
                // Clearing dragging makes the next down choose again between moving a marker and
                // starting a new range.
                dragging = false;
                break;
        }

        invalidate();
        return true;
    }

    public void setCloneXoffset(float x) {
        // The argument is not used. cloneOffset is rebuilt from the current startPoint and scale.
        cloneOffset = startPoint * scale;
    }

    public void setOffset(float newOffset) {
        // newOffset is in scaled pixels and startPoint is stored unscaled. For example, 200 at
        // scale 0.5 gives startPoint 400.
        startPoint = newOffset/scale;
        cloneOffset = newOffset;

        invalidate();
    }

    public void setScale(float newScale) {
        // startPoint is kept, so the same content position stays at the left edge after the scale
        // changes.
        scale = newScale;

        // Invalidate for the changes to take place
        invalidate();
    }

    public void setTimeLineListener(TimeLineListener listener) {
        this.listener = listener;
    }

    public void setXOffset(float x) {
        // Unlike setOffset, x is taken as an unscaled content position.
        startPoint = x;
        invalidate();
    }
}
