/*
 * Image button that flips between an on drawable and an off drawable each time a touch is
 * released, and reports the new state to a SwitchButton.SwitchListener. The two drawables come
 * from the switch_button styleable attributes in the constructors that take an attribute set. The
 * one-argument constructor loads neither, so both stay null there. State starts off and only
 * changes through touch.
 */
package com.velnorel.audioelements.Controls;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.support.v7.widget.AppCompatImageButton;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.velnorel.audioelements.R;

/**
 * Custom styled switch button which has 2 drawables to select from. Behaves as a toggle
 */
public class ImageSwitchButton extends AppCompatImageButton {
    SwitchButton.SwitchListener listener;
    private boolean state = false;
    private Drawable onDrawable = null, offDrawable = null;

    public ImageSwitchButton(Context context, AttributeSet attrs) {
        super(context, attrs);

        //load on and off drawables
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.switch_button);
        // An attribute left out of the XML makes getDrawable return null, so that state shows no
        // background.
        onDrawable = ta.getDrawable(R.styleable.switch_button_image_on);
        offDrawable = ta.getDrawable(R.styleable.switch_button_image_off);
        // Both drawables must be read before recycle hands the TypedArray back for reuse.
        ta.recycle();
        init(context);
    }

    public ImageSwitchButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        //load on and off drawables
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.switch_button);
        onDrawable = ta.getDrawable(R.styleable.switch_button_image_on);
        offDrawable = ta.getDrawable(R.styleable.switch_button_image_off);
        ta.recycle();
        init(context);
    }

    public ImageSwitchButton(Context context) {
        super(context);
        init(context);
    }

    /**
     * toggles current state
     */
    private void toggle()
    {
        state = !state;
        updateBackground(state);
    }

    private void init(Context context)
    {
        updateBackground(false);
    }

    private void updateBackground(boolean switchState)
    {
        setBackgroundDrawable(switchState ? onDrawable : offDrawable);
    }

    public boolean getButtonState()
    {
        return state;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Every touch is consumed and super is never called, so standard click handling does not
        // run; only ACTION_UP toggles.
        switch (event.getAction())
        {
            case MotionEvent.ACTION_DOWN:
                break;
            case MotionEvent.ACTION_UP:
                toggle();
                // fromUser is always true here because only a touch reaches this call.
                if(listener != null)listener.onSwitched(state, true);
                break;
        }
        return true;
    }

    public void setOnSwitchButton(SwitchButton.SwitchListener listener)
    {
        this.listener = listener;
    }
}
