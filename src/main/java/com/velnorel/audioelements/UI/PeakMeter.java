/*
 * Stereo level meter made of two rows of 20 rectangles: the top row shows the left channel and the
 * bottom row the right. The rectangles are built once, on the first size change. setLevels marks
 * bars lit and invalidates. onDraw paints lit bars cyan and unlit ones black, then clears every
 * lit flag, so a frame only shows levels set since the last draw. When both levels are near zero,
 * setLevels skips the marking and invalidates once, so the next draw shows every bar unlit.
 */
package com.velnorel.audioelements.UI;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;

import com.velnorel.audioelements.R;

import java.util.ArrayList;

/**
 *View used to draw a simple metering bar
 */
public class PeakMeter extends View {
    Context context;
    ArrayList<PeakBar> bars;
    private Paint unlitPaint, litPaint;
    final int barCount = 20;
    private boolean sized = false;
    Handler handler;

    Runnable refresher = new Runnable() {
        @Override
        public void run() {
        }
    };

    private boolean silent = false;

    public PeakMeter(Context context) {
        super(context);
        init(context);
    }

    public PeakMeter(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public PeakMeter(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    private void init(Context context)
    {
        this.context = context;
        bars = new ArrayList<>();

        unlitPaint = new Paint();
        unlitPaint.setColor(Color.BLACK);

        litPaint = new Paint();
        litPaint.setColor(Color.CYAN);
        handler = new Handler();
        // The no-argument Handler runs its posts on the looper of the thread that builds the view.
        handler.postDelayed(refresher, 100);
    }

    /**
     * Set the level of the bars
     * @param left left channel
     * @param right right channel
     */
    public void setLevels(float left, float right)
    {
        // Only the first quiet call invalidates. Later quiet calls do nothing until a louder level
        // clears silent.
        if(left < 0.001 && right < 0.001){
            if(!silent){
                invalidate();
                silent = true;
            }
            return;
        }
        // A level in 0..1 is scaled to a bar count: 0.5 gives 10, and the test below lights bars 0
        // to 10, that is 11 bars.
        int leftLitBars = (int) (left * barCount);
        int rightLitBars = (int) (right * barCount);

        // Before the first size change the list is empty, so only the invalidate runs. Index i
        // plus barCount reaches the second row, which onSizeChanged adds after the first.
        if(bars.size() > 0)
            for (int i = 0; i < barCount; i++) {
                if(i <= leftLitBars)bars.get(i).setLit(true);
                else bars.get(i).setLit(false);
                if(i <= rightLitBars)bars.get(i + barCount).setLit(true);
                else bars.get(i + barCount).setLit(false);
            }
        invalidate();
        silent = false;
    }

    @Override
    public void onDraw(Canvas canvas) {
        for (PeakBar pb : bars) {
            canvas.drawRect(pb.left, pb.top, pb.right, pb.bottom, pb.lit ? litPaint : unlitPaint);
            // Clearing each flag after painting means a redraw with no new setLevels shows all
            // bars unlit.
            pb.setLit(false);
        }
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        if(!sized){
            sized = true;
            //bars are laid out in 2 rows of barCount bars each
            float barWidth = getWidth() / barCount;
            float space = getResources().getDimension(R.dimen.peak_gap);
            barWidth -= space;
            float barHeight = getHeight() / 2;
            barHeight -= space / 2;
            float spaceY = space / 2;

            //draw 2 lines
            for (int j = 0; j < 2; j++) {
                for (int i = 0; i < barCount; i++) {
                    // With width 400 and a gap of 4, barWidth is 16. Bar i spans 4+20i to 20+20i,
                    // so bar 19 ends at 400.
                    float x = (barWidth + space) * i;
                    // With height 60 and a gap of 4, barHeight is 28 and spaceY is 2: row 0 spans
                    // 2 to 28, and row 1 spans 32 to 58.
                    float y = (barHeight + spaceY) * j;
                    //bar rectangle
                    bars.add(new PeakBar(space + x, spaceY + y, x + barWidth + space, y + barHeight));
                }
            }
        }
    }

    /**
     * One meter segment: its rectangle in view pixels plus the lit flag read by onDraw.
     */
    class PeakBar
    {
        float left, right, top, bottom;
        boolean lit = false;
        public PeakBar(float left, float top, float right, float bottom)
        {
            this.left = left;
            this.right = right;
            this.top = top;
            this.bottom = bottom;
        }

        public void setLit(boolean state)
        {
            this.lit = state;
        }
    }
}
