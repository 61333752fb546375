package com.velnorel.audioelements.Controls;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.FrameLayout;
import android.widget.ImageView;

/**
 * Vertical seek bar. The first child view declared in XML is used as the thumb and must be an ImageView
 */
public class AEVerticalSeekBar extends FrameLayout {
    private int progress = 0;
    private int max = 100;
    private ImageView thumb;
    private int touchStartY = 0, thumbStartY = 0;
    boolean sizeReady = false;
    ProgressListener progressListener;

    /**
     * Callbacks from the seek bar. onSizeReady fires once, after the first size change has picked
     * up the thumb, so it is the earliest point where setProgress can position it.
     */
    public interface ProgressListener{
        void onProgressChanged(int progress, boolean fromUser);
        void onReleased(int progress);
        void onSizeReady();
    }

    public AEVerticalSeekBar(Context context) {
        super(context);
        init(context);
    }

    /**
     * @param attrs attributes
     */
    public AEVerticalSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * @param attrs attributes
     * @param defStyle defStyle
     */
    public AEVerticalSeekBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public void moveThumb(int y, boolean fromUser)
    {
        if(fromUser){
            // Maps the thumb's top y onto 0..max over the free track. For example, with height 300
            // and thumb 50 the track is 250, so y = 125 gives 50.
            int progressFromTop = (int) ((float)y / ((float)getHeight() - thumb.getHeight()) * max);
            if(progressFromTop < 0)progressFromTop = 0;
            else if(progressFromTop > max)progressFromTop = max;

            // Inverted so that the top of the track is max and the bottom is 0.
            this.progress = max - progressFromTop;
            if(progressListener != null)
                progressListener.onProgressChanged(this.progress, fromUser);
        }
        else {
            int range = getHeight() - thumb.getHeight();
            //map progress to range
            y = (int) ((float) ((max - y) * range) / max);
        }

        // A position outside the track puts the thumb at that end, as a user drag is clamped above.
        thumb.setY(Math.max(0, Math.min(y, getHeight() - thumb.getHeight())));
    }

    void init(final Context context)
    {
        post(new Runnable() {
            @Override
            public void run() {
            }
        });
    }

    /**
     * @return current progress of the seek bar
     */
    public int getProgress()
    {
        return progress;
    }

    /**
     * picks up the thumb and notifies the listener on the first size change
     * @param w width
     * @param h height
     * @param oldw old width
     * @param oldh old height
     */
    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        if(!sizeReady) {
            sizeReady = true;
            // The first child must be an ImageView, otherwise the cast throws ClassCastException.
            if(getChildCount() > 0)thumb = (ImageView) getChildAt(0);
            if(progressListener != null)progressListener.onSizeReady();
        }
    }

    /**
     * override touch event
     * @param event event
     * @return always true
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction())
        {
            case MotionEvent.ACTION_DOWN:
                // Dragging is relative: the thumb moves by the finger's offset from where it sat
                // at touch down, so grabbing anywhere does not make it jump.
                touchStartY = (int) event.getY();
                if(thumb != null)thumbStartY = (int) thumb.getY();
                else if(getChildCount() > 0)thumb = (ImageView)getChildAt(0);
                break;
            case MotionEvent.ACTION_MOVE:
                int dif = (int) event.getY() - touchStartY;
                int y = thumbStartY + dif;
                if(thumb != null)moveThumb(y, true);
                else if(getChildCount() > 0)thumb = (ImageView)getChildAt(0);
                break;
            case MotionEvent.ACTION_UP:
                if(progressListener != null)
                    progressListener.onReleased(progress);
                break;
        }
        // Consuming every event, including DOWN, is what keeps MOVE and UP coming to this view.
        return true;
    }

    /*Getter/Setters*/
    public void setMax(int max)
    {
        this.max = max;
    }

    public void setOnSeekBarChangeListener(ProgressListener listener)
    {
        progressListener = listener;
    }

    public void setProgress(int progress)
    {
        // The value is stored as given, without clamping, and the listener is not notified.
        // moveThumb reads the thumb, so call this only after onSizeReady.
        this.progress = progress;
        moveThumb(progress, false);
        invalidate();
    }
}
