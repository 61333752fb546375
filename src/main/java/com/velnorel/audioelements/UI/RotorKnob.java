/*
 * A rotary knob view made of two stacked images: a frame image picked from 18 drawables by
 * percentage, and a front bitmap scaled to the knob size and rotated with an image matrix. Touches
 * go through a GestureDetector: dragging maps the finger's angle around the centre to a rotation
 * and a 0 to 100 percentage, and a tap with little angular movement toggles the on/off state.
 * Angles run clockwise from the top, and angles strictly between 150 and 210 degrees are rejected,
 * so the usable sweep is -150 to 150 degrees.
 */
package com.velnorel.audioelements.UI;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.velnorel.audioelements.R;

public class RotorKnob extends RelativeLayout implements GestureDetector.OnGestureListener{

    private boolean on = false;

    private Context context;
    private RotorListener listener;

    private Bitmap onBitmap, offBitmap;
    private ImageView frontView, knobView;

    private int knobWidth = 0 , knobHeight = 0;
    /**
     * Last value set by setRotorPosAngle or setRotorPercentage; 0 at -150 degrees, 50 at the top,
     * 100 at 150 degrees.
     */
    private int percentage = 0;

    private float downAngle, upAngle;
    private GestureDetector gestureDetector;

    public RotorKnob(Context context,int width, int height) {
        super(context);
        this.context = context;
        this.knobWidth = width;
        this.knobHeight = height;

        knobView = new ImageView(context);
        knobView.setImageResource(R.drawable.knob_0);
        LayoutParams params = new LayoutParams(width,height);
        params.addRule(CENTER_IN_PARENT);
        addView(knobView,params);


        // Both bitmaps come from the same drawable and get the same scale, e.g. a 200 px source
        // for a 100 px knob uses factor 0.5 on that axis.
        Bitmap onb = BitmapFactory.decodeResource(context.getResources(), R.drawable.knob_front);
        Bitmap offb = BitmapFactory.decodeResource(context.getResources(), R.drawable.knob_front);

        float scaleWidth = ((float) width) / onb.getWidth();
        float scaleHeight = ((float) height) / onb.getHeight();
        Matrix matrix = new Matrix();
        matrix.postScale(scaleWidth, scaleHeight);


        onBitmap = Bitmap.createBitmap(onb,0,0,onb.getWidth(),onb.getHeight(),matrix,true);
        offBitmap = Bitmap.createBitmap(offb,0,0,offb.getWidth(),offb.getHeight(),matrix,true);

        frontView = new ImageView(context);
        frontView.setImageBitmap(onBitmap);
        LayoutParams frontParams = new LayoutParams(width,height);
        frontParams.addRule(CENTER_IN_PARENT);
        addView(frontView,frontParams);

        // Needs frontView to exist; with on still false this shows offBitmap.
        setOn(on);

        gestureDetector = new GestureDetector(getContext(),this);

    }

    /**
     * Takes coordinates already flipped to 1 - x/width and 1 - y/height, centres them at 0.5 and
     * returns degrees clockwise from the top in -180..180. Traced: top centre gives x 0, y 0.5, so
     * 0; right middle gives x -0.5, y 0, atan2 -90, result 90; bottom centre gives -180.
     */
    private float angleOf(float x, float y) {

        x = x - 0.5f;
        y = y - 0.5f;

        return (float) -Math.toDegrees(Math.atan2(x, y));
    }

    /**
     * Picks one of 18 frames in steps of 5.88 percent. For example, 50 falls in 47.04..52.92 and
     * gives frame 9. Values at or below 0 give frame 0, values up to 5.88 frame 1, and values
     * above 94.08 give frame 17.
     */
    private void setImageBackground(int p){
        double value = p;
        double frame;
        if(value<=0){ frame=0;}
        else if(value<=5.88){ frame=1;}
        else if(value>5.88 && value<= 11.76){ frame=2;}
        else if(value>11.76 && value<=17.64){ frame=3;}
        else if(value>17.64 && value<=23.52){ frame=4;}
        else if(value>23.52 && value<=29.4){ frame=5;}
        else if(value>29.4 && value<=35.28){ frame=6;}
        else if(value>35.28 && value<=41.16){ frame=7;}
        else if(value>41.16 && value<=47.04){ frame=8;}
        else if(value>47.04 && value<=52.92){ frame=9;}
        else if(value>52.92 && value<=58.8){  frame=10;}
        else if(value>58.8 && value<=64.68){  frame=11;}
        else if(value>64.68 && value<=70.56){ frame=12;}
        else if(value>70.56 && value<=76.44){ frame=13;}
        else if(value>76.44 && value<=82.32){ frame=14;}
        else if(value>82.32 && value<=88.2){  frame=15;}
        else if(value>88.2 && value<=94.08){  frame=16;}
        else {frame=17;}
        showFrame((int) frame);

    }

