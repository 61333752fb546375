/*
 * Text button that switches between a fixed on background and a selector background, and tells a
 * SwitchListener of each state change. A released touch toggles and reports fromUser as true.
 * setChecked sets the state directly and reports fromUser as false, even when the state does not
 * change.
 */
package com.velnorel.audioelements.Controls;

import android.content.Context;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.velnorel.audioelements.R;

public class SwitchButton extends AppCompatButton {
    SwitchListener listener;
    private boolean state = false;
    public SwitchButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public SwitchButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context);
    }

    public SwitchButton(Context context) {
        super(context);
        init(context);
    }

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
        // The off state uses a selector drawable, so the button can still show its pressed look
        // while it is off.
        setBackgroundResource(switchState ? R.drawable.bg_switch_on : R.drawable.btn_bg_selector);
    }

    public void setChecked(boolean checked)
    {
        state = checked;
        updateBackground(state);
        // The listener fires even when checked equals the current state, so listeners must
        // tolerate repeats.
        if(listener != null)listener.onSwitched(state, false);
    }

    public boolean getButtonState()
    {
        return state;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // All touch events are consumed and super is skipped, so only ACTION_UP changes state and
        // standard click handling does not run.
        switch (event.getAction())
        {
            case MotionEvent.ACTION_DOWN:
                break;
            case MotionEvent.ACTION_UP:
                toggle();
                if(listener != null)listener.onSwitched(state, true);
                break;
        }
        return true;
    }

    public void setOnSwitchButton(SwitchListener listener)
    {
        this.listener = listener;
    }

    /**
     * state is the new value. fromUser is true for a touch release and false for setChecked.
     */
    public interface SwitchListener{
        void onSwitched(boolean state, boolean fromUser);
    }
}
