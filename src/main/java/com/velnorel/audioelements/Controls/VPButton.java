/*
 * Button holding a checked flag that is shown by an on background or an off background. The mode
 * attribute read in the constructors sets the first state: 0 starts checked, and 1 or 2 start
 * unchecked. Any other value leaves the flag false and the inherited background. Later, toggle and
 * setChecked change the state and its background without notifying anyone.
 */
package com.velnorel.audioelements.Controls;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v7.widget.AppCompatButton;
import android.util.AttributeSet;

import com.velnorel.audioelements.R;

/**
 * Button switching between an on and off background. The initial state is taken from its mode attribute
 */
public class VPButton extends AppCompatButton {
    private boolean checked = false;
    private int mode = 0;
    private boolean dirty = false;
    public VPButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.VPButton);
        // The mode defaults to 0 (checked).
        int mode = ta.getInt(R.styleable.VPButton_mode, 0);
        ta.recycle();
        setMode(mode);
    }

    public VPButton(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.VPButton);
        int mode = ta.getInt(R.styleable.VPButton_mode, 0);
        ta.recycle();
        setMode(mode);
    }

    public VPButton(Context context) {
        super(context);
        setMode(0);
    }

    private void setMode(int m)
    {
        mode = m;
        // Modes 1 and 2 give the same result; other values match no case and change nothing but
        // the stored mode.
        switch (mode)
        {
            case 0:
                setBackgroundResource(R.drawable.bg_switch_on);
                checked = true;
                break;
            case 1:
            case 2:
                setBackgroundResource(R.drawable.btn_layer_bg);
                checked = false;
                break;
        }
    }

    /**
     * Flips the flag, switches to the matching drawable and returns the new state: checked true
     * becomes false with the off background.
     */
    public boolean toggle()
    {
        if(checked) {
            checked = false;
            setBackgroundResource(R.drawable.btn_layer_bg);
        }
        else {
            checked = true;
            setBackgroundResource(R.drawable.bg_switch_on);
        }
        return checked;
    }

    public boolean getButtonState()
    {
        return checked;
    }

    /**
     * Uses the same two drawables as setMode and toggle, so the flag and the background stay in
     * step whichever path sets them.
     */
    public void setChecked(boolean checked)
    {
        this.checked = checked;
        setBackgroundResource(this.checked ? R.drawable.bg_switch_on : R.drawable.btn_layer_bg);
    }
}
