/*
 * Builds a four-knob echo panel laid out in two rows under a switch row. It keeps each knob value
 * in params and forwards every change to JNIHelper.echoChanger with the parameter index and track
 * id. Construction sets defaults and reads dimensions. The first onSizeChanged creates the rows,
 * switch, title and knobs, because row heights depend on the measured height. The on/off flag is
 * held in enabled: applyState changes the alpha and reports to the EchoListener, while notifyState
 * only records and reports.
 */
package com.velnorel.audioelements.effects;

import android.content.Context;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.velnorel.audioelements.Controls.CustomImageButton;
import com.velnorel.audioelements.EffectRackView;
import com.velnorel.audioelements.JNIHelper;
import com.velnorel.audioelements.R;
import com.velnorel.audioelements.UI.RotorKnob;

import java.util.ArrayList;

public class EchoView extends RelativeLayout implements View.OnTouchListener {

    public String effectName = "ECHO";
    private boolean enabled = false;
    private Boolean initialized = false;

    private int trackId;
    /**
     * Entry i is the value for knob i and native echo parameter i. All four entries start at 0.
     */
    public ArrayList<EffectRackView.IntPair> params = new ArrayList<>();
    /**
     * Holds nulls until layoutRows fills it on the first size change.
     */
    public RotorKnob[] knobs = new RotorKnob[4];

    private CustomImageButton switchButton;
    LinearLayout[] rows;
    private int knobScale;
    private int knobOffset;
    /**
     * Used both as the height of row 0 and as the top margin of row 1.
     */
    private int switchWidth;
    private EchoListener listener;
    LinearLayout.LayoutParams[] knobParams;

    private float idleAlpha = 0.8f;
    private float fullAlpha = 1f;

    Context context;


    public EchoView(Context context) {
        super(context);
        this.context = context;
        // All four parameters default to 0, so every knob starts at its lowest position.
        for (int i = 0; i < 4; i++) {
            params.add(new EffectRackView.IntPair(i, 0));
        }
        init();
    }

    private void layoutRows() {
        rows = new LinearLayout[4];
        knobParams = new LinearLayout.LayoutParams[4];
        for (int i = 0; i < 4; i++) {
            rows[i] = new LinearLayout(context);
            addView(rows[i]);
            knobs[i] = new RotorKnob(context, knobScale, knobScale);
            knobs[i].setOnTouchListener(this);
            knobParams[i] = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    1f);
        }
        // Row 0 is as tall as the switch width dimension, and the knob rows start below it.
        rows[0].setLayoutParams(new RelativeLayout.LayoutParams(
                getWidth(), switchWidth));

        rows[1].setLayoutParams(new RelativeLayout.LayoutParams(
                getWidth(), (int)(0.35f * getHeight())));


        rows[2].setLayoutParams(new RelativeLayout.LayoutParams(
                getWidth(), (int)(0.35f * getHeight())));

        createSwitch();

        createTitle();

        // Worked example with switchWidth 60 and height 400: each knob row is 140 tall, row 1
        // spans 60–200 and row 2 spans 200–340, so the rows meet without a gap.
        RelativeLayout.LayoutParams params1 = (RelativeLayout.LayoutParams)
                rows[1].getLayoutParams();
        params1.topMargin = switchWidth;
        rows[1].setLayoutParams(params1);

        RelativeLayout.LayoutParams params2 = (RelativeLayout.LayoutParams)
                rows[2].getLayoutParams();
        params2.topMargin = (int)(0.35f * getHeight() + switchWidth);
        rows[2].setLayoutParams(params2);

        // Row 1 holds Dry/Wet and Bpm, and row 2 holds Beats and Decay, as labelled in setupKnobs.
        rows[1].addView(knobs[0], knobParams[0]);
        rows[1].addView(knobs[1], knobParams[1]);

        rows[2].addView(knobs[2], knobParams[2]);
        rows[2].addView(knobs[3], knobParams[3]);

        rows[0].setGravity(Gravity.CENTER);
        rows[1].setGravity(Gravity.CENTER);
        rows[2].setGravity(Gravity.CENTER);

