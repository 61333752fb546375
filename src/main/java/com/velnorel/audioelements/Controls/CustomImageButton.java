package com.velnorel.audioelements.Controls;

import android.content.Context;
import android.support.v7.widget.AppCompatImageButton;
import android.util.AttributeSet;

import com.velnorel.audioelements.R;

/**
 * Image button which changes state property inorder to switch operations between 2 states. It is used for the simple
 * effect toggle. Uses 2 drawables, one for each state, as its background
 */
public class CustomImageButton extends AppCompatImageButton{

    //current toggle states
    private boolean state = false;

    public CustomImageButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        initBackground();
    }

    public CustomImageButton(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        initBackground();
    }

    public CustomImageButton(Context context) {
        super(context);
        initBackground();
    }

    private void initBackground()
    {
        // Every button starts OFF, matching state = false.
        setBackgroundResource(R.drawable.effect_off);
    }

    public void setState(boolean state)
    {
        // Only the background and the field change here. Nobody is notified.
        setBackgroundResource(state ? R.drawable.effect_on : R.drawable.effect_off);
        this.state = state;
    }

    /**
     * Toggle between 2 states
     * @return current state
     */
    public boolean toggle()
    {
        // Flips the state, swaps the drawable and returns the new state.
        if(state) {
            state = false;
            setBackgroundResource(R.drawable.effect_off);
        }
        else {
            state = true;
            setBackgroundResource(R.drawable.effect_on);
        }
        return state;
    }

    /**
     * Returns the same field as getState.
     */
    public boolean getButtonState()
    {
        return state;
    }

    /**
     * @return true for ON and false for OFF
     */
    public boolean getState() {
        return state;
    }
}