    private void showFrame(int frame){
        // Frames outside 0 to 17 fall through to default and leave the current image.
        switch(frame){
            case 17:
                knobView.setImageResource(R.drawable.knob_17);
                break;
            case 16:
                knobView.setImageResource(R.drawable.knob_16);
                break;
            case 15:
                knobView.setImageResource(R.drawable.knob_15);
                break;
            case 14:
                knobView.setImageResource(R.drawable.knob_14);
                break;
            case 13:
                knobView.setImageResource(R.drawable.knob_13);
                break;
            case 12:
                knobView.setImageResource(R.drawable.knob_12);
                break;
            case 11:
                knobView.setImageResource(R.drawable.knob_11);
                break;
            case 10:
                knobView.setImageResource(R.drawable.knob_10);
                break;
            case 9:
                knobView.setImageResource(R.drawable.knob_9);
                break;
            case 8:
                knobView.setImageResource(R.drawable.knob_8);
                break;
            case 7:
                knobView.setImageResource(R.drawable.knob_7);
                break;
            case 6:
                knobView.setImageResource(R.drawable.knob_6);
                break;
            case 5:
                knobView.setImageResource(R.drawable.knob_5);
                break;
            case 4:
                knobView.setImageResource(R.drawable.knob_4);
                break;
            case 3:
                knobView.setImageResource(R.drawable.knob_3);
                break;
            case 2:
                knobView.setImageResource(R.drawable.knob_2);
                break;
            case 1:
                knobView.setImageResource(R.drawable.knob_1);
                break;
            case 0:
                knobView.setImageResource(R.drawable.knob_0);
                break;
            default:break;
        }

    }

    public void setListener(RotorListener listener) {
        this.listener = listener;
    }


    public void addLabel(String text){
        TextView label = new TextView(context);
        label.setText(text);
        label.setBackgroundColor(Color.BLACK);
        label.setTextColor(Color.WHITE);
        label.setTextSize(10);

        LayoutParams labelParams = new LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

        labelParams.addRule(CENTER_HORIZONTAL);

        // The new TextView has not been laid out, so getHeight() is 0 and the margin is
        // effectively knobHeight, putting the label just below the knob area.
        labelParams.topMargin = knobHeight - label.getHeight();

        label.setLayoutParams(labelParams);
        addView(label);

    }

    public void setOn(boolean on){
        this.on = on;
        if(on){
            frontView.setImageBitmap(onBitmap);
        }else{
            frontView.setImageBitmap(offBitmap);
        }


    }

    public int getCurrentPercentage(){
        return percentage;
    }

    @Override
    public boolean onDown(MotionEvent e) {
        downAngle = angleOf(1.0f - (e.getX()/getWidth()), 1.0f - (e.getY()/getHeight()));
        return true;
    }

    @Override
    public void onShowPress(MotionEvent e) {

    }

    @Override
    public boolean onSingleTapUp(MotionEvent event) {
        upAngle = angleOf(1.0f - (event.getX()/getWidth()), 1.0f - (event.getY()/getHeight()));
        // A tap toggles only if the finger's angle moved less than 10 degrees between down and up.
        if(!Float.isNaN(downAngle) && !Float.isNaN(upAngle) && Math.abs(upAngle - downAngle) < 10) {
            setOn(!on);
            if(listener!=null)listener.onToggled(on);
        }

        return true;
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {

        float angle = angleOf(1.0f - (e2.getX()/getWidth()), 1.0f - (e2.getY()/getHeight()));

        if(!Float.isNaN(angle)) {
            float wrappedAngle = angle;
            // Wrapping to 0..360 makes the rejected sector the single range 150..210.
            if(wrappedAngle<0)wrappedAngle=360.0f+wrappedAngle;

            // Example: angle -60 wraps to 300, is accepted, rotates the front image to -60 and
            // reports p = (150 - 60) / 3 = 30. Drags inside the bottom sector return false and
            // change nothing.
            if(wrappedAngle>210 || wrappedAngle<150) {
                setRotorPosAngle(wrappedAngle);
                // percentage is taken from the unwrapped angle
                int p = (int) ((150+angle)/3);
                // The frame image follows the drag only when a listener is set.
                if(listener!=null) { listener.onPercentageChanged(p);setImageBackground(p); }
                return true;
            }
        }

        return false;

    }

    @Override
    public void onLongPress(MotionEvent e) {

    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Gestures the detector consumes stop here; anything else goes to the normal
        // RelativeLayout handling.
        if (gestureDetector.onTouchEvent(event)) {
            return true;
        }
        return super.onTouchEvent(event);
    }

    /**
     * Converts percentage to a wrapped angle: 0 gives -150, stored as 210; 50 gives 0; 100 gives
     * 150. Unlike a drag, this does not call the listener. Inputs above 100 give angles in the
     * rejected sector, which setRotorPosAngle ignores, while the frame and stored percentage still
     * take the value.
     */
    public void setRotorPercentage(int percentage) {
        int angle = 3*percentage-150;
        setRotorPosAngle(angle<0?360+angle:angle);
        setImageBackground(percentage);
        this.percentage = percentage;
    }



    /**
     * Accepts any angle not strictly between 150 and 210, turns those above 180 back into
     * negatives, e.g. 300 becomes -60, and rotates the front image about the knob centre;
     * percentage then becomes (150 + angle) / 3, here 30.
     */
    public void setRotorPosAngle(float angle) {
        if (!(angle >= 210 || angle <= 150)) {
            return;
        }

        if(angle>180){
            angle = angle - 360;
        }

        Matrix matrix = new Matrix();
        frontView.setScaleType(ImageView.ScaleType.MATRIX);
        matrix.postRotate(angle, knobWidth / 2, knobHeight / 2);
        frontView.setImageMatrix(matrix);

        percentage = (int) ((150+angle)/3);
    }


    /**
     * onPercentageChanged fires during drags with the truncated percentage; onToggled fires after
     * a tap with the new state.
     */
    public interface RotorListener{
        void onPercentageChanged(int percentage);
        void onToggled(boolean on);
    }
}