        setupKnobs();
    }

    private void setupKnobs() {

        for (int i = 0; i < 4; i++) {
            switch (i) {
                case 0:
                    knobs[i].addLabel("Dry/Wet");
                    break;
                case 1:
                    knobs[i].addLabel("Bpm");
                    break;
                case 2:
                    knobs[i].addLabel("Beats");
                    break;
                case 3:
                    knobs[i].addLabel("Decay");
                    break;
            }
            // The starting position is read from params once. Values set earlier through
            // setParamValue therefore appear here.
            knobs[i].setRotorPercentage(params.get(i).second);
            final int index = i;
            knobs[i].setListener(new RotorKnob.RotorListener() {
                @Override
                public void onToggled(boolean on) {

                }

                @Override
                public void onPercentageChanged(int percentage) {

                    // Each turn sends the value to native code first, then stores it so that
                    // params mirrors the knob.
                    JNIHelper.echoChanger(percentage, index, trackId);
                    params.get(index).second = percentage;

                }
            });
        }
    }

    private void createTitle() {
        ImageView button = new CustomImageButton(context);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        button.setBackgroundResource(R.drawable.echo_title);
        params.addRule(CENTER_HORIZONTAL);
        params.addRule(ALIGN_PARENT_BOTTOM);

        rows[0].addView(button, params);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The title acts as a second on/off switch. It relies on switchButton, which
                // layoutRows creates before the title.
                applyState(switchButton.toggle());
            }
        });
    }

    private void createSwitch() {
        switchButton = new CustomImageButton(context);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                (int)getResources().getDimension(R.dimen.effect_switch_width),
                (int)getResources().getDimension(R.dimen.effect_switch_height));
        params.addRule(CENTER_HORIZONTAL);
        switchButton.setLayoutParams(params);

        rows[0].addView(switchButton);
        switchButton.bringToFront();
        switchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                applyState(switchButton.toggle());
            }
        });

        //check if a state is already saved, retr it and restore it
        if (enabled) {
            // This path runs only when notifyState set enabled before the first layout. It
            // restores the on image and alpha.
            switchButton.setState(enabled);
            applyState(enabled);
        }
    }

    public void init() {
        setBackgroundResource(R.drawable.compressor_bg);

        knobScale = (int) getResources().getDimension(R.dimen.knob_scale_echo);
        knobOffset = (int) getResources().getDimension(R.dimen.knob_offset);
        switchWidth = (int) getResources().getDimension(R.dimen.effect_switch_width);
        // The panel starts at idleAlpha, the same value applyState uses for the off state. On is
        // 1.0, off is 0.8.
        setAlpha(idleAlpha);

    }


    /**
     * Changes the stored value and the native side only. A knob that already exists keeps its old
     * position, and an id outside 0–3 throws IndexOutOfBoundsException.
     */
    public void setParamValue(int id, int value) {
        params.get(id).second = value;
        JNIHelper.echoChanger(value, id, trackId);
    }

    /**
     * Reaches the listener unchecked, so setEchoListener must be called before any switch or title
     * click.
     */
    public void applyState(boolean state) {
        setAlpha((state) ? fullAlpha : idleAlpha);
        listener.onStateChanged(state);
        this.enabled = state;
    }

    /**
     * Records the flag and reports it without touching alpha or the switch image.
     */
    public void notifyState(boolean state) {
        this.enabled = state;
        if (listener!= null) {
            listener.onStateChanged(enabled);
        }
    }

    public boolean getEchoState() {
        return enabled;
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {

        // Building is deferred until sizes are known. The flag keeps later size changes from
        // stacking new rows on top.
        if (!initialized) {

            layoutRows();
            initialized = true;
        }
    }


    @Override
    public boolean onTouch(View view, MotionEvent motionEvent) {
        // While a finger is down on a knob or another view using this listener, the third ancestor
        // is told not to intercept, so the drag stays with the knob. Returning false leaves the
        // event to the knob.
        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN:
                view.getParent().getParent().getParent().requestDisallowInterceptTouchEvent(true);
                break;
            case MotionEvent.ACTION_UP:
                view.getParent().getParent().getParent().requestDisallowInterceptTouchEvent(false);
                break;
        }
        return false;
    }

    public void setEchoListener(EchoListener listener) {
        this.listener = listener;
    }

    public interface EchoListener {
        void onStateChanged(boolean isOn);
    }

    /**
     * Used at each later knob turn or setParamValue call. Values already sent go to the old track
     * only.
     */
    public void setTrackId(int trackId) {
        this.trackId = trackId;
    }
}
